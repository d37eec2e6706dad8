/*
 * Renders an animated 32-frame portrait: the frame index comes from wall-clock time, and compose
 * unpacks that frame's runs into a padded pixel buffer, then fills the empty pixels with a banded
 * violet glow taken from two distance fields. All buffers are static and shared, and the drawn
 * field makes recomposition happen only when the frame index changes. draw then crops the buffer
 * to the sprite's content bounds plus bleed and scales it into the requested box through
 * Plates.present.
 */
package com.cyrilix.speedrun.client.ui;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The Speed King's portrait: run-length packed, palette-indexed
 * {@link SpeedKingSprite} frames composed into a padded buffer. Around the
 * figure a violet halo is drawn from two chamfer distance fields, one off the
 * silhouette and one off the wisps; banding steps its falloff into crisp
 * rings. Wisp pixels are detected by their blue-violet colour and brightened.
 * The frame advances every 100ms. Output goes to the shared {@code Plates}
 * presenter.
 */
final class SpeedKingEmblem {

    /** Violet accent colour. */
    static final int ACCENT = 0xFFC77DFF;

    /** Transparent margin around the sprite so glow and wisps can bloom. */
    private static final int PAD = 8;
    private static final int W = 102;
    private static final int H = 102;
    /** Outline hugging the silhouette. */
    private static final int GLOW_REACH = 15;
    private static final int GLOW_PEAK = 0x5F;
    /** Bloom around the wisps. */
    private static final int BLOOM_REACH = 15;
    private static final int BLOOM_PEAK = 0xAF;
    /** Quantised falloff: the band stride, and how far brighter the wisp runs. */
    private static final int BAND = 12;
    private static final float BOOST = 1.25F;
    /**
     * Starting distance for pixels off the mask; adding 3 or 4 to it never overflows, and band
     * maps it to 0.
     */
    private static final int FAR = 1 << 20;

    private SpeedKingEmblem() { }

    /**
     * Shared working buffers, W by H; compose overwrites all of them on each frame change.
     */
    private static final int[] BUF = new int[W * H];
    private static final boolean[] SOLID = new boolean[W * H];
    private static final boolean[] WISP = new boolean[W * H];
    private static final int[] GLOW = new int[W * H];
    private static final int[] BLOOM = new int[W * H];
    /** Frame the BUF currently holds; {@code -1} forces the first compose. */
    private static int drawn = -1;

    /** Padded bounds matching {@link #BUF}: {@code [x, y, w, h]}. */
    private static final int[] CONTENT = {
            SpeedKingSprite.CONTENT[0] + PAD, SpeedKingSprite.CONTENT[1] + PAD,
            SpeedKingSprite.CONTENT[2], SpeedKingSprite.CONTENT[3]
    };

    /**
     * Draws the portrait fit into a {@code box} square around ({@code cx}, {@code cy}),
     * clipped to the content bounds plus a margin of about {@code bleed} px so
     * the glow can spill past the box. {@code tint} is passed to the presenter.
     */
    static void draw(GuiGraphicsExtractor graphics, int cx, int cy, int box, int bleed, int tint) {
        // Tenths of a second modulo 32, so the loop repeats every 3.2 s and FRAME_OFF needs at
        // least 33 entries.
        int f = (int) ((System.currentTimeMillis() / 100L) % 32L);
        if (f != drawn) {
            drawn = f;
            compose(f);
        }
        // Uniform fit: content 60 wide and 80 tall in a 40 box gives scale 0.5, limited by the
        // height.
        float scale = Math.min((float) box / CONTENT[2], (float) box / CONTENT[3]);
        // The bleed in source pixels, at least one when any bleed is asked for.
        int pad = bleed <= 0 ? 0 : Math.max(1, Math.round(bleed / scale));
        // The crop is clamped to the buffer, so a bleed wider than the padding stops at the buffer
        // edges.
        int sx = Math.max(0, CONTENT[0] - pad);
        int sy = Math.max(0, CONTENT[1] - pad);
        int sw = Math.min(W, CONTENT[0] + CONTENT[2] + pad) - sx;
        int sh = Math.min(H, CONTENT[1] + CONTENT[3] + pad) - sy;
        float fcx = CONTENT[0] + CONTENT[2] / 2.0F;
        float fcy = CONTENT[1] + CONTENT[3] / 2.0F;
        // The destination is offset so the content centre, not the crop centre, lands on (cx, cy).
        Plates.present(graphics, BUF, W, sx, sy, sw, sh,
                cx - Math.round((fcx - sx) * scale), cy - Math.round((fcy - sy) * scale),
                Math.max(1, Math.round(sw * scale)), Math.max(1, Math.round(sh * scale)),
                "speed_king", f, tint);
    }

    /** Builds frame {@code f} into {@link #BUF}: sprite, then glow around it. */
    private static void compose(int f) {
        // Cleared first because runs only cover the sprite; pixels from the previous frame would
        // otherwise remain.
        Arrays.fill(BUF, 0);
        Arrays.fill(SOLID, false);
        Arrays.fill(WISP, false);

        int[] runs = SpeedKingSprite.RUNS;
        int[] pal = SpeedKingSprite.PAL;
        // FRAME_OFF[f] up to FRAME_OFF[f + 1] bounds this frame's runs within RUNS.
        for (int i = SpeedKingSprite.FRAME_OFF[f]; i < SpeedKingSprite.FRAME_OFF[f + 1]; i++) {
            int r = runs[i];
            // Each run packs x, y and width in 7 bits each, height in 5 and a palette index in the
            // top 6, read with an unsigned shift since it reaches bit 31.
            int rx = r & 0x7F;
            int ry = (r >> 7) & 0x7F;
            int rw = (r >> 14) & 0x7F;
            int rh = (r >> 21) & 0x1F;
            int argb = pal[(r >>> 26) & 0x3F];
            boolean wisp = isWisp(argb);
            if (wisp) argb = brighten(argb);
            for (int y = 0; y < rh; y++) {
                // Sprite coordinates are shifted by PAD on both axes to leave room for the glow.
                int row = (ry + PAD + y) * W + rx + PAD;
                for (int x = 0; x < rw; x++) {
                    BUF[row + x] = argb;
                    SOLID[row + x] = true;
                    WISP[row + x] = wisp;
                }
            }
        }

        // Two glows: off the silhouette and off the wisps alone, max-composited
        // into the empty pixels.
        chamfer(SOLID, GLOW);
        chamfer(WISP, BLOOM);
        for (int i = 0; i < BUF.length; i++) {
            // Solid pixels keep their sprite colour; glow only fills around them.
            if (SOLID[i]) continue;
            // Chamfer units are about 3 per pixel, so a reach of 15 spans about five pixels;
            // moving out from the edge GLOW gives 60, 36 and 12, and BLOOM gives 108, 60, 24 and
            // 12.
            int alpha = Math.max(band(GLOW[i], GLOW_REACH, GLOW_PEAK), band(BLOOM[i], BLOOM_REACH, BLOOM_PEAK));
            // The stronger of the two wins per pixel, in ACCENT's colour.
            if (alpha > 0) BUF[i] = (Math.min(alpha, 0xFF) << 24) | 0xC77DFF;
        }
    }

    /** A wisp pixel: strongly blue with some red, unlike the body. */
    private static boolean isWisp(int argb) {
        int r = (argb >> 16) & 0xFF;
        int b = argb & 0xFF;
        // E.g. red 96 with blue 224 passes all three tests; a blue of 150 or less never does.
        return b > 150 && b > r + 40 && r > 40;
    }

    /** Brightens a wisp by {@link #BOOST}, keeping its alpha and clamping each channel. */
    private static int brighten(int argb) {
        // E.g. channels 96, 64 and 224 become 120, 80 and 280 before Plates.clamp.
        return (argb & 0xFF000000)
                | (Plates.clamp(Math.round(((argb >> 16) & 0xFF) * BOOST)) << 16)
                | (Plates.clamp(Math.round(((argb >> 8) & 0xFF) * BOOST)) << 8)
                | Plates.clamp(Math.round((argb & 0xFF) * BOOST));
    }

    /**
     * Quantises a chamfer distance into a band alpha: a quadratic falloff from
     * {@code peak} at the edge to 0 at {@code reach}, rounded to {@link #BAND} steps.
     */
    private static int band(int d, int reach, int peak) {
        if (d > reach) return 0;
        float t = 1.0F - (float) d / reach; // 1 at the edge, 0 at the reach
        // With peak 0x5F and d 3: t is 0.8, 95 times 0.64 is 60.8, divided by 12 that rounds to 5,
        // so alpha 60.
        return Math.round(peak * t * t / BAND) * BAND; // quadratic, banded
    }

    /**
     * Writes the 3-4 chamfer distance to the nearest set pixel of {@code from}
     * into {@code into} (0 on the mask, rising outward), in two passes:
     * down-right, then up-left.
     */
    private static void chamfer(boolean[] from, int[] into) {
        for (int i = 0; i < into.length; i++) {
            // Mask pixels start at 0; with an empty mask every pixel stays FAR and band yields no
            // glow.
            into[i] = from[i] ? 0 : FAR;
        }
        // The first pass pulls from left, up, up-left and up-right, the second from the mirrored
        // set, so every pixel sees paths from all directions; straight steps cost 3, diagonal
        // steps 4.
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int i = y * W + x;
                if (x > 0) into[i] = Math.min(into[i], into[i - 1] + 3);
                if (y > 0) into[i] = Math.min(into[i], into[i - W] + 3);
                if (x > 0 && y > 0) into[i] = Math.min(into[i], into[i - W - 1] + 4);
                if (x < W - 1 && y > 0) into[i] = Math.min(into[i], into[i - W + 1] + 4);
            }
        }
        for (int y = H - 1; y >= 0; y--) {
            for (int x = W - 1; x >= 0; x--) {
                int i = y * W + x;
                if (x < W - 1) into[i] = Math.min(into[i], into[i + 1] + 3);
                if (y < H - 1) into[i] = Math.min(into[i], into[i + W] + 3);
                if (x < W - 1 && y < H - 1) into[i] = Math.min(into[i], into[i + W + 1] + 4);
                if (x > 0 && y < H - 1) into[i] = Math.min(into[i], into[i + W - 1] + 4);
            }
        }
    }
}
