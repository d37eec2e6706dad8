/*
 * Masks any drawing to a rounded rectangle by calling the callback several times, each under a
 * different rectangular clip from Clip.on, and stacking the runs to approximate the corners. The
 * middle strip is drawn first, then the top and bottom bands, whose run widths come row by row
 * from Theme.cornerInset.
 */
package com.cyrilix.speedrun.client.ui;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Paints content through a rounded-rectangle mask built from clip
 * rectangles: one for the straight middle, then one per run of rows with the
 * same {@link Theme#cornerInset} in the top and bottom corner bands.
 */
public final class RoundedPicture {

    private RoundedPicture() {}

    /** Paints {@code draw} through {@code (x, y, width, height)}'s rounded
     *  mask at corner radius {@code radius}, calling it once per clipped run.
     *  Returns false, without painting the corners, when the middle run's
     *  call returns false. */
    public static boolean draw(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int radius,
            BooleanSupplier draw) {
        // The radius is capped at half the shorter side, so a 40x10 box with radius 8 uses 5, and
        // a negative radius becomes 0.
        int clampedRadius = Math.max(0, Math.min(radius, Math.min(width, height) / 2));

        if (!through(graphics, x, y + clampedRadius, x + width,
                y + height - clampedRadius, draw)) return false;
        if (clampedRadius == 0) return true;

        band(graphics, x, y, width, height, clampedRadius, 0, clampedRadius, draw);
        band(graphics, x, y, width, height, clampedRadius,
                height - clampedRadius, height, draw);
        return true;
    }

    private static void band(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int radius,
            int bandStart, int bandEnd, BooleanSupplier draw) {
        int bandTop = bandStart;
        int bandInset = Theme.cornerInset(width, height, radius, bandStart);

        for (int row = bandStart + 1; row <= bandEnd; row++) {
            // Flush a run whenever the inset changes; the band's end always flushes.
            int inset = row < bandEnd ? Theme.cornerInset(width, height, radius, row) : -1;
            if (inset == bandInset) continue;

            // Each run covers rows bandTop up to the current row at the shared inset; runs with no
            // width left after both insets are skipped, and corner draw results are not checked.
            if (width - bandInset * 2 > 0) {
                through(graphics, x + bandInset, y + bandTop, x + width - bandInset, y + row, draw);
            }
            bandTop = row;
            bandInset = inset;
        }
    }

    private static boolean through(GuiGraphicsExtractor graphics, int minX, int minY, int maxX, int maxY, BooleanSupplier draw) {
        // An empty rectangle counts as success without calling draw, so a box with no middle strip
        // still goes on to its corners.
        if (maxX <= minX || maxY <= minY) return true;

        Clip.on(graphics, minX, minY, maxX, maxY);
        try {
            return draw.getAsBoolean();
        } finally {
            Clip.off(graphics);
        }
    }
}
