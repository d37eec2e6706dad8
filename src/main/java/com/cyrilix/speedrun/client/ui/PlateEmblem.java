/*
 * Animates two plate emblems by composing each look's pixels into its own fixed ARGB buffer and
 * then presenting a scaled, cropped part of that buffer through Plates.present. draw turns the
 * wall clock into a step number and recomposes a look only when that step differs from the one its
 * buffer last holds. Grand Champion composing poses the wings, hover, legs and halo from
 * step-indexed tables, then wraps the posed art in an outline and glow built from a distance map.
 * Netherite composing runs a 53-step cycle of opening wings, a burning core, wisps, embers and a
 * closing flash. All buffers, scratch arrays and last-step counters are static and shared by every
 * call.
 */
package com.cyrilix.speedrun.client.ui;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Animation layer for the heraldic-plate components: each look is composed into
 * its own buffer at most once per animation step, then cropped to the art's
 * extent and handed to {@link Plates#present}.
 */
final class PlateEmblem {
    /**
     * Static-only holder; all of its state lives in the static buffers below.
     */
    private PlateEmblem() {}

    /**
     * Grand Champion art is offset by GC_PAD on both axes inside an 81 by 81 buffer, leaving room
     * around the art for the aura and raised wing tips.
     */
    private static final int GC_PAD = 7, GC_W = 81, GC_H = 81;
    /**
     * Netherite art is offset by N_PADX and N_PADY inside its own 69 by 54 buffer.
     */
    private static final int N_PADX = 8, N_PADY = 6, N_W = 69, N_H = 54;

    // animation step length and shake sub-steps per step
    private static final long CADENCE_MS = 170L;
    private static final long SUBSTEPS = 4L;

    /**
     * Each look keeps its own buffer, so drawing one look never overwrites the other's composed
     * step.
     */
    private static final int[] GC_BUF = new int[GC_W * GC_H];
    private static final int[] N_BUF = new int[N_W * N_H];
    /**
     * Last step composed into each buffer; draw rebuilds a buffer only when the current step
     * differs from this value.
     */
    private static int gcStep = Integer.MIN_VALUE;
    private static int nStep = Integer.MIN_VALUE;

    /** Assemble the emblem into its component buffer (at most one recompose per
     *  animation step) and present the cropped region centred on (cx, cy). */
    static void draw(GuiGraphicsExtractor g, int cx, int cy, boolean gc, int box, int bleed, int tint) {
        long nowMs = System.currentTimeMillis();
        // One step lasts 170 ms, so every look advances its tables by one entry per step, about
        // six per second.
        int step = (int) (nowMs / CADENCE_MS);
        int shakeX = 0, shakeY = 0;
        int[] buf;
        int bw, bh;
        if (gc) {
            buf = GC_BUF; bw = GC_W; bh = GC_H;
            // Recomposing only on a step change means repeated draws within one step reuse the
            // same pixels.
            if (step != gcStep) { gcStep = step; grandChampion(step); }
        } else {
            buf = N_BUF; bw = N_W; bh = N_H;
            if (step != nStep) { nStep = step; netherite(step); }
            // Sub-step shake: a deterministic one-pixel nudge that grows more
            // frequent over the last part of the Netherite cycle.
            int sub = (int) (nowMs * SUBSTEPS / CADENCE_MS);
            // asub is the position within the Netherite cycle; phs stays 0 until 55% of it and
            // then climbs to 1 at the cycle's end. At lf = 40, asub is about 0.755 and phs about
            // 0.455, so phs squared is about 0.207 and the four SHAKET entries below it (0.12,
            // 0.05, 0.19, 0.09) shake, which is 4 of every 24 sub-steps.
            float asub = (float) Math.floorMod(step, N_PERIOD) / N_PERIOD;
            float phs = asub < 0.55f ? 0 : (asub - 0.55f) / 0.45f;
            if (SHAKET[Math.floorMod(sub, SHAKET.length)] < phs * phs) {
                // SHAKET and SHAKEDIR have different lengths, so the nudge direction does not
                // repeat in step with the threshold.
                int[] dir = SHAKEDIR[Math.floorMod(sub, SHAKEDIR.length)];
                shakeX = dir[0];
                shakeY = dir[1];
            }
        }
        // Fit the content box into the target box; bleed widens the crop by that
        // many screen pixels of margin, clamped to the buffer.
        int[] b = gc ? GC_CONTENT : N_CONTENT;
        // The target is a box-by-box square; the smaller of the two ratios keeps the content box's
        // aspect. A 60 by 50 content box with box = 120 gives scale 2.
        float scale = Math.min((float) box / b[2], (float) box / b[3]);
        // Bleed is given in screen pixels and converted to art pixels; with scale 2 and bleed 3
        // the margin is round(1.5) = 2, and any positive bleed gives at least 1.
        int margin = bleed <= 0 ? 0 : Math.max(1, Math.round(bleed / scale));
        int rx = Math.max(0, b[0] - margin);
        int ry = Math.max(0, b[1] - margin);
        // Width and height are clipped at the buffer edge after the margin is added, so the crop
        // never reads outside the buffer.
        int rw = Math.min(bw, b[0] + b[2] + margin) - rx;
        int rh = Math.min(bh, b[1] + b[3] + margin) - ry;
        int dw = Math.max(1, Math.round(rw * scale));
        int dh = Math.max(1, Math.round(rh * scale));
        // Art-space point that lands on (cx, cy).
        float fcx = gc ? 38f : 34f;
        float fcy = gc ? 38.5f : 26f;
        // The anchor point is shifted by its distance from the crop origin times scale, so (fcx,
        // fcy) lands on (cx, cy) whatever the crop; the shake is added after scaling, so it moves
        // the emblem by whole screen pixels.
        Plates.present(g, buf, bw, rx, ry, rw, rh,
                cx - Math.round((fcx - rx) * scale) + shakeX,
                cy - Math.round((fcy - ry) * scale) + shakeY, dw, dh,
                gc ? "grand_champion" : "netherite", step, tint);
    }

    // ══════════════════════════════════════════════════════════════════════
    // GRAND CHAMPION
    // ══════════════════════════════════════════════════════════════════════

    private static final int C_OUTLINE = 0x93FF73, OUTLINE_REACH = 4;
    /**
     * DIST is scratch for the per-step distance map and is reused by every aura pass.
     */
    private static final int[] GLOW = {255, 238, 190}, DIST = new int[GC_W * GC_H];
    /**
     * The glow reaches AURA_R pixels (15 chamfer units), peaks at alpha AURA_PEAK, and its alpha
     * is rounded to multiples of AURA_STEP.
     */
    private static final int AURA_R = 5, AURA_PEAK = 58, AURA_STEP = 9;
    /**
     * MASK marks every buffer pixel that the posed art covers this step and is cleared before each
     * aura pass.
     */
    private static final byte[] MASK = new byte[GC_W * GC_H];
    private static final int FAR = 1 << 20;
    private static final float CCX = 2 + 36, CCY = 3 + 35.5f;

    /**
     * Hover offsets in pixels, ranging from -3 to 3, one entry per step over a 48-step loop.
     */
    private static final int[] HOVER = {0, 0, -1, -1, -2, -2, -2, -2, -3, -3, -3, -3,
            -3, -3, -3, -3, -2, -2, -2, -2, -1, -1, 0, 0,
            0, 0, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3,
            3, 3, 3, 3, 2, 2, 2, 2, 1, 1, 0, 0};
    /**
     * Wing spread factor per step, where 1 is fully open, over a 22-step loop. Its length differs
     * from HOVER and SWAY, so the combined pose repeats only every 528 steps.
     */
    private static final float[] GC_FLAP = {1, 1, 1, 1, .94f, .86f, .76f, .66f,
            .58f, .55f, .58f, .66f, .76f, .86f, .93f, .98f,
            1, 1, 1, 1, 1, 1};
    private static final int[] SWAY = {0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0,
            0, 0, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0};
    private static final int[] SWAY2 = {0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0,
            0, 0, 0, 0, -1, -1, -1, 0, 0, 0, 0, 0};

    /**
     * A permutation of 0 to 15 that offsets each pixel's phase, so neighbouring pixels do not
     * flicker together.
     */
    private static final int[] SCATTER = {0, 5, 2, 9, 13, 6, 11, 1, 15, 8, 3, 12, 7, 14, 4, 10};
    private static final float[] SHIMMER = {.86f, 1.16f, .94f, 1.0f, 1.24f, .90f, 1.08f, 0.96f};
    private static final float[] EYEPULSE = {1.0f, 1.0f, 1.08f, 1.16f, 1.22f, 1.16f, 1.08f, 1.0f,
            0.94f, 0.90f, 0.94f, 1.0f};
    /**
     * Number of steps a mote stays visible within its own period.
     */
    private static final int MOTELIFE = 15;

    private static final int GC_PIV_L, GC_PIV_R, GC_SPAN_L, GC_SPAN_R;
    private static final int[] GC_WL, GC_WR;
    static {
        GC_WL = foldOrder(GrandChampionPlate.WING_L, true);
        GC_WR = foldOrder(GrandChampionPlate.WING_R, false);
        GC_PIV_L = pivot(GrandChampionPlate.WING_L, true);
        GC_PIV_R = pivot(GrandChampionPlate.WING_R, false);
        GC_SPAN_L = span(GrandChampionPlate.WING_L);
        GC_SPAN_R = span(GrandChampionPlate.WING_R);
    }

    private static void grandChampion(int step) {
        Arrays.fill(GC_BUF, 0);
        int hd = HOVER[Math.floorMod(step, HOVER.length)];
        float fl = GC_FLAP[Math.floorMod(step, GC_FLAP.length)];
        int sway = SWAY[Math.floorMod(step, SWAY.length)];
        int sway2 = SWAY2[Math.floorMod(step, SWAY2.length)];
        // Brightness follows the hover, so the aura is strongest at the top: hd = -3 gives 1.28
        // and hd = 3 gives 0.72.
        float breatheA = 1.0f + 0.28f * (-hd / 3.0f);
        // The aura is put first so that the art put after it lies on top of it.
        aura(fl, hd, sway, sway2, breatheA);
        motes(step);
        wing(GC_WL, GC_PIV_L, GC_SPAN_L, true, fl, hd);
        wing(GC_WR, GC_PIV_R, GC_SPAN_R, false, fl, hd);
        paint(GrandChampionPlate.BODY, 0, hd, 1.0f);
        for (int pk : GrandChampionPlate.LEGS)
            paintOne(pk, Plates.y(pk) >= 46 ? sway : sway2, hd, 1.0f);
        // The +5 shifts the eye pulse against the other tables.
        paint(GrandChampionPlate.EYES, 0, hd, EYEPULSE[Math.floorMod(step + 5, EYEPULSE.length)]);
        int[] halo = GrandChampionPlate.HALO;
        for (int i = 0; i < halo.length; i++)
            paintOne(halo[i], 0, hd,
                    SHIMMER[Math.floorMod(step + SCATTER[i & 15], SHIMMER.length)]);
        // The foot ignores the hover and brightens as the body sinks: hd = -3 gives 0.78 and hd =
        // 3 gives 1.0.
        paint(GrandChampionPlate.FOOT, 0, 0, 0.78f + 0.22f * ((hd + 3) / 6.0f));
    }

    private static void paint(int[] layer, int dx, int dy, float mul) {
        for (int pk : layer) paintOne(pk, dx, dy, mul);
    }

    /**
     * pk packs the x, y and palette index that Plates unpacks; the RGB channels are scaled by mul
     * while the palette alpha is kept.
     */
    private static void paintOne(int pk, int dx, int dy, float mul) {
        int c = GrandChampionPlate.PAL[Plates.colour(pk)];
        Plates.put(GC_BUF, GC_W, GC_H, Plates.x(pk) + GC_PAD + dx, Plates.y(pk) + GC_PAD + dy,
                Math.round(((c >> 16) & 255) * mul), Math.round(((c >> 8) & 255) * mul),
                Math.round((c & 255) * mul), c >>> 24);
    }

    /**
     * Builds a mask of the art exactly as posed this step, turns it into a distance map, and then
     * puts the outline ring and a quantised glow around it.
     */
    private static void aura(float fl, int hd, int sway, int sway2, float breathe) {
        if (breathe <= 0) return;
        Arrays.fill(MASK, (byte) 0);
        stampWing(GC_WL, GC_PIV_L, GC_SPAN_L, true, fl, hd);
        stampWing(GC_WR, GC_PIV_R, GC_SPAN_R, false, fl, hd);
        stamp(GrandChampionPlate.BODY, 0, hd);
        stamp(GrandChampionPlate.HALO, 0, hd);
        stamp(GrandChampionPlate.FOOT, 0, 0);
        for (int pk : GrandChampionPlate.LEGS)
            mark(Plates.x(pk) + GC_PAD + (Plates.y(pk) >= 46 ? sway : sway2),
                    Plates.y(pk) + GC_PAD + hd);
        // two-pass chamfer distance transform (3 orthogonal, 4 diagonal)
        for (int i = 0; i < DIST.length; i++) DIST[i] = MASK[i] != 0 ? 0 : FAR;
        // The forward sweep takes neighbours from the left and the row above, and the backward
        // sweep takes the mirrored ones; together they give, for example, 3 beside the art, 4
        // diagonally, and 6 two pixels to the side.
        for (int y = 0; y < GC_H; y++)
            for (int x = 0; x < GC_W; x++) {
                int i = y * GC_W + x;
                if (x > 0) DIST[i] = Math.min(DIST[i], DIST[i - 1] + 3);
                if (y > 0) DIST[i] = Math.min(DIST[i], DIST[i - GC_W] + 3);
                if (x > 0 && y > 0) DIST[i] = Math.min(DIST[i], DIST[i - GC_W - 1] + 4);
                if (x < GC_W - 1 && y > 0) DIST[i] = Math.min(DIST[i], DIST[i - GC_W + 1] + 4);
            }
        for (int y = GC_H - 1; y >= 0; y--)
            for (int x = GC_W - 1; x >= 0; x--) {
                int i = y * GC_W + x;
                if (x < GC_W - 1) DIST[i] = Math.min(DIST[i], DIST[i + 1] + 3);
                if (y < GC_H - 1) DIST[i] = Math.min(DIST[i], DIST[i + GC_W] + 3);
                if (x < GC_W - 1 && y < GC_H - 1) DIST[i] = Math.min(DIST[i], DIST[i + GC_W + 1] + 4);
                if (x > 0 && y < GC_H - 1) DIST[i] = Math.min(DIST[i], DIST[i + GC_W - 1] + 4);
            }
        int limit = AURA_R * 3;
        for (int y = 0; y < GC_H; y++)
            for (int x = 0; x < GC_W; x++) {
                int i = y * GC_W + x;
                // Covered pixels are skipped so the ring and glow only fall outside the art.
                if (MASK[i] != 0 || DIST[i] > limit) continue;
                if (DIST[i] <= OUTLINE_REACH) {
                    Plates.put(GC_BUF, GC_W, GC_H, x, y,
                            (C_OUTLINE >> 16) & 255, (C_OUTLINE >> 8) & 255, C_OUTLINE & 255, 255);
                } else {
                    float t = 1.0f - (DIST[i] / (float) limit);
                    // Example: at d = 6, t = 0.6, and 58 times 0.36 is about 20.9; dividing by 9
                    // and rounding gives 2, so alpha is 18. At d = 12 this rounds to 0 and nothing
                    // is put, so the visible glow ends before the limit.
                    int alpha = Math.round(AURA_PEAK * (t * t) * breathe / AURA_STEP) * AURA_STEP;
                    if (alpha > 0)
                        Plates.put(GC_BUF, GC_W, GC_H, x, y, GLOW[0], GLOW[1], GLOW[2], alpha);
                }
            }
    }

    private static void stamp(int[] layer, int dx, int dy) {
        for (int pk : layer)
            mark(Plates.x(pk) + GC_PAD + dx, Plates.y(pk) + GC_PAD + dy);
    }

    /**
     * Uses the same placement as wing, so the aura follows the folded wing; the two must change
     * together.
     */
    private static void stampWing(int[] wing, int piv, int span, boolean left, float spread, int hd) {
        for (int pk : wing) {
            int d = distance(pk, piv, left);
            int dx = Math.round(d * spread);
            int lift = Math.round((1.0f - spread) * 4.0f * (d / (float) span));
            mark(piv + (left ? -dx : dx) + GC_PAD, Plates.y(pk) - lift + hd + GC_PAD);
        }
    }

    /**
     * Positions outside the buffer are dropped, since hover and lift can push art past its edge.
     */
    private static void mark(int x, int y) {
        if (x >= 0 && y >= 0 && x < GC_W && y < GC_H) MASK[y * GC_W + x] = 1;
    }

    private static void motes(int step) {
        int[] m = GrandChampionPlate.MOTES;
        // MOTES holds five ints per mote: x, y, shape, period and phase offset.
        for (int i = 0; i < m.length; i += 5) {
            int period = m[i + 3];
            int t = Math.floorMod(step + m[i + 4], period);
            if (t >= MOTELIFE) continue;
            // A mote rises one pixel every two steps of its life.
            int rise = t / 2;
            // It fades in over the first steps (1/3, then 2/3) and out over the last four (t = 11
            // gives 0.8, t = 14 gives 0.2).
            float fade = t < 2 ? (t + 1) / 3.0f : (t > MOTELIFE - 5 ? (MOTELIFE - t) / 5.0f : 1.0f);
            int shape = m[i + 2];
            // MOTE_SHAPE_OFF[shape] to MOTE_SHAPE_OFF[shape + 1] bounds the pixels of one shape in
            // MOTE_SHAPE.
            for (int s = GrandChampionPlate.MOTE_SHAPE_OFF[shape];
                    s < GrandChampionPlate.MOTE_SHAPE_OFF[shape + 1]; s++) {
                int pk = GrandChampionPlate.MOTE_SHAPE[s];
                int c = GrandChampionPlate.PAL[Plates.colour(pk)];
                Plates.put(GC_BUF, GC_W, GC_H,
                        m[i] + Plates.x(pk) + GC_PAD, m[i + 1] + Plates.y(pk) - rise + GC_PAD,
                        (c >> 16) & 255, (c >> 8) & 255, c & 255,
                        Math.round((c >>> 24) * fade));
            }
        }
    }

    /**
     * Each wing pixel moves toward the pivot by the spread factor and rises in proportion to its
     * distance. With spread 0.55 the tip rises round(1.8) = 2 pixels and dim is 0.874, so folded
     * wings also look darker.
     */
    private static void wing(int[] wing, int piv, int span, boolean left, float spread, int hd) {
        float dim = 1.0f - (1.0f - spread) * 0.28f;
        // The wing arrays are in fold order, so where compression lands several pixels on one
        // spot, the farther ones are put last.
        for (int pk : wing) {
            int c = GrandChampionPlate.PAL[Plates.colour(pk)];
            int d = distance(pk, piv, left);
            int dx = Math.round(d * spread);
            int lift = Math.round((1.0f - spread) * 4.0f * (d / (float) span));
            Plates.put(GC_BUF, GC_W, GC_H, piv + (left ? -dx : dx) + GC_PAD, Plates.y(pk) - lift + hd + GC_PAD,
                    Math.round(((c >> 16) & 255) * dim), Math.round(((c >> 8) & 255) * dim),
                    Math.round((c & 255) * dim), c >>> 24);
        }
    }

    /**
     * The pivot is the wing's inner edge: the largest x for the left wing and the smallest for the
     * right.
     */
    private static int pivot(int[] wing, boolean left) {
        int p = left ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        for (int pk : wing) {
            int x = Plates.x(pk);
            p = left ? Math.max(p, x) : Math.min(p, x);
        }
        return p;
    }

    private static int span(int[] wing) {
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (int pk : wing) {
            int x = Plates.x(pk);
            lo = Math.min(lo, x);
            hi = Math.max(hi, x);
        }
        // Kept at least 1 because it divides the lift.
        return Math.max(1, hi - lo);
    }

    private static int distance(int pk, int piv, boolean left) {
        // Gives each pixel's distance outward from the pivot, 0 at the pivot and up to span at the
        // tip.
        return left ? piv - Plates.x(pk) : Plates.x(pk) - piv;
    }

    // Counting sort of the wing pixels by distance from the pivot.
    private static int[] foldOrder(int[] layer, boolean left) {
        int piv = pivot(layer, left);
        // Distances run from 0 to span; counts are stored one slot later so that the prefix sums
        // give each distance's start index. Distances 2, 0, 2, 1 put the 0 first, then the 1, then
        // both 2s in their input order.
        int[] bucketAt = new int[span(layer) + 2];
        for (int pk : layer) bucketAt[distance(pk, piv, left) + 1]++;
        for (int i = 1; i < bucketAt.length; i++) bucketAt[i] += bucketAt[i - 1];
        int[] out = new int[layer.length];
        for (int pk : layer) out[bucketAt[distance(pk, piv, left)]++] = pk;
        return out;
    }

    // ══════════════════════════════════════════════════════════════════════
    // NETHERITE
    // ══════════════════════════════════════════════════════════════════════

    // steps per Netherite cycle, and the step from which the closing flash shows
    private static final int N_PERIOD = 53, N_SLAM = 51;

    /**
     * Size of the Netherite art grid used for pixel numbering, before padding.
     */
    private static final int MAP_W = 53, MAP_H = 48;
    /**
     * Wing spread per step over an 18-step loop, separate from the 53-step cycle.
     */
    private static final float[] N_FLAP = {1.0f, 1.0f, 1.0f, 0.90f, 0.74f, 0.58f, 0.46f, 0.42f,
            0.46f, 0.58f, 0.72f, 0.84f, 0.92f, 0.97f, 1.0f, 1.0f, 1.0f, 1.0f};

    /**
     * Per-sub-step thresholds compared with the shake strength in draw; a lower entry starts
     * shaking earlier in the cycle.
     */
    private static final float[] SHAKET = {0.93f, 0.35f, 0.71f, 0.12f, 0.58f, 0.99f, 0.26f, 0.83f,
            0.47f, 0.05f, 0.64f, 0.90f, 0.19f, 0.76f, 0.41f, 0.68f, 0.09f, 0.55f, 0.87f, 0.31f,
            0.97f, 0.22f, 0.79f, 0.50f};
    private static final int[][] SHAKEDIR = {{1, 0}, {0, 1}, {-1, 0}, {1, 1}, {0, -1}, {-1, 1}, {1, -1}, {-1, -1}};

    /**
     * Brightness multipliers for flickering crown pixels and burnt cracks.
     */
    private static final float[] CROWNRAMP = {1.0f, 0.84f, 1.14f, 0.76f, 0.96f, 1.08f, 0.80f, 1.02f};
    /**
     * TWINK holds x, y and the cycle step on which the star shows. WISP holds x, y, period and
     * phase offset.
     */
    private static final int[][] TWINK = {
            {24, 17, 3}, {29, 20, 9}, {22, 23, 16}, {27, 15, 21}, {31, 24, 27},
            {21, 19, 33}, {26, 26, 38}, {30, 17, 44}, {23, 26, 48}, {28, 22, 51}},
        WISP = {{10, 42, 31, 0}, {18, 46, 37, 5}, {26, 44, 29, 11}, {34, 47, 41, 2},
            {42, 45, 23, 14}, {50, 43, 43, 7}, {58, 41, 27, 19}, {8, 30, 33, 3},
            {60, 29, 47, 12}, {13, 20, 25, 17}, {55, 19, 39, 8}, {30, 10, 35, 22},
            {38, 9, 45, 1}, {22, 12, 21, 15}};
    /**
     * N_INDEX is built in the field initialiser, from the Netherite art arrays alone.
     */
    private static final int[] WISPDRIFT = {0, 0, 1, 1, 0, -1, -1, 0, 1, 1, 0, -1}, N_INDEX = nRasterIndex();
    private static final int WISPLIFE = 14;

    private static final int[] N_WL, N_WR;
    private static final int N_PIV_L, N_PIV_R, N_SPAN_L, N_SPAN_R;
    static {
        N_WL = foldOrder(NetheritePlate.WING_L, true);
        N_WR = foldOrder(NetheritePlate.WING_R, false);
        N_PIV_L = pivot(NetheritePlate.WING_L, true);
        N_PIV_R = pivot(NetheritePlate.WING_R, false);
        N_SPAN_L = span(NetheritePlate.WING_L);
        N_SPAN_R = span(NetheritePlate.WING_R);
    }
    private static final int[] GC_CONTENT, N_CONTENT;
    static {
        // bounds gives inclusive edges; these widen left, top, right and bottom, and box then
        // clips them to the buffer and converts them to x, y, width and height.
        int[] r = bounds(GC_PAD, GC_PAD, GrandChampionPlate.BODY, GrandChampionPlate.LEGS,
                GrandChampionPlate.HALO, GrandChampionPlate.EYES, GrandChampionPlate.FOOT,
                GrandChampionPlate.WING_L, GrandChampionPlate.WING_R);
        // room for the outline and the raised wing tips
        r[0] -= 1;
        r[1] -= 4;
        r[2] += 1;
        r[3] += 4;
        GC_CONTENT = box(r, GC_W, GC_H);
        int[] nb = bounds(N_PADX, N_PADY, NetheritePlate.CORE, NetheritePlate.WING_L,
                NetheritePlate.WING_R, NetheritePlate.EMBER_L, NetheritePlate.EMBER_R);
        nb[1] -= 4; // headroom above the crowns
        nb[3] += 2; // a little room below
        N_CONTENT = box(nb, N_W, N_H);
    }

    private static int[] bounds(int px, int py, int[]... layers) {
        int lx = Integer.MAX_VALUE, ty = Integer.MAX_VALUE,
            rx = Integer.MIN_VALUE, by = Integer.MIN_VALUE;
        // Positions are taken with padding, so the result is in buffer coordinates.
        for (int[] L : layers) for (int p : L) {
            int x = Plates.x(p) + px, y = Plates.y(p) + py;
            lx = Math.min(lx, x);
            rx = Math.max(rx, x);
            ty = Math.min(ty, y);
            by = Math.max(by, y);
        }
        return new int[]{lx, ty, rx, by};
    }

    /**
     * Inclusive edges 5, 3, 70, 60 become x 5, y 3, width 66, height 58; edges outside the buffer
     * are clipped first.
     */
    private static int[] box(int[] r, int w, int h) {
        int x0 = Math.max(0, r[0]), y0 = Math.max(0, r[1]);
        return new int[]{x0, y0, Math.min(w, r[2] + 1) - x0, Math.min(h, r[3] + 1) - y0};
    }

    // Raster-order index of each art pixel, -1 where the art is empty.
    private static int[] nRasterIndex() {
        int[] idx = new int[MAP_W * MAP_H];
        for (int[] L : new int[][]{NetheritePlate.CORE, NetheritePlate.WING_L, NetheritePlate.WING_R,
                NetheritePlate.EMBER_L, NetheritePlate.EMBER_R})
            for (int p : L) idx[Plates.y(p) * MAP_W + Plates.x(p)] = 1;
        int c = 0;
        // Pixels shared by several layers are numbered once. The numbers follow reading order, so
        // they stay the same for a given art set.
        for (int i = 0; i < idx.length; i++) idx[i] = idx[i] == 1 ? c++ : -1;
        return idx;
    }

    private static int nIndexOf(int pk) {
        return N_INDEX[Plates.y(pk) * MAP_W + Plates.x(pk)];
    }

    private static void netherite(int step) {
        Arrays.fill(N_BUF, 0);
        // lf is the step within the 53-step cycle and p its fraction of the cycle.
        int lf = Math.floorMod(step, N_PERIOD);
        float p = lf / (float) N_PERIOD;
        // Wings open over the cycle, hold, then close; the last steps flash.
        boolean snap = lf >= N_SLAM;
        float fl = N_FLAP[Math.floorMod(step, N_FLAP.length)];
        // open is 0 up to 4% of the cycle, climbs to 1 at 62%, holds until 86%, and falls back to
        // 0 by 98%. For lf = 20, p is about 0.377, open about 0.58 and reach about 4.66.
        float open = p < 0.04f ? 0
                : p < 0.62f ? (p - 0.04f) / 0.58f
                        : (p < 0.86f ? 1 : Math.max(0, 1 - (p - 0.86f) / 0.12f));
        float reach = open * 8.0f;
        // rising wisps, each on its own period
        for (int wi = 0; wi < WISP.length; wi++) {
            int[] w = WISP[wi];
            // A wisp shows for the first 14 steps of its own period and climbs 0.7 pixels per
            // step.
            int t = Math.floorMod(step + w[3], w[2]);
            if (t >= WISPLIFE) continue;
            int dx = w[0] + WISPDRIFT[Math.floorMod(t + wi, WISPDRIFT.length)];
            int dy = w[1] - (int) (t * 0.7f);
            float wfade = t < 2 ? (t + 1) / 3.0f : (t > WISPLIFE - 5 ? (WISPLIFE - t) / 5.0f : 1.0f);
            Plates.put(N_BUF, N_W, N_H, dx, dy, 205, 182, 228, Math.round(190 * wfade));
            // A second, dimmer pixel shows above the wisp on every fourth step.
            if (t % 4 == 1)
                Plates.put(N_BUF, N_W, N_H, dx, dy - 1, 142, 111, 168, Math.round(120 * wfade));
        }
        // Wings and embers are put before the core so that the core lies over them.
        nWing(N_WL, N_PIV_L, N_SPAN_L, true, fl, step, snap);
        nWing(N_WR, N_PIV_R, N_SPAN_R, false, fl, step, snap);
        emberTrail(step, snap);
        int[] pal = NetheritePlate.PAL;
        int[] core = NetheritePlate.CORE;
        int[] ex = NetheritePlate.CORE_EXTRA;
        for (int i = 0; i < core.length; i++) {
            int pk = core[i];
            int argb = pal[Plates.colour(pk)];
            float rr = (argb >> 16) & 255, gg = (argb >> 8) & 255, bb = argb & 255;
            // CORE_EXTRA packs burn step + 1 in bits 8 to 15 (0 means never burns) and a sweep
            // position in the low byte. Bit 0x4000000 of the pixel marks hot pixels.
            int burnStep = ((ex[i] >> 8) & 255) - 1;
            boolean hot = (pk & 0x4000000) != 0;
            // A pixel burns once reach passes its burn step; age sets its stage. With burn step 3
            // and reach 4.66, age is 1.66, which gives the orange stage.
            if (burnStep >= 0 && open > 0 && burnStep <= reach) {
                float age = reach - burnStep;
                if (age < 1.0f) {                     // flash-bang of the bite
                    rr = 255;
                    gg = 244;
                    bb = 214;
                } else if (age < 2.5f) {
                    rr = 255;
                    gg = 196;
                    bb = 96;
                } else {
                    // settled crack: flickers on the crown ramp
                    float cr = CROWNRAMP[Math.floorMod(step + SCATTER[nIndexOf(pk) & 15], CROWNRAMP.length)];
                    rr = 255 * cr;
                    gg = 132 * cr;
                    bb = 26 * cr;
                }
            } else if (!hot) {
                float u = (ex[i] & 255) / 255f;
                float dGold = Math.abs(u - p);
                // Example: u = 0.5 and p = 0.45 give dGold 0.05, so the weight is (1 - 0.357)
                // times 0.8, about 0.51.
                if (dGold < 0.14f) { // a hot band sweeps across with the cycle
                    float g = (1 - dGold / 0.14f) * 0.8f;
                    rr = Plates.mix(rr, 255, g);
                    gg = Plates.mix(gg, 196, g);
                    bb = Plates.mix(bb, 84, g);
                }
                float wr = 0.10f * p; // warms as the cycle advances
                rr = Plates.mix(rr, 255, wr);
                gg = Plates.mix(gg, 140, wr * 0.6f);
                bb = Plates.mix(bb, 50, wr * 0.4f);
                if (snap) {
                    rr = Plates.mix(rr, 255, 0.5f);
                    gg = Plates.mix(gg, 210, 0.5f);
                    bb = Plates.mix(bb, 110, 0.5f);
                }
            } else {
                // Hot pixels that are not burning glow in proportion to how far the wings are
                // open.
                float gl = 0.16f * open;
                rr = Plates.mix(rr, 210, gl);
                gg = Plates.mix(gg, 110, gl * 0.5f);
                bb = Plates.mix(bb, 60, gl * 0.3f);
            }
            Plates.put(N_BUF, N_W, N_H, Plates.x(pk) + N_PADX, Plates.y(pk) + N_PADY,
                    Math.round(rr), Math.round(gg), Math.round(bb), argb >>> 24);
        }
        // Stars are put after the core because nStar only lights pixels that already have art.
        for (int[] s : TWINK)
            if (s[2] == lf) star(s[0] + N_PADX, s[1] + N_PADY);
    }

    private static void star(int x, int y) {
        nStar(x, y, 255, 244, 226);
        nStar(x - 1, y, 255, 206, 158);
        nStar(x + 1, y, 255, 206, 158);
        nStar(x, y - 1, 255, 206, 158);
        nStar(x, y + 1, 255, 206, 158);
    }

    // Only lights pixels that already carry enough art.
    private static void nStar(int x, int y, int r, int g, int b) {
        boolean in = x >= 0 && y >= 0 && x < N_W && y < N_H;
        // The alpha threshold keeps stars on pixels already at least faintly covered, so they
        // never appear in empty space.
        if (!in || (N_BUF[y * N_W + x] >>> 24) < 40) return;
        Plates.put(N_BUF, N_W, N_H, x, y, r, g, b, 255);
    }

    private static void emberTrail(int step, boolean snap) {
        // Embers loop over 10 steps: they rise 0, 0, 1, 1, 2, 2, 3, 3, 4, 4 pixels, fade by 1/14
        // per step, and are put with alpha 0 on steps 8 and 9.
        int trail = Math.floorMod(step, 10);
        int rise = Math.min(4, trail / 2);
        float fade = trail >= 8 ? 0 : 1 - trail / 14.0f;
        for (int s = 0; s < 2; s++) {
            int[] layer = s == 0 ? NetheritePlate.EMBER_L : NetheritePlate.EMBER_R;
            int sway = s == 0 ? -1 : 1;
            for (int pk : layer) {
                int ec = NetheritePlate.PAL[Plates.colour(pk)];
                float rr = (ec >> 16) & 255, gg = (ec >> 8) & 255, bb = ec & 255;
                // From step 6 of the loop each side moves one pixel outward, left for EMBER_L and
                // right for EMBER_R.
                int keep = ec >>> 24, ecx = Plates.x(pk) + (trail >= 6 ? sway : 0) + N_PADX;
                int ey = Plates.y(pk) - rise + N_PADY, ealpha = Math.round(keep * fade);
                // During the snap, embers sit two pixels higher at full palette alpha and are
                // tinted warmer.
                if (snap) {
                    ey -= 2;
                    ealpha = keep;
                    rr = Plates.mix(rr, 255, 0.4f);
                    gg = Plates.mix(gg, 190, 0.4f);
                    bb = Plates.mix(bb, 90, 0.4f);
                }
                Plates.put(N_BUF, N_W, N_H, ecx, ey, Math.round(rr), Math.round(gg), Math.round(bb), ealpha);
            }
        }
    }

    /**
     * Uses the same fold geometry as the Grand Champion wing, but darkens more (0.35) as it folds,
     * and flickers the hot pixels.
     */
    private static void nWing(int[] wing, int piv, int span,
            boolean left, float spread, int step, boolean snap) {
        int[] pal = NetheritePlate.PAL;
        float dim = 1.0f - (1.0f - spread) * NetheritePlate.FOLD_SHADE;
        for (int pk : wing) {
            int c = pal[Plates.colour(pk)];
            float rr = (c >> 16) & 255, gg = (c >> 8) & 255, bb = c & 255;
            if ((pk & 0x4000000) != 0) {
                float g = CROWNRAMP[Math.floorMod(step + SCATTER[nIndexOf(pk) & 15], CROWNRAMP.length)];
                // During the snap the flicker is replaced by a fixed boost of 1.28 on a warmed
                // colour.
                if (snap) {
                    g = 1.28f;
                    rr = Plates.mix(rr, 255, 0.35f);
                    gg = Plates.mix(gg, 228, 0.35f);
                    bb = Plates.mix(bb, 150, 0.35f);
                }
                rr *= g;
                gg *= g;
                bb *= g;
            }
            int d = distance(pk, piv, left);
            int dx = Math.round(d * spread);
            int lift = Math.round((1.0f - spread) * NetheritePlate.TIP_LIFT * (d / (float) span));
            Plates.put(N_BUF, N_W, N_H, piv + (left ? -dx : dx) + N_PADX, Plates.y(pk) - lift + N_PADY,
                    Math.round(rr * dim), Math.round(gg * dim), Math.round(bb * dim), c >>> 24);
        }
    }
}
