/*
 * Draws a rank's emblem centred on a point, at a size given by the caller. The rank id is turned
 * into an index in a fixed order, and that index sends the drawing to the sprite, plate or Speed
 * King renderer. The unranked index, and any unplaced or unknown rank, draws a question mark
 * instead. The question mark is rasterised into packed horizontal runs, cached by box size, and
 * filled each frame with an alpha taken from a looping breathing table. The full-size entry points
 * darken the emblem with a grey tint; the sized and compact ones always draw it untinted and with
 * no bleed.
 */
package com.cyrilix.speedrun.client.ui;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A rank's standalone emblem, at any size, with no background tile. Ranks with art are drawn by
 * their emblem renderer; the unranked state falls back to a breathing question mark.
 */
public final class RankEmblem {

    /** The full emblem's rendered size. */
    private static final int FULL_BOX = 74;

    /** How far the full emblem's art may bleed past its box. */
    private static final int FULL_BLEED = 5;

    /** The compact presentation: row badges, inspect icons, the home-screen tile. */
    private static final int COMPACT_BOX = 26;

    /** Milliseconds per step of the question mark's breathing cycle. */
    static final long STEP_MS = 170;

    /** Whether a rank has art to draw; only the unranked index falls back to the question mark. */
    private static boolean drawn(int art) {
        // Index 0 is the unranked entry, and indexOf also returns 0 for an unknown rank, so both
        // end up as the question mark.
        return art >= 1;
    }

    /** Draw a rank's art by its index in {@link #ORDER}. */
    private static void drawArt(GuiGraphicsExtractor g, int cx, int cy, int art, int box, int bleed, int color) {
        // Indices 10 to 12 and 1 to 6 both go to SpriteEmblem by index. 9 has its own renderer,
        // and 7 and 8 share the plate with a flag that is true for 8.
        if (art >= 10) {
            // Speed prince, knight and squire.
            SpriteEmblem.draw(g, cx, cy, art, box, color);
        } else if (art == 9) {
            // Speed king.
            SpeedKingEmblem.draw(g, cx, cy, box, bleed, color);
        } else if (art >= 7) {
            // Netherite and Grand Champion share the plate emblem.
            PlateEmblem.draw(g, cx, cy, art == 8, box, bleed, color);
        } else {
            SpriteEmblem.draw(g, cx, cy, art, box, color);
        }
    }

    /** Rank order the art indices refer to: unranked, the metals, Grand Champion, then the Speed titles. */
    private static final String[] ORDER = {
            RankTitle.UNRANKED, "coal", "copper", "iron", "gold", "emerald", "diamond", "netherite",
            "grand_champion", "speed_king", "speed_prince", "speed_knight",
            "speed_squire"};

    /** The question-mark glyph's base colour; its alpha breathes and the tint darkens it. */
    private static final int MARK_COLOUR = 0xFF8B97AC;

    private RankEmblem() {
    }

    /** Draw the stock full-colour emblem centred on (cx, cy). */
    public static void draw(GuiGraphicsExtractor g, int cx, int cy, String rank, boolean placed) {
        draw(g, cx, cy, rank, placed, 0);
    }

    /**
     * Draw the full emblem dimmed toward black. {@code dim} 0..255: 0 is full brightness, 255 is
     * black. {@code dim} is clamped to 0..255.
     */
    public static void draw(GuiGraphicsExtractor g, int cx, int cy, String rank, boolean placed, int dim) {
        // An unplaced player is always drawn as unranked, whatever rank id is passed.
        int art = indexOf(placed ? rank : RankTitle.UNRANKED);
        int color = tintFor(dim);
        if (drawn(art)) {
            drawArt(g, cx, cy, art, FULL_BOX, FULL_BLEED, color);
        } else {
            questionMark(g, cx, cy, FULL_BOX, color);
        }
    }

    /** The grey tint for a dim level: white is the plain artwork, lower greys darken it. */
    private static int tintFor(int dim) {
        // Clamps dim, then inverts it into an equal grey. For example, dim 64 gives v = 191 and
        // tint 0xFFBFBFBF, and dim 0 gives pure white.
        int v = 255 - Math.max(0, Math.min(255, dim));
        return 0xFF000000 | (v << 16) | (v << 8) | v;
    }

    /** Draw the compact (full-colour) emblem centred on (cx, cy) — for row badges, inspect icons, and
     *  the home-screen tile. */
    public static void drawCompact(GuiGraphicsExtractor g, int cx, int cy, String rank, boolean placed) {
        drawAt(g, cx, cy, rank, placed, COMPACT_BOX);
    }

    /** Draw the emblem untinted at an arbitrary size, with no bleed. */
    public static void drawAt(GuiGraphicsExtractor g, int cx, int cy, String rank, boolean placed, int box) {
        // Same choice as the tinted draw, but always white with no bleed, so the art stays within
        // the given box.
        int art = indexOf(placed ? rank : RankTitle.UNRANKED);
        if (drawn(art)) {
            drawArt(g, cx, cy, art, box, 0, 0xFFFFFFFF);
        } else {
            questionMark(g, cx, cy, box, 0xFFFFFFFF);
        }
    }

    /** Draw the Speed God art, independent of the rank order. */
    public static void drawSpeedGod(GuiGraphicsExtractor g, int cx, int cy, int box) {
        SpriteEmblem.draw(g, cx, cy, "speed_god", box, 0xFFFFFFFF);
    }

    /** The pixel extent of the full emblem, with margin. */
    public static int size() {
        // Ten pixels of margin around the 74-pixel body, which leaves room for the 5-pixel bleed
        // on each side.
        return FULL_BOX + 10;
    }

    /** The pixel extent of the glyph body alone. */
    public static int bodySize() {
        return FULL_BOX;
    }

    private static int indexOf(String rank) {
        // A linear scan over the thirteen ids. A null rank falls through to 0, because the
        // comparison is made on the array entry.
        for (int i = 0; i < ORDER.length; i++) if (ORDER[i].equals(rank)) return i;
        return 0;
    }

    /** {@code #RRGGBB} at the given 0..255 alpha. */
    private static int withAlpha(int rgb, int alpha) {
        // Keeps the low 24 bits and sets a clamped alpha. For example, alpha 300 becomes 255.
        return (rgb & 0xFFFFFF) | (Math.max(0, Math.min(255, alpha)) << 24);
    }

    /**
     * The question-mark fallback: a filled "?" whose alpha breathes. The glyph is rasterised as
     * horizontal runs, so a run of consecutive columns blits as one {@code fill}.
     */
    private static void questionMark(GuiGraphicsExtractor g, int cx, int cy, int box, int color) {
        // Runs are relative to the box's top-left corner, so they are moved by ox and oy below.
        int[] rows = markRuns(box);
        // Step through the breathing table every 170 ms; the tint's red channel darkens the colour.
        int step = (int) (System.currentTimeMillis() / 170L);
        // floorMod keeps the index in 0..15. The tint's red channel divided by 255 is the darken
        // factor, so the untinted path passes 1.0 and a dim of 64 passes 0.75.
        int draw = Theme.darken(withAlpha(MARK_COLOUR, BREATHE[Math.floorMod(step, BREATHE.length)]),
                ((color >> 16) & 0xFF) / 255f);
        int ox = cx - box / 2;
        int oy = cy - box / 2;
        for (int r : rows) {
            // Each run is unpacked from its 8-bit fields, and one fill covers len pixels of a
            // single row.
            int start = r & 0xFF;                          // first filled column
            int row = (r >> 8) & 0xFF;                     // y
            int len = (r >> 16) & 0xFF;                    // run length
            Theme.fill(g, ox + start, oy + row, ox + start + len, oy + row + 1, draw);
        }
    }

    /** The question mark's alpha per step of its breathing cycle — a 16-step triangle wave. */
    private static final int[] BREATHE = {
            0x86, 0x8E, 0x9A, 0xA8, 0xB6, 0xC2, 0xCC, 0xD2,
            0xD2, 0xCC, 0xC2, 0xB6, 0xA8, 0x9A, 0x8E, 0x86};

    /** Row-major filled runs ({@code x | y<<8 | len<<16}) per box — rasterise the "?" once, reuse it
     *  every frame. The compact and full boxes each have a cache, and one more slot holds the last
     *  other size — no map, no lock. */
    private static int[] markFull, markCompact;
    /**
     * The box size that markOther was rasterised for. Using two sizes other than compact or full
     * in turn rebuilds the runs on every call.
     */
    private static int markOtherBox;
    private static int[] markOther;

    /**
     * The compact and full boxes each keep their runs once built. Any other size uses a single
     * shared slot.
     */
    private static int[] markRuns(int box) {
        if (box == COMPACT_BOX) {
            return markCompact != null ? markCompact : (markCompact = rasterise(box));
        }
        if (box == FULL_BOX) {
            return markFull != null ? markFull : (markFull = rasterise(box));
        }
        if (markOther == null || markOtherBox != box) {
            markOtherBox = box;
            markOther = rasterise(box);
        }
        return markOther;
    }

    /**
     * Shape sizes scale with box. For box 74, the hook centre sits at y -14.8 with radii 9.99 to
     * 19.24, and the stroke half-width is about 4.6. The arc spans from -25 to 205 degrees, and
     * tx, ty is the arc's start point, where the stroke heads toward (0, 0.06 * box).
     */
    private static int[] rasterise(int box) {
        // An arc for the hook, a capsule stroke from its end down to the stem, the stem, and a dot.
        float hookY = -0.2f * box;
        float r1 = 0.26f * box, r0 = 0.135f * box;
        float rm = (r1 + r0) / 2f, sHalf = (r1 - r0) / 2f;
        double start = Math.toRadians(-25), end = Math.toRadians(205);
        float tx = (float) (rm * Math.cos(start)), ty = (float) (hookY - rm * Math.sin(start));
        float qx = 0f, qy = 0.06f * box;
        // Starts with room for four runs per row and doubles when full. The final copy trims the
        // array to the runs actually found.
        int[] rows = new int[box * 4];
        int n = 0;
        for (int py = 0; py < box; py++) {
            int runStart = -1;
            // The extra column at px == box is always off, so a run that touches the right edge is
            // still closed and stored.
            for (int px = 0; px <= box; px++) {
                // Pixel centres are tested in coordinates whose origin is the middle of the box.
                boolean on = px < box && inMark(px - box / 2f + 0.5f, py - box / 2f + 0.5f,
                        hookY, r1, r0, sHalf, start, end, tx, ty, qx, qy, box);
                if (on && runStart < 0) {
                    runStart = px;
                } else if (!on && runStart >= 0) {
                    if (n == rows.length) rows = Arrays.copyOf(rows, n * 2);
                    // Start, row and length each get 8 bits, so this packing holds only for boxes
                    // smaller than 256 pixels.
                    rows[n++] = runStart | (py << 8) | ((px - runStart) << 16);
                    runStart = -1;
                }
            }
        }
        return Arrays.copyOf(rows, n);
    }

    /** The mark's silhouette — hook arc + capsule stroke + stem + dot. */
    private static boolean inMark(float x, float y, float hookY, float r1, float r0, float sHalf,
                                  double start, double end, float tx, float ty, float qx, float qy,
                                  int box) {
        // Ring test: the point must lie between r0 and r1 from the hook centre.
        float dy = y - hookY;
        float dist = (float) Math.sqrt(x * x + dy * dy);
        if (dist >= r0 && dist <= r1) {
            // The y difference is negated because screen y grows downward, which makes the angles
            // count counter-clockwise as on a normal unit circle.
            double a = Math.atan2(-dy, x);
            // Angles below -25 degrees are wrapped up by a full turn, so the arc from -25 to 205
            // degrees can be tested as one range.
            if (a < start) a += Math.PI * 2;
            if (a >= start && a <= end) return true;
        }
        float vx = qx - tx, vy = qy - ty;
        // Projects the point onto the segment from the arc's end to the stem top, clamped to 0..1,
        // so the distance is measured to the nearest point on the segment. That makes a capsule
        // with rounded ends.
        float t = ((x - tx) * vx + (y - ty) * vy) / (vx * vx + vy * vy);
        t = t < 0 ? 0 : Math.min(t, 1);
        float ux = x - (tx + t * vx), uy = y - (ty + t * vy);
        if (ux * ux + uy * uy <= sHalf * sHalf) return true;
        // The stem is a vertical bar of half-width sHalf, from 0.04 to 0.24 of the box below the
        // centre.
        if (Math.abs(x) <= sHalf && y >= 0.04f * box && y <= 0.24f * box) return true;
        // The dot is a square slightly wider than the stroke, starting at 0.34 of the box below
        // the centre.
        float dHalf = sHalf * 1.05f;
        return Math.abs(x) <= dHalf && y >= 0.34f * box && y <= 0.34f * box + dHalf * 2f;
    }
}
