// Stand-in for Fabric's HudElementRegistry: holds HUD elements in order; the stand-in client draws them each in-world frame.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final List<HudElement> ELEMENTS = new CopyOnWriteArrayList<>();

    public static void addLast(Identifier id, HudElement element) {
        ELEMENTS.add(element);
    }

    // Host side: draws every element, first to last.
    public static void extractAll(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        ELEMENTS.forEach(e -> e.extractRenderState(graphics, delta));
    }
}
