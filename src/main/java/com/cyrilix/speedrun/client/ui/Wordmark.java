/*
 * Draws the logo texture 1:1 at a given corner and returns its width so the caller can centre it.
 * The logo then gets a timed shine. sweep takes the first 1100 ms of every 7000 ms cycle, moves a
 * band across the width, and blits the shine texture in 3-pixel vertical slices. Each slice's
 * alpha fades with its distance from the band centre and is multiplied by the caller's opacity.
 * sweep is public, so other drawings can take the same shine with their own texture and size.
 */
package com.cyrilix.speedrun.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * The mod's wordmark, drawn from its PNG logo at a fixed size, with a shine sweeping across it once
 * per cycle.
 */
public final class Wordmark {

    private Wordmark() {}

    private static final Identifier LOGO = Identifier.fromNamespaceAndPath("cyrilix_speedrun", "textures/gui/wordmark.png");
    /** The logo PNG's own dimensions, so {@code blit} samples the whole, unstretched texture. */
    private static final int W = 74;
    private static final int H = 26;

    /** The shine texture swept over the logo, at the logo's size. */
    private static final Identifier SHINE = Identifier.fromNamespaceAndPath("cyrilix_speedrun", "textures/gui/wordmark_shine.png");

    /** One traversal of the shine, in milliseconds; the cycle then rests for the remainder. */
    private static final long SWEEP_MS = 1100L;
    /** One complete cycle: sweep, then rest. */
    private static final long CYCLE_MS = 7000L;
    /** Half-width of the bright column as a fraction of the logo width. */
    private static final float BAND = 0.14f;

    /** Painted in vertical slices: one quad per slice instead of one per column. */
    private static final int SLICE = 3;

    /** The logo height. */
    public static int height() {
        return H;
    }

    /**
     * Draw the logo at its own size, tinted white and faded as a whole by {@code opacity}, then the
     * shine over it.
     *
     * @return the logo's drawn width, so callers can centre it
     */
    public static int draw(GuiGraphicsExtractor g, int x, int y, float opacity) {
        int tint = Theme.fade(0xFFFFFFFF, opacity);
        g.blit(RenderPipelines.GUI_TEXTURED, LOGO, x, y, 0f, 0f, W, H, W, H, tint);
        shine(g, x, y, opacity);
        return W;
    }

    /** A column of light crossing the logo once per cycle, with soft shoulders. */
    private static void shine(GuiGraphicsExtractor g, int x, int y, float opacity) {
        sweep(g, SHINE, x, y, W, H, opacity);
    }

    /**
     * The sweep alone, over whatever is already drawn: {@code shine} is the texture to sweep, at
     * {@code width} x {@code height}. Each slice is blitted with an alpha scaled by its distance from
     * the band's centre and by {@code opacity}.
     */
    public static void sweep(GuiGraphicsExtractor g, Identifier shine, int x, int y, int width, int height, float opacity) {
        // Outside the first SWEEP_MS of each cycle, or at zero opacity, nothing is drawn.
        long phase = System.currentTimeMillis() % CYCLE_MS;
        if (phase >= SWEEP_MS || opacity <= 0f) {
            return;
        }
        // The centre moves from -BAND to 1 + BAND, so the band enters fully off the left edge and
        // leaves fully off the right. For example, at phase 550 the centre is -0.14 + 1.28 * 0.5 =
        // 0.5.
        float centre = -BAND + (1f + 2f * BAND) * (phase / (float) SWEEP_MS);

        // The band's edges are clamped to the texture. For example, a centre of 0.5 on a width of
        // 74 gives from = round(26.64) = 27 and to = round(47.36) = 47.
        int from = Math.max(0, Math.round((centre - BAND) * width));
        int to = Math.min(width, Math.round((centre + BAND) * width));
        for (int sx = from; sx < to; sx += SLICE) {
            // The last slice can be narrower. In the example above, slices start at 27, 30, …, 45,
            // and the one at 45 gets run 2.
            int run = Math.min(SLICE, to - sx);
            float u = (sx + run / 2f) / width;
            // The fade is linear. For example, the slice at 36 has u = 37.5 / 74 ≈ 0.507 and
            // strength ≈ 0.951, so its alpha is 243 at full opacity. The slice at 27 gets only 46.
            float strength = 1f - Math.abs(u - centre) / BAND;
            if (strength <= 0f) {
                continue;
            }
            int alpha = Math.round(255f * strength * opacity);
            if (alpha <= 0) {
                continue;
            }
            int tint = (alpha << 24) | 0xFFFFFF;
            // The shine texture is addressed as width by height, so the slice at sx samples the
            // same columns it covers on screen.
            g.blit(RenderPipelines.GUI_TEXTURED, shine, x + sx, y, sx, 0f, run, height, run, height, width, height, tint);
        }
    }
}
