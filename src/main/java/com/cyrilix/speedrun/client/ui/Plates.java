/*
 * Low-level helpers for pixel-art plates: unpacking Base64 into little-endian ints, reading packed
 * position words, writing clamped ARGB pixels, and presenting a rectangle of a pixel array scaled
 * to screen size. present scales into a shared scratch buffer, then prefers a cached texture from
 * BadgeTexture and otherwise draws merged rectangles with Theme.fill; targets too large for the
 * buffer are drawn as per-row runs instead.
 */
package com.cyrilix.speedrun.client.ui;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Base64;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

final class Plates {

    private Plates() {
    }

    /**
     * Chunks are joined before decoding; any bytes left over beyond a multiple of four are
     * ignored.
     */
    static int[] ints(String... chunks) {
        byte[] bytes = Base64.getDecoder().decode(String.join("", chunks));
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int[] out = new int[bytes.length / 4];
        for (int i = 0; i < out.length; i++) {
            out[i] = buffer.getInt();
        }
        return out;
    }

    /**
     * A position word packs x in bits 0 to 7, y in bits 8 to 15 and a colour index in bits 16 to
     * 25.
     */
    static int x(int position) {
        return position & 0xff;
    }

    static int y(int position) {
        return position >> 8 & 0xff;
    }

    static int colour(int position) {
        return position >> 16 & 0x3ff;
    }

    /**
     * Writes outside the width by height grid or with non-positive alpha are ignored; channels are
     * clamped to 0..255 before packing.
     */
    static void put(int[] pixels, int width, int height, int x, int y, int r, int g, int b, int a) {
        if (x < 0 || y < 0 || x >= width || y >= height || a <= 0) {
            return;
        }
        pixels[y * width + x] = clamp(a) << 24 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
    }

    static int clamp(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }

    static float mix(float v, float target, float amount) {
        return v + (target - v) * amount;
    }

    /**
     * Shared by every present call and overwritten each time; its 192 by 192 capacity is why
     * larger targets go to rows.
     */
    private static final int[] SCRATCH = new int[192 * 192];

    private static final boolean[] TAKEN = new boolean[192 * 192];

    static void present(GuiGraphicsExtractor g, int[] pixels, int width,
                        int x, int y, int w, int h, int dx, int dy, int dw, int dh,
                        String key, long version, int colour) {
        if (dw <= 0 || dh <= 0) {
            return;
        }
        if (dw > 192 || dh > 192) {
            rows(g, pixels, width, x, y, w, h, dx, dy, dw, dh, colour);
            return;
        }
        // Nearest-neighbour scale of the source region into the scratch buffer.
        for (int ty = 0; ty < dh; ty++) {
            // Nearest-neighbour source row: with h 16 and dh 32, target row 5 reads source row 2
            // (5*16/32).
            int sy = y + ty * h / dh;
            int from = sy * width + x;
            int to = ty * dw;
            for (int tx = 0; tx < dw; tx++) {
                SCRATCH[to + tx] = pixels[from + tx * w / dw];
            }
        }
        if (key != null) {
            // The drawn size is part of the key, so each size of one plate gets its own texture;
            // version is passed along with it.
            Identifier texture = BadgeTexture.present(key + "_" + dw + "x" + dh, SCRATCH, dw, dh, version);
            if (texture != null) {
                g.blit(RenderPipelines.GUI_TEXTURED, texture, dx, dy, 0, 0, dw, dh, dw, dh, colour);
                return;
            }
        }
        // Fallback: merge same-coloured pixels into rectangles and fill each one.
        Arrays.fill(TAKEN, 0, dw * dh, false);
        for (int ty = 0; ty < dh; ty++) {
            for (int tx = 0; tx < dw; tx++) {
                int at = ty * dw + tx;
                if (TAKEN[at]) {
                    continue;
                }
                int c = SCRATCH[at];
                // Pixels with zero alpha are left undrawn.
                if (c >>> 24 == 0) {
                    continue;
                }
                int width2 = 0;
                while (tx + width2 < dw && !TAKEN[at + width2] && SCRATCH[at + width2] == c) {
                    width2++;
                }
                int height2 = 1;
                scan:
                while (ty + height2 < dh) {
                    int row = (ty + height2) * dw + tx;
                    for (int k = 0; k < width2; k++) {
                        if (TAKEN[row + k] || SCRATCH[row + k] != c) {
                            break scan;
                        }
                    }
                    height2++;
                }
                for (int a = 0; a < height2; a++) {
                    int row = (ty + a) * dw + tx;
                    for (int k = 0; k < width2; k++) {
                        TAKEN[row + k] = true;
                    }
                }
                Theme.fill(g, dx + tx, dy + ty, dx + tx + width2, dy + ty + height2, Theme.darken(c, brightness(colour)));
            }
        }
    }

    /**
     * Draws each target row as runs of equal colour straight from the source, so it has no size
     * limit but issues more fills.
     */
    private static void rows(GuiGraphicsExtractor g, int[] pixels, int width,
                             int x, int y, int w, int h, int dx, int dy, int dw, int dh, int colour) {
        for (int ty = 0; ty < dh; ty++) {
            int sy = y + ty * h / dh;
            int row = sy * width;
            int runStart = 0;
            int runColour = 0;
            for (int tx = 0; tx <= dw; tx++) {
                // An extra step at tx == dw with colour 0 closes and flushes the last run of the
                // row.
                int c = tx == dw ? 0 : pixels[row + x + tx * w / dw];
                if (tx > 0 && c == runColour) {
                    continue;
                }
                if (runColour >>> 24 != 0 && tx > runStart) {
                    Theme.fill(g, dx + runStart, dy + ty, dx + tx, dy + ty + 1, Theme.darken(runColour, brightness(colour)));
                }
                runStart = tx;
                runColour = c;
            }
        }
    }

    /**
     * The red channel of colour, scaled to 0..1, is the amount handed to Theme.darken.
     */
    private static float brightness(int colour) {
        return (colour >> 16 & 0xff) / 255.0F;
    }
}
