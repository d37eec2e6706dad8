/*
 * Paints a media picture, or a bundled fallback plate, over a rectangle, optionally clipped to
 * rounded corners, then darkens its top and bottom edges with a black gradient. draw asks
 * MediaImages to prepare the media before drawing and clamps the radius. When corners are rounded
 * it hands the picture to RoundedPicture. fade runs last so the gradient lies over the picture,
 * and it follows the same corner insets through Theme.cornerInset.
 */
package com.cyrilix.speedrun.client.ui;

import com.cyrilix.speedrun.media.MediaImages;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class Backdrop {

    private static final Identifier PLATE =
            Identifier.fromNamespaceAndPath("cyrilix_speedrun", "textures/gui/loading_default.png");
    private static final int PLATE_W = 216, PLATE_H = 120;
    // Grey multiplier applied to the picture and to the fallback plate.
    private static final int TINT = 0xFF8C8C8C;

    private Backdrop() {}

    public static void draw(GuiGraphicsExtractor graphics, String media, int x, int y, int width, int height, int radius) {
        MediaImages.prepare(media);
        // Radius is held between 0 and half the shorter side; e.g. width 100, height 40, radius 30
        // gives r = 20, and a negative radius gives 0, which takes the unclipped path.
        int r = Math.max(0, Math.min(radius, Math.min(width, height) / 2));
        if (r <= 0) {
            picture(graphics, media, x, y, width, height);
        } else {
            RoundedPicture.draw(graphics, x, y, width, height, r, () -> {
                picture(graphics, media, x, y, width, height);
                return true;
            });
        }
        fade(graphics, x, y, width, height, r);
    }

    private static void picture(GuiGraphicsExtractor graphics, String media, int x, int y, int width, int height) {
        if (MediaImages.cover(graphics, media, x, y, width, height, TINT)) {
            return;
        }
        // Reached only when MediaImages.cover returns false; the whole 216x120 plate is stretched
        // to the rectangle with the same grey tint.
        graphics.blit(RenderPipelines.GUI_TEXTURED, PLATE, x, y, 0f, 0f, width, height, PLATE_W, PLATE_H, PLATE_W, PLATE_H, TINT);
    }

    private static void fade(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int radius) {
        // Band depth is height/8 held between 4 and 28 rows; e.g. height 120 gives 15 rows, height
        // 20 gives 4.
        int band = Math.min(28, Math.max(4, height / 8));
        for (int i = 0; i < band; i++) {
            float towards = 1f - (float) i / band;
            // Alpha falls off quadratically from the edge row inward; with band 4, rows 0 to 3 get
            // 255, 143, 64 and 16.
            int alpha = Math.round(0xFF * towards * towards);
            if (alpha <= 0) {
                continue;
            }
            int colour = Theme.withAlpha(0xFF000000, alpha);
            int top = Theme.cornerInset(width, height, radius, i);
            Theme.fill(graphics, x + top, y + i, x + width - top, y + i + 1, colour);
            // Each step also paints the matching row counted up from the bottom edge, so both
            // edges fade with the same curve.
            int mirrored = height - 1 - i;
            int low = Theme.cornerInset(width, height, radius, mirrored);
            Theme.fill(graphics, x + low, y + mirrored, x + width - low, y + mirrored + 1, colour);
        }
    }
}
