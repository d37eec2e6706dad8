/*
 * Draws one reveal row: a plate, an icon scaled about its centre, a separator, a fitted label and
 * an optional right-aligned tag, all sharing one alpha derived from the caller's age. The caller
 * computes tagFit for the row width first and passes its result to draw, which does not itself
 * check whether the tag fits beside the label. Over the first 220 ms the alpha ramps linearly
 * while the label's white tint decays quadratically to the row colour.
 */
package com.cyrilix.speedrun.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * One drop in a reward reveal: an icon on a darkened rounded plate, a
 * hairline separator, the label and an optional right-aligned tag.
 *
 * The caller owns the reveal timing and passes the row's age in; the row
 * fades in and eases its label from white to its colour over that age.
 */
public final class RewardRow {

    /** Row height. */
    public static final int HEIGHT = 36;

    private static final int ICON_BOX = 24; // 1.5x the 16px glyph
    private static final int ICON_SRC = 16; // vanilla item sprite size
    private static final int ICON_CELL = 36;
    private static final int RADIUS = 3;
    private static final int SEP_INSET = 7;
    private static final int TEXT_GAP = 9;
    private static final int EDGE_GAP = 9;
    private static final long FADE_MS = 220L;
    private static final float LABEL_SCALE = 1.5F;
    private static final float TAG_SCALE = 1.5F;

    /**
     * The scale the tag fits at beside the label: {@code TAG_SCALE} when it
     * fits, else 1, else 0 (no room). Zero when there is no tag.
     */
    public float tagFit(Font font, int width) {
        if (tag.isEmpty()) return 0F;

        // The label's width at its fitted scale, plus one gap, comes off the text room. For
        // example, room 200 and a label 120 wide leave 71, so a tag 80 wide at 1.5x falls back to
        // 1x if that width fits in 71.
        int left = room(width) - BigText.widthAt(font, line(), labelScale(font, width))
                - TEXT_GAP;
        Component tagLine = Component.literal(tag);
        if (BigText.widthAt(font, tagLine, TAG_SCALE) <= left) return TAG_SCALE;
        return BigText.widthAt(font, tagLine, 1F) <= left ? 1F : 0F;
    }

    private final VanillaIcon.Kind icon;
    private final String label;
    private final int colour;
    private final String tag;

    public RewardRow(VanillaIcon.Kind icon, String label,
            int colour, String tag) {
        this.icon = icon;
        // Null label and tag become empty strings, so width measuring and the tag.isEmpty() checks
        // never see null.
        this.label = label == null ? "" : label;
        this.colour = colour;
        this.tag = tag == null ? "" : tag;
    }

    /** The width left for the text: the row less the right margin and the
     *  icon cell, separator and text gap. */
    private int room(int width) {
        // 46 is ICON_CELL plus the one-pixel separator plus TEXT_GAP, the same offset draw uses
        // for the label's left edge, so measured and drawn room agree.
        return Math.max(0, width - EDGE_GAP - 46);
    }

    /** The label's scale: up to {@code LABEL_SCALE}, shrunk to fit the room. */
    private float labelScale(Font font, int width) {
        return BigText.fitAt(font, line(), room(width), LABEL_SCALE);
    }

    private Component line() {
        return Component.literal(label);
    }

    /**
     * Paints the row at {@code (x, y)} spanning {@code width}, faded in by
     * its reveal {@code age} in milliseconds, with the tag at {@code tagScale}.
     */
    public void draw(GuiGraphicsExtractor graphics, Font font, int x, int y, int width,
            long age, float tagScale) {
        float white = white(age);
        // Alpha clamps to 0..255: age 110 gives 255 * 0.5 = 127.5, rounded to 128; a negative age
        // gives 0, and any age from 220 on gives 255.
        int a = Math.round(255F * Math.min(1F, Math.max(0L, age) / (float) FADE_MS));
        plate(graphics, x, y, width, a);
        icon(graphics, x + ICON_CELL / 2, y + HEIGHT / 2,
                Theme.withAlpha(0xFFFFFFFF, a));

        int sepX = x + ICON_CELL;
        Theme.fill(graphics, sepX, y + SEP_INSET, sepX + 1, y + HEIGHT - SEP_INSET,
                Theme.withAlpha(0xFFFFFFFF, a));

        float labelScale = labelScale(font, width);
        int lit = Theme.withAlpha(Theme.mix(colour, 0xFFFFFFFF, white), a);
        BigText.drawAt(graphics, font, line(),
                x + ICON_CELL + 1 + TEXT_GAP,
                y + (HEIGHT - BigText.heightAt(labelScale)) / 2, lit, labelScale, 0);
        tag(graphics, font, x, y, width, tagScale, a);
    }

    private void plate(GuiGraphicsExtractor graphics, int x, int y, int width, int alpha) {
        Theme.roundedBox(graphics, x, y, width, HEIGHT, RADIUS,
                Theme.withAlpha(0xFF2B2D31, alpha));
        Theme.roundedBoxOutline(graphics, x, y, width, HEIGHT, RADIUS,
                Theme.withAlpha(0xFFFFFFFF, alpha));
    }

    private void tag(GuiGraphicsExtractor graphics, Font font, int x, int y, int width,
            float tagScale, int alpha) {
        if (tag.isEmpty() || tagScale <= 0F) return;

        Component tagLine = Component.literal(tag);
        BigText.drawAt(graphics, font, tagLine,
                x + width - EDGE_GAP - BigText.widthAt(font, tagLine, tagScale),
                y + (HEIGHT - BigText.heightAt(tagScale)) / 2,
                Theme.withAlpha(0xFFAAAAAA, alpha), tagScale, 0);
    }

    /** Draws the icon at 1.5x scale, positioned at {@code (cx, cy)}. */
    private void icon(GuiGraphicsExtractor graphics, int cx, int cy, int tint) {
        // 24 / 16 = 1.5. Translating before scaling keeps the icon's origin at the cell centre,
        // and popping in finally keeps the pose stack balanced even if drawing throws.
        float factor = ICON_BOX / (float) ICON_SRC;
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(cx, cy);
        pose.scale(factor, factor);
        try {
            VanillaIcon.draw(
                    graphics, icon, 0, 0, ICON_SRC, tint);
        } finally {
            pose.popMatrix();
        }
    }

    private static float white(long age) {
        // Fade from white to the row colour over the reveal.
        if (age >= FADE_MS) return 0F;
        // Age 110 leaves 0.5 of the fade and so 0.25 white; age 0 is fully white.
        float left = 1F - (float) Math.max(0L, age) / FADE_MS;
        return left * left; // quadratic ease
    }
}
