/*
 * Draws the pictographic marks cut from one sprite sheet. A caller usually gets a Tone from
 * toneOf, using the hover and enabled state, then passes it to draw. draw finds the mark's cell
 * from its enum ordinal and blits that cell twice, first the border row and then the icon row 48
 * texels lower, each with its own tint. button puts a rounded backdrop under the mark, drawAt
 * centres it on a point, and WATCH is built from the blank cell with a separate eye texture on
 * top.
 */
package com.cyrilix.speedrun.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * The pictographic button set from {@code ui_buttons.png}: 23x23 marks on a 24px pitch, eight to a row.
 *
 * <p>Every mark is drawn as two layers tinted at runtime: the border, and the icon layer that sits
 * {@link #ICON_LAYER} texels below it on the sheet. A push button puts the mark on a rounded
 * {@link Theme#roundedBox}.
 */
public final class UiButtons {

    /** One mark per sheet cell, row-major. */
    public enum Kind { PLUS, ADD, MINUS, REMOVE, SEARCH, MESSAGE, PEOPLE, PERSON_PLUS, BACK, BLOCK, UNBLOCK, REPORT,
            /**
             * draw finds each cell from the ordinal, so this order must match the sheet's cells;
             * inserting or reordering a constant shifts every later mark. WATCH is never read from
             * the sheet.
             */
            BLANK, WATCH;

        /** Whether the mark takes something away. */
        private boolean removal() {
            return this == MINUS || this == REMOVE;
        }
    }

    // ------------------------------------------------------------------ the sheet

    private static final Identifier SHEET = Identifier.fromNamespaceAndPath("cyrilix_speedrun", "textures/gui/ui_buttons.png");
    private static final int SHEET_W = 256;
    private static final int SHEET_H = 144;
    public static final int SIDE = 23;
    /**
     * PITCH is one texel wider than SIDE, so neighbouring cells are one texel apart.
     */
    private static final int PITCH = 24;
    private static final int COLS = 8;
    /** The icon layer sits two rows beneath the border layer. */
    private static final int ICON_LAYER = 48;

    // ------------------------------------------------------------------ tone curation

    /**
     * A tone a mark wears.
     *
     * @param border the tint of the border layer
     * @param icon the tint of the icon layer
     */
    public record Tone(int border, int icon) {}

    /** Grey chrome: navigation and house keeping. */
    public static final Tone GREY = new Tone(0xFF797A87, 0xFFBDBECD);
    /** A hovered action, shown in white. */
    public static final Tone WHITE = new Tone(0xFFC9CAD6, 0xFFFFFFFF);
    /** Blocking a player: a destructive action. */
    public static final Tone RED = new Tone(0xFFBC3D3A, 0xFFEB4A46);
    /** Reporting a player. */
    public static final Tone AMBER = new Tone(0xFFB87A28, 0xFFEBA33A);
    /** A hovered removal control. */
    public static final Tone RED_LIT = new Tone(0xFFE0524E, 0xFFFF6B66);
    /** The plus mark at rest. */
    public static final Tone GREEN = new Tone(0xFF54865B, 0xFF52B260);
    /** A disabled control. */
    public static final Tone DIM = new Tone(0xFF44454E, 0xFF63646F);

    private UiButtons() {}

    /**
     * The tone a mark wears: a removal mark is {@link #RED_LIT} when hovered and {@link #GREY} at rest,
     * any other mark is {@link #WHITE} under the cursor and its own colour at rest, and a disabled
     * control is {@link #DIM} whatever the cursor does.
     *
     * @param hovered whether the cursor is on the control
     * @param active whether the control responds at all
     */
    public static Tone toneOf(Kind kind, boolean hovered, boolean active) {
        // This is tested first, so an inactive control gets DIM even while hovered.
        if (!active) {
            return DIM;
        }
        // Removal marks are tested before the hover check, so a hovered MINUS or REMOVE gets
        // RED_LIT rather than WHITE.
        if (kind.removal()) {
            return hovered ? RED_LIT : GREY;
        }
        if (hovered) {
            return WHITE;
        }
        // Only a non-removal mark at rest reaches this point; every kind not listed, including
        // BACK and WATCH, gets GREY.
        return switch (kind) {
            case PLUS -> GREEN;
            case BLOCK -> RED;
            case REPORT -> AMBER;
            default -> GREY;
        };
    }

    /** The spectate eye drawn over the blank mark for {@link Kind#WATCH}. */
    private static final Identifier EYE = Identifier.fromNamespaceAndPath("cyrilix_speedrun", "textures/gui/spectate.png");

    /** The eye's footprint inside the square. */
    private static final int EYE_SIDE = 19;
    private static final int EYE_INSET = 2;

    /**
     * One mark at a top-left corner, in one tone. A mark has two layers: the border, then the icon,
     * so the tone picks both colours. The watch mark is the blank mark with the eye drawn inside it.
     */
    public static void draw(GuiGraphicsExtractor g, Kind kind, int x, int y, Tone tone) {
        if (kind == Kind.WATCH) {
            // WATCH reuses the blank cell in the same tone. The eye then covers texels 2 to 20 of
            // the 23-pixel square, which leaves two pixels on each side.
            draw(g, Kind.BLANK, x, y, tone);
            // The eye dims with the disabled tone.
            int eye = tone == DIM ? 0xFF6E6E6E : 0xFFFFFFFF;
            // The tone check uses identity, so only the DIM constant itself, as toneOf returns for
            // an inactive control, greys the eye.
            g.blit(RenderPipelines.GUI_TEXTURED, EYE, x + EYE_INSET, y + EYE_INSET, 0f, 0f,
                    EYE_SIDE, EYE_SIDE, EYE_SIDE, EYE_SIDE, EYE_SIDE, EYE_SIDE, eye);
            return;
        }
        // For example, BACK has ordinal 8, so u = 8 % 8 * 24 = 0 and v = 8 / 8 * 24 = 24. That is
        // the first cell of the second row, and its icon layer is read at v = 72.
        int u = kind.ordinal() % COLS * PITCH;
        int v = kind.ordinal() / COLS * PITCH;
        // The border goes down first and the icon is blitted over it at the same spot, so swapping
        // the two calls would hide the icon.
        layer(g, x, y, u, v, tone.border());
        layer(g, x, y, u, v + ICON_LAYER, tone.icon());
    }

    /** One mark centred on a point. */
    public static void drawAt(GuiGraphicsExtractor g, Kind kind, int cx, int cy, Tone tone) {
        // SIDE / 2 is 11 in integer division, so the mark spans cx - 11 to cx + 11 and cx is its
        // middle pixel.
        draw(g, kind, cx - SIDE / 2, cy - SIDE / 2, tone);
    }

    private static void layer(GuiGraphicsExtractor g, int x, int y, int u, int v, int tint) {
        g.blit(RenderPipelines.GUI_TEXTURED, SHEET, x, y,
                u, v,
                SIDE, SIDE, SIDE, SIDE, SHEET_W, SHEET_H, tint);
    }

    /** One mark inside a push button: its dark interior, nudged lighter on hover and more when open. */
    public static void button(GuiGraphicsExtractor g, Kind kind, int x, int y,
                              boolean hovered, boolean active, boolean pressed) {
        Tone tone = toneOf(kind, hovered, active);
        int base = pressed ? 0xFF2B2D31 : 0xFF1E1F22;
        // The blend fraction is 0.08 at rest, 0.14 on hover and 0.22 when pressed. Pressed wins
        // over hovered and also starts from the lighter base.
        Theme.roundedBox(g, x, y, SIDE, SIDE, 5,
                Theme.mix(base, tone.icon(), pressed ? 0.22f : hovered ? 0.14f : 0.08f));
        draw(g, kind, x, y, tone);
    }

    /** The block mark a state calls for: {@link Kind#BLOCK} when blocked, {@link Kind#UNBLOCK} otherwise. */
    public static Kind blockSign(boolean blocked) {
        return blocked ? Kind.BLOCK : Kind.UNBLOCK;
    }
}
