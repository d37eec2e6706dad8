/*
 * Draws one line of text into a fixed width, scrolling it back and forth inside a clip box when it
 * is wider than that width. The offset is computed from the wall clock on every call, so no state
 * is kept between frames. offset (used by drawLeft) and spotifyOffset (used by drawSpotify) each
 * map the current millisecond into a repeating hold, glide out, hold, glide back cycle. The
 * centred variants hand over to the left-aligned ones once the text overflows.
 */
package com.cyrilix.speedrun.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** A line of text that would not fit, scrolled instead of cut off. It stops at each end
 *  for a beat before turning. */
public final class Marquee {

    private Marquee() {}

    private static final long HOLD_MS = 1600;
    private static final float SPEED = 26f;     // px/sec
    /**
     * Added to the scroll distance, so at full offset the text's right end stops TAIL pixels short
     * of the clip's right edge.
     */
    public static final int TAIL = 6;

    /** Draws {@code text} into {@code width} px at ({@code x}, {@code y}), left-aligned,
     *  returning the width it actually used. */
    public static int drawLeft(GuiGraphicsExtractor g, Font font, Component text,
                               int x, int y, int width, int color) {
        int full = font.width(text);
        // font.width is taken first, but a zero or negative width draws nothing and reports 0
        // used.
        if (width <= 0) return 0;
        if (full <= width) {
            g.text(font, text, x, y, color);
            return full;
        }
        // Pixels to slide: for text 130 wide in 100, travel is 130 - 100 + 6 = 36.
        int travel = full - width + TAIL;
        // The clip reaches one pixel above and below the line so glyph edges are kept; it must be
        // paired with Clip.off after the draw or later drawing stays clipped.
        Clip.on(g, x, y - 1, x + width, y + font.lineHeight + 1);
        g.text(font, text, x - offsetFor(travel), y, color);
        Clip.off(g);
        return width;
    }

    public static int drawLeft(GuiGraphicsExtractor g, Font font, String text,
                               int x, int y, int width, int color) {
        return drawLeft(g, font, Component.literal(text), x, y, width, color);
    }

    public static int drawCentred(GuiGraphicsExtractor g, Font font, String text,
                                  int cx, int y, int width, int color) {
        int full = font.width(text);
        if (full <= width) {
            g.centeredText(font, Component.literal(text), cx, y, color);
            return full;
        }
        // Overflowing text scrolls in a box centred on cx; with an odd width the extra pixel goes
        // on the right because width / 2 rounds down.
        return drawLeft(g, font, text, cx - width / 2, y, width, color);
    }

    /** Like {@link #drawLeft}, but with a shorter wait at the start and the far end and a
     *  faster return to the start. */
    public static int drawSpotify(GuiGraphicsExtractor g, Font font, Component text,
                                  int x, int y, int width, int color) {
        int full = font.width(text);
        if (width <= 0) return 0;
        if (full <= width) {
            g.text(font, text, x, y, color);
            return full;
        }
        int travel = full - width + TAIL;
        Clip.on(g, x, y - 1, x + width, y + font.lineHeight + 1);
        g.text(font, text, x - spotifyOffset(travel), y, color);
        Clip.off(g);
        return width;
    }

    /** {@link #drawSpotify} for a line centred on {@code cx}. */
    public static int drawSpotifyCentred(GuiGraphicsExtractor g, Font font, Component text,
                                         int cx, int y, int width, int color) {
        int full = font.width(text);
        if (full <= width) {
            // Centres by hand with full / 2, so odd-width text sits half a pixel left of true
            // centre.
            g.text(font, text, cx - full / 2, y, color);
            return full;
        }
        return drawSpotify(g, font, text, cx - width / 2, y, width, color);
    }

    /** Hold, glide out over {@code travel}, hold, glide back faster by
     *  {@link #SPOTIFY_RETURN}. */
    private static int spotifyOffset(int travel) {
        // Time to cover travel at SPEED: 36 px takes 36 / 26 * 1000 = 1384 ms; zero travel leaves
        // nothing to animate.
        long scrollMs = (long) (travel / SPEED * 1000);
        if (scrollMs <= 0) return 0;
        // The return runs 2.5 times faster and takes at least 1 ms, so the division on the way
        // back never divides by zero; for 1384 ms it is 553, making a cycle of 1000 + 1384 + 600 +
        // 553 = 3537 ms.
        long back = Math.max(1, (long) (scrollMs / SPOTIFY_RETURN));
        long cycle = SPOTIFY_WAIT_MS + scrollMs + SPOTIFY_END_MS + back;
        long t = System.currentTimeMillis() % cycle;
        if (t < SPOTIFY_WAIT_MS) return 0;                      // at the start
        t -= SPOTIFY_WAIT_MS;
        // Linear position, growing from 0 to just under travel.
        if (t < scrollMs) return (int) (travel * t / (float) scrollMs);      // out
        t -= scrollMs;
        if (t < SPOTIFY_END_MS) return travel;                  // at the far end
        t -= SPOTIFY_END_MS;
        return (int) (travel * (1f - t / (float) back));        // and back
    }

    /**
     * Compile-time constants, so declaring them after the method that reads them does not change
     * the values it sees.
     */
    private static final float SPOTIFY_RETURN = 2.5f;
    private static final long SPOTIFY_WAIT_MS = 1000;
    private static final long SPOTIFY_END_MS = 600;

    /** The current scroll offset for {@code travel} px, as used by {@link #drawLeft}. */
    public static int offsetFor(int travel) { return offset(travel); }

    private static int offset(int travel) {
        long scrollMs = (long) (travel / SPEED * 1000);
        if (scrollMs <= 0) return 0;
        // A symmetric cycle with equal holds and equal glide speeds each way; for 36 px it is 1600
        // * 2 + 1384 * 2 = 5968 ms.
        long cycle = HOLD_MS * 2 + scrollMs * 2;
        long t = System.currentTimeMillis() % cycle;
        if (t < HOLD_MS) return 0;                                  // at the start
        t -= HOLD_MS;
        if (t < scrollMs) return (int) (travel * t / (float) scrollMs);   // going out
        t -= scrollMs;
        if (t < HOLD_MS) return travel;                             // at the end
        t -= HOLD_MS;
        // Mirrors the outward glide, falling from travel back toward 0.
        return (int) (travel * (1f - t / (float) scrollMs));        // coming back
    }
}
