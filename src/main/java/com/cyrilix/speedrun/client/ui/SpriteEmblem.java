/*
 * Draws animated pixel-art emblems chosen by string key or by integer index. Each emblem's sprite
 * class supplies a content box, per-frame run offsets, packed runs and a palette. Both draw
 * overloads lead to one play method, which picks the frame from the wall clock and fits the
 * content box into a box-pixel square centred on (cx, cy). It then rasterises the frame into the
 * shared DEST buffer and hands that to BadgeTexture. If the scaled size does not fit the buffer,
 * or no texture identifier comes back, the same runs are drawn as separate rectangle fills
 * instead.
 */
package com.cyrilix.speedrun.client.ui;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Draws the animated sprite emblems this mod carries.
 *
 * <p>Each frame is rasterised into a scratch buffer and handed to
 * {@link BadgeTexture}; when no texture comes back (or the destination is too
 * large for the buffer), the frame's runs are filled directly instead.
 */
final class SpriteEmblem {

    private SpriteEmblem() {}

    /**
     * Edge length of the square scratch raster; a scaled emblem wider or taller than this always
     * takes the direct-fill path.
     */
    private static final int SIDE = 192;

    // Scratch raster reused by every draw; only touched from the render thread.
    private static final int[] DEST = new int[SIDE * SIDE];

    /**
     * Texture-key prefixes for the index overload, read as KEYS[index] in play, so every index
     * handled by the index switch must lie inside this array.
     */
    private static final String[] KEYS = {
            "", "coal", "copper", "iron", "gold", "emerald", "diamond",
            "", "", "", "speed_prince", "speed_knight", "speed_squire",
    };

    /** Whether {@link #draw(GuiGraphicsExtractor, int, int, String, int, int)} has art for {@code key}. */
    static boolean knows(String key) {
        // Must stay in step with the cases of the string switch in draw.
        return "speed_god".equals(key) || "valeska".equals(key);
    }

    /**
     * Draws {@code key} so the art fills {@code box} screen pixels (aspect and
     * centring preserved), playing on the wall clock. Unknown keys draw nothing.
     */
    static void draw(GuiGraphicsExtractor graphics, int cx, int cy,
                     String key, int box, int rgb) {
        // Null is mapped before switching because a string switch on null throws; it then takes
        // the default branch and draws nothing.
        switch (key == null ? "" : key) {
            case "valeska" -> play(graphics, cx, cy, box, rgb, key,
                    32, 100, XpGoddessSprite.CONTENT, XpGoddessSprite.FRAME_OFF,
                    XpGoddessSprite.RUNS, XpGoddessSprite.PAL);
            case "speed_god" -> play(graphics, cx, cy, box, rgb, key,
                    32, 100, SpeedGodSprite.CONTENT, SpeedGodSprite.FRAME_OFF,
                    SpeedGodSprite.RUNS, SpeedGodSprite.PAL);
            default -> {
            }
        }
    }

    /** Draws the emblem with the given index; unknown indices draw nothing. */
    static void draw(GuiGraphicsExtractor graphics, int cx, int cy,
                     int index, int box, int rgb) {
        // Each case passes its animation's frame count and a 100 ms frame length, so the 13-frame
        // loop repeats every 1.3 seconds.
        switch (index) {
            case 1 -> play(graphics, cx, cy, box, rgb, index, 13, 100, BrimstoneSprite.CONTENT,
                    BrimstoneSprite.FRAME_OFF, BrimstoneSprite.RUNS, BrimstoneSprite.PAL);
            case 2 -> play(graphics, cx, cy, box, rgb, index, 11, 100, CopperSprite.CONTENT,
                    CopperSprite.FRAME_OFF, CopperSprite.RUNS, CopperSprite.PAL);
            case 3 -> play(graphics, cx, cy, box, rgb, index, 22, 100, IronSprite.CONTENT,
                    IronSprite.FRAME_OFF, IronSprite.RUNS, IronSprite.PAL);
            case 4 -> play(graphics, cx, cy, box, rgb, index, 22, 100, GoldSprite.CONTENT,
                    GoldSprite.FRAME_OFF, GoldSprite.RUNS, GoldSprite.PAL);
            case 5 -> play(graphics, cx, cy, box, rgb, index, 18, 100, EmeraldSprite.CONTENT,
                    EmeraldSprite.FRAME_OFF, EmeraldSprite.RUNS, EmeraldSprite.PAL);
            case 6 -> play(graphics, cx, cy, box, rgb, index, 18, 100, DiamondSprite.CONTENT,
                    DiamondSprite.FRAME_OFF, DiamondSprite.RUNS, DiamondSprite.PAL);
            case 10 -> play(graphics, cx, cy, box, rgb, index, 18, 100, SpeedPrinceSprite.CONTENT,
                    SpeedPrinceSprite.FRAME_OFF, SpeedPrinceSprite.RUNS, SpeedPrinceSprite.PAL);
            case 11 -> play(graphics, cx, cy, box, rgb, index, 24, 100, SpeedKnightSprite.CONTENT,
                    SpeedKnightSprite.FRAME_OFF, SpeedKnightSprite.RUNS, SpeedKnightSprite.PAL);
            case 12 -> play(graphics, cx, cy, box, rgb, index, 18, 100, SpeedSquireSprite.CONTENT,
                    SpeedSquireSprite.FRAME_OFF, SpeedSquireSprite.RUNS, SpeedSquireSprite.PAL);
            default -> {
            }
        }
    }

    private static void play(GuiGraphicsExtractor graphics, int cx, int cy, int box,
                             int rgb, int spirit, int frames, int frameMs,
                             int[] content, int[] frameOff, int[] runs, int[] pal) {
        play(graphics, cx, cy, box, rgb, KEYS[spirit], frames, frameMs, content, frameOff, runs, pal);
    }

    private static void play(GuiGraphicsExtractor graphics, int cx, int cy, int box,
                             int rgb, String key, int frames, int frameMs,
                             int[] content, int[] frameOff, int[] runs, int[] pal) {
        // At 12345 ms with 100 ms frames and 13 frames, 123 % 13 gives frame 6; frameOff needs
        // frames + 1 entries because the run loops read frameOff[frame + 1].
        int frame = (int) ((System.currentTimeMillis() / frameMs) % frames);
        // content holds x, y, width and height of the art in sprite space, and the smaller ratio
        // keeps the whole box inside the square: 40x20 content in a 32 box gives scale min(0.8,
        // 1.6) = 0.8.
        float scale = Math.min((float) box / content[2], (float) box / content[3]);
        // Sprite-space focal point: the content centre lands on (cx, cy).
        float fx = content[0] + content[2] / 2.0f;
        float fy = content[1] + content[3] / 2.0f;
        // dw and dh are rounded far edges minus these offsets, matching paint's rounding; for the
        // 40x20 example: left -16, top -8, dw 32, dh 16.
        int left = Math.round((content[0] - fx) * scale);
        int top = Math.round((content[1] - fy) * scale);
        int dw = Math.round((content[0] + content[2] - fx) * scale) - left;
        int dh = Math.round((content[1] + content[3] - fy) * scale) - top;
        // The size bound keeps dw * dh within DEST; a zero or negative size goes straight to the
        // direct fill.
        if (dw > 0 && dh > 0 && dw <= SIDE && dh <= SIDE) {
            // Only the used prefix is cleared; zero is fully transparent ARGB, so pixels no run
            // covers stay see-through.
            Arrays.fill(DEST, 0, dw * dh, 0);
            paint(DEST, dw, dh, left, top, scale, fx, fy, frameOff, runs, pal, frame);
            // The key joins emblem key and pixel size, so one emblem drawn at two sizes uses two
            // keys.
            Identifier id = BadgeTexture.present(key + "_" + dw + "x" + dh, DEST, dw, dh, frame);
            if (id != null) {
                graphics.blit(RenderPipelines.GUI_TEXTURED, id, cx + left, cy + top,
                        0.0F, 0.0F, dw, dh, dw, dh, rgb);
                return;
            }
        }

        // No texture available: fill each run of the frame directly.
        for (int i = frameOff[frame]; i < frameOff[frame + 1]; i++) {
            int run = runs[i];
            // Positions: x bits 0-6, y 7-13, width 14-20, height 21-25, palette 26-31; the
            // unsigned shift keeps the index in 0..63 when bit 31 is set.
            int sx = (run) & 127;
            int sy = (run >> 7) & 127;
            int sw = (run >> 14) & 127;
            int sh = (run >> 21) & 31;
            int stroke = pal[(run >>> 26) & 63];
            Theme.fill(graphics,
                    cx + Math.round((sx - fx) * scale),
                    cy + Math.round((sy - fy) * scale),
                    cx + Math.round((sx + sw - fx) * scale),
                    cy + Math.round((sy + sh - fy) * scale),
                    Theme.darken(stroke, ((rgb >> 16) & 255) / 255.0f));
        }
    }

    /**
     * Rasterises one frame's runs into {@code dest} ({@code dw} x {@code dh},
     * row-major). Each run packs x (7 bits), y (7), width (7), height (5) and
     * a palette index (6).
     */
    private static void paint(int[] dest, int dw, int dh, int left, int top, float scale,
                              float fx, float fy, int[] frameOff, int[] runs, int[] pal, int frame) {
        // Runs paint in array order, so later runs overwrite earlier ones where they overlap.
        for (int i = frameOff[frame]; i < frameOff[frame + 1]; i++) {
            int run = runs[i];
            int sx = (run) & 127;
            int sy = (run >> 7) & 127;
            int sw = (run >> 14) & 127;
            int sh = (run >> 21) & 31;
            int colour = pal[(run >>> 26) & 63];
            // Run edges are shifted by left/top into raster coordinates and clamped to dw x dh, so
            // rounding at the border cannot write outside; a span that clamps to empty writes
            // nothing.
            int x0 = Math.max(0, Math.round((sx - fx) * scale) - left);
            int y0 = Math.max(0, Math.round((sy - fy) * scale) - top);
            int x1 = Math.min(dw, Math.round((sx + sw - fx) * scale) - left);
            int y1 = Math.min(dh, Math.round((sy + sh - fy) * scale) - top);
            for (int py = y0; py < y1; py++) {
                int row = py * dw;
                for (int px = x0; px < x1; px++) {
                    dest[row + px] = colour;
                }
            }
        }
    }
}
