/*
 * Stateless drawing helper for the value chip on settings rows. Hosts such as SettingChoice size
 * the chip with width() and H, expose its place through Anchor, and call draw each frame with the
 * same geometry they hit-test against. Colours switch on lit and hovered, and the outline takes
 * the host's accent only when lit.
 */
package com.cyrilix.speedrun.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The outlined value chip at a settings row's right flank, with a small
 * chevron closing its right end. Hosts expose the chip's geometry through
 * {@link Anchor}.
 */
public final class SettingChip {

    /** The chip's fixed height, shared with the host's hit-test. */
    public static final int H = 14;

    /** The chip's width floor. */
    public static final int MIN_W = 24;

    /** Horizontal padding added to the chip's text width. */
    private static final int PAD = 14;

    private SettingChip() {}

    /** The chip geometry a host exposes for drawing and hit-testing. */
    public interface Anchor {
        int chipX();

        int chipY();

        int chipWidth();
    }

    /**
     * The chip's width for its widest possible text, floored at
     * {@link #MIN_W}, so it never moves as the value changes.
     */
    public static int width(Component widest) {
        // A widest value 30 pixels wide gives 44; anything 10 pixels wide or narrower gives the 24
        // floor.
        return Math.max(MIN_W,
                Minecraft.getInstance().font.width(widest) + PAD);
    }

    /**
     * Draws the chip: the box, its value tinted for its state, and the
     * chevron at the right end. A lit chip outlines in {@code accent},
     * stronger on hover.
     */
    public static void draw(GuiGraphicsExtractor graphics, int chipX, int chipY, int chipWidth,
            Component value, boolean lit, boolean hovered, int accent) {
        Font font = Minecraft.getInstance().font;

        Theme.roundedBox(graphics, chipX, chipY, chipWidth, H,
                3, lit && hovered ? 0xFF2B2D31 : Theme.withAlpha(0xFF000000, 85));
        Theme.roundedBoxOutline(graphics, chipX, chipY, chipWidth, H,
                3, lit ? Theme.withAlpha(accent, hovered ? 221 : 136)
                        : 0xFF555659);

        // Value text centred in the space left of the chevron.
        graphics.text(font, value, chipX + (chipWidth - 6 - font.width(value)) / 2,
                chipY + 3, lit ? 0xFFF2F2F2 : 0xFF6E6E6E);

        // The chevron sits in the same 6-pixel slot at the right end that is subtracted when
        // centring the value, so text and chevron do not overlap.
        chevron(graphics, chipX + chipWidth - 6, chipY + H / 2 + 1, lit ? 0xFFAAAAAA : 0xFF6E6E6E);
    }

    /** A small downward chevron of three shrinking fills around (cx, cy). */
    private static void chevron(GuiGraphicsExtractor graphics, int cx, int cy, int color) {
        for (int d = 0; d < 3; d++) {
            // Row d spans 5 - 2d pixels: 5 wide at cy - 2, 3 wide at cy - 1 and 1 wide at cy,
            // forming a downward point.
            Theme.fill(graphics, cx - 2 + d, cy - 2 + d, cx + 3 - d, cy - 1 + d, color);
        }
    }
}
