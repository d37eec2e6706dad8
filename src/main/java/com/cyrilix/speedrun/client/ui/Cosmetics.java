/*
 * Turns wardrobe items into the text and art of clickable tiles. An id of the form group.name is
 * split into a prefix that picks the drawing path and a tail that names the asset. The draw
 * overloads all end in one entry point, which handles the three reserved ids first and then
 * dispatches on the item's kind to the label, clip, background, disc, emblem or plain-text
 * painters; each painter falls back to drawPlain when its asset can't be drawn. The name, tip,
 * unlock and tier helpers build the text lines around a tile. The media helpers work out which
 * file a player wears in a slot, from the session or the local wardrobe, and ready starts loading
 * a piece's asset ahead of use.
 */
package com.cyrilix.speedrun.client.ui;

import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.media.Media;
import com.cyrilix.speedrun.media.MediaClips;
import com.cyrilix.speedrun.media.MediaImages;
import com.cyrilix.speedrun.media.MediaSounds;
import com.cyrilix.speedrun.p2p.Achievements;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.Wardrobe;
import com.cyrilix.speedrun.session.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * How a wardrobe item looks as a clickable tile.
 */
public final class Cosmetics {
    private Cosmetics() {
    }

    // The three entries that aren't really items, ids starting __: the plain plate, the
    // random draw, and the "your rank" badge. Anything else in the wardrobe is a real piece.
    public static final String DEFAULT = "__default";
    public static final String RANDOM = "__random";
    public static final String RANK = "__rank";

    /**
     * True for exactly the three reserved ids; a null id gives false because equals is called on
     * the constants, not on the argument.
     */
    public static boolean isStandIn(String id) {
        return DEFAULT.equals(id) || RANDOM.equals(id) || RANK.equals(id);
    }

    /**
     * Builds a bare item for a reserved id, with set, rarity and obtained left null; the null
     * obtained makes isUnobtainable true, so rarityOf grades it unobtainable and unlockLine falls
     * through to the granted key.
     */
    public static Wardrobe.Item standIn(String id, String kind) {
        Wardrobe.Item item = new Wardrobe.Item();
        item.id = id;
        item.kind = kind;
        item.set = null;
        item.rarity = null;
        item.obtained = null;
        return item;
    }

    // --- id handling ---
    // An id is "<group>.<name>". So label.gold is a nametag, clip.kitty a gif, and
    // emblem.rank.copper a rank badge. The first bit picks how it draws, the rest points
    // at whatever asset.

    public static String prefixOf(String id) {
        // Splits at the first dot only, so emblem.rank.copper gives emblem; an id with no dot is
        // all prefix, and null gives the empty string, which matches no case in mediaOf or
        // labelOf.
        if (id == null) {
            return "";
        }
        int dot = id.indexOf('.');
        return dot < 0 ? id : id.substring(0, dot);
    }

    /**
     * Everything after the first dot, so emblem.rank.copper gives rank.copper; with no dot the
     * tail is empty rather than the whole id.
     */
    public static String tailOf(String id) {
        if (id == null) {
            return "";
        }
        int dot = id.indexOf('.');
        return dot < 0 ? "" : id.substring(dot + 1);
    }

    // label.X becomes the nametag look for X.
    public static NameLabel labelOf(String id) {
        // Any other prefix, including that of a null id, gives null; NameLabel.byId decides what
        // an unknown tail yields.
        return "label".equals(prefixOf(id)) ? NameLabel.byId(tailOf(id)) : null;
    }

    /** clip.X, sound.X and bg.X turn into media paths. Anything else (emblems, labels) has none. */
    public static String mediaOf(String id) {
        // Only the prefix chooses the path builder, so an id with no dot still reaches it with an
        // empty tail: the id clip calls Media.clipOf("").
        return switch (prefixOf(id)) {
            case "clip" -> Media.clipOf(tailOf(id));
            case "sound" -> Media.soundOf(tailOf(id));
            case "bg" -> Media.backgroundOf(tailOf(id));
            default -> null;
        };
    }

    // Which file a player has chosen for a style slot. Fall back to fallback when they
    // have not picked one, and to nothing when they have turned the style off.
    public static String wornMedia(String name, String slot, String fallback) {
        // Session.lookOf has three outcomes: null means nothing was chosen, so the fallback is
        // returned; an empty string means the style is off, giving null; anything else is an item
        // id passed through mediaOf, which is itself null for ids that carry no media.
        String worn = Session.lookOf(name, slot);
        if (worn == null) {
            return fallback;
        }
        return worn.isEmpty() ? null : mediaOf(worn);
    }

    // The media the winner wears in a slot, or null when there is no winner or nothing is worn.
    public static String winMedia(String winner, String slot) {
        // A null or empty winner yields no media.
        if (winner == null || winner.isEmpty()) {
            return null;
        }
        // The local player goes through myMedia so the wardrobe can answer before the session
        // knows the look; other players get a null fallback.
        return winner.equals(Session.localName())
                ? myMedia(slot, null)
                : wornMedia(winner, slot, null);
    }

    // Same for yourself; uses the wardrobe when the session doesn't know your look yet.
    public static String myMedia(String slot, String fallback) {
        String name = Session.localName();
        // Once the session has a look for this name it takes precedence over the wardrobe, and the
        // fallback then applies only to a slot with no choice recorded.
        if (Session.lookKnown(name)) {
            return wornMedia(name, slot, fallback);
        }
        // With neither the session nor the wardrobe ready, the caller's fallback comes back
        // unchanged.
        if (!Wardrobe.known()) {
            return fallback;
        }
        // The result of Wardrobe.inSlot is treated as non-null; empty means the slot is turned
        // off, the same convention wornMedia uses for the session.
        String worn = Wardrobe.inSlot(slot);
        return worn.isEmpty() ? null : mediaOf(worn);
    }

    /** emblem.rank.copper to "copper"; anything else is not a rank. */
    public static String rankOf(String id) {
        // Strips the fixed prefix, so emblem.rank.copper gives copper; the bare prefix
        // emblem.rank. gives an empty string, not null.
        return id != null && id.startsWith("emblem.rank.") ? id.substring("emblem.rank.".length()) : null;
    }

    /** Your own displayed rank, or null when your profile is not known. */
    private static String myRank() {
        // Null until a profile is known, which makes the rank tile fall back to its generic label
        // or its plain name.
        MojangAuth.Profile profile = MojangAuth.knownProfile();
        return profile == null ? null : Ranks.displayRank(profile);
    }

    /**
     * Reserved ids get fixed translation keys before any other field is read, so their null set
     * never reaches Wardrobe.setName.
     */
    public static Component nameOf(Wardrobe.Item item) {
        if (item == null) {
            return Component.empty();
        }
        if (DEFAULT.equals(item.id)) {
            return Component.translatable("cyrilix.locker.default");
        }
        if (RANDOM.equals(item.id)) {
            return Component.translatable("cyrilix.locker.random");
        }
        if (RANK.equals(item.id)) {
            return Component.translatable("cyrilix.locker.rank");
        }
        // an item's own name wins
        if (item.name != null && !item.name.isBlank()) {
            return Component.literal(item.name);
        }
        // otherwise it is named by piece kind and set
        String set = Wardrobe.setName(item.set);
        // A label is named by its set alone; the other known kinds wrap the set name in a
        // kind-specific translation, and a null or unknown kind falls back to the bare set name.
        return switch (item.kind == null ? "" : item.kind) {
            case "label" -> Component.literal(set);
            case "gif" -> Component.translatable("cyrilix.locker.piece.gif", set);
            case "audio" -> Component.translatable("cyrilix.locker.piece.audio", set);
            case "background" -> Component.translatable("cyrilix.locker.piece.background", set);
            case "emblem" -> Component.translatable("cyrilix.locker.piece.emblem", set);
            default -> Component.literal(set);
        };
    }

    // The ranks that have a description.
    private static final Set<String> RANK_TIPS = Set.of(
            "coal", "copper", "iron", "gold", "emerald", "diamond", "netherite",
            "grand_champion", "speed_squire", "speed_knight", "speed_prince", "speed_king");

    /** The grey second line under a tile's name: a description for the default plate, for the
     *  rank shown on the rank tile, or an item's own tip. Anything else gets nothing. */
    public static Component tipOf(Wardrobe.Item item, String rank) {
        // A null item gets no tip line at all.
        if (item == null) {
            return null;
        }
        if (DEFAULT.equals(item.id)) {
            return Component.translatable("cyrilix.locker.default.tip");
        }
        if (RANK.equals(item.id)) {
            // Describe whichever rank the tile shows, if it has a description.
            if (rank == null || rank.isBlank() || "unranked".equals(rank)) {
                // Null, blank and unranked all mean there is no rank to describe.
                return null;
            }
            // Only names in RANK_TIPS get a key, so gold gives cyrilix.locker.rank.tip.gold while a
            // rank missing from the set gives null instead of a raw key.
            return RANK_TIPS.contains(rank) ? Component.translatable("cyrilix.locker.rank.tip." + rank) : null;
        }
        // RANDOM and real items end here and use the item's own tip; a blank tip counts as none.
        return item.tip == null || item.tip.isBlank() ? null : Component.literal(item.tip);
    }

    /** How to get a piece, for the overlay. */
    public static Component unlockLine(Wardrobe.Item item) {
        // A null item or an unset obtained field reads as granted; the key is lowercased, so
        // obtained Achievement builds cyrilix.locker.unlock.achievement.
        String key = item == null || item.obtained == null || item.obtained.isBlank() ? "granted" : item.obtained;
        key = "cyrilix.locker.unlock." + key.toLowerCase(Locale.ROOT);
        // This branch compares obtained case-sensitively, unlike the key above, so only the exact
        // lowercase value takes it; a secret achievement shows one shared line in place of its
        // name.
        if (item != null && "achievement".equals(item.obtained) && item.achievement != null) {
            return "secret".equals(item.achievement) || Achievements.isSecret(item.achievement)
                    ? Component.translatable("cyrilix.locker.unlock.secret")
                    : Component.translatable(key, AchievementText.name(item.achievement, true));
        }
        // A count picks a singular or plural key: need 1 gives key.one, and need 5 gives key.many
        // with 5 as its argument.
        if (item != null && item.need != null) {
            return item.need == 1 ? Component.translatable(key + ".one") : Component.translatable(key + ".many", item.need);
        }
        return Component.translatable(key);
    }

    /** The tier a tile is graded by: its rarity, or unobtainable. */
    public static String rarityOf(Wardrobe.Item item) {
        // A null item has no tier, shown as an empty string.
        if (item == null) {
            return "";
        }
        // A piece with no way to earn it is graded unobtainable.
        return isUnobtainable(item) ? "unobtainable" : item.rarity;
    }

    /**
     * A blank or missing obtained field, or granted in any case, means the piece can't be earned;
     * a null item is never unobtainable.
     */
    public static boolean isUnobtainable(Wardrobe.Item item) {
        return item != null && (item.obtained == null || item.obtained.isBlank()
                || "granted".equalsIgnoreCase(item.obtained));
    }

    public static Component tierName(String rarity) {
        // A null or blank rarity is named as common, while tierColour gives the same values its
        // default colour instead.
        String key = rarity == null || rarity.isBlank() ? "common" : rarity;
        return Component.translatable("cyrilix.locker.tier." + key.toLowerCase(Locale.ROOT));
    }

    /** The colour the tier tags are drawn in. */
    public static int tierColour(String rarity) {
        // Matching here is exact and case-sensitive, unlike tierName, so COMMON gets the default
        // colour even though tierName still finds the common key.
        return switch (rarity == null ? "" : rarity) {
            case "common" -> 0xFF55E05B;
            case "rare" -> 0xFF3FE0E0;
            case "epic" -> 0xFF9B6BFF;
            case "astral" -> 0xFFFF9A2E;
            case "secret" -> 0xFFFF52D9;
            case "unobtainable" -> 0xFFB4BAC6;
            default -> 0xFFAAAAAA;
        };
    }

    private static final Identifier PORTAL =
            Identifier.fromNamespaceAndPath("minecraft", "textures/block/nether_portal.png");

    /** The wardrobe disc names, one per disc texture (music_disc_NAME). */
    private static final String[] DISC_NAMES = {
            "chirp", "13", "cat", "blocks", "far", "mall", "mellohi", "stal", "strad", "ward",
            "11", "wait", "otherside", "pigstep", "5", "relic", "creator", "creator_music_box",
            "precipice", "lava_chicken", "tears", "bounce"
    };
    /**
     * Built once when the class loads, index for index with DISC_NAMES; drawDisc indexes it by a
     * set's position in the wardrobe order.
     */
    private static final Identifier[] DISCS = buildDiscs();

    /** Our custom, hand-drawn discs for the named sets. These take the audio tile's place
     *  before the vanilla or made-up disc. 16x16, drawn to fill the whole texture. */
    private static final String[] DRAWN_DISCS = {
            "burning_alive", "happy_birthday_robin", "redditor", "weeb", "friends",
            "opsec", "economist", "womp_womp"
    };
    /**
     * Must stay below DRAWN_DISCS, because static fields initialise in textual order and
     * buildDrawnDiscs reads that array.
     */
    private static final Map<String, Identifier> DRAWN_DISC_TEXTURES = buildDrawnDiscs();

    /**
     * Each set id maps to textures/gui/disc/<set>.png in the cyrilix_speedrun namespace; whether the
     * file exists isn't checked here.
     */
    private static Map<String, Identifier> buildDrawnDiscs() {
        Map<String, Identifier> out = new HashMap<>();
        for (String set : DRAWN_DISCS) {
            out.put(set, Identifier.fromNamespaceAndPath("cyrilix_speedrun", "textures/gui/disc/" + set + ".png"));
        }
        return out;
    }

    /**
     * Each name follows the vanilla textures/item/music_disc_<name>.png pattern.
     */
    private static Identifier[] buildDiscs() {
        Identifier[] out = new Identifier[DISC_NAMES.length];
        for (int i = 0; i < DISC_NAMES.length; i++) {
            out[i] = Identifier.fromNamespaceAndPath("minecraft", "textures/item/music_disc_" + DISC_NAMES[i] + ".png");
        }
        return out;
    }

    // The beacon cancel cross, stamped at its game size and only ever scaled up to whole
    // steps so the pixels stay crisp.
    private static final Identifier CROSS =
            Identifier.fromNamespaceAndPath("minecraft", "textures/gui/sprites/container/beacon/cancel.png");
    /**
     * Pixel size of the cancel sprite, used as the step size in centred.
     */
    private static final int CROSS_SRC = 18;

    /** The arrow drawn for the random stand-in: a broken ring with a head, on a 32x32 grid. */
    private static final int ARROW_SRC = 32;
    /**
     * Centre of the 32x32 grid; pixel centres sit at i + 0.5, so they lie evenly about it.
     */
    private static final float ARROW_CENTRE = 15.5f;
    /**
     * The ring covers pixel centres between 10 and 14.5 from the grid centre.
     */
    private static final float ARROW_OUTER = 14.5f;
    private static final float ARROW_INNER = 10.0f;
    /**
     * The gap is the open interval of 26 to 102 degrees, measured counter-clockwise from the right
     * with screen y flipped, so the ring opens across its upper right.
     */
    private static final float ARROW_GAP_FROM = 26.0f;
    private static final float ARROW_GAP_TO = 102.0f;
    /**
     * The head sits on the ring's mid radius at 18 degrees; ARROW_TIP is how far its tip reaches
     * along the ring and ARROW_HALF is half the width of its base.
     */
    private static final float ARROW_HEAD_AT = 18.0f;
    private static final float ARROW_TIP = 9.5f;
    private static final float ARROW_HALF = 5.2f;
    /**
     * Null until the first call to arrowRuns(), then reused for every later draw.
     */
    private static int[] arrowRuns;

    /** The arrow art at its 32x32 size as horizontal runs of pixels (row, from, to), built once. */
    private static int[] arrowRuns() {
        if (arrowRuns != null) {
            return arrowRuns;
        }
        // Screen y grows downward, so sines are subtracted; the tip steps along the
        // counter-clockwise tangent into the gap, and a and b straddle the ring radially. With
        // these constants the head's base centre is near (27.2, 11.7) and its tip near (24.2,
        // 2.7).
        double ha = Math.toRadians(ARROW_HEAD_AT);
        double mid = (ARROW_OUTER + ARROW_INNER) / 2.0;
        double hx = ARROW_CENTRE + mid * Math.cos(ha);
        double hy = ARROW_CENTRE - mid * Math.sin(ha);
        double tipX = hx - ARROW_TIP * Math.sin(ha);
        double tipY = hy - ARROW_TIP * Math.cos(ha);
        double aX = hx + ARROW_HALF * Math.cos(ha);
        double aY = hy - ARROW_HALF * Math.sin(ha);
        double bX = hx - ARROW_HALF * Math.cos(ha);
        double bY = hy + ARROW_HALF * Math.sin(ha);

        List<int[]> spans = new ArrayList<>();
        // Scans every pixel centre row by row; the extra column at ARROW_SRC is forced off so that
        // a run touching the right edge still closes, with an exclusive end of 32.
        for (int row = 0; row < ARROW_SRC; row++) {
            int from = -1;
            for (int column = 0; column <= ARROW_SRC; column++) {
                boolean on = column < ARROW_SRC
                        && inside(column + 0.5, row + 0.5, tipX, tipY, aX, aY, bX, bY);
                if (on && from < 0) {
                    from = column;
                } else if (!on && from >= 0) {
                    spans.add(new int[] {row, from, column});
                    from = -1;
                }
            }
        }
        // Flattened into row, from, to triples with an exclusive end, which drawArrow reads in
        // steps of three.
        int[] flat = new int[spans.size() * 3];
        for (int i = 0; i < spans.size(); i++) {
            flat[i * 3] = spans.get(i)[0];
            flat[i * 3 + 1] = spans.get(i)[1];
            flat[i * 3 + 2] = spans.get(i)[2];
        }
        arrowRuns = flat;
        return flat;
    }

    /** True when a 32x32 pixel centre falls on the arrow art: on the ring outside its gap, or in the head. */
    private static boolean inside(double x, double y, double tipX, double tipY,
            double aX, double aY, double bX, double bY) {
        // Ring test first: the distance lies between the radii and the angle falls outside the
        // gap; atan2 results are shifted into 0 to 360 so that points below the centre compare
        // correctly.
        double dx = x - ARROW_CENTRE;
        double dy = y - ARROW_CENTRE;
        double distance = Math.sqrt(dx * dx + dy * dy);
        if (distance >= ARROW_INNER && distance <= ARROW_OUTER) {
            double angle = Math.toDegrees(Math.atan2(-dy, dx));
            if (angle < 0) {
                angle += 360.0;
            }
            if (!(angle > ARROW_GAP_FROM && angle < ARROW_GAP_TO)) {
                return true;
            }
        }
        // Otherwise a point-in-triangle test: inside, the three edge cross products share a sign.
        // Zeros count as neither sign, so points on an edge are included, and mixed signs mean
        // outside.
        double d1 = cross(x, y, tipX, tipY, aX, aY);
        double d2 = cross(x, y, aX, aY, bX, bY);
        double d3 = cross(x, y, bX, bY, tipX, tipY);
        boolean negative = d1 < 0 || d2 < 0 || d3 < 0;
        boolean positive = d1 > 0 || d2 > 0 || d3 > 0;
        return !(negative && positive);
    }

    /**
     * Twice the signed area of the triangle p, q, r; its sign tells which side of the line from r
     * to q the point p lies on.
     */
    private static double cross(double px, double py, double qx, double qy, double rx, double ry) {
        return (px - rx) * (qy - ry) - (qx - rx) * (py - ry);
    }

    /** Draw a tile's art into a box. lit draws it undimmed; full shows the preview name on a label. */
    public static void draw(GuiGraphicsExtractor graphics, Font font, Wardrobe.Item item,
                            int x, int y, int width, int height, long intoMs, boolean lit, boolean full) {
        // A null rank means the rank tile shows the local player's own rank.
        draw(graphics, font, item, x, y, width, height, intoMs, lit, full, null);
    }

    /** As above, with which rank the rank badge shows (null for our own rank). */
    public static void draw(GuiGraphicsExtractor graphics, Font font, Wardrobe.Item item,
                            int x, int y, int width, int height, long intoMs, boolean lit, boolean full, String rank) {
        // Defaults to moving, so labels animate.
        draw(graphics, font, item, x, y, width, height, intoMs, lit, full, rank, true);
    }

    /** As above, with the motion gate: moving false draws a label in its still pose. */
    public static void draw(GuiGraphicsExtractor graphics, Font font, Wardrobe.Item item,
                            int x, int y, int width, int height, long intoMs, boolean lit, boolean full,
                            String rank, boolean moving) {
        // Nothing is drawn for a null item or an empty box.
        if (item == null || width <= 0 || height <= 0) {
            return;
        }
        // Tint for the painters that take one; the clip, background and disc painters later test
        // for this exact white value to decide lit for their fallbacks.
        int dim = lit ? 0xFFFFFFFF : 0xFF6A6A6A;

        // Reserved ids are matched before kind; only the rank tile goes on to read its kind.
        if (DEFAULT.equals(item.id)) {
            drawCross(graphics, x, y, width, height, lit);
            return;
        }
        if (RANDOM.equals(item.id)) {
            drawArrow(graphics, x, y, width, height, lit ? 0xFFC9CFDA : 0xFF5A606B);
            return;
        }
        // the rank badge renders in our own rank unless the caller names a specific one,
        // and takes its label-or-art mode from the item's kind
        if (RANK.equals(item.id)) {
            drawRank(graphics, font, item, x, y, width, height, lit, rank == null ? myRank() : rank);
            return;
        }
        // A null kind becomes the empty string so the switch can't throw, and any unknown kind
        // draws the plain name.
        switch (item.kind == null ? "" : item.kind) {
            case "label" -> drawLabel(graphics, font, item, x, y, width, height, lit, full, moving);
            case "gif" -> drawClip(graphics, font, item, x, y, width, height, intoMs, dim);
            case "background" -> drawBackground(graphics, font, item, x, y, width, height, dim);
            case "audio" -> drawDisc(graphics, item, x, y, width, height, dim);
            case "emblem" -> drawEmblem(graphics, font, item, x, y, width, height, dim, lit);
            default -> drawPlain(graphics, font, item, x, y, width, height, lit);
        }
    }

    /** Draw a source-pixel texture as the biggest whole-number size that fits a fill fraction of the box,
     *  centred. Whole steps keep the pixel art crisp. */
    private static void centred(GuiGraphicsExtractor graphics, Identifier texture, int source,
                                int x, int y, int width, int height, float fraction, int tint) {
        // Example: a 40x30 box at fraction 0.55 gives room 17, under the 18-pixel cross, so steps
        // stays at 1 and the cross is drawn at 18 pixels, overhanging evenly; a 100x100 box gives
        // room 55, steps 3 and size 54.
        int room = Math.round(Math.min(width, height) * fraction);
        int steps = Math.max(1, room / source);
        int size = steps * source;
        // The whole source texture is mapped onto the size-by-size square.
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x + (width - size) / 2, y + (height - size) / 2,
                0, 0, size, size, source, source, source, source, tint);
    }

    private static void drawCross(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean lit) {
        centred(graphics, CROSS, CROSS_SRC, x, y, width, height, 0.55f, lit ? 0xFFFFFFFF : 0xFF6A6A6A);
    }

    private static void drawArrow(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int colour) {
        // Same whole-step scaling as centred, with the 32-pixel grid and a 0.70 fill: a 64-pixel
        // box gives round(44.8) = 45, which is 1 step, so the arrow is drawn 32 pixels wide.
        int steps = Math.max(1, Math.round(Math.min(width, height) * 0.70f) / ARROW_SRC);
        int size = steps * ARROW_SRC;
        int left = x + (width - size) / 2;
        int top = y + (height - size) / 2;

        int[] runs = arrowRuns();
        // Each run becomes one rectangle scaled by steps on both axes: a run on row 3 from 5 to 9,
        // at 2 steps, fills x 10 to 18 and y 6 to 8 from the arrow's corner.
        for (int i = 0; i < runs.length; i += 3) {
            Theme.fill(graphics, left + runs[i + 1] * steps, top + runs[i] * steps,
                    left + runs[i + 2] * steps, top + (runs[i] + 1) * steps, colour);
        }
    }

    /** The "your rank" badge: a label shows the rank name in its colour, anything else the rank's art.
     *  With no rank, a label shows the stand-in's name and anything else the plain name. */
    private static void drawRank(GuiGraphicsExtractor graphics, Font font, Wardrobe.Item item, int x, int y, int width, int height, boolean lit, String myRank) {
        // The item's kind chooses text or art for the rank tile.
        if ("label".equals(item.kind)) {
            // A known rank shows its upper-cased display name in brackets; without one, the tile
            // shows its translated name in the default colour.
            Component name = myRank == null ? Component.translatable("cyrilix.locker.rank")
                    : Component.literal("[" + Ranks.nameOf(myRank).toUpperCase(Locale.ROOT) + "]");
            int colour = myRank == null ? 0xFFAAAAAA : Ranks.colorOf(myRank);
            // Centred, but kept at least 2 pixels in from the left when the name is wider than the
            // tile; an unlit tile darkens the text colour instead of overlaying a shade.
            graphics.text(font, name, x + Math.max(2, (width - font.width(name)) / 2),
                    y + (height - font.lineHeight) / 2, lit ? colour : Theme.darken(colour, 0.45f));
            return;
        }
        // With no rank there is no art to show, so the tile falls back to its plain name.
        if (myRank == null) {
            drawPlain(graphics, font, item, x, y, width, height, lit);
            return;
        }
        drawRankArt(graphics, myRank, x, y, width, height, lit);
    }

    /** A nametag piece: its tag, with the preview name when full, drawn still or animated;
     *  falls back to plain text when the label is unknown. */
    private static void drawLabel(GuiGraphicsExtractor graphics, Font font, Wardrobe.Item item,
                                  int x, int y, int width, int height, boolean lit, boolean full, boolean moving) {
        // Ids without the label prefix, or tails NameLabel doesn't know, draw as plain text.
        NameLabel label = labelOf(item.id);
        if (label == null) {
            drawPlain(graphics, font, item, x, y, width, height, lit);
            return;
        }
        // Only the full card carries the preview name.
        String name = full ? Wardrobe.previewName() : "";
        // Tag and name sit together, so the whole pair centres as one.
        int total = label.tagWidth(font, name) + NameLabel.runWidthOf(font, name);
        // Clamped at 0, so a pair wider than the tile starts at its left edge and runs past the
        // right one.
        int drawX = x + Math.max(0, (width - total) / 2);
        int drawY = y + (height - font.lineHeight) / 2;
        final int white = 0xFFF2F2F2;
        // Four modes from full and moving: a full card draws the tag and the name together, either
        // animated or as one decorated still line; a small tile draws only the tag, animated or
        // still, with an empty name.
        if (full && moving) {
            NameLabel.drawTaggedLeft(graphics, font, label, name, drawX, drawY, white);
        } else if (full) {
            graphics.text(font, NameLabel.decorate(name, label), drawX, drawY, white, true);
        } else if (moving) {
            label.drawTag(graphics, font, drawX, drawY, name);
        } else {
            label.drawTagStill(graphics, font, drawX, drawY, name);
        }
        // An unlit tile is shaded over.
        if (!lit) {
            Theme.fill(graphics, x, y, x + width, y + height, 0xB4101218);
        }
    }

    /** A gif's looping thumbnail, fitted into the inset box; falls back to plain text until it loads. */
    private static void drawClip(GuiGraphicsExtractor graphics, Font font, Wardrobe.Item item,
                                 int x, int y, int width, int height, long intoMs, int tint) {
        // The inset box leaves one pixel on each side; a false return from MediaClips.draw, or a
        // null media path, drops to plain text.
        String media = mediaOf(item.id);
        if (media == null || !MediaClips.draw(graphics, media, x + 1, y + 1, width - 2, height - 2, intoMs, tint)) {
            drawPlain(graphics, font, item, x, y, width, height, tint == 0xFFFFFFFF);
        }
    }

    /** A background card: the image covering the inset box, tinted; falls back to the plain name
     *  when it can't be drawn. */
    private static void drawBackground(GuiGraphicsExtractor graphics, Font font, Wardrobe.Item item,
                                       int x, int y, int width, int height, int tint) {
        // Same inset and plain-text fallback as drawClip, with lit again taken from whether the
        // tint is pure white.
        String media = mediaOf(item.id);
        if (!MediaImages.cover(graphics, media, x + 1, y + 1, width - 2, height - 2, tint)) {
            drawPlain(graphics, font, item, x, y, width, height, tint == 0xFFFFFFFF);
        }
    }

    /** The audio piece is a music disc, drawn at the largest crisp (multiple-of-16) size that fits the tile. */
    private static void drawDisc(GuiGraphicsExtractor graphics, Wardrobe.Item item, int x, int y, int width, int height, int tint) {
        int box = Math.min(width, height);
        // Keeps at least 8 pixels of margin before rounding down to a multiple of 16: a 50-pixel
        // box gives (42 / 16) * 16 = 32, while any box up to 39 gets the 16-pixel floor.
        int size = Math.max(16, ((box - 8) / 16) * 16); // biggest multiple of 16 that fits (at least 16)
        int left = x + (width - size) / 2;
        int top = y + (height - size) / 2;
        // Our own hand-drawn disc for this audio set, if we have one, wins over the other art.
        Identifier drawn = item.set == null ? null : DRAWN_DISC_TEXTURES.get(item.set);
        if (drawn != null) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, drawn, left, top, 0, 0, size, size, 16, 16, 16, 16, tint);
            return;
        }
        // Look the set up in the order the sets sit in the wardrobe.
        int index = Wardrobe.setsInOrder().indexOf(item.set);
        // The set's position in the wardrobe list picks the vanilla disc, so the first set gets
        // chirp and the second 13, and reordering the sets changes which disc each set shows; a
        // set missing from the list, or past the 22 names, gets a drawn record.
        if (index >= 0 && index < DISCS.length) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, DISCS[index], left, top, 0, 0, size, size, 16, 16, 16, 16, tint);
            return;
        }
        // Lit is again taken from whether the tint is pure white.
        drawMadeUpDisc(graphics, item, left, top, size, tint == 0xFFFFFFFF);
    }

    /** An audio set with no vanilla disc to borrow: one drawn from scratch as a record. The disc
     *  is near-black with a groove, and the centre label is coloured by the set id, so every
     *  audio piece gets its own tint. */
    private static void drawMadeUpDisc(GuiGraphicsExtractor graphics, Wardrobe.Item item, int x, int y, int size, boolean lit) {
        // The hub colour depends only on the set id, and String.hashCode is fixed, so a set always
        // gets the same colour.
        int band = bandFor(item.set);
        if (!lit) {
            band = Theme.darken(band, 0.45f); // an unlit tile's label fades with the rest
        }
        // A corner radius of half the size turns each rounded box into a circle.
        int radius = size / 2;
        // the vinyl body: a near-black rounded disc, its edge outlined in a faint grey.
        Theme.roundedBox(graphics, x, y, size, size, radius, lit ? 0xFF121212 : 0xFF0C0C0C);
        Theme.roundedBoxOutline(graphics, x, y, size, size, radius, lit ? 0xFF3C3C3C : 0xFF262626);
        // a faint groove inked a shade lighter than the vinyl, inset to stay concentric.
        int inset = Math.max(2, size / 8);
        Theme.roundedBoxOutline(graphics, x + inset, y + inset, size - inset * 2, size - inset * 2, radius - inset,
                lit ? 0xFF2E2E2E : 0xFF1E1E1E);
        // the centre label: a small round dot of the set's own colour.
        int hub = Math.max(3, size / 4);
        Theme.roundedBox(graphics, x + (size - hub) / 2, y + (size - hub) / 2, hub, hub, hub / 2, band);
    }

    /** A stable, bright label colour for a set id, picked round the hue wheel by its hash. */
    private static int bandFor(String setId) {
        // floorMod keeps negative hashes in 0 to 359, which falls into six 60-degree sectors; in
        // each, one channel is high, one is low and one ramps between them. Example: a remainder
        // of 75 is sector 1 with within 0.25, so red falls to 36 + round(206 * 0.75) = 191 while
        // green stays at 242.
        int hash = (setId == null ? "" : setId).hashCode();
        int sector = Math.floorMod(hash, 360) / 60;      // which sixth of the colour wheel
        float within = (Math.floorMod(hash, 360) % 60) / 60f; // how far round that sector
        final int high = 0xF2, low = 0x24;               // bright and saturated, never near-black
        int rising = low + Math.round((high - low) * within);
        int falling = low + Math.round((high - low) * (1f - within));
        return switch (sector) {
            case 0 -> rgb(high, rising, low);
            case 1 -> rgb(falling, high, low);
            case 2 -> rgb(low, high, rising);
            case 3 -> rgb(low, falling, high);
            case 4 -> rgb(rising, low, high);
            default -> rgb(high, low, falling);
        };
    }

    /**
     * Packs three channels, each expected in 0 to 255, into an opaque ARGB int.
     */
    private static int rgb(int r, int g, int b) {
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** An emblem: a rank badge draws the rank's art; a known sprite style draws its sprite
     *  ({@code tint} dims it); anything else falls back to plain text. */
    private static void drawEmblem(GuiGraphicsExtractor graphics, Font font, Wardrobe.Item item, int x, int y, int width, int height, int tint, boolean lit) {
        // The full emblem.rank. prefix is tested before the sprite lookup, so a rank's tail never
        // reaches SpriteEmblem.
        String rank = rankOf(item.id);
        if (rank != null) {
            drawRankArt(graphics, rank, x, y, width, height, lit);
            return;
        }
        // The tail after the first dot names the sprite style.
        String set = tailOf(item.id);
        if (!SpriteEmblem.knows(set)) {
            drawPlain(graphics, font, item, x, y, width, height, lit);
            return;
        }
        // The sprite box is the smaller tile side, capped at the rank emblem's body size.
        int box = Math.min(Math.min(width, height), RankEmblem.bodySize());
        SpriteEmblem.draw(graphics, x + width / 2, y + height / 2, set, box, tint);
    }

    /** A rank's art centred in a tile: the full emblem when the tile fits it, else the compact one.
     *  An unlit tile is shaded over. */
    static void drawRankArt(GuiGraphicsExtractor graphics, String rank, int x, int y, int width, int height, boolean lit) {
        if (rank == null) {
            return;
        }
        // The full emblem is drawn only when the smaller tile side is at least
        // RankEmblem.bodySize(); the shade comes after the art so that it covers it.
        int cx = x + width / 2;
        int cy = y + height / 2;
        if (Math.min(width, height) >= RankEmblem.bodySize()) {
            RankEmblem.draw(graphics, cx, cy, rank, true);
        } else {
            RankEmblem.drawCompact(graphics, cx, cy, rank, true);
        }
        if (!lit) {
            Theme.fill(graphics, x, y, x + width, y + height, 0xB4101218);
        }
    }

    /** Fallback: the item's name, coloured by state. */
    private static void drawPlain(GuiGraphicsExtractor graphics, Font font, Wardrobe.Item item, int x, int y, int width, int height, boolean lit) {
        // nameOf handles reserved ids too; the text is cut to the tile width less 6, but never
        // below 8 pixels, then centred with at least 2 pixels of left margin.
        Component name = nameOf(item);
        String text = font.plainSubstrByWidth(name.getString(), Math.max(8, width - 6));
        graphics.text(font, Component.literal(text), x + Math.max(2, (width - font.width(text)) / 2),
                y + (height - font.lineHeight) / 2, lit ? 0xFFF2F2F2 : 0xFF6E6E6E);
    }

    private static final Identifier LOCK =
            Identifier.fromNamespaceAndPath("minecraft", "textures/gui/sprites/container/cartography_table/locked.png");
    /**
     * Source size of the lock sprite in pixels.
     */
    private static final int LOCK_W = 10;
    private static final int LOCK_H = 14;

    public static void drawLock(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        // Whole steps sized so the lock fills at most half the tile on each axis: a 60x60 tile
        // gives min(30 / 10, 30 / 14) = 2, a 20x28 lock, and smaller tiles still get one step.
        int steps = Math.max(1, Math.min((width / 2) / LOCK_W, (height / 2) / LOCK_H));
        int w = steps * LOCK_W;
        int h = steps * LOCK_H;
        // Always drawn without a tint.
        graphics.blit(RenderPipelines.GUI_TEXTURED, LOCK, x + (width - w) / 2, y + (height - h) / 2,
                0, 0, w, h, LOCK_W, LOCK_H, LOCK_W, LOCK_H, 0xFFFFFFFF);
    }

    /** Start loading a selected piece's asset ahead of time, so it is ready when the style begins.
     *  Only clips, sounds and backgrounds have an asset. */
    public static void ready(Wardrobe.Item item) {
        if (item == null) {
            return;
        }
        // Only ids with a clip, sound or bg prefix have a path; after that, the kind and not the
        // prefix picks the loader.
        String media = mediaOf(item.id);
        if (media == null) {
            return;
        }
        // An exception while preparing is logged at debug level and not rethrown.
        try {
            if ("gif".equals(item.kind)) {
                MediaClips.prepare(media);
            } else if ("audio".equals(item.kind)) {
                MediaSounds.prepare(media);
            } else if ("background".equals(item.kind)) {
                MediaImages.prepare(media);
            }
        } catch (Exception e) {
            CyrilixSpeedrun.LOGGER.debug("Could not load cosmetic {}", item.id, e);
        }
    }
}
