/*
 * Lets screens lay out for a design GUI scale of at most 2, whatever scale the game picked.
 * designScale derives that scale from the window size, and factor divides it by the real GUI
 * scale. push scales the pose by that factor before drawing and pop restores it. guiWidth and
 * guiHeight turn the real GUI size into design units through virtual. Every push must be matched
 * by a pop on the same graphics object.
 */
package com.cyrilix.speedrun.client.ui;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;

/**
 * The screen scale decoupled from Minecraft's GUI scale. Screens lay out for a fixed design scale;
 * the pose is scaled from the real GUI scale to that design scale, and the mouse is mapped back into
 * the design space, so the screens read and hit-test as they do at the scale they were built for.
 */
public final class UiScale {

    /** The largest GUI scale the screens are laid out for. */
    public static final int DESIGN_SCALE = 2;

    /**
     * The smallest window size, in pixels, the design scale may leave. While the window divided by the
     * scale would fall below it, the design scale steps down.
     */
    public static final int MIN_WIDTH = 640;
    public static final int MIN_HEIGHT = 430;

    private UiScale() {}

    /**
     * The factor between the design scale and the real GUI scale: {@code 1} when they match, and
     * {@code 1} as well when there is no window or no valid GUI scale.
     */
    public static float factor() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getWindow() == null) {
            return 1f;
        }
        int actual = mc.getWindow().getGuiScale();
        // For example, a real scale of 4 and a design scale of 2 give 0.5, so drawing shrinks to
        // match scale 2. A scale of 0 or below gives 1 instead of being divided by.
        return actual <= 0 ? 1f : (float) designScale(mc) / actual;
    }

    /** The factor to push for a screen this frame; the same as {@link #factor()}. */
    public static float screenFactor() {
        return factor();
    }

    /**
     * The design GUI scale to lay out this frame for: {@code Window.calculateScale} capped at
     * {@link #DESIGN_SCALE}, stepped down while it would leave the window smaller than
     * {@link #MIN_WIDTH} by {@link #MIN_HEIGHT}.
     */
    public static int designScale(Minecraft mc) {
        Window window = mc.getWindow();
        // The result of calculateScale is clamped to 1..DESIGN_SCALE. The window must exist here;
        // factor checks that before calling.
        int scale = Math.max(1, Math.min(DESIGN_SCALE, window.calculateScale(0, false)));
        // For example, a 1280x720 window starts at 2, but 720 / 2 = 360 is below 430, so the scale
        // drops to 1. A 1920x1080 window gives 960x540 and stays at 2. The loop never goes below
        // 1.
        while (scale > 1 && (window.getWidth() / scale < MIN_WIDTH || window.getHeight() / scale < MIN_HEIGHT)) {
            scale--;
        }
        return scale;
    }

    /** {@code actual} in the design space, rounded to the nearest pixel (never below one). */
    public static int virtual(int actual, float factor) {
        // Dividing by the factor undoes the pose scale, so a 480-wide GUI at factor 0.5 reads as
        // 960 design units.
        return Math.max(1, Math.round(actual / factor));
    }

    /** The design-space GUI width. */
    public static int guiWidth(GuiGraphicsExtractor g) {
        return virtual(g.guiWidth(), factor());
    }

    /** The design-space GUI height. */
    public static int guiHeight(GuiGraphicsExtractor g) {
        return virtual(g.guiHeight(), factor());
    }

    /**
     * Push the pose and scale it by {@link #factor()} so everything drawn afterwards lands on the
     * design-space canvas. Pair every call with {@link #pop}.
     *
     * @return the factor applied
     */
    public static float push(GuiGraphicsExtractor g) {
        return push(g, factor());
    }

    /**
     * {@link #push(GuiGraphicsExtractor) push} with a pre-computed factor. The scale is skipped when
     * the factor is {@code 1}, but the matrix is always pushed.
     */
    public static float push(GuiGraphicsExtractor g, float factor) {
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        if (factor != 1f) {
            pose.scale(factor, factor);
        }
        return factor;
    }

    /** Undo the most recent {@link #push}; always pops, since every push pushes the matrix. */
    public static void pop(GuiGraphicsExtractor g) {
        g.pose().popMatrix();
    }
}
