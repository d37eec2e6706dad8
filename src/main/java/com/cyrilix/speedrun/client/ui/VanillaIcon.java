/*
 * Draws a fixed set of small icons centred on a point. draw asks srcOf for the source size, picks
 * the largest whole-number upscale that fits the box, and centres the result. Most kinds then go
 * through flat, which blits a whole texture inside a translated and scaled pose. CHAT and HEAD
 * return early: CHAT is built from scaled rects, and HEAD is blitted at its fixed size. The bottle
 * gets an animated shimmer painted pixel by pixel, and the coin steps through an animation strip;
 * both are timed from the wall clock, so they move on every frame drawn.
 */
package com.cyrilix.speedrun.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * Icons drawn mostly from the game's own {@code item}, {@code block}, {@code mob_effect} and GUI
 * textures by their {@code assets/minecraft} paths, plus a few of this mod's own textures (the coin,
 * the Discord logo and the head art) and a speech bubble drawn from rects.
 */
public final class VanillaIcon {

    /** An icon to draw, named by what it shows. */
    public enum Kind {
        MAIL,
        CHAT,
        INGOT,
        COIN,
        ARMOUR_STAND,
        KNOWLEDGE,
        HEAD,
        CLOCK,
        COMPASS,
        STAR,
        LADDER,
        COMPARATOR,
        ENDER_EYE,
        MAP,
        BOTTLE,
        DIAMOND,
        ENDER_PEARL,
        SPEED,
        SEEDS,
        LAPIS,
        BREWING_STAND,
        FEATHER,
        HARDCORE_HEART,
        SWORD,
        TOTEM,
        BOOK,
        QUEST,
        DISCORD,
        EMERALD,
        SPYGLASS,
    }

    // ------------------------------------------------------------------ the atlas paths

    private static final Identifier PAPER = vanilla("textures/item/paper.png");
    private static final Identifier GOLD_INGOT = vanilla("textures/item/gold_ingot.png");
    private static final Identifier ARMOUR_STAND = vanilla("textures/item/armor_stand.png");
    private static final Identifier KNOWLEDGE_BOOK = vanilla("textures/item/knowledge_book.png");
    private static final Identifier CLOCK = vanilla("textures/item/clock_00.png");
    private static final Identifier COMPASS = vanilla("textures/item/compass_00.png");
    private static final Identifier NETHER_STAR = vanilla("textures/item/nether_star.png");
    private static final Identifier NETHERITE_SWORD = vanilla("textures/item/netherite_sword.png");
    private static final Identifier LADDER = vanilla("textures/block/ladder.png");
    private static final Identifier COMPARATOR = vanilla("textures/item/comparator.png");
    private static final Identifier ENDER_EYE = vanilla("textures/item/ender_eye.png");
    private static final Identifier FILLED_MAP = vanilla("textures/item/filled_map.png");
    /** The bottle the shimmer is painted over. */
    private static final Identifier EXPERIENCE_BOTTLE = vanilla("textures/item/experience_bottle.png");
    private static final Identifier DIAMOND = vanilla("textures/item/diamond.png");
    private static final Identifier ENDER_PEARL = vanilla("textures/item/ender_pearl.png");
    /** The speed effect icon, an 18px source. */
    private static final Identifier SPEED = vanilla("textures/mob_effect/speed.png");
    private static final Identifier WHEAT_SEEDS = vanilla("textures/item/wheat_seeds.png");
    private static final Identifier LAPIS_LAZULI = vanilla("textures/item/lapis_lazuli.png");
    private static final Identifier EMERALD = vanilla("textures/item/emerald.png");
    private static final Identifier SPYGLASS = vanilla("textures/item/spyglass.png");
    private static final Identifier TOTEM_OF_UNDYING = vanilla("textures/item/totem_of_undying.png");
    private static final Identifier BOOK = vanilla("textures/item/book.png");
    private static final Identifier WRITABLE_BOOK = vanilla("textures/item/writable_book.png");
    /** The coin's horizontal strip: six 16px frames. */
    private static final Identifier COIN = Identifier.fromNamespaceAndPath("cyrilix_speedrun", "textures/gui/coin.png");
    private static final int COIN_FRAMES = 6;
    /**
     * At 100 ms per frame, the six frames repeat every 600 ms.
     */
    private static final long COIN_FRAME_MS = 100L;
    private static final Identifier DISCORD = Identifier.fromNamespaceAndPath("cyrilix_speedrun", "textures/gui/discord.png");
    /** The Discord texture's source size. */
    private static final int DISCORD_SRC = 128;
    private static final Identifier BREWING_STAND = vanilla("textures/item/brewing_stand.png");
    private static final Identifier FEATHER = vanilla("textures/item/feather.png");
    /** The hardcore heart sprite, a 9px source. */
    private static final Identifier HARDCORE_HEART = vanilla("textures/gui/sprites/hud/heart/hardcore_full.png");

    /** The head art, drawn at its own size. */
    private static final Identifier HEAD_ISO = Identifier.fromNamespaceAndPath("cyrilix_speedrun", "textures/gui/head_iso.png");
    private static final int HEAD_W = 32;
    private static final int HEAD_H = 40;

    private VanillaIcon() {}

    private static Identifier vanilla(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    /** Draw an icon: {@code box} is the target square, filled by whole-integer upscales of the source. */
    public static void draw(GuiGraphicsExtractor g, Kind kind, int cx, int cy, int box) {
        // A tint of -1 has every channel at 255, so the texture is drawn unchanged and speech
        // colours pass through shade as they are.
        draw(g, kind, cx, cy, box, -1);
    }

    /** Draw an icon tinted by {@code tint}. */
    public static void draw(GuiGraphicsExtractor g, Kind kind, int cx, int cy, int box, int tint) {
        int src = srcOf(kind);
        // Integer division rounds the upscale down. For example, a box of 40 gives scale 2 for a
        // 16px source and a 32px icon, and also scale 2 for the 18px speed icon, making it 36px.
        // Any box smaller than the source draws nothing.
        int scale = box / src;
        if (scale < 1) {
            return;
        }
        int size = src * scale;
        int left = cx - size / 2;
        int top = cy - size / 2;
        if (kind == Kind.CHAT) {
            speech(g, left, top, scale, tint);
            return;
        }
        // HEAD ignores the computed size, but it still needs a box of at least 16, because the
        // scale check above runs first.
        if (kind == Kind.HEAD) {
            // The head art keeps its own 32x40 size, centred on the point.
            g.blit(RenderPipelines.GUI_TEXTURED, HEAD_ISO, cx - HEAD_W / 2, cy - HEAD_H / 2, 0, 0,
                    HEAD_W, HEAD_H, HEAD_W, HEAD_H, tint);
            return;
        }
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // The translate comes before the scale, so the offset stays in screen units while every
        // later 0..16 blit grows by scale. In the other order, the offset would be multiplied too.
        pose.translate(left, top);
        pose.scale(scale, scale);
        switch (kind) {
            case MAIL -> flat(g, PAPER, tint);
            case INGOT -> flat(g, GOLD_INGOT, tint);
            case COIN -> {
                // The strip advances one frame every COIN_FRAME_MS: u steps by the 16px source square.
                int frame = (int) ((System.currentTimeMillis() / COIN_FRAME_MS) % COIN_FRAMES);
                g.blit(RenderPipelines.GUI_TEXTURED, COIN, 0, 0, (float) (frame * 16), 0, 16, 16,
                        16 * COIN_FRAMES, 16, tint);
            }
            case ARMOUR_STAND -> flat(g, ARMOUR_STAND, tint);
            case KNOWLEDGE -> flat(g, KNOWLEDGE_BOOK, tint);
            case CLOCK -> flat(g, CLOCK, tint);
            case COMPASS -> flat(g, COMPASS, tint);
            case STAR -> flat(g, NETHER_STAR, tint);
            case LADDER -> flat(g, LADDER, tint);
            case COMPARATOR -> flat(g, COMPARATOR, tint);
            case ENDER_EYE -> flat(g, ENDER_EYE, tint);
            case MAP -> flat(g, FILLED_MAP, tint);
            case BOTTLE -> {
                flat(g, EXPERIENCE_BOTTLE, tint);
                shimmer(g, tint);
            }
            case DIAMOND -> flat(g, DIAMOND, tint);
            case ENDER_PEARL -> flat(g, ENDER_PEARL, tint);
            case SPEED -> flat(g, SPEED, tint, 18);
            case SEEDS -> flat(g, WHEAT_SEEDS, tint);
            case LAPIS -> flat(g, LAPIS_LAZULI, tint);
            case BREWING_STAND -> flat(g, BREWING_STAND, tint);
            case FEATHER -> flat(g, FEATHER, tint);
            case HARDCORE_HEART -> flat(g, HARDCORE_HEART, tint, 9);
            case SWORD -> flat(g, NETHERITE_SWORD, tint);
            case TOTEM -> flat(g, TOTEM_OF_UNDYING, tint);
            case BOOK -> flat(g, BOOK, tint);
            case QUEST -> flat(g, WRITABLE_BOOK, tint);
            // The 128px texture drawn into the 16px square at an eighth scale.
            case DISCORD -> {
                // This scale stacks on the box scale, so the 128px texture fills the same 16 units
                // as the others. srcOf therefore keeps DISCORD at 16.
                pose.scale(0.125f, 0.125f);
                flat(g, DISCORD, tint, DISCORD_SRC);
            }
            case EMERALD -> flat(g, EMERALD, tint);
            case SPYGLASS -> flat(g, SPYGLASS, tint);
            // HEAD and CHAT returned early, so they never reach this point. Every case falls
            // through to the single pop below, which keeps the push and pop balanced.
            case HEAD, CHAT -> { /* handled above */ }
        }
        pose.popMatrix();
    }

    /** A flat 16px texture; the overload with {@code src} carries the textures of other sizes. */
    private static void flat(GuiGraphicsExtractor g, Identifier texture, int tint) {
        flat(g, texture, tint, 16);
    }

    private static void flat(GuiGraphicsExtractor g, Identifier texture, int tint, int src) {
        // Samples the whole src-square texture at 1:1 in the scaled pose. The src passed here must
        // agree with srcOf, or the icon is sized wrongly.
        g.blit(RenderPipelines.GUI_TEXTURED, texture, 0, 0, 0.0f, 0.0f, src, src, src, src, tint);
    }

    /** The bottle's shape: bit x of row y is set where the shimmer may paint. */
    private static final int[] BOTTLE_MASK = {
        0x0000, 0x0380, 0x07C0, 0x0FE0, 0x0FE0, 0x07C0, 0x07C0, 0x0FE0,
        0x1FF0, 0x3FF8, 0x3FF8, 0x3FF8, 0x3FF8, 0x1FF0, 0x0FE0, 0x07C0
    };

    /**
     * BAND is the half-width of a sheen, measured along its slanted line. LEAN shifts that line
     * sideways for each row up from the bottom.
     */
    private static final float BAND = 4.5f;
    private static final float LEAN = 0.7f;
    private static final int SHEEN = 0xD2B4FF;

    /**
     * Two sheens sweep down the bottle, each on its own period, their strength following the red
     * channel of {@code tint}; a nearly black tint paints none.
     */
    private static void shimmer(GuiGraphicsExtractor g, int tint) {
        // lit is only the red channel of the tint, scaled to 0..1. A tint whose red channel is 5
        // or below gives no shimmer, and the default tint gives full strength.
        float lit = ((tint >> 16) & 0xFF) / 255f;
        if (lit <= 0.02f) {
            return;
        }
        long now = System.currentTimeMillis();
        // The two bands have different periods (2600 and 4100 ms) and peak alphas (116 and 64), so
        // they drift in and out of step.
        band(g, sweep(now, 2600), 116, lit);
        band(g, sweep(now, 4100), 64, lit);
    }

    /** Where a band's centre stands this frame, crossing the bottle once per {@code period}. */
    private static float sweep(long now, long period) {
        float phase = (now % period) / (float) period;
        float span = 36.2f;
        // Centre runs from -4.5 up to just under 31.7. Any pixel's line coordinate lies between 0
        // and 25.5, so each pass starts and ends with the band fully off the bottle. For example,
        // at 1300 ms into a 2600 ms period, the centre is 0.5 * 36.2 - 4.5 = 13.6.
        return phase * span - BAND;
    }

    /** Paint one band along its slanted line through the bottle, eased to nothing at its edges. */
    private static void band(GuiGraphicsExtractor g, float centre, int peak, float lit) {
        for (int y = 0; y < 16; y++) {
            int bits = BOTTLE_MASK[y];
            // Rows with no set bits are skipped whole.
            if (bits == 0) {
                continue;
            }
            for (int x = 0; x < 16; x++) {
                if ((bits & (1 << x)) == 0) {
                    continue;
                }
                // Rows nearer the bottom add less lean, so the band's line slants across the
                // bottle instead of running straight up.
                float d = Math.abs(x + (15 - y) * LEAN - centre);
                if (d >= BAND) {
                    continue;
                }
                float u = 1.0f - d / BAND;
                // The falloff is quadratic. For example, at d = 0 with full lit the alpha is the
                // peak 116, and at d = 2.25 u is 0.5, so alpha = 0.25 * 116 = 29. Since alpha
                // stays below 256, shifting it into the top byte cannot spill.
                int alpha = Math.round(u * u * peak * lit);
                if (alpha > 0) {
                    // Each fill covers one unit of the scaled pose, so each bottle texel becomes
                    // one scale-sized block.
                    Theme.fill(g, x, y, x + 1, y + 1, (alpha << 24) | SHEEN);
                }
            }
        }
    }

    /** A speech bubble drawn from rects; {@code tint} shades every part of it. */
    private static void speech(GuiGraphicsExtractor g, int l, int t, int s, int tint) {
        int face = shade(0xFFE8ECF2, tint);
        int rim = shade(0xFF8A93A2, tint);
        int ink = shade(0xFF4A5160, tint);
        // The face is filled first and the rims are drawn over its edges afterwards, so the
        // outline stays visible. Shapes are laid out on the 16-unit grid, and px multiplies them
        // by s.
        px(g, l, t, s, 1, 2, 14, 9, face);
        px(g, l, t, s, 1, 2, 14, 1, rim);
        px(g, l, t, s, 1, 10, 14, 1, rim);
        px(g, l, t, s, 1, 2, 1, 9, rim);
        px(g, l, t, s, 14, 2, 1, 9, rim);
        // The tail hangs below the body, with its fill at rows 11 to 12 and its rim closing it at
        // row 13 and column 7.
        px(g, l, t, s, 4, 11, 4, 2, face);
        px(g, l, t, s, 4, 13, 3, 1, rim);
        px(g, l, t, s, 7, 11, 1, 3, rim);
        // Three dots in the ink colour sit on row 5, three columns apart.
        px(g, l, t, s, 4, 5, 2, 2, ink);
        px(g, l, t, s, 7, 5, 2, 2, ink);
        px(g, l, t, s, 10, 5, 2, 2, ink);
    }

    /** Multiply a packed colour's RGB by a packed tint's channels, keeping the alpha byte. */
    private static int shade(int color, int tint) {
        // Each channel is multiplied and divided by 255. For example, 232 against a tint channel
        // of 128 gives 232 * 128 / 255 = 116. The tint's alpha is never read.
        int r = ((color >> 16) & 0xFF) * ((tint >> 16) & 0xFF) / 255;
        int gr = ((color >> 8) & 0xFF) * ((tint >> 8) & 0xFF) / 255;
        int b = (color & 0xFF) * (tint & 0xFF) / 255;
        return (color & 0xFF000000) | (r << 16) | (gr << 8) | b;
    }

    private static void px(GuiGraphicsExtractor g, int l, int t, int s, int x, int y, int w, int h, int color) {
        // Grid units become pixels. For example, with s = 2 and l = 0, a rect at x = 1 with w = 14
        // covers pixels 2 to 30.
        Theme.fill(g, l + x * s, t + y * s, l + (x + w) * s, t + (y + h) * s, color);
    }

    private static int srcOf(Kind kind) {
        // These sizes must match the src that draw passes to flat. DISCORD is counted as 16
        // because its extra scale shrinks it to that.
        return switch (kind) {
            case SPEED -> 18;
            case HARDCORE_HEART -> 9;
            default -> 16;
        };
    }
}
