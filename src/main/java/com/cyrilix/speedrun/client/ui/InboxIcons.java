/*
 * Draws inbox buttons from one texture sheet by blitting equal-sized cells, each tinted at draw
 * time. kindOf maps a message kind string to a Kind, whose ordinal picks the sheet column. button
 * paints a rounded plate, then the border cell, the icon cell and optionally the dot cell, so each
 * later layer covers the earlier ones. icon draws just the icon cell, centred on a point.
 */
package com.cyrilix.speedrun.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** The inbox button glyphs. One 128x72 sheet: a border row, an icon row, and a dot row
 *  for the unread badge, each recoloured at draw time — body in the theme's icon colour,
 *  outline in its border colour. */
public final class InboxIcons {

    private static final Identifier SHEET =
            Identifier.fromNamespaceAndPath("cyrilix_speedrun", "textures/gui/inbox_buttons.png");
    /**
     * Passed to blit as the texture's full size so that cell coordinates land on the right part of
     * the sheet.
     */
    private static final int SHEET_W = 128, SHEET_H = 72;
    public static final int W = 23, H = 22;
    /**
     * Cells are W + 1 = 24 pixels apart, so NOTICES, SYSTEM and NEWS start at u = 0, 24 and 48;
     * rows use the same step on v (0, 24, 48) even though H is 22.
     */
    private static final int PITCH = W + 1;

    private static final int DOT = 0xFFEB4A46;

    public enum Kind { NOTICES, SYSTEM, NEWS }

    /** The message kind strings, mapped to the three pictures. Unknown reads as news. */
    public static Kind kindOf(String kind) {
        // Null becomes the empty string first because switching on a null String throws
        // NullPointerException; it then falls to default and reads as NEWS.
        return switch (kind == null ? "" : kind) {
            case "friend_request", "friend_accepted", "race_invite", "welcome" -> Kind.NOTICES;
            case "report", "ban", "cosmetic", "message", "coins", "achievement", "refund" -> Kind.SYSTEM;
            default -> Kind.NEWS;
        };
    }

    private InboxIcons() {}

    /** The whole button: a rounded plate, the glyph's border and icon layers on top,
     *  and the unread dot when asked for. */
    public static void button(GuiGraphicsExtractor g, Kind kind, int x, int y,
                              boolean hot, boolean opened, boolean unread) {
        UiButtons.Tone glass = hot ? UiButtons.WHITE : UiButtons.GREY;
        int fill = opened ? 0xFF2B2D31 : 0xFF1E1F22;
        // Tint strength rises from 0.08 idle to 0.14 hovered to 0.22 opened; opened wins when hot
        // is also set.
        Theme.roundedBox(g, x, y, W, H, 5,
                Theme.mix(fill, glass.icon(), opened ? 0.22f : hot ? 0.14f : 0.08f));
        layer(g, x, y, kind.ordinal() * PITCH, 0, glass.border());
        layer(g, x, y, kind.ordinal() * PITCH, W + 1, glass.icon());
        // The dot cell is always taken from column 0 whatever the kind, and is drawn last so it
        // sits above the icon.
        if (unread) layer(g, x, y, 0, (W + 1) * 2, DOT);
    }

    /** A glyph's icon layer alone, centred on ({@code cx}, {@code cy}), without border or plate. */
    public static void icon(GuiGraphicsExtractor g, Kind kind, int cx, int cy, int rgb) {
        // W / 2 and H / 2 are both 11 by integer division, so the 23-by-22 cell spans cx - 11 to
        // cx + 11 and cy - 11 to cy + 10.
        layer(g, cx - W / 2, cy - H / 2, kind.ordinal() * PITCH, W + 1, rgb);
    }

    private static void layer(GuiGraphicsExtractor g, int x, int y, int u, int v, int rgb) {
        // Copies a W-by-H region at (u, v) to the screen at the same size, tinted with rgb.
        g.blit(RenderPipelines.GUI_TEXTURED, SHEET, x, y, u, v, W, H, W, H, SHEET_W, SHEET_H, rgb);
    }
}
