/*
 * Draws player names with animated decorations, either straight to the screen or as chat
 * components. Each constant pairs a lookup id and a tag word with a Look and a colour ramp: the
 * Look picks how the ramp maps onto letters, plus one aura and any set of ornaments. tint is the
 * one place that turns a position across the word, a glyph row and the time into a colour, and
 * every drawing path reads it. Callers resolve a label from a name (of, byId) and then draw
 * decorBehind, run and decorOver in that order, all against one timestamp so every layer of a
 * frame moves in step. RANK swaps the ramp for the player's rank title and colour, and ECONOMIST's
 * tag swells as a balloon.
 */
package com.cyrilix.speedrun.client.ui;

import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.session.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2fStack;

/**
 * A player's name label: a kit of small ornaments (outline, wave, sparks, rain, flames, motes,
 * wings, glitch, comet) composed on top of one base look (the colour field that tints each
 * letter). Labels are looked up by id; unknown or empty ids render undecorated, and RANK draws
 * the player's rank title instead.
 */
public enum NameLabel {

    /**
     * Constant arguments are id, tag word, look and the ramp. The ramp is a varargs list of ARGB
     * colours sampled from first to last, and its first entry is what nameColor returns for every
     * label except RANK.
     */
    BURNING_ALIVE("burning_alive", "AHHH", look(Colour.EMBER).speed(400).breathing()
            .with(Ornament.SPARKS, Ornament.RAIN, Ornament.FLAMES, Ornament.MOTES),
            0xFFFFFFFF, 0xFFFF5900, 0xFFFF0000),
    /**
     * bloom(120) makes run scale the bloom kernel's alphas by 120/46, about 2.6, so this glow is
     * much denser than the kernel's own values. Without breathing(), the breath factor stays at 1.
     */
    HAPPY_BIRTHDAY_DANIEL("happy_birthday_daniel", "AURA MONSTER", look(Colour.EMBER).speed(400).bloom(120)
            .with(Ornament.OUTLINE, Ornament.WAVE, Ornament.SPARKS, Ornament.RAIN, Ornament.MOTES),
            0xFF00FF00, 0xFF009E00, 0xFF005200, 0xFF009E00, 0xFF00FF00),
    /**
     * underline() passes the current auraStrength back in, so this look keeps the default strength
     * of 46.
     */
    REDDITOR("redditor", "REDDITOR", look(Colour.SHINE).underline().breathing()
            .with(Ornament.OUTLINE, Ornament.GLITCH), 0xFFFF4400, 0xFFFFFFFF, 0xFFFF4400),
    /**
     * With neon(27), each neon stamp is scaled by 27/46, about 0.59. The nearest stamps, at alpha
     * 68, therefore draw at about 40.
     */
    WEEB("weeb", "WEEB", look(Colour.SHINE).neon(27).breathing()
            .with(Ornament.OUTLINE, Ornament.SPARKS, Ornament.MOTES, Ornament.COMET),
            0xFFFF00F7, 0xFF2BFF00),
    /**
     * At speed 210, tint's period is 240000/210, about 1143 ms, so the ramp slides once across the
     * word in just over a second.
     */
    FRIENDS("friends", "I<3FRIENDS", look(Colour.FLOW).speed(210).bloom(35).with(Ornament.WAVE),
            0xFFBB00FF, 0xFFDC7AFF, 0xFFBB00FF),
    /**
     * stepped() turns off smooth, so this EMBER look is drawn by pass with one tint per glyph (row
     * 4) instead of the per-row strips that banded draws.
     */
    OPSEC("opsec", "OPSEC GOD", look(Colour.EMBER).speed(210).scan(35).stepped()
            .with(Ornament.OUTLINE, Ornament.GLITCH), 0xFF2BFF00, 0xFF000000),

    /**
     * A one-entry ramp makes sample return that colour at every position, so the name is flat.
     * This label's tag is drawn by balloon rather than by run.
     */
    ECONOMIST("economist", "ECONOMIST", look(Colour.STATIC), 0xFFD053F4),
    SPEEDRUNNER("speedrunner", "SPEEDRUNNER", look(Colour.STATIC), 0xFF7CC4FF),
    DISCORDIAN("discordian", "DISCORDIAN", look(Colour.FLOW).speed(210), 0xFF5865F2, 0xFFA5B1FF, 0xFF5865F2),
    BOOSTER("booster", "BOOSTER", look(Colour.SHINE).breathing()
            .with(Ornament.SPARKS, Ornament.MOTES), 0xFFF47FFF, 0xFFFFD6FF, 0xFFF47FFF),

    LOREM_IPSUM("lorem_ipsum", "LOREM IPSUM", look(Colour.STATIC), 0xFFFFFFFF),

    /**
     * For RANK, nameColor, chatTag and decorate read RankTitle instead of this ramp, and
     * drawTaggedLeft sends RANK to drawRankTitle.
     */
    RANK("rank", "RANK", look(Colour.STATIC), 0xFFFFFFFF);

    // --- animation rates + detail knobs ------------------------------------------------------

    private static final long SHIMMER_PERIOD_MS = 2400L;
    /**
     * One full lap of the sparks around the name.
     */
    private static final long ORBIT_PERIOD_MS = 3600L;
    /**
     * One lap of the comet. COMET_TAIL is the number of trailing points behind the head, each
     * 0.013 of a lap behind the one before.
     */
    private static final long COMET_PERIOD_MS = 2600L;
    private static final int COMET_TAIL = 17;
    /**
     * pulse runs a triangle wave over this period, so a breathing glow goes 0.82 → 1.00 → 0.82
     * every two seconds.
     */
    private static final long BREATH_PERIOD_MS = 2000L;
    /**
     * Number of sparks, spaced evenly a quarter lap apart.
     */
    private static final int SPARKS = 4;

    /** Shared glyph-art size every ornament is authored against (client font: 8 rows tall). */
    private static final int GLYPH_ROWS = 8;

    // --- outline ------------------------------------------------------------------------------

    private static final int OUTLINE_COLOUR = 0xE0080A0F;
    /**
     * The eight neighbouring offsets. run draws the letters once per offset in OUTLINE_COLOUR
     * before the fill, leaving a one-pixel dark border around each glyph.
     */
    private static final int[][] OUTLINE_KERNEL = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, 1}, {1, -1}, {-1, -1}};

    // --- glitch -------------------------------------------------------------------------------

    /** Glitch steps every 85ms; one roll covers GLITCH_RUN steps. */
    private static final long GLITCH_STEP_MS = 85L;
    /**
     * With 85 ms steps, one roll covers 8 × 85 = 680 ms, so each visible or dark glitch burst
     * lasts that long.
     */
    private static final int GLITCH_RUN = 8;
    /**
     * The red and cyan twins are drawn at alpha 153 one pixel to either side of the torn fill.
     */
    private static final int GLITCH_RED = 0xFFFF3355;
    private static final int GLITCH_CYAN = 0xFF33FFEE;
    /** Glyph rows per glitch band. */
    private static final int GLITCH_BAND_ROWS = 2;

    // --- wings --------------------------------------------------------------------------------

    private static final int[] BEAT = {0, 1, 2, 2, 1, 0, -1, -1};

    // --- bloom fields (a soft radial falloff instead of a hard one-pixel ring) -----------------

    private static final int[][] NEON_KERNEL = disc(2, 128);
    /**
     * The neon field has radius 2 and starts at alpha 128; the bloom field has radius 3 and starts
     * at 74, so it spreads further but begins fainter. run rescales both by auraStrength/46.
     */
    private static final int[][] BLOOM_KERNEL = disc(3, 74);

    /** Per-char string + bold-component cache so steady rendering allocates nothing. */
    private static final String[] ONE_CHAR = new String[128];
    /**
     * Both arrays are filled by the static block below. That block must stay after these
     * declarations, because static initialisers run in textual order.
     */
    private static final Component[] BOLD_CHAR = new Component[128];

    // --- balloon swell ------------------------------------------------------------------------

    private static final float PULSE_MAX = 1.25F;
    /**
     * Scale of the glyphs at the two ends of a fully swollen balloon; the middle peaks at 0.8 +
     * 0.45 = 1.25.
     */
    private static final float PULSE_EDGE = 0.8F;
    /**
     * Grow, hold, shrink and rest phases of the swell, in ms. Their sum 1500 + 2000 + 1500 + 1000
     * must equal PULSE_CYCLE_MS, because swell takes the time modulo the cycle and treats whatever
     * is left after shrinking as rest.
     */
    private static final long PULSE_GROW_MS = 1500L;
    private static final long PULSE_HOLD_MS = 2000L;
    private static final long PULSE_SHRINK_MS = 1500L;
    private static final long PULSE_REST_MS = 1000L;
    private static final long PULSE_CYCLE_MS = 6000L;

    static {
        // Caches one-character strings for chars 0..127 so charAt allocates nothing for ASCII.
        for (int i = 0; i < ONE_CHAR.length; i++) ONE_CHAR[i] = String.valueOf((char) i);
        // Builds each bold component from the string cached just above, so this loop needs the
        // first one to have run.
        for (int i = 0; i < BOLD_CHAR.length; i++) BOLD_CHAR[i] = Component.literal(ONE_CHAR[i]).withStyle(ChatFormatting.BOLD);
    }

    // --- the colour field ------------------------------------------------------------------

    /** How a colour ramp is swept across the name. */
    public enum Colour {
        /** Solid ramp position by place in the word. */
        STATIC,
        /** The ramp tiles across the word, sliding with the speed-based period. */
        FLOW,
        /** Hue rides the word's position, scaled by the spread. */
        CHROMA,
        /** The whole name pulses through the ramp, period set by the speed. */
        PULSE,
        /** The ramp with a white band sweeping across. */
        SHINE,
        /** Rows tinted by height with flickering noise. */
        EMBER,
        /** The ramp runs from the top row to the bottom row. */
        VERTICAL;

        /** Whether the colour changes from row to row, so glyphs are drawn in bands. */
        boolean bandsDown() {
            // run uses this to pick banded drawing when the look is smooth; the other colour modes
            // draw one tint per glyph.
            return this == EMBER || this == VERTICAL;
        }
    }

    /** The one glow or frame effect a look has around the name. */
    public enum Aura {
        /**
         * HALO and UNDERLINE are drawn by decorBehind, NEON and BLOOM by run as offset copies of
         * the letters, and SCAN by decorOver. boxBehind draws the same frame rings for every aura
         * except NONE.
         */
        NONE, HALO, NEON, BLOOM, UNDERLINE, SCAN
    }

    /** Freely composable ornaments. */
    public enum Ornament {
        /**
         * FLAMES and RAIN are drawn inside run, so they follow the tag and the name separately.
         * SPARKS, MOTES and COMET come from decorOver over the whole width, WINGS from
         * decorBehind, WAVE through liftOf and GLITCH through glitchShifts.
         */
        OUTLINE, WAVE, SPARKS, RAIN, FLAMES, MOTES, WINGS, GLITCH, COMET
    }

    /** A base look, built at class init through its fluent methods. */
    static final class Look {
        final Colour colour;
        /**
         * An EnumSet, so adding an ornament twice has no extra effect and the order of with()
         * arguments does not matter; drawing order is fixed by run, decorBehind and decorOver.
         */
        final EnumSet<Ornament> ornaments = EnumSet.noneOf(Ornament.class);
        Aura aura = Aura.NONE;
        int speed = 100;          // % of the base animation speed
        int spread = 60;          // CHROMA hue span
        /**
         * 46 is the reference strength: run scales kernel alphas by auraStrength/46, so 46 uses
         * the kernel's own alphas.
         */
        int auraStrength = 46;
        boolean breath;           // glow pulses with BREATH_PERIOD_MS, visible range ×0.82..1.00
        boolean smooth = true;    // false ⇒ whole-glyph tint instead of row bands

        Look(Colour colour) {
            this.colour = colour;
        }

        /**
         * tint derives its period as 240000/percent ms. 100 gives 2400 ms and 400 gives 600 ms.
         * Values below 10 are treated as 10, and the period never drops below 120 ms.
         */
        Look speed(int percent) {
            this.speed = percent;
            return this;
        }

        Look neon(int strength) {
            return aura(Aura.NEON, strength);
        }

        Look bloom(int strength) {
            return aura(Aura.BLOOM, strength);
        }

        Look underline() {
            return aura(Aura.UNDERLINE, auraStrength);
        }

        Look scan(int strength) {
            return aura(Aura.SCAN, strength);
        }

        /**
         * A look holds one aura, so the last aura call in a chain wins.
         */
        private Look aura(Aura aura, int strength) {
            this.aura = aura;
            this.auraStrength = strength;
            return this;
        }

        Look breathing() {
            this.breath = true;
            return this;
        }

        Look stepped() {
            this.smooth = false;
            return this;
        }

        /**
         * Adds every given ornament; already present ones are kept once.
         */
        Look with(Ornament... ornaments) {
            Collections.addAll(this.ornaments, ornaments);
            return this;
        }

        boolean has(Ornament ornament) {
            return ornaments.contains(ornament);
        }
    }

    /**
     * Short factory used by the constant declarations so each chain reads as
     * look(...).speed(...).with(...).
     */
    private static Look look(Colour colour) {
        return new Look(colour);
    }

    // --- effect math -----------------------------------------------------------------------

    /** Offsets within a disc, each with an alpha falling off with distance. */
    private static int[][] disc(int radius, int base) {
        // Collects [dx, dy, alpha] stamps for every grid offset within the radius.
        List<int[]> stamps = new ArrayList<>();
        for (int y = -radius; y <= radius; y++) {
            for (int x = -radius; x <= radius; x++) {
                double dist = Math.sqrt(x * x + y * y);
                // The centre (distance 0) is left out so no stamp sits under the letters. The 0.2
                // slack lets integer points just past the radius count, although the ≥6 alpha cut
                // below can still drop them.
                if (dist >= 0.5 && dist <= radius + 0.2) {
                    // Alpha falls off as base·(1 − d/(r+0.9))^1.5. For radius 2, base 128: d = 1
                    // gives 68, d = √2 gives 47, d = 2 gives 22, and d = √5 ≈ 2.24 is already
                    // outside the disc.
                    int alpha = (int) Math.round(base * Math.pow(1.0 - dist / (radius + 0.9), 1.5));
                    // Stamps fainter than 6 are dropped, which cuts draw passes that would barely
                    // show.
                    if (alpha >= 6) stamps.add(new int[]{x, y, alpha});
                }
            }
        }
        return stamps.toArray(new int[0][]);
    }

    /** A char as a string, out of the cache for ASCII. */
    private static String charAt(String text, int i) {
        // Chars below 128 come from the cache; anything else gets a fresh string each call.
        char c = text.charAt(i);
        return c < ONE_CHAR.length ? ONE_CHAR[c] : String.valueOf(c);
    }

    /**
     * Draws one glyph string, either as plain text or as a bold component.
     */
    private static void glyph(GuiGraphicsExtractor graphics, Font font, String glyph, int x, int y, int color, boolean bold, boolean shadow) {
        if (!bold) {
            graphics.text(font, glyph, x, y, color, shadow);
            return;
        }
        char c = glyph.length() == 1 ? glyph.charAt(0) : '\uffff';
        Component bolded = c < BOLD_CHAR.length ? BOLD_CHAR[c] : Component.literal(glyph).withStyle(ChatFormatting.BOLD);
        graphics.text(font, bolded, x, y, color, shadow);
    }

    private final String id;
    private final String tag;
    private final Look look;
    /** The colour ramp, sampled from first to last entry. */
    private final int[] ramp;

    /**
     * The ramp needs at least one entry, because nameColor and sample index ramp[0].
     */
    NameLabel(String id, String tag, Look look, int... ramp) {
        this.id = id;
        this.tag = tag;
        this.look = look;
        this.ramp = ramp;
    }

    public String id() {
        return id;
    }

    /** The label's base colour; RANK reads the player's rank colour instead. */
    public int nameColor() {
        return nameColor(null);
    }

    public int nameColor(String username) {
        // For RANK, the colour comes from RankTitle for this username (nameColor() passes null);
        // every other label returns its first ramp colour.
        return this == RANK ? RankTitle.colourFor(username) : ramp[0];
    }

    /** The label for a stored id; null when unset or unknown. */
    public static NameLabel byId(String id) {
        // Null or blank ids give null. Otherwise a case-insensitive scan of all constants, so
        // "Weeb" finds WEEB, and an unknown id also gives null.
        if (id == null || id.isBlank()) return null;
        for (NameLabel label : values()) {
            if (label.id.equalsIgnoreCase(id)) return label;
        }
        return null;
    }

    /**
     * The label to render for a name: your own known profile's label wins when it is set,
     * otherwise the label the session published for that name. Null renders undecorated - same
     * as {@link #byId}.
     */
    public static NameLabel of(String username) {
        if (username == null || username.isBlank()) return null;
        // When the name is the local known profile's name, that profile's stored label wins, so
        // your own change shows at once.
        MojangAuth.Profile me = MojangAuth.knownProfile();
        if (me != null && username.equalsIgnoreCase(me.name)) {
            NameLabel mine = byId(me.label);
            // If your own stored label is unset or unknown, the label the session published for
            // the name still applies.
            if (mine != null) return mine;
        }
        return byId(Session.labelIdOf(username));
    }

    // --- the colour engine (one place every effect reads) ---------------------------------

    /** The tint displayed for the character centred at fraction {@code across} of {@code row}. */
    private int tint(float across, int row, int column, long now) {
        // The animation period shrinks as speed grows: speed 100 → 2400 ms, 210 → about 1143 ms.
        // The inner max keeps the divisor at least 10, and the outer max keeps the period at least
        // 120 ms.
        float period = Math.max(120f, 240_000f / Math.max(10, look.speed));
        // p is the fraction of the current period elapsed by the wall clock, in 0..1. Every
        // animated mode reads it.
        float p = (now % (long) period) / period;
        return switch (look.colour) {
            case STATIC -> sample(clamp(across));
            // Adding p and wrapping tiles the ramp, so the colour leaving the right edge comes
            // back in on the left.
            case FLOW -> sample(wrap(across + p));
            // spread/100 sets how much of the hue circle the word spans; the default 60 covers 0.6
            // of it from first letter to last.
            case CHROMA -> chroma(wrap(across * (look.spread / 100f) + p));
            case PULSE -> sample(triangle(p));
            // Row 0 (top) takes the ramp's start and row 7 its end, whatever the position across
            // the word.
            case VERTICAL -> sample(row / (GLYPH_ROWS - 1f));
            case EMBER -> {
                // heat is 1 on the top row and 0 on the bottom one. With up to 0.35 of noise
                // added, the top rows clamp near the ramp's end and the bottom row stays within
                // its first 35 %.
                float heat = 1f - (row / (GLYPH_ROWS - 1f));
                // Noise is keyed by column and a 70 ms bucket, so each column flickers to a new
                // value every 70 ms.
                float drift = noise(column, now / 70L);
                yield sample(clamp(heat * 0.85f + drift * 0.35f));
            }
            case SHINE -> {
                // The white band's centre moves from −0.25 to 1.25 over the period, so it enters
                // and leaves the word completely.
                float front = -0.25f + 1.5f * p;
                int base = sample(clamp(across));
                float distance = Math.abs(across - front);
                // Within 0.14 of the band's centre the base blends toward white, fully white at
                // the centre; at distance 0.07 it is a half-and-half mix.
                yield distance < 0.14f ? Theme.mix(base, 0xFFFFFFFF, 1f - distance / 0.14f) : base;
            }
        };
    }

    /** Piecewise-linear sample along the ramp (base → ... → ramp end), fraction 0..1. */
    private int sample(float position) {
        // A one-colour ramp needs no blending, and returning early avoids the ramp.length − 2
        // index below.
        if (ramp.length == 1) return ramp[0];
        float scaled = clamp(position) * (ramp.length - 1);
        // Clamping i to length − 2 keeps i + 1 in bounds at position 1. Example with three
        // colours: 0.75 scales to 1.5, giving i = 1 and a halfway mix of ramp[1] and ramp[2]; 1.0
        // scales to 2, giving i = 1 with fraction 1, so exactly ramp[2].
        int i = Math.min((int) scaled, ramp.length - 2);
        return Theme.mix(ramp[i], ramp[i + 1], scaled - i);
    }

    /** Hue → colour at high saturation and full brightness (the CHROMA sweep). */
    private static int chroma(float hue) {
        // HSV with value 1 and saturation 0.92: the hue picks one of six sectors, and f is the
        // fraction through it.
        float h = wrap(hue) * 6f;
        int i = (int) h;
        float f = h - i;
        float s = 0.92f;
        // p = 1 − s is the floor every channel keeps, so no channel drops below 0.08.
        float p = 0.08f, q = 1f - s * f, t = 1f - s * (1f - f);
        // The % 6 keeps the sector in 0..5 even if rounding pushes h up to 6.
        int rgb = switch (i % 6) {
            case 0 -> rgb(1, t, p);
            case 1 -> rgb(q, 1, p);
            case 2 -> rgb(p, 1, t);
            case 3 -> rgb(p, q, 1);
            case 4 -> rgb(t, p, 1);
            default -> rgb(1, p, q);
        };
        return rgb;
    }

    /**
     * Packs 0..1 channels into an opaque ARGB int.
     */
    private static int rgb(float r, float g, float b) {
        return 0xFF000000
                | (Math.round(r * 255f) << 16)
                | (Math.round(g * 255f) << 8)
                | Math.round(b * 255f);
    }

    private static float wrap(float x) {
        // Fractional part; negatives wrap upward, so −0.25 becomes 0.75.
        return x - (float) Math.floor(x);
    }

    private static float clamp(float x) {
        return x < 0f ? 0f : x > 1f ? 1f : x;
    }

    /** Triangle wave 0→1→0 over the unit period. */
    private static float triangle(float t) {
        // t = 0.25 gives 0.5, t = 0.5 gives 1, t = 0.75 gives 0.5.
        return t < 0.5f ? t * 2f : (1f - t) * 2f;
    }

    private static float pulse(long periodMs) {
        // Reads the clock itself rather than taking a now argument, so breath pulses are not tied
        // to the caller's timestamp.
        return triangle((System.currentTimeMillis() % periodMs) / (float) periodMs);
    }

    /** Stateless per-(character, moment) randomness; cheap integer hash, no frame state. */
    private static float noise(int column, long moment) {
        // Casting moment to int keeps its low 32 bits; equal (column, moment) pairs always give
        // the same value.
        int h = column * 374761393 + (int) moment * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        // Keeps the top 24 bits and divides by 2^24, so the result lies in [0, 1).
        return (h >>> 8) / 16777216f;
    }

    // --- width + run drawing --------------------------------------------------------------

    /** Pixel width of one measured string. */
    public static int runWidthOf(Font font, String text) {
        // A null string measures as 0.
        return text == null ? 0 : runWidth(font, text, false);
    }

    private static int runWidth(Font font, String text, boolean bold) {
        int width = 0;
        // Summed per character with 1 extra pixel per char when bold. pass, banded and balloon
        // advance by the same rule, so widths and drawn positions agree.
        for (int i = 0; i < text.length(); i++) width += font.width(charAt(text, i)) + (bold ? 1 : 0);
        return width;
    }

    /** One pass of the run at an offset, in a fixed colour (or the tint when 0), at the given alpha. */
    private void pass(GuiGraphicsExtractor graphics, Font font, String text, int x, int y, int runWidth,
                      long now, boolean bold, int dx, int dy, int row, int fixed, int alpha, boolean shadow) {
        // Each glyph is placed at the running cursor. Its tint is sampled at its own centre as a
        // fraction of runWidth.
        int cursor = x;
        for (int index = 0; index < text.length(); index++) {
            String glyph = charAt(text, index);
            int advance = font.width(glyph) + (bold ? 1 : 0);
            int centre = cursor + advance / 2;
            // fixed == 0 means "use the tint", so a literal transparent-black fixed colour cannot
            // be asked for. The max(1, …) guards an empty width.
            int fillColour = fixed != 0 ? fixed
                    : tint((centre - x) / (float) Math.max(1, runWidth), row, centre, now);
            // Alpha is replaced only for translucent passes; full-alpha passes keep the colour as
            // tinted.
            if (alpha < 255) fillColour = Theme.withAlpha(fillColour, alpha);
            // The wave lift is applied per character, so every pass over the same run bobs in
            // step.
            int lift = liftOf(index, now);
            int drawX = cursor + dx, drawY = y + dy + lift;
            glyph(graphics, font, glyph, drawX, drawY, fillColour, bold, shadow);
            cursor += advance;
        }
    }

    /**
     * The glitch ornament's flicker: one dice roll per {@link #GLITCH_RUN} steps (visible roughly a
     * third of the time), the word torn into horizontal bands, each offset by up to ±2.
     * Null when the ornament is off or the roll stays dark.
     */
    private int[] glitchShifts(long now) {
        // Returns null when the look has no glitch, which tells letters to draw a single unclipped
        // pass.
        if (!look.has(Ornament.GLITCH)) return null;
        long step = now / GLITCH_STEP_MS;
        // One noise value per run of GLITCH_RUN steps, compared against 0.34, decides whether this
        // 680 ms stretch glitches.
        if (noise((int) (step / GLITCH_RUN), 0x5B) > 0.34f) return null;
        // 8 glyph rows / 2 rows per band = 4 bands.
        int[] shifts = new int[GLYPH_ROWS / GLITCH_BAND_ROWS];
        for (int b = 0; b < shifts.length; b++) {
            float roll = noise(b, step);
            // About 30 % of bands shift. round(roll·40) % 5 − 2 gives −2..2: roll 0.1 → 4 % 5 − 2
            // = 2, and roll 0.2 → 8 % 5 − 2 = 1. The rest stay at 0.
            shifts[b] = roll < 0.30f ? Math.round(roll * 40f) % 5 - 2 : 0;
        }
        return shifts;
    }

    /**
     * Draws the run in horizontal bands, each pass scissored to its slice and offset by the glitch
     * shift for that slice - the slices tile the word exactly (no seams), the offsets tear it.
     * Slices are snapped to screen pixels via the pose scale.
     */
    private void sliced(GuiGraphicsExtractor graphics, Font font, String text, int x, int y, int runWidth,
                        long now, boolean bold, int xd, int yd, int fixed, int alpha, boolean shadow, int[] shifts) {
        Matrix3x2fStack pose = graphics.pose();
        // Reads the pose's scale (m00, m11) and translation (m20, m21) to map GUI coordinates onto
        // device pixels; rotation or shear terms are not used.
        float sx = pose.m00(), sy = pose.m11(), tx = pose.m20(), ty = pose.m21();
        // Pixel span of the letter cells, padded to cover outline and glow offsets.
        int left = Mth.floor(sx * (x - 8) + tx);
        int right = Mth.ceil(sx * (x + runWidth + 8) + tx);
        int top = Mth.floor(sy * (y - 1) + ty);
        int bottom = Mth.ceil(sy * (y + GLYPH_ROWS + 1) + ty);
        int heightPx = Math.max(1, bottom - top);
        // At most one slice per band and never more slices than device pixels, so each slice is at
        // least one pixel tall.
        int slices = Math.max(1, Math.min(shifts.length, heightPx));
        for (int b = 0; b < slices; b++) {
            // Integer division splits heightPx so consecutive slices share edges and no pixel row
            // is missed or drawn twice.
            int sliceTop = top + heightPx * b / slices, sliceBottom = top + heightPx * (b + 1) / slices;
            if (sliceBottom <= sliceTop) continue;
            scissorPixels(graphics, left, sliceTop, right, sliceBottom);
            // Maps a slice back to its band when there are fewer slices than bands.
            int shift = shifts[b * shifts.length / slices];
            // Row 4 is passed, but pass only uses the row when tinting; fixed-colour passes ignore
            // it.
            pass(graphics, font, text, x, y, runWidth, now, bold, xd + shift, yd, 4, fixed, alpha, shadow);
            // The clip is cleared after each slice so the next slice, and any drawing after it,
            // starts unclipped.
            Clip.off(graphics);
        }
    }

    private void letters(GuiGraphicsExtractor graphics, Font font, String text, int x, int y, int runWidth,
                         long now, boolean bold, int xd, int yd, int fixed, int alpha, boolean shadow, int[] shifts) {
        // Without shifts the whole run is one pass; otherwise it is torn into scissored slices.
        if (shifts == null) {
            pass(graphics, font, text, x, y, runWidth, now, bold, xd, yd, 4, fixed, alpha, shadow);
        } else {
            sliced(graphics, font, text, x, y, runWidth, now, bold, xd, yd, fixed, alpha, shadow, shifts);
        }
    }

    /** Per-character wave offset (zero without the WAVE ornament). */
    private int liftOf(int index, long now) {
        // A sine of ±2.2 px rounded to −2..2, advancing one radian every 360 ms, with each letter
        // 0.72 rad behind the one before it.
        return look.has(Ornament.WAVE)
                ? Math.round(2.2f * (float) Math.sin(now / 360.0 - index * 0.72)) : 0;
    }

    /** Band-sampled fill: each glyph drawn in horizontal strips tinted by its OWN strip-centre row. */
    private void banded(GuiGraphicsExtractor graphics, Font font, String text, int x, int y, int runWidth, long now, boolean bold) {
        Matrix3x2fStack pose = graphics.pose();
        float sx = pose.m00(), sy = pose.m11(), tx = pose.m20(), ty = pose.m21();
        int cursor = x;
        for (int index = 0; index < text.length(); index++) {
            String glyph = charAt(text, index);
            int advance = font.width(glyph) + (bold ? 1 : 0);
            int centre = cursor + advance / 2, lift = liftOf(index, now);
            float across = (centre - x) / (float) Math.max(1, runWidth);
            // One extra pixel each side covers the bold copy drawn at +1 and any rounding at the
            // glyph edge.
            int left = Mth.floor(sx * (cursor - 1) + tx), right = Mth.ceil(sx * (cursor + advance + 1) + tx);
            int top = Mth.floor(sy * (y + lift) + ty), bottom = Mth.ceil(sy * (y + lift + GLYPH_ROWS) + ty);
            int heightPx = Math.max(1, bottom - top);
            // Up to eight strips per glyph, and never more than its device-pixel height. At a pose
            // scale of 2 the glyph is 16 px tall, giving eight 2-pixel strips.
            int bands = Math.max(1, Math.min(GLYPH_ROWS, heightPx));
            for (int b = 0; b < bands; b++) {
                int sliceTop = top + heightPx * b / bands, sliceBottom = top + heightPx * (b + 1) / bands;
                if (sliceBottom <= sliceTop) continue;
                // Maps the strip's centre onto rows 0..7. For heightPx 16, strip 0 (centre 1)
                // gives row 0 and strip 7 (centre 15) gives row 7.
                int row = Math.round(((sliceTop + sliceBottom) / 2f - top) / heightPx * (GLYPH_ROWS - 1));
                int fillColour = tint(across, Math.max(0, Math.min(GLYPH_ROWS - 1, row)), centre, now);
                scissorPixels(graphics, left, sliceTop, right, sliceBottom);
                // The whole glyph is drawn for every strip, and the scissor keeps only that strip.
                // The shadow is off so strips do not stack shadows.
                graphics.text(font, glyph, cursor, y + lift, fillColour, false);
                // Bold is faked with a second copy one pixel right, matching the +1 advance in
                // runWidth.
                if (bold) graphics.text(font, glyph, cursor + 1, y + lift, fillColour, false);
                Clip.off(graphics);
            }
            cursor += advance;
        }
    }

    /** Clips drawing to a rectangle in device pixels. */
    private static void scissorPixels(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1) {
        // The coordinates are device pixels, so callers first convert GUI coordinates through the
        // pose.
        Clip.device(graphics, x0, y0, x1, y1);
    }

    private void run(GuiGraphicsExtractor graphics, Font font, String text, int x, int y, int runWidth, long now, boolean bold) {
        // Flames are drawn first so they sit behind every letter pass; rain is drawn last, over
        // the fill.
        if (look.has(Ornament.FLAMES)) flames(graphics, x, y, runWidth, now);
        // Computed once per run so every pass of this run tears with the same band offsets.
        int[] shifts = glitchShifts(now);

        if (look.aura == Aura.NEON || look.aura == Aura.BLOOM) {
            int[][] kernel = look.aura == Aura.NEON ? NEON_KERNEL : BLOOM_KERNEL;
            // Kernel alphas are scaled by auraStrength/46, then capped at 255; stamps that end
            // below 4 are skipped.
            float scale = look.auraStrength / 46f;
            for (int[] stamp : kernel) {
                int alpha = Math.min(255, Math.round(stamp[2] * scale));
                // Each glow stamp is a full translucent copy of the letters in their tinted
                // colours, offset by the stamp's dx, dy.
                if (alpha >= 4) letters(graphics, font, text, x, y, runWidth, now, bold, stamp[0], stamp[1], 0, alpha, false, shifts);
            }
        }
        if (look.has(Ornament.OUTLINE)) {
            // Eight full-alpha passes in the dark outline colour, drawn under the fill.
            for (int[] d : OUTLINE_KERNEL) letters(graphics, font, text, x, y, runWidth, now, bold, d[0], d[1], OUTLINE_COLOUR, 255, false, shifts);
        }
        if (shifts != null) {
            // Chromatic-aberration twins (red left, cyan right) around the torn fill.
            letters(graphics, font, text, x, y, runWidth, now, bold, -1, 0, GLITCH_RED, 153, false, shifts);
            letters(graphics, font, text, x, y, runWidth, now, bold, 1, 0, GLITCH_CYAN, 153, false, shifts);
        }

        boolean falling = look.colour.bandsDown();
        // EMBER and VERTICAL in a smooth look are drawn in per-row strips. Everything else uses
        // one pass, with the letter's own shadow only when neither outline nor glitch passes were
        // drawn.
        if (!falling || !look.smooth) {
            // The letter's own shadow only when neither the outline nor the glitch is drawn.
            letters(graphics, font, text, x, y, runWidth, now, bold, 0, 0, 0, 255,
                    !look.has(Ornament.OUTLINE) && shifts == null, shifts);
        } else {
            banded(graphics, font, text, x, y, runWidth, now, bold);
        }

        if (look.has(Ornament.RAIN)) rain(graphics, x, y, runWidth, now);
    }

    private void decorBehind(GuiGraphicsExtractor graphics, int x, int y, int runWidth, long now) {
        if (look.has(Ornament.WINGS)) wings(graphics, x, y, runWidth, now);
        // Breath scales the halo between 0.82 and 1.00 of its strength.
        float breath = look.breath ? 0.82f + 0.18f * pulse(BREATH_PERIOD_MS) : 1f;
        if (look.aura == Aura.HALO) {
            // Rings are drawn from outer to inner and overlap, so the glow builds toward the
            // letters. Strength 46 gives ring alphas 46, 14, 9 and 7 for rings 1..4.
            for (int ring = 4; ring >= 1; ring--) {
                int alpha = (int) (ring == 1 ? look.auraStrength * breath : look.auraStrength * breath / (ring * 1.6f));
                // Each ring sits one pixel further out on every side, with one pixel trimmed top
                // and bottom.
                if (alpha > 2) Theme.fill(graphics, x - ring, y - ring + 1, x + runWidth + ring, y + 8 + ring - 1,
                        Theme.withAlpha(nameColor(), alpha));
            }
        } else if (look.aura == Aura.UNDERLINE) {
            // The underline sits two pixels below the 8-row glyph box.
            int baseline = y + 8 + 2;
            for (int px = x; px < x + runWidth; px++) {
                // Each pixel of the line takes the row-4 tint at its own position, at alpha 204.
                Theme.fill(graphics, px, baseline, px + 1, baseline + 1,
                        Theme.withAlpha(tint((px - x) / (float) Math.max(1, runWidth), 4, px, now), 204));
            }
            // A white streak rides the gradient, looping every 1.1s.
            int streak = x + (int) (((now % 1100L) / 1100f) * runWidth);
            // An 8-pixel trail behind the head fades 32 per pixel: 255, 223, … down to 31.
            for (int trail = 0; trail < 8; trail++) Theme.fill(graphics, streak - trail, baseline, streak - trail + 1, baseline + 1,
                    Theme.withAlpha(0xFFFFFFFF, Math.max(0, 255 - trail * 32)));
        }
    }

    private void decorOver(GuiGraphicsExtractor graphics, int x, int y, int runWidth, long now) {
        // The scan wash is drawn first, so motes, comet and sparks stay on top of it.
        if (look.aura == Aura.SCAN) {
            scan(graphics, x, y, runWidth, 8, now);
        }
        if (look.has(Ornament.MOTES)) motes(graphics, x, y, runWidth, now);
        if (look.has(Ornament.COMET)) comet(graphics, x, y, runWidth, 8, now);
        if (look.has(Ornament.SPARKS)) sparks(graphics, x, y, runWidth, now);
    }

    // --- ornaments (generalised to any bounding box; chat runs are the (w,8) case) ---------

    /** Scan lines drifting down a three-pixel grid + a faint wash over a (x,y,w,h) box. */
    private void scan(GuiGraphicsExtractor graphics, int x, int y, int w, int h, long now) {
        // The line offset steps 0, 1, 2 every 55 ms, so the grid drifts down one pixel per step
        // and repeats every 165 ms.
        int dy = (int) ((now / 55L) % 3L);
        // Lines every 3 pixels, from 3 above the box to 3 below it, each reaching 5 pixels past
        // either side.
        for (int py = y - 3 + dy; py < y + h + 3; py += 3) {
            Theme.fill(graphics, x - 5, py, x + w + 5, py + 1, 0x26FFFFFF);
        }
        // A very faint wash over the same padded area.
        Theme.fill(graphics, x - 5, y - 3, x + w + 5, y + h + 3, 0x0AFFFFFF);
    }

    /** A white head + fading tail tracing an ellipse around the box every COMET_PERIOD_MS. */
    private void comet(GuiGraphicsExtractor graphics, int x, int y, int w, int h, long now) {
        float phase = (now % COMET_PERIOD_MS) / (float) COMET_PERIOD_MS;
        // The ellipse sits 17 px beyond the box sideways and 13 px above and below.
        float cx = x + w / 2f, cy = y + h / 2f, rx = w / 2f + 17f, ry = h / 2f + 13f;
        // Drawn from the tail end toward the head so brighter points overdraw fainter ones.
        for (int step = COMET_TAIL; step >= 0; step--) {
            // t can go negative near the start of a lap; cos and sin handle that, and wrap brings
            // it back into the ramp's 0..1 range.
            float t = phase - step * 0.013f;
            double angle = t * Math.PI * 2;
            int px = Math.round(cx + (float) Math.cos(angle) * rx);
            int py = Math.round(cy + (float) Math.sin(angle) * ry);
            // The first two points form a 2×2 white head; the rest are 1-pixel ramp-coloured tail
            // points.
            boolean head = step < 2;
            int size = head ? 2 : 1;
            int colour = head ? 0xFFFFFFFF : sample(wrap(t));
            Theme.fill(graphics, px, py, px + size, py + size,
                    Theme.withAlpha(colour, Math.round(255f * (1f - step / (float) (COMET_TAIL + 1)))));
        }
    }

    private void sparks(GuiGraphicsExtractor graphics, int x, int y, int runWidth, long now) {
        sparks(graphics, x, y, runWidth, 8, now);
    }

    private void sparks(GuiGraphicsExtractor graphics, int x, int y, int w, int h, long now) {
        float phase = (now % ORBIT_PERIOD_MS) / (float) ORBIT_PERIOD_MS;
        // The orbit runs 5 px beyond the box sideways and 4 px above and below.
        float cx = x + w / 2f, cy = y + h / 2f, rx = w / 2f + 5f, ry = h / 2f + 4f;
        for (int spark = 0; spark < SPARKS; spark++) {
            // Each spark is spark/SPARKS of a lap ahead of the previous one.
            double angle = (phase + spark / (float) SPARKS) * Math.PI * 2;
            int px = Math.round(cx + (float) Math.cos(angle) * rx);
            int py = Math.round(cy + (float) Math.sin(angle) * ry);
            // Brightness tracks depth (away from the camera = dimmer) for a faked 3D orbit.
            float depth = 0.55f + 0.45f * (float) -Math.sin(angle);
            // The angle is never negative here, so angle/2π % 1 is the lap fraction in [0, 1); it
            // picks each spark's colour from the ramp.
            int colour = sample((float) ((angle / (Math.PI * 2)) % 1.0));
            Theme.fill(graphics, px, py, px + 1, py + 1,
                    Theme.withAlpha(colour, (int) (0xD7 * depth)));
        }
    }

    private void rain(GuiGraphicsExtractor graphics, int x, int y, int w, long now) {
        rain(graphics, x, y, w, 8, now);
    }

    private void rain(GuiGraphicsExtractor graphics, int x, int y, int w, int h, long now) {
        // One drop per 7 px of width, with at least 5: a 70-px box gets 10 drops and a 20-px box
        // gets 5.
        int drops = Math.max(5, w / 7);
        for (int drop = 0; drop < drops; drop++) {
            // Fixed salts make each drop's period (1200..2200 ms), phase, column and colour
            // constant over time; only age changes.
            float period = 1200f + noise(drop, 3) * 1000f;
            float age = ((now + (long) (noise(drop, 5) * period)) % (long) period) / period;
            int px = x + (int) (noise(drop, 11) * w);
            // Each drop starts on the box's bottom row and falls 13 px over its life, fading from
            // 230 to 0.
            int py = Math.round(y + h - 1 + age * 13f);
            Theme.fill(graphics, px, py, px + 1, py + 1,
                    Theme.withAlpha(sample(noise(drop, 13)), Math.round(230f * (1f - age))));
        }
    }

    private void flames(GuiGraphicsExtractor graphics, int x, int y, int runWidth, long now) {
        // Flame heights and wobble change every 60 ms.
        long bucket = now / 60L;
        for (int px = x; px < x + runWidth; px++) {
            // Each column is 4..13 pixels tall, rising upward from one pixel above the run.
            int height = 4 + Math.round(noise(px, bucket) * 9f);
            for (int t = 0; t < height; t++) {
                // Alpha fades from 230 at the base toward 0 at the tip; near-invisible pixels
                // below 8 are skipped.
                int alpha = Math.round(230f * (1f - t / (float) height));
                if (alpha < 8) continue;
                // A per-pixel sideways jitter of −1..1: (noise − 0.5)·2.4 lies in [−1.2, 1.2)
                // before rounding.
                int wobble = Math.round((noise(px, bucket + t * 31L) - 0.5f) * 2.4f);
                Theme.fill(graphics, px + wobble, y - 1 - t, px + wobble + 1, y - t,
                        Theme.withAlpha(sample(t / (float) height), alpha));
            }
        }
    }

    private void motes(GuiGraphicsExtractor graphics, int x, int y, int runWidth, long now) {
        motes(graphics, x, y, runWidth, 8, now);
    }

    private void motes(GuiGraphicsExtractor graphics, int x, int y, int w, int h, long now) {
        // Sixteen motes, each with its own lifetime of 2200..3700 ms, start phase, column, drift
        // and colour.
        for (int mote = 0; mote < 16; mote++) {
            float period = 2200f + noise(mote, 17) * 1500f;
            float age = ((now + (long) (noise(mote, 19) * period)) % (long) period) / period;
            // Each mote drifts up to ±22 px sideways over its life while rising 34 px from the
            // box's bottom edge.
            float drift = (noise(mote, 29) - 0.5f) * 44f;
            int px = Math.round(x + noise(mote, 23) * w + drift * age);
            int py = Math.round(y + h - age * 34f);
            // sin(age·π) fades each mote in and back out over its lifetime, peaking at 235
            // halfway.
            int alpha = Math.round(235f * (float) Math.sin(age * Math.PI));
            Theme.fill(graphics, px, py, px + 1, py + 1,
                    Theme.withAlpha(sample(noise(mote, 31)), alpha));
        }
    }

    private void wings(GuiGraphicsExtractor graphics, int x, int y, int runWidth, long now) {
        // Steps through BEAT every 170 ms, one flap per 8 × 170 = 1360 ms. floorMod keeps the
        // index non-negative.
        int tilt = BEAT[Math.floorMod(now / 170L, BEAT.length)];
        int wingY = y + 4, length = 15;
        for (int side = -1; side <= 1; side += 2) {
            for (int t = 0; t < length; t++) {
                // Feathers are 3 px tall for t 0..4, 2 px for 5..9 and 1 px for 10..14, drawn as a
                // column of 2·height + 1 pixels.
                int height = Math.max(1, 3 - t / 5);
                // The left wing grows leftward from 5 px before the run, the right one rightward
                // from 4 px after it.
                int px = side < 0 ? x - 5 - t : x + runWidth + 4 + t;
                // Flap amplitude grows toward the wing tip.
                int up = Math.round(tilt * (t / (float) (length - 1)));
                // Each wing also rises one pixel for every two pixels outward.
                int py = wingY - t / 2 - up;
                // Fades toward the wing tip.
                Theme.fill(graphics, px, py - height, px + 1, py + height + 1,
                        Theme.withAlpha(nameColor(), Math.max(64, 0xE0 - t * 10)));
            }
        }
    }

    // --- box API: the label's effects around an arbitrary framed box ---------------------

    /** A ±2px bob for the box, phase-shifted per caller. */
    public int boxLift(long now, int index) {
        if (!look.has(Ornament.WAVE)) return 0;
        // Each index shifts the phase by one radian, so stacked boxes do not bob in unison.
        return Math.round(2f * (float) Math.sin(now / 300.0 + index));
    }

    /** The label's tint at one pixel of a box, mapping the box height onto the glyph rows. */
    public int boxTint(int x, int y, int w, int h, int px, int py, long now) {
        float across = (px - x) / (float) Math.max(1, w);
        // Maps the box's top row to glyph row 0 and its bottom row (y + h − 1) to row 7. The max
        // guard keeps h = 1 from dividing by zero.
        int row = Math.round((py - y) / (float) Math.max(1, h - 1) * (GLYPH_ROWS - 1));
        return tint(across, Math.max(0, Math.min(GLYPH_ROWS - 1, row)), px, now);
    }

    /** The label's aura wrapping a frame (soft rings in the base colour). */
    public void boxBehind(GuiGraphicsExtractor graphics, int x, int y, int w, int h, long now) {
        // Any aura other than NONE draws the same soft frame rings here.
        if (look.aura == Aura.NONE) return;
        float breath = look.breath ? 0.82f + 0.18f * pulse(BREATH_PERIOD_MS) : 1f;
        for (int ring = 5; ring >= 1; ring--) {
            // Ring strength falls as 1/(ring·1.7): strength 46 gives 27 for ring 1 down to 5 for
            // ring 5.
            int alpha = Math.round(look.auraStrength * breath / (ring * 1.7f));
            if (alpha > 2) {
                // Rings sit 3 px apart, the outermost 15 px beyond the box.
                int out = ring * 3;
                Theme.fill(graphics, x - out, y - out, x + w + out, y + h + out,
                        Theme.withAlpha(nameColor(), Math.min(255, alpha)));
            }
        }
    }

    /**
     * A 2px border around the box tinted per pixel through {@link #boxTint}, then the outline,
     * sparks, rain and motes ornaments where the look has them.
     */
    public void boxOver(GuiGraphicsExtractor graphics, int x, int y, int w, int h, long now) {
        int t = 2; // border thickness
        // Top/bottom and left/right strips in 2px steps.
        for (int px = x; px < x + w; px += 2) {
            // Top strips use row 0 of the tint and bottom strips row 7, so vertical colour modes
            // shade the frame top to bottom.
            int top = boxTint(x, y, w, h, px, y, now);
            int bottom = boxTint(x, y, w, h, px, y + h - 1, now);
            Theme.fill(graphics, px, y, Math.min(x + w, px + 2), y + t, top);
            Theme.fill(graphics, px, y + h - t, Math.min(x + w, px + 2), y + h, bottom);
        }
        for (int py = y; py < y + h; py += 2) {
            int left = boxTint(x, y, w, h, x, py, now);
            int right = boxTint(x, y, w, h, x + w - 1, py, now);
            Theme.fill(graphics, x, py, x + t, Math.min(y + h, py + 2), left);
            Theme.fill(graphics, x + w - t, py, x + w, Math.min(y + h, py + 2), right);
        }
        if (look.has(Ornament.OUTLINE)) {
            // A rounded outline one pixel outside the border.
            Theme.roundedOutline(graphics, x - 1, y - 1, w + 2, h + 2, Theme.withAlpha(OUTLINE_COLOUR, 221));
        }
        if (look.has(Ornament.SPARKS)) sparks(graphics, x, y, w, h, now);
        if (look.has(Ornament.RAIN)) rain(graphics, x, y, w, h, now);
        if (look.has(Ornament.MOTES)) motes(graphics, x, y, w, h, now);
    }

    // --- one-call entry points for the game-side renderers (null = undecorated, no-op-safe) -

    /** Centred, decorated name; falls back to flat centred text. */
    public static int drawCentred(GuiGraphicsExtractor graphics, Font font, String username, int centreX, int y, int fallbackColor) {
        // Resolves the label from the name on every call.
        return drawCentred(graphics, font, of(username), username, centreX, y, fallbackColor);
    }

    /** Centred, decorated name for an already resolved label. */
    public static int drawCentred(GuiGraphicsExtractor graphics, Font font, NameLabel label, String name, int centreX, int y, int fallbackColor) {
        if (label == null) {
            graphics.centeredText(font, Component.literal(name), centreX, y, fallbackColor);
            return font.lineHeight;
        }
        // Centres on the plain (non-bold) width. This overload returns the line height rather than
        // the width.
        drawLeft(graphics, font, label, name, centreX - runWidth(font, name, false) / 2, y, fallbackColor);
        return font.lineHeight;
    }

    /** Left-anchored, decorated name; returns the drawn width for layout chains. */
    public static int drawLeft(GuiGraphicsExtractor graphics, Font font, String username, int x, int y, int fallbackColor) {
        return drawLeft(graphics, font, of(username), username, x, y, fallbackColor);
    }

    /** Left-anchored, decorated name for an already resolved label (skips the name lookup). */
    public static int drawLeft(GuiGraphicsExtractor graphics, Font font, NameLabel label, String name, int x, int y, int fallbackColor) {
        if (label == null) {
            graphics.text(font, Component.literal(name), x, y, fallbackColor);
            return font.width(name);
        }
        // One timestamp for all three layers so they animate together.
        long now = System.currentTimeMillis();
        // The name is measured without bold, matching run's false bold flag below.
        int width = runWidth(font, name, false);
        label.decorBehind(graphics, x, y, width, now);
        label.run(graphics, font, name, x, y, width, now, false);
        label.decorOver(graphics, x, y, width, now);
        return width;
    }

    // --- tags: a bracketed [TAG] before the name -------------------------------------------

    /** Pixel width of the bracketed tag plus its trailing space. */
    public int tagWidth(Font font) {
        return tagWidth(font, null);
    }

    /** The tag width for a given name; RANK titles differ from player to player. */
    public int tagWidth(Font font, String username) {
        String word = tagFor(username);
        // No word (a RANK player without a title) means no tag and zero width.
        if (word == null) return 0;
        // Bold as drawn: always, except for ranked RANK titles.
        boolean boldRun = this != RANK || RankTitle.unranked(username);
        // Includes the closing bracket and the trailing space, so a name drawn at x + tagWidth
        // starts after the gap.
        return font.width("[") + runWidth(font, word, boldRun) + font.width("] ");
    }

    public static int tagWidthOf(Font font, NameLabel label, String username) {
        return label == null ? 0 : label.tagWidth(font, username);
    }

    /** The tag word: the label's word, or - for RANK - the player's rank title. */
    private String tagFor(String username) {
        // RANK's word comes from RankTitle per player; every other label uses its fixed tag.
        return this == RANK ? RankTitle.tagFor(username) : tag;
    }

    /**
     * RANK's row: grey brackets around the title in the rank colour, then the name in the rank
     * colour (the fallback colour while unranked).
     */
    private static int drawRankTitle(GuiGraphicsExtractor graphics, Font font, String username, int x, int y, int fallbackColor) {
        String word = RankTitle.tagFor(username);
        // No title means the bare name in the fallback colour.
        if (word == null) {
            graphics.text(font, Component.literal(username), x, y, fallbackColor);
            return font.width(username);
        }
        int tint = RankTitle.colourFor(username);
        // Unranked titles draw bold.
        boolean uninitiated = RankTitle.unranked(username);
        Component tagWord = uninitiated
                ? Component.literal(word).withStyle(ChatFormatting.BOLD)
                : Component.literal(word);
        // The word is measured as the styled component, so bold width is included.
        int bracketWidth = font.width("["), wordWidth = font.width(tagWord);
        graphics.text(font, Component.literal("["), x, y, 0xFF6E6E6E);
        graphics.text(font, tagWord, x + bracketWidth, y, tint);
        graphics.text(font, Component.literal("]"), x + bracketWidth + wordWidth, y, 0xFF6E6E6E);
        // used includes "] ", so the name starts after the space.
        int used = bracketWidth + wordWidth + font.width("] ");
        // Unranked players' names keep the fallback colour; ranked names take the rank colour.
        graphics.text(font, Component.literal(username), x + used, y, uninitiated ? fallbackColor : tint);
        return used + font.width(username);
    }

    /** The balloon's grow-hold-shrink-rest envelope, 0..1, smoothstepped. */
    private static float swell(long now) {
        // 0..1500 ms grows, 1500..3500 holds, 3500..5000 shrinks and 5000..6000 rests.
        long t = now % PULSE_CYCLE_MS;
        float amount;
        if (t < PULSE_GROW_MS) {
            amount = t / (float) PULSE_GROW_MS;
        } else if (t < PULSE_GROW_MS + PULSE_HOLD_MS) {
            amount = 1f;
        } else if (t < PULSE_GROW_MS + PULSE_HOLD_MS + PULSE_SHRINK_MS) {
            amount = 1f - (t - PULSE_GROW_MS - PULSE_HOLD_MS) / (float) PULSE_SHRINK_MS;
        } else {
            amount = 0f;
        }
        // Smoothstep eases both ends: t = 750 gives 0.5 → 0.5, and t = 375 gives 0.25 → 0.156.
        return amount * amount * (3f - 2f * amount);
    }

    /**
     * Draws [tag] and, when given, the name, each glyph scaled along a half-circle profile
     * (small at the ends, large in the middle) as the swell grows, centred on the resting run.
     */
    private void balloon(GuiGraphicsExtractor graphics, Font font, String tag, String name, int x, int y, long now) {
        // Three parallel lists describe each glyph. Tag letters are bold and ramp-tinted; brackets
        // and the separating space are faint grey.
        List<String> glyphs = new ArrayList<>();
        List<Boolean> bolds = new ArrayList<>();
        List<Boolean> faint = new ArrayList<>();
        glyphs.add("[");
        bolds.add(false);
        faint.add(true);
        for (int index = 0; index < tag.length(); index++) {
            glyphs.add(charAt(tag, index));
            bolds.add(true);
            faint.add(false);
        }
        glyphs.add("]");
        bolds.add(false);
        faint.add(true);
        if (name != null) {
            glyphs.add(" ");
            bolds.add(false);
            faint.add(true);
            for (int index = 0; index < name.length(); index++) {
                glyphs.add(charAt(name, index));
                bolds.add(false);
                faint.add(false);
            }
        }
        int count = glyphs.size();
        float[] widths = new float[count];
        float total = 0f;
        for (int index = 0; index < count; index++) {
            // Widths include the +1 for bold glyphs, matching runWidth.
            widths[index] = font.width(glyphs.get(index)) + (bolds.get(index) ? 1 : 0);
            total += widths[index];
        }
        float amount = swell(now);
        float[] scales = new float[count];
        float laid = 0f;
        float cursor = 0f;
        for (int index = 0; index < count; index++) {
            // Each glyph's centre mapped onto −1..1 across the resting run, with 0 at the middle.
            float across = total <= 0f ? 0f : (cursor + widths[index] / 2f) / total * 2f - 1f;
            // Height of a unit semicircle: 1 at the centre, falling to 0 at the ends.
            float round = (float) Math.sqrt(Math.max(0f, 1f - across * across));
            // Peak scale runs from 0.8 at the ends to 1.25 in the middle.
            float peak = PULSE_EDGE + 0.45f * round;
            // Blends from scale 1 toward the peak by the swell amount, so the run is unscaled at
            // rest.
            scales[index] = 1f + (peak - 1f) * amount;
            laid += widths[index] * scales[index];
            cursor += widths[index];
        }
        float middleY = y + font.lineHeight / 2f;
        // Centres the scaled run on the resting run's centre: total 60, laid 66 → drawing starts 3
        // px left of x.
        float drawX = x + total / 2f - laid / 2f;
        float along = 0f;
        Matrix3x2fStack pose = graphics.pose();
        for (int index = 0; index < count; index++) {
            String glyph = glyphs.get(index);
            float scale = scales[index];
            int colour = faint.get(index) ? 0xFF6E6E6E
                    : tint((along + widths[index] / 2f) / Math.max(1f, total), 4, index, now);
            along += widths[index];
            // Blank glyphs (the space) are not drawn but still advance drawX.
            if (!glyph.isBlank()) {
                pose.pushMatrix();
                // Translating by half the scaled line height keeps every glyph's vertical centre
                // on middleY.
                pose.translate(drawX, middleY - font.lineHeight * scale / 2f);
                pose.scale(scale, scale);
                // Drawn at the origin of the pushed pose, so scale and position come only from the
                // matrix.
                glyph(graphics, font, glyph, 0, 0, colour, bolds.get(index), true);
                pose.popMatrix();
            }
            drawX += widths[index] * scale;
        }
    }

    /** Grey brackets around the decorated tag word; the Economist's word swells instead. */
    private void drawBracketed(GuiGraphicsExtractor graphics, Font font, String word, int x, int y, int width, long now) {
        if (this == ECONOMIST) {
            // The balloon with a null name draws only the bracketed tag.
            balloon(graphics, font, word, null, x, y, now);
            return;
        }
        int open = font.width("[");
        graphics.text(font, Component.literal("["), x, y, 0xFF6E6E6E);
        // The caller passes the bold width of word, so the closing bracket lands right after it.
        run(graphics, font, word, x + open, y, width, now, true);
        graphics.text(font, Component.literal("]"), x + open + width, y, 0xFF6E6E6E);
    }

    /** Draws the animated [TAG] alone; returns its width including the trailing space. */
    public int drawTag(GuiGraphicsExtractor graphics, Font font, int x, int y, String username) {
        String word = tagFor(username);
        if (word == null) return 0;
        long now = System.currentTimeMillis();
        int open = font.width("[");
        // RANK's tag is flat: bold only while unranked, in the rank colour.
        if (this == RANK) {
            Component tagWord = RankTitle.unranked(username)
                    ? Component.literal(word).withStyle(ChatFormatting.BOLD)
                    : Component.literal(word);
            int inside = font.width(tagWord);
            graphics.text(font, Component.literal("["), x, y, 0xFF6E6E6E);
            graphics.text(font, tagWord, x + open, y, RankTitle.colourFor(username));
            graphics.text(font, Component.literal("]"), x + open + inside, y, 0xFF6E6E6E);
            return open + inside + font.width("] ");
        }
        // Bold width, as run draws the tag word bold between the brackets.
        int width = runWidth(font, word, true);
        drawBracketed(graphics, font, word, x, y, width, now);
        // Returns the width including the trailing space.
        return tagWidth(font, username);
    }

    /** Draws the [TAG] without animation, as the chat component; RANK draws as in drawTag. */
    public int drawTagStill(GuiGraphicsExtractor graphics, Font font, int x, int y, String username) {
        String word = tagFor(username);
        if (word == null) return 0;
        // RANK has no animation to freeze, so it draws exactly as drawTag does.
        if (this == RANK) return drawTag(graphics, font, x, y, username);
        // Bracket colours here are RGB without alpha, because withColor takes a plain RGB value.
        Component still = Component.empty()
                .append(Component.literal("[").withColor(0x6E6E6E))
                .append(chatTag(username))
                .append(Component.literal("]").withColor(0x6E6E6E));
        // The per-letter colours come from gradient at time zero, so the tag never animates here.
        graphics.text(font, still, x, y, 0xFFFFFFFF, true);
        return tagWidth(font, username);
    }

    /**
     * Left-anchored [TAG] + name, both decorated; RANK draws its rank title and the Economist
     * its swelling balloon. Returns the drawn width.
     */
    public static int drawTaggedLeft(GuiGraphicsExtractor graphics, Font font, NameLabel label, String username, int x, int y, int fallbackColor) {
        if (label == null) {
            graphics.text(font, Component.literal(username), x, y, fallbackColor);
            return font.width(username);
        }
        // RANK draws title and name together through drawRankTitle and skips the ornaments.
        if (label == RANK) return drawRankTitle(graphics, font, username, x, y, fallbackColor);
        long now = System.currentTimeMillis();
        font.width("[");
        // The inner tag word's bold width, for drawBracketed.
        int tagWidth = runWidth(font, label.tag, true);
        // Full bracket-plus-space width; the name is drawn this far to the right.
        int used = label.tagWidth(font);
        int nameWidth = runWidth(font, username, false);
        // The decoration spans tag and name together, so auras and ornaments wrap the whole row.
        int runWidth = used + nameWidth;
        if (label == ECONOMIST) {
            // The balloon draws tag and name itself and skips the other decoration layers.
            label.balloon(graphics, font, label.tag, username, x, y, now);
            return runWidth;
        }
        // Behind-layer, tag, name, then over-layer, all at the same timestamp.
        label.decorBehind(graphics, x, y, runWidth, now);
        label.drawBracketed(graphics, font, label.tag, x, y, tagWidth, now);
        label.run(graphics, font, username, x + used, y, nameWidth, now, false);
        label.decorOver(graphics, x, y, runWidth, now);
        return runWidth;
    }

    public static int drawTaggedLeft(GuiGraphicsExtractor graphics, Font font, String username, int x, int y, int fallbackColor) {
        return drawTaggedLeft(graphics, font, of(username), username, x, y, fallbackColor);
    }

    /**
     * {@link #drawTaggedLeft} clipped to {@code width}, scrolled by the marquee when the row is
     * wider than that. Returns the width used.
     */
    public static int drawTaggedScrolling(GuiGraphicsExtractor graphics, Font font, NameLabel label, String username, int x, int y, int width, int fallbackColor) {
        // A non-positive width draws nothing and uses no space.
        if (width <= 0) return 0;
        // Measured exactly as drawTaggedLeft lays it out, so a row that fits is drawn without a
        // clip.
        int runWidth = label == null ? font.width(username)
                : label.tagWidth(font, username) + runWidth(font, username, false);
        if (runWidth <= width) return drawTaggedLeft(graphics, font, label, username, x, y, fallbackColor);
        // Six extra pixels of scroll let the row's end travel a little past the clip edge.
        int overflow = runWidth - width + 6;
        // Clip in device pixels, leaving room above and below for the ornaments.
        Matrix3x2fStack pose = graphics.pose();
        int cx0 = Mth.floor(pose.m00() * x + pose.m20());
        // The clip reaches two line heights above and below so ornaments are not cut off
        // vertically.
        int cy0 = Mth.floor(pose.m11() * (y - font.lineHeight * 2) + pose.m21());
        int cx1 = Mth.ceil(pose.m00() * (x + width) + pose.m20());
        int cy1 = Mth.ceil(pose.m11() * (y + font.lineHeight * 2) + pose.m21());
        scissorPixels(graphics, cx0, cy0, cx1, cy1);
        // Shifts the row left by the marquee's current offset inside the clip.
        drawTaggedLeft(graphics, font, label, username, x - Marquee.offsetFor(overflow), y, fallbackColor);
        Clip.off(graphics);
        // Returns the clip width rather than the full row width.
        return width;
    }

    /**
     * The tag word as a chat component: a bold gradient along the label's ramp, or for RANK the
     * bold title in the rank colour.
     */
    public Component chatTag(String username) {
        String word = tagFor(username);
        if (word == null) return Component.empty();
        if (this == RANK) {
            // & 0xFFFFFF drops the alpha byte, because withColor takes an RGB value.
            return Component.literal(word).withStyle(ChatFormatting.BOLD).withColor(RankTitle.colourFor(username) & 0xFFFFFF);
        }
        return gradient(word).withStyle(ChatFormatting.BOLD);
    }

    /**
     * The decorated name for chat lines: [ ] brackets in dark gray around the tag word, then the
     * name in the label's gradient (RANK: in the rank colour).
     */
    public static Component decorate(String username, NameLabel label) {
        // Without a label, the plain name.
        if (label == null) return Component.literal(username);
        // A RANK without a title draws the bare name, no empty brackets.
        if (label == RANK && RankTitle.tagFor(username) == null) return Component.literal(username);
        // The closing "] " carries the separating space, so the name follows directly.
        return Component.empty().append(Component.literal("[").withStyle(ChatFormatting.DARK_GRAY))
                .append(label.chatTag(username))
                .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY))
                .append(label == RANK
                        ? Component.literal(username).withColor(label.nameColor(username) & 0xFFFFFF)
                        : label.gradient(username));
    }

    /** The tag for name tags; currently the same as {@link #chatTag}. */
    public Component animatedTag(String username) {
        return chatTag(username);
    }

    /** Per-character tint of the text along the label's ramp, at time zero. */
    private MutableComponent gradient(String text) {
        MutableComponent component = Component.empty();
        // Spreads the ramp from the first letter at 0 to the last at 1: for "WEEB", 0, 1/3, 2/3
        // and 1. A single letter sits at 0.
        int span = Math.max(1, text.length() - 1);
        for (int index = 0; index < text.length(); index++) {
            // Time 0 freezes each mode at its start phase, with row 4 as the fixed glyph row;
            // SHINE's white band starts at −0.25, so no letter gets it.
            int colour = tint(index / (float) span, 4, index, 0L);
            // Each char becomes its own literal with an RGB colour; the alpha byte is dropped
            // because TextColor takes RGB.
            component.append(Component.literal(String.valueOf(text.charAt(index)))
                    .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(colour & 0xFFFFFF))));
        }
        return component;
    }
}
