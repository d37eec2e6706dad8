/*
 * Sets and clears scissor rectangles for GUI drawing. on maps a rectangle through the pose's scale
 * and translation into screen pixels. device applies it with the pose cleared to identity, so
 * enableScissor does not transform it a second time. Each on or device call is meant to be
 * followed by off.
 */
package com.cyrilix.speedrun.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2fStack;

public final class Clip {

    private Clip() {}

    // Maps the rectangle through the current pose, rounding outward to whole pixels.
    public static void on(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1) {
        Matrix3x2fStack pose = graphics.pose();
        // Reads only the scale and translation entries; any rotation or shear in the pose is
        // ignored.
        float scaleX = pose.m00();
        float scaleY = pose.m11();
        float shiftX = pose.m20();
        float shiftY = pose.m21();
        device(graphics,
                Mth.floor(scaleX * x0 + shiftX), Mth.floor(scaleY * y0 + shiftY),
                Mth.ceil(scaleX * x1 + shiftX), Mth.ceil(scaleY * y1 + shiftY));
    }

    // Enables a scissor in unscaled coordinates by clearing the pose around the call.
    public static void device(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1) {
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.identity();
        // max keeps the rectangle from inverting when corners arrive reversed, collapsing it to
        // zero width or height instead.
        graphics.enableScissor(x0, y0, Math.max(x0, x1), Math.max(y0, y1));
        pose.popMatrix();
    }

    public static void off(GuiGraphicsExtractor graphics) {
        graphics.disableScissor();
    }
}
