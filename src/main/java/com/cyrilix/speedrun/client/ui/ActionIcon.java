/*
 * Paints small icons from filled rectangles in a colour chosen by the caller, without loading
 * textures.
 */
package com.cyrilix.speedrun.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Small glyphs painted in a given colour.
 */
public final class ActionIcon {

    public enum Kind { NO }

    private ActionIcon() {}

    /**
     * Drawn rather than loaded.
     */
    public static void draw(GuiGraphicsExtractor graphics, Kind kind, int cx, int cy, int box, int colour) {
        switch (kind) {
            case NO -> cross(graphics, cx, cy, box, colour);
        }
    }

    private static void cross(GuiGraphicsExtractor graphics, int cx, int cy, int box, int colour) {
        // Stroke never thinner than one pixel.
        int arm = Math.max(2, (box / 2) - 1);
        int t = Math.max(1, box / 8);
        for (int i = -arm; i <= arm; i++) {
            // One square steps down-right and the other up-right, giving the two strokes of an X.
            Theme.fill(graphics, cx + i, cy + i, cx + i + t, cy + i + t, colour);
            Theme.fill(graphics, cx + i, cy - i, cx + i + t, cy - i + t, colour);
        }
    }
}
