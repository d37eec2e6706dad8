/*
 * Holds the ARGB palette and the drawing primitives the mod's screens share, all built from
 * axis-aligned rectangles sent through fill. Rounded shapes come in two families: roundedRect and
 * roundedOutline knock out single corner pixels. roundedBox and roundedBoxOutline follow a
 * circular arc, with the inset of each row worked out by insetAt once clampRadius has bounded the
 * radius. Colour helpers work on packed 32-bit ARGB ints and clamp their factors to 0..1.
 */
package com.cyrilix.speedrun.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Shared paint vocabulary for everything the mod draws itself: a palette and
 * a few primitives (panel, badge, rounded boxes, meters).
 *
 * <p>Geometry notes: everything here is axis-aligned rect stacks
 * ({@code fill}) rather than rotated quads.
 */
public final class Theme {

    /**
     * Every helper below draws through this method, treating x2 and y2 as exclusive edges, so a
     * fill from y to y + 1 is one pixel row.
     */
    public static void fill(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int color) { g.fill(x1, y1, x2, y2, color); }


    private Theme() {}

    /** Top of a line of text vertically centred in a box of the given height. */
    public static int textTop(int panelTop, int panelH) { return panelTop + (panelH - 6) / 2;
    }

    // --- Palette (ARGB). ---

    // Canvas
    public static final int SCRIM          = 0xC8080808; // fullscreen dim
    public static final int PANEL          = 0xFF1E1F22; // default panel fill
    public static final int PANEL_RAISED   = 0xFF2B2D31; // hovered / primary buttons
    public static final int PANEL_SUNKEN   = 0xFF111214; // tracks and wells
    public static final int BORDER         = 0xFF555659;
    public static final int BORDER_STRONG  = 0xFF77777A;
    public static final int HIGHLIGHT      = 0x18FFFFFF; // top highlight inset of a panel

    // Text
    public static final int TEXT           = 0xFFF2F2F2; // default readable
    public static final int TEXT_MUTED     = 0xFFAAAAAA; // labels
    public static final int TEXT_FAINT     = 0xFF6E6E6E;

    // --- Panel structure ---
    public static final int PLATE          = 0xFF1E1F22; // matches PANEL
    public static final int PLATE_LIT      = 0xFF2B2D31; // matches PANEL_RAISED
    public static final int PLATE_EDGE     = 0xFF424346; // outline
    public static final int PLATE_EDGE_LIT = 0xFF8C8D90; // hover/selected outline

    // Panel inner padding.
    public static final int PANEL_PAD = 16;

    public static final int TITLE_PLATE     = 0xFF1E1F22; // title-card backing plate
    public static final int TITLE_PLATE_LIT = 0xFF2B2D31; // title-card rim light

    // Accents
    public static final int ACCENT         = 0xFF5AA9F0;
    public static final int SUCCESS        = 0xFF5FD35F;
    public static final int WARNING        = 0xFFE8C34A;
    public static final int DANGER         = 0xFFE0523C;

    /** Filled rect with its four corner pixels knocked out. */
    public static void roundedRect(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) return;
        // A full-width band without the top and bottom rows, plus those two rows inset one pixel
        // each: a 4x4 box paints 12 pixels. Boxes of 2 or less in either dimension fill solid.
        if (w > 2 && h > 2) {
            fill(g, x, y + 1, x + w, y + h - 1, color);
            fill(g, x + 1, y, x + w - 1, y + 1, color);
            fill(g, x + 1, y + h - 1, x + w - 1, y + h, color);
            return;
        }
        fill(g, x, y, x + w, y + h, color);
    }

    /** One-pixel outline matching {@link #roundedRect}. */
    public static void roundedOutline(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        // Below 3 pixels there is no room between corners, so nothing is drawn; each of the four
        // edges skips its corner pixels.
        if (w <= 2 || h <= 2) return;
        fill(g, x + 1, y, x + w - 1, y + 1, color);
        fill(g, x + 1, y + h - 1, x + w - 1, y + h, color);
        fill(g, x, y + 1, x + 1, y + h - 1, color);
        fill(g, x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /** Filled box whose corners follow a circular arc of the given radius. */
    public static void roundedBox(GuiGraphicsExtractor g, int x, int y, int w, int h, int radius, int color) {
        if (w <= 0 || h <= 0) return;
        radius = clampRadius(w, h, radius);
        if (radius <= 0) { fill(g, x, y, x + w, y + h, color); return; }
        // The straight band between the arcs is full width; the loop adds each top arc row and its
        // bottom mirror. With h 4 and radius 2 the band is empty and the loop covers all four
        // rows.
        fill(g, x, y + radius, x + w, y + h - radius, color);
        for (int row = 0; row < radius; row++) {
            int inset = insetAt(radius, h, row);
            fill(g, x + inset, y + row, x + w - inset, y + row + 1, color);
            int mirrored = h - 1 - row;
            int bottom = insetAt(radius, h, mirrored);
            fill(g, x + bottom, y + mirrored, x + w - bottom, y + mirrored + 1, color);
        }
    }

    /**
     * One-pixel rounded ring matching {@link #roundedBox} for the same radius:
     * straight side edges where the arc is vertical, arc rows drawn by
     * {@link #outlineRow}.
     */
    public static void roundedBoxOutline(GuiGraphicsExtractor g, int x, int y, int w, int h, int radius, int stroke) {
        if (w <= 2 || h <= 2) return;
        radius = clampRadius(w, h, radius);
        if (radius <= 0) {
            fill(g, x, y, x + w, y + 1, stroke);
            fill(g, x, y + h - 1, x + w, y + h, stroke);
            fill(g, x, y + 1, x + 1, y + h - 1, stroke);
            fill(g, x + w - 1, y + 1, x + w, y + h - 1, stroke);
            return;
        }
        // Side edges exist only where the arcs leave a straight section; the loop then draws arc
        // rows from the top and their mirrors from the bottom.
        if (h - 2 * radius > 0) {
            fill(g, x, y + radius, x + 1, y + h - radius, stroke);
            fill(g, x + w - 1, y + radius, x + w, y + h - radius, stroke);
        }
        for (int i = 0; i < radius; i++) {
            outlineRow(g, x, y, w, h, radius, i, stroke);
            outlineRow(g, x, y, w, h, radius, h - 1 - i, stroke);
        }
    }

    /** One row of the ring around {@link #roundedBox}'s shape: the arc edges
     *  on that row, widened to meet the neighbouring rows so the ring has no
     *  gaps. The top and bottom rows draw as a solid span. */
    private static void outlineRow(GuiGraphicsExtractor g, int x, int y, int w, int h, int radius, int row, int stroke) {
        int lo = insetAt(radius, h, row);
        if (row == 0 || row == h - 1) {
            fill(g, x + lo, y + row, x + w - lo, y + row + 1, stroke);
            return;
        }
        // The edge runs from this row's inset to whichever neighbour reaches further in, and is at
        // least one pixel. With radius 4, row 1 has inset 1 and neighbours 2 and 0, giving one
        // pixel at x + 1 that meets row 0 diagonally.
        int reach = Math.max(lo + 1, Math.max(insetAt(radius, h, row - 1), insetAt(radius, h, row + 1)));
        fill(g, x + lo, y + row, x + reach, y + row + 1, stroke);
        fill(g, x + w - reach, y + row, x + w - lo, y + row + 1, stroke);
    }

    /** Clamps a radius so the two corner arcs always fit the box. */
    private static int clampRadius(int w, int h, int radius) {
        // Example: w 10, h 6, radius 8 becomes 3; a negative radius becomes 0, which callers draw
        // as square corners.
        return Math.max(0, Math.min(radius, Math.min(w, h) / 2));
    }

    /**
     * Horizontal inset from the nearest vertical edge for the given row of a
     * {@link #roundedBox} (0 in the full-width band).
     */
    private static int insetAt(int radius, int h, int row) {
        // dy is the distance from the arc centre to the middle of the row, taken from the top or
        // bottom arc, and band rows get -1. For radius 4, rows 0 to 3 give insets 2, 1, 0, 0: row
        // 0 has dy 3.5 and 4 - sqrt(3.75) ≈ 2.06, which rounds to 2.
        double dy = row < radius ? radius - row - .5 : row >= h - radius ? row - (h - radius) + .5 : -1;
        return dy < 0 ? 0 : (int)Math.round(radius - Math.sqrt(Math.max(0, radius * radius - dy * dy)));
    }

    /**
     * Corner clearance of the rounded box {@link #roundedBox} paints at the
     * given radius, on row {@code row}: 0 in the full-width band and outside
     * the box, growing into the corner arc.
     */
    public static int cornerInset(int w, int h, int radius, int row) {
        radius = clampRadius(w, h, radius);
        // Applies the same clamp as roundedBox, so callers can line content up with the painted
        // corners.
        if (radius <= 0 || row < 0 || row >= h) return 0;
        return insetAt(radius, h, row);
    }

    /** The shared panel treatment: rounded fill, hairline border, top highlight. */
    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h, int fill) {
        // Order matters: the outline overdraws the fill's edge, and the highlight goes last, one
        // row below the top edge and inset two pixels on each side.
        roundedRect(g, x, y, w, h, fill);
        roundedOutline(g, x, y, w, h, BORDER);
        Theme.fill(g, x + 2, y + 1, x + w - 2, y + 2, HIGHLIGHT);
    }

    /** {@link #panel} on the default {@link #PANEL} fill. */
    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        panel(g, x, y, w, h, PANEL);
    }

    /** Small pill: translucent accent fill with a stronger accent outline. */
    public static void badge(GuiGraphicsExtractor g, int x, int y, int w, int h, int accent) {
        // Alpha 51 for the fill and 136 for the outline replaces any alpha in accent, so the rim
        // reads stronger than the body.
        roundedRect(g, x, y, w, h, withAlpha(accent, 51));
        roundedOutline(g, x, y, w, h, withAlpha(accent, 136));
    }

    /** 1px horizontal divider of width w. */
    public static void divider(GuiGraphicsExtractor g, int x, int y, int w) {
        Theme.fill(g, x, y, x + w, y + 1, BORDER);
    }

    /** A meter: track + accent fill at fraction t (0..1). */
    public static void progressBar(GuiGraphicsExtractor g, int x, int y, int w, int h, float t, int accent) {
        roundedRect(g, x, y, w, h, PANEL_SUNKEN);
        roundedOutline(g, x, y, w, h, BORDER);
        // The fill spans the track minus its one-pixel outline, after t is clamped: w 102 and t
        // 0.5 give 50 pixels, and a NaN t casts to 0 and draws nothing.
        int filled = (int)((w - 2) * Math.max(0, Math.min(1, t)));
        if (filled > 0) roundedRect(g, x + 1, y + 1, filled, h - 2, accent);
    }

    /** Presence dot: a 4x4 opaque square in the given colour. */
    public static void liveDot(GuiGraphicsExtractor g, int x, int y, int color, boolean live) {
        // Alpha is always forced to 255, whatever the input holds.
        Theme.fill(g, x, y, x + 4, y + 4, withAlpha(color, 255));
    }

    /** Apply a 0..255 alpha to a 0xRRGGBB color, producing ARGB. */
    public static int withAlpha(int rgb, int alpha) {
        // Only the low byte of alpha is used, so 256 wraps to 0 and -1 becomes 255.
        return (rgb & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    /** Fade an ARGB color's own alpha by factor (0..1). */
    public static int fade(int argb, float factor) {
        // Example: alpha 0x80 faded by 0.5 becomes 64; the cast truncates toward zero.
        int a = (int)(((argb >>> 24) & 0xFF) * Math.max(0f, Math.min(1f, factor)));
        return withAlpha(argb, a);
    }

    /** Scale the RGB channels by factor (0..1), keeping alpha. */
    public static int darken(int argb, float factor) {
        float f = Math.max(0f, Math.min(1f, factor));
        // Each channel is rounded on its own, and alpha is copied unchanged.
        int r = Math.round(((argb >> 16) & 0xFF) * f);
        int g = Math.round(((argb >> 8) & 0xFF) * f);
        int b = Math.round((argb & 0xFF) * f);
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** ARGB-space linear mix: t 0 -> a, 1 -> b, alpha channel included. */
    public static int mix(int a, int b, float t) {
        float amt = Math.max(0f, Math.min(1f, t));
        // The unsigned shift keeps alpha in 0..255 when the top bit is set.
        int aa = lerpChannel(a >>> 24, b >>> 24, amt);
        int rr = lerpChannel((a >> 16) & 0xFF, (b >> 16) & 0xFF, amt);
        int gg = lerpChannel((a >> 8) & 0xFF, (b >> 8) & 0xFF, amt);
        int bb = lerpChannel(a & 0xFF, b & 0xFF, amt);
        return (aa << 24) | (rr << 16) | (gg << 8) | bb;
    }

    /** One channel of {@link #mix}: linear interpolation from {@code from} to
     *  {@code to} at fraction {@code amt}, truncated back into the byte. */
    private static int lerpChannel(int from, int to, float amt) {
        // Truncation means mixing 0 and 255 at 0.5 gives 127, not 128.
        return ((int)(from + (to - from) * amt)) & 0xFF;
    }
}
