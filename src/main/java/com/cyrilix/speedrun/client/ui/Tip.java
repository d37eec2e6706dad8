/*
 * Builds and draws text tooltips: callers collect Line records through lines, gap and wrap, then
 * pass them to draw. draw sizes a rounded box to the widest row, places it beside the cursor and
 * renders the rows in order. wrap measures against the same MAX_WIDTH and PAD_X that draw pads
 * with, so wrapped rows fit unless the screen squeezes the box.
 */
package com.cyrilix.speedrun.client.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * A simple tooltip: build a {@link Line} list and hand it to {@link #draw}
 * last in the frame so it sits above everything else.
 */
public final class Tip {

    private Tip() {}

    private static final int BACK = 0xFF111214;

    public record Line(Component text, int colour) {}

    /** Blank spacer row. */
    public static Tip.Line gap() {
        // draw skips empty text but still advances one line height, so this row leaves a blank
        // gap.
        return new Tip.Line(Component.empty(), 0x00000000);
    }

    /**
     * Greedily word-wraps one paragraph to the tip's text width at a single
     * colour and appends the resulting lines.
     */
    public static void wrap(List<Tip.Line> out, Component text, int colour, Font font) {
        String s = text == null ? "" : text.getString();
        if (s.isEmpty()) return;
        // With the current constants this is 200 - 12 = 188 pixels.
        int limit = MAX_WIDTH - PAD_X * 2;
        StringBuilder cur = new StringBuilder();
        for (String word : s.split(" ")) {
            if (word.isEmpty()) continue;
            String next = cur.isEmpty() ? word : cur + " " + word;
            // The first word on a line is always accepted, so one word wider than the limit gets
            // its own overlong line, which draw truncates. Empty strings from repeated spaces are
            // skipped above.
            if (cur.isEmpty() || font.width(next) <= limit) cur = new StringBuilder(next);
            else { out.add(new Tip.Line(Component.literal(cur.toString()), colour)); cur = new StringBuilder(word); }
        }
        if (!cur.isEmpty()) out.add(new Tip.Line(Component.literal(cur.toString()), colour));
    }

    private static final int MAX_WIDTH = 200;
    private static final int PAD_X = 6;
    private static final int PAD_Y = 5;

    /** Cursor offset: the tooltip sits down-right of the cursor. */
    private static final int OFFSET_X = 10;
    private static final int OFFSET_Y = 10;
    private static final int EDGE = 0xFF77777A;

    /**
     * Draw the tip at the cursor. Flips to the other side of the cursor when
     * it would run off the screen, and is clamped to stay on screen.
     */
    public static void draw(GuiGraphicsExtractor g, Font font, List<Tip.Line> lines,
                            int mouseX, int mouseY, int screenW, int screenH) {
        if (lines == null || lines.isEmpty()) return;
        int w = 0;
        for (Tip.Line l : lines) w = Math.max(w, font.width(l.text()));
        w += PAD_X * 2;
        int h = lines.size() * font.lineHeight + PAD_Y * 2;
        // The screen can be smaller than the tip; keep the size bounded.
        w = Math.min(w, Math.max(40, screenW - 8));
        h = Math.min(h, Math.max(20, screenH - 8));
        int x = mouseX + OFFSET_X, y = mouseY + OFFSET_Y;
        // Flipping moves the box left of or above the cursor by the same offset; the clamp after
        // it keeps a two-pixel margin from every screen edge.
        if (x + w > screenW - 2) x = mouseX - OFFSET_X - w;
        if (y + h > screenH - 2) y = mouseY - OFFSET_Y - h;
        x = Math.max(2, Math.min(x, screenW - w - 2));
        y = Math.max(2, Math.min(y, screenH - h - 2));
        Theme.roundedBox(g, x, y, w, h, 4, BACK);
        Theme.roundedBoxOutline(g, x, y, w, h, 4, EDGE);
        int textX = x + PAD_X;
        int rowW = w - PAD_X * 2;
        int ty = y + PAD_Y;
        for (Tip.Line l : lines) {
            if (!l.text().getString().isEmpty()) {
                Component row = l.text();
                // Truncate rows that are wider than the panel.
                if (font.width(row) > rowW) row = Component.literal(font.plainSubstrByWidth(l.text().getString(), rowW));
                g.text(font, row, textX, ty, l.colour());
            }
            ty += font.lineHeight;
        }
    }

    /** Fresh empty line list. */
    public static List<Tip.Line> lines() {
        return new ArrayList<>();
    }

}
