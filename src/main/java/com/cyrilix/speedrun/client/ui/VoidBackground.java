/*
 * Paints a full-screen backdrop. draw fills a vertical sky gradient, then tiles one star texture
 * in seven layers. Each layer has its own tile size, tint and drift, and is offset by the elapsed
 * seconds times its drift, wrapped to one tile. vignette is a separate call that darkens the top
 * and bottom bands and fades the left and right sides.
 */
package com.cyrilix.speedrun.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * The void behind the client's screens: a dark sky gradient with tiled starfields drifting past at
 * different sizes, speeds and headings.
 */
public final class VoidBackground {

    private VoidBackground() {}

    private static final Identifier STARS =
            Identifier.fromNamespaceAndPath("cyrilix_speedrun", "textures/gui/void_stars.png");

    /* the sky gradient's top and bottom colours */
    private static final int SKY_TOP = 0xFF060F10;
    private static final int SKY_BOTTOM = 0xFF03080B;

    /**
     * One starfield: the star texture tiled at {@code tile} pixels square across the screen,
     * drifting by {@code driftX}/{@code driftY} pixels per second, tinted by the ARGB {@code colour}.
     */
    private record Layer(int tile, float driftX, float driftY, int colour) {}

    /* Seven starfields, each drifting at its own rate and heading. */
    private static final Layer[] LAYERS = {
        new Layer(66, 0.5f, -0.3f, 0x3C16E0D8),
        new Layer(94, -0.4f, 0.7f, 0x442FC0FF),
        new Layer(126, 0.9f, 0.4f, 0x4E5AB8FF),
        new Layer(162, -0.7f, -0.6f, 0x5A86D0FF),
        new Layer(196, 0.4f, 1.1f, 0x6A6CFFE8),
        new Layer(228, -1.2f, 0.3f, 0x7CC0A8FF),
        new Layer(256, 0.3f, -1.4f, 0x92E8F4FF),
    };

    /** The starfield and its sky, for the full screen being drawn. */
    public static void draw(GuiGraphicsExtractor g, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // The sky is filled first, and each star layer is drawn over it in array order.
        g.fillGradient(0, 0, w, h, SKY_TOP, SKY_BOTTOM);

        // seconds on the wall clock, wrapped daily
        float t = (System.currentTimeMillis() % 86_400_000L) / 1000f;
        // Each layer pushes and pops its own matrix, so one layer's drift offset never reaches the
        // next.
        for (Layer layer : LAYERS) {
            int tile = layer.tile();
            Matrix3x2fStack pose = g.pose();
            pose.pushMatrix();
            // For example, a drift of 0.5 at t = 1000 gives 500 % 66 = 38. A drift of -0.4 at t =
            // 1000 gives -400 % 94 = -24, which wrap turns into 70.
            pose.translate(wrap(t * layer.driftX(), tile), wrap(t * layer.driftY(), tile));
            // Tiles start one tile before the edge and run past the far side. Any offset in
            // 0..tile therefore still covers the whole screen.
            for (int tx = -tile; tx <= w + tile; tx += tile) {
                for (int ty = -tile; ty <= h + tile; ty += tile) {
                    g.blit(RenderPipelines.GUI_TEXTURED, STARS, tx, ty, 0f, 0f, tile, tile, tile, tile, layer.colour());
                }
            }
            pose.popMatrix();
        }
    }

    private static float wrap(float value, int tile) {
        float wrapped = value % tile;
        // Java's % keeps the sign of the dividend, so a negative remainder gets one tile added,
        // which puts the result in [0, tile).
        return wrapped < 0 ? wrapped + tile : wrapped;
    }

    /* the top band's height and the bottom band's height */
    private static final int BAND_TOP = 96;
    private static final int BAND_SHEAR = 130;

    /**
     * Darkens the top and bottom edges and fades in from the sides, heaviest on the left.
     */
    public static void vignette(GuiGraphicsExtractor g, int viewportWidth, int viewportHeight) {
        g.fillGradient(0, 0, viewportWidth, Math.min(viewportHeight, BAND_TOP), 0x99030507, 0);
        g.fillGradient(0, Math.max(0, viewportHeight - BAND_SHEAR), viewportWidth, viewportHeight, 0, 0xD8030507);
        // The left fade covers 62 percent of the width, up to 520. For example, a 640-wide
        // viewport gives round(396.8) = 397.
        int crest = Math.min(Math.round(viewportWidth * 0.62f), 520);
        sideFade(g, 0, crest, viewportHeight, 230, true);
        // For example, a 640-wide viewport gives a 160-wide right fade, capped at 180, at about
        // half the left fade's strength.
        int right = Math.min(viewportWidth / 4, 180);
        sideFade(g, viewportWidth - right, right, viewportHeight, 122, false);
    }

    /**
     * A full-height fade from {@code alpha} at its darker side to nothing at the other, falling off
     * cubically.
     */
    private static void sideFade(GuiGraphicsExtractor g, int x, int w, int h, int alpha, boolean fromLeft) {
        if (w <= 0) {
            return;
        }
        // drawn as 24 flat strips of the cubic curve
        int steps = 24;
        for (int i = 0; i < steps; i++) {
            // Each strip uses the midpoint of its slice. For example, with alpha 230 the first
            // strip from the left has eased ≈ 0.979, so a = round(230 * 0.9385) = 216. The last
            // strips round to 0 and are skipped.
            float u = (i + 0.5f) / steps;
            float eased = fromLeft ? 1f - u : u; // darkest at the left edge when fromLeft, at the right otherwise
            int a = Math.round(alpha * eased * eased * eased);
            if (a <= 0) {
                continue;
            }
            // Both edges are rounded from the same formula, so each strip's x1 equals the next
            // strip's x0. Strips neither overlap nor leave gaps.
            int x0 = x + Math.round(w * (i / (float) steps));
            int x1 = x + Math.round(w * ((i + 1) / (float) steps));
            Theme.fill(g, x0, 0, x1, h, (a << 24) | 0x030507);
        }
    }
}
