/*
 * Draws the watched racer's mouse pointer over a replayed screen. The recorded position arrives in
 * quarter GUI pixels relative to an origin (a container's top-left corner, or the screen centre
 * for mirrored own screens), so the pose is translated by origin + quarter / 4 in floats and the
 * glyph keeps its sub-pixel place. The glyph is a white arrow with a black rim, its tip at the
 * pointer, painted as one fill per row.
 */
package com.cyrilix.speedrun.client.replay;

import com.cyrilix.speedrun.client.ui.Theme;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;

/** The racer's pointer, drawn by hand where the recording says the mouse was. */
public final class RacerCursor {

    private static final int RIM = 0xFF000000;
    private static final int BODY = 0xFFFFFFFF;
    /** Rim width of each arrow row, tip first: a triangle, then the tail's notch. */
    private static final int[] ROWS = {1, 2, 3, 4, 5, 6, 7, 8, 4, 2};

    private RacerCursor() {}

    /**
     * Draws the pointer at ({@code originX + quarterX / 4}, {@code originY + quarterY / 4}); the
     * quarter values are the raw recorded ones, so a quarterX of 10 lands 2.5 px right of the origin.
     */
    public static void draw(GuiGraphicsExtractor graphics, int originX, int originY, int quarterX, int quarterY) {
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            pose.translate(originX + quarterX / 4f, originY + quarterY / 4f);
            for (int y = 0; y < ROWS.length; y++) {
                int w = ROWS[y];
                Theme.fill(graphics, 0, y, w, y + 1, RIM);
                // Rows 2 to 6 keep a white body between the left rim and the diagonal edge; the last
                // triangle row and the notch stay all rim.
                if (y >= 2 && y < 7) {
                    Theme.fill(graphics, 1, y, w - 1, y + 1, BODY);
                }
            }
        } finally {
            pose.popMatrix();
        }
    }
}
