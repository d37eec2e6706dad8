/*
 * Gives a nameplate colour for a level: colorOf picks a fixed ARGB value by threshold, and from
 * CHROMA_FROM up hands off to chroma. chroma turns the current time into a hue, and fromHue turns
 * that hue into opaque RGB, so the same high level yields a different colour on each call.
 */
package com.cyrilix.speedrun.client.ui;

import net.minecraft.util.Mth;

/** The nameplate level colours. Below a hundred a level is flat; from a hundred on the
 *  colour cycles, with the hue read off the clock rather than off anything stored. */
public final class Levels {

    /** The level from which the colour cycles instead of being a single hex. */
    public static final int CHROMA_FROM = 100;

    /** One full trip round the spectrum, in milliseconds of wall time. */
    private static final float CHROMA_PERIOD = 3_200f;

    private Levels() {}

    public static int colorOf(int level) {
        // Thresholds are checked from highest down and return on the first match, so 30 gets the
        // 25 colour; anything under 5, including zero and negatives, is grey.
        if (level >= CHROMA_FROM) return chroma(0);
        if (level >= 75) return 0xFFB03030;
        if (level >= 50) return 0xFFC49BF0;
        if (level >= 25) return 0xFF4FD6D6;
        if (level >= 10) return 0xFF5FD35F;
        if (level >= 5)  return 0xFFF2F2F2;
        return 0xFFAAAAAA;
    }

    /** The current chroma colour, with the hue shifted by {@code offset} turns. */
    public static int chroma(float offset) {
        // Cycle position from 0 up to but not reaching 1; 1600 ms into the 3200 ms cycle gives
        // 0.5, so chroma(0.25) then uses hue 0.75.
        float t = (System.currentTimeMillis() % (long) CHROMA_PERIOD) / CHROMA_PERIOD;
        return fromHue((t + offset) % 1f);
    }

    /** Hue to RGB, each channel kept between 0.20 and 0.94. */
    private static int fromHue(float h) {
        // Splits the hue into six segments, with i the segment and f the fraction through it. For
        // h = 0.25, h becomes 1.5, i = 1 and f = 0.5, so t = 0.57 and the result is r 0.57, g
        // 0.94, b 0.2, that is 145, 239, 51.
        h = (h % 1f) * 6f;
        int i = (int) h;
        float f = h - i;
        // v and p bound every channel, so the colour never reaches full black or full white.
        float v = 0.94f, p = 0.20f;
        float q = p + (v - p) * f;          // rising
        float t = p + (v - p) * (1f - f);   // falling
        float r, g, b;
        switch (i) {
            case 0 -> { r = v; g = q; b = p; }
            case 1 -> { r = t; g = v; b = p; }
            case 2 -> { r = p; g = v; b = q; }
            case 3 -> { r = p; g = t; b = v; }
            case 4 -> { r = q; g = p; b = v; }
            default -> { r = v; g = p; b = t; }
        }
        return 0xFF000000
                | Mth.clamp((int) (r * 255), 0, 255) << 16
                | Mth.clamp((int) (g * 255), 0, 255) << 8
                | Mth.clamp((int) (b * 255), 0, 255);
    }
}
