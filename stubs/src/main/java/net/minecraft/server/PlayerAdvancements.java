// Stand-in for Minecraft's PlayerAdvancements: one player's progress per advancement.
package net.minecraft.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;

public class PlayerAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new ConcurrentHashMap<>();

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        // New progress gets no criteria here; the game sets them from the advancement's
        // requirements.
        return progress.computeIfAbsent(advancement, a -> new AdvancementProgress());
    }
}
