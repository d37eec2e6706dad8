/*
 * Draws a Component at integer or fractional scale by scaling the pose around each draw. Either a
 * ring of outline copies or a one-pixel shadow goes down first, and the real text goes last on
 * top. Two parallel families exist: width, height, fit, draw and centered for int scales, and
 * widthAt, heightAt, fitAt, drawAt and centeredAt for floats. Scales below 1 are treated as 1
 * throughout. Centring uses the matching width method, so the measured and drawn sizes agree.
 */
package com.cyrilix.speedrun.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * Draws text at whole or fractional scales, with either an outline ring or a drop shadow.
 */
public final class BigText {

    private BigText() {}

    /** Width in pixels of {@code text} at {@code scale}, as the caller asked to draw it. */
    public static int width(Font font, Component text, int scale) {
        return font.width(text.getVisualOrderText()) * Math.max(1, scale);
    }

    public static int height(int scale) {
        // Assumes a fixed 8-pixel line height at scale 1.
        return 8 * Math.max(1, scale);
    }

    /**
     * Draw {@code text} with its left edge at {@code x} and its top at {@code y}, occupying
     * {@code width(font, text, scale)} by {@code height(scale)} pixels.
     *
     * <p>{@code outline} is the radius in pixels of a black ring drawn behind the text;
     * {@code 0} draws a drop shadow instead.
     */
    public static void draw(GuiGraphicsExtractor graphics, Font font, Component text, int x, int y, int color, int scale, int outline) {
        draw(graphics, font, text, x, y, color, scale, outline, 0xFF000000);
    }

    /** {@link #draw} with a chosen outline colour. */
    public static void draw(GuiGraphicsExtractor graphics, Font font, Component text, int x, int y, int color, int scale, int outline, int outlineColor) {
        int factor = Math.max(1, scale);
        if (outline > 0) {
            // The ring is a full square of offsets, (2*outline+1)^2 - 1 extra passes; outline 1
            // draws 8 copies, outline 2 draws 24.
            for (int dy = -outline; dy <= outline; dy++) {
                for (int dx = -outline; dx <= outline; dx++) {
                    if (dx != 0 || dy != 0) {
                        pass(graphics, font, text, x + dx, y + dy, outlineColor, factor);
                    }
                }
            }
        } else {
            // The shadow offset is one unscaled pixel and does not grow with the scale.
            pass(graphics, font, text, x + 1, y + 1, shadowOf(color), factor);
        }
        pass(graphics, font, text, x, y, color, factor);
    }

    private static void pass(GuiGraphicsExtractor graphics, Font font, Component text, int x, int y, int color, int factor) {
        // Scale 1 skips the pose push and draws at x, y directly.
        if (factor == 1) {
            graphics.text(font, text, x, y, color, false);
            return;
        }
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        // Translating before scaling keeps x, y as the unscaled top-left corner, so only the
        // glyphs grow.
        pose.translate(x, y);
        pose.scale(factor, factor);
        try {
            graphics.text(font, text, 0, 0, color, false);
        } finally {
            pose.popMatrix();
        }
    }

    /** A quarter‑luminance cousin of {@code color}, alpha intact. */
    private static int shadowOf(int color) {
        int a = color & 0xFF000000;
        // Each channel is shifted right by two, a quarter; e.g. 0xFFFFAA00 gives 0xFF3F2A00.
        int r = ((color >> 16) & 0xFF) >> 2;
        int g = ((color >> 8) & 0xFF) >> 2;
        int b = (color & 0xFF) >> 2;
        return a | (r << 16) | (g << 8) | b;
    }

    /** Draw centred on {@code cx}. */
    public static void centered(GuiGraphicsExtractor graphics, Font font, Component text, int cx, int y, int color, int scale, int outline) {
        draw(graphics, font, text, cx - width(font, text, scale) / 2, y, color, scale, outline);
    }

    /** Width in pixels of {@code text} at a fractional {@code scale}, rounded up. */
    public static int widthAt(Font font, Component text, float scale) {
        // Example: text 41 pixels wide at scale 1.5 gives ceil(61.5) = 62.
        return (int) Math.ceil(font.width(text.getVisualOrderText()) * Math.max(1f, scale));
    }

    /** Height at a fractional {@code scale} – see {@link #widthAt}. */
    public static int heightAt(float scale) {
        return (int) Math.ceil(8.0F * Math.max(1f, scale));
    }

    /** Draw centred on {@code cx} at a fractional {@code scale}. */
    public static void centeredAt(GuiGraphicsExtractor graphics, Font font, Component text, int cx, int y, int color, float scale, int outline) {
        drawAt(graphics, font, text, cx - widthAt(font, text, scale) / 2, y, color, scale, outline);
    }

    /**
     * Draw with its left edge at {@code x} at a fractional {@code scale}. The pose is pushed and
     * popped around each pass.
     */
    public static void drawAt(GuiGraphicsExtractor graphics, Font font, Component text, int x, int y, int color, float scale, int outline) {
        float factor = Math.max(1f, scale);
        if (outline > 0) {
            for (int dy = -outline; dy <= outline; dy++) {
                for (int dx = -outline; dx <= outline; dx++) {
                    if (dx != 0 || dy != 0) {
                        // Unlike draw, the fractional outline is always black; no overload takes
                        // an outline colour.
                        fine(graphics, font, text, x + dx, y + dy, 0xFF000000, factor);
                    }
                }
            }
        } else {
            fine(graphics, font, text, x + 1, y + 1, shadowOf(color), factor);
        }
        fine(graphics, font, text, x, y, color, factor);
    }

    private static void fine(GuiGraphicsExtractor graphics, Font font, Component text, int x, int y, int color, float factor) {
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(factor, factor);
        try {
            graphics.text(font, text, 0, 0, color, false);
        } finally {
            pose.popMatrix();
        }
    }

    /**
     * {@code preferred} (at least 1) when {@code text} fits {@code room} pixels at that scale,
     * otherwise 1.
     */
    public static float fitAt(Font font, Component text, int room, float preferred) {
        // Tests only the preferred scale and no value between it and 1, so text slightly too wide
        // drops straight to 1.
        return (widthAt(font, text, preferred) <= room) ? Math.max(1f, preferred) : 1f;
    }

    /**
     * Largest scale at or below {@code preferred} at which {@code text} still fits {@code room}
     * pixels. Never returns less than 1.
     */
    public static int fit(Font font, Component text, int room, int preferred) {
        int scale = Math.max(1, preferred);
        // Steps down one scale at a time; e.g. text 50 pixels wide, room 120, preferred 4: widths
        // 200 and 150 fail, scale 2 gives 100 and is returned. Scale 1 is returned even if it
        // still overflows.
        while (scale > 1 && width(font, text, scale) > room) {
            scale--;
        }
        return scale;
    }
}
