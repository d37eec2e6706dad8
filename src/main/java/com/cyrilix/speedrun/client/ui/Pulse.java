/*
 * Draws three nested outlines around a box whose alpha breathes once per second.
 */
package com.cyrilix.speedrun.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class Pulse {
    private static final long PERIOD_MS = 1000L;

    private Pulse() {
    }

    public static void around(GuiGraphicsExtractor g, int x, int y, int w, int h, int r) {
        double phase = (double) (System.currentTimeMillis() % PERIOD_MS) / PERIOD_MS;
        float pulse = (float) (0.5D - 0.5D * Math.cos(phase * Math.PI * 2.0D));
        // The raised-cosine pulse goes from 0 to 1 and back each second; at mid-cycle the ring
        // alphas are 255, 127 and 64, and at cycle start 80, 40 and 0.
        int alpha = 80 + Math.round(pulse * 175.0F);
        Theme.roundedBoxOutline(g, x - 1, y - 1, w + 2, h + 2, r + 1, Theme.withAlpha(-2076100, alpha));
        Theme.roundedBoxOutline(g, x - 2, y - 2, w + 4, h + 4, r + 2, Theme.withAlpha(-2076100, alpha / 2));
        Theme.roundedBoxOutline(g, x - 3, y - 3, w + 6, h + 6, r + 3, Theme.withAlpha(-2076100, Math.round(pulse * 64.0F)));
    }
}
