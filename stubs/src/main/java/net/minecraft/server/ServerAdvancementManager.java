// Stand-in for Minecraft's ServerAdvancementManager: the world's loaded advancements.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.Collection;
import net.minecraft.advancements.AdvancementHolder;

public class ServerAdvancementManager {
    private final Collection<AdvancementHolder> advancements = new ArrayList<>();

    /**
     * This starts empty, whereas the game loads advancements from datapacks.
     */
    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements;
    }
}
