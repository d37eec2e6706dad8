/*
 * Turns an achievement id and its state into display text: the name, the requirement sentence, a
 * progress string and a rarity colour, plus the filter predicates for the list. Anything not
 * found, with a null id, or with neither a secret entry nor a translation key shows the same
 * placeholder for both name and description. Secret text from Achievements takes precedence over
 * the translation table, and a few ids get special handling by literal comparison. Numbers always
 * use US grouping, so the output does not vary with the player's locale.
 */
package com.cyrilix.speedrun.client.ui;

import com.cyrilix.speedrun.p2p.Achievements;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

/**
 * The text of an achievement rather than of the list it lives in: what it is
 * called, what it means, how near you are to it, and its colour.
 */
public final class AchievementText {

    /**
     * Texture path in the cyrilix_speedrun resource namespace.
     */
    public static final Identifier TROPHY = Identifier.fromNamespaceAndPath(
            "cyrilix_speedrun", "textures/gui/trophy.png");
    public static final int TROPHY_SIZE = 26;

    /**
     * What the list is filtered by, with the label for each filter.
     */
    public enum Filter {
        ALL("all"),
        UNCLAIMED("unclaimed"),
        PROGRESS("progress"),
        NOT_STARTED("not_started"),
        CLAIMED("claimed"),
        SECRET("secret");
        public final String key;
        Filter(String key) { this.key = key; }

        /** Whether an achievement with these flags belongs under this filter. */
        public boolean has(boolean hidden, boolean found, boolean claimable, boolean claimed, boolean started) {
            // Unknown means hidden and not yet found, and such entries never count as in progress
            // or not started. The filters overlap: a hidden, found, started and unclaimable entry
            // falls under ALL, PROGRESS and SECRET.
            boolean unknown = hidden && !found;
            return switch (this) {
                case ALL -> true;
                case UNCLAIMED -> claimable;
                // NOT_STARTED and PROGRESS divide the same remainder by started alone.
                case NOT_STARTED -> !claimable && !claimed && !unknown && !started;
                case PROGRESS -> !claimable && !claimed && !unknown && started;
                case CLAIMED -> claimed;
                case SECRET -> hidden;
            };
        }

        public Component label() {
            return Component.translatable("cyrilix.achievements.cat." + key);
        }
    }

    /** What the tiers of the climb achievement are called. */
    private static final List<String> RUNGS = List.of(
            "Coal", "Copper", "Iron", "Gold", "Emerald", "Diamond", "Netherite", "Grand Champion");
    /** Numerals for the first eight nodes. */
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII"};

    private AchievementText() {}

    /**
     * How many nodes this one has, read from the book when it has arrived.
     */
    public static int nodesOf(String id, int fallback) {
        // Returns the node count of the first entry with this id and non-null nodes; before any
        // book arrives the fallback is returned. id must not be null once a book is present.
        Achievements.Book book = Achievements.book();
        if (book == null || book.achievements == null) return fallback;
        for (Achievements.Entry e : book.achievements) {
            if (e != null && id.equals(e.id) && e.nodes != null) return e.nodes.length;
        }
        return fallback;
    }

    /** Whether the id has a name to show: a secret, or a known translation key. */
    private static boolean named(String id) {
        if (Achievements.isSecret(id)) return true;
        return Language.getInstance().has("cyrilix.achievement." + id);
    }

    /** The name, or the hidden placeholder if it has not been found yet. */
    public static Component name(String id, boolean found) {
        // All three cases return the same placeholder.
        if (!found || id == null || !named(id)) {
            return Component.translatable("cyrilix.achievements.hidden");
        }
        // A secret has its own name outside the translation table.
        String special = Achievements.secretName(id);
        if (special != null) return Component.literal(special);
        Component name = Component.translatable("cyrilix.achievement." + id);
        // Only this id is rendered through scrambled; every other name is returned as translated.
        return "speed_god".equals(id) ? scrambled(name.getString()) : name;
    }

    /** The letters obfuscated in place, except S, G and non-letters. */
    private static Component scrambled(String name) {
        MutableComponent out = Component.empty();
        for (int i = 0; i < name.length(); i++) {
            char letter = name.charAt(i);
            // Only uppercase S and G are kept: "Sg G2" keeps S, the space, G and 2, and styles the
            // lowercase g.
            boolean given = letter == 'S' || letter == 'G';
            MutableComponent one = Component.literal(String.valueOf(letter));
            boolean spin = Character.isLetter(letter) && !given;
            // Each character is its own component, so the style applies letter by letter.
            out.append(spin ? one.withStyle(ChatFormatting.OBFUSCATED) : one);
        }
        return out;
    }

    public static String numeral(int node) {
        // Nodes are counted from 0: 0 gives I, 7 gives VIII, and 8 falls back to digits as "9".
        return node >= 0 && node < ROMAN.length ? ROMAN[node] : String.valueOf(node + 1);
    }

    /** The name with the node's numeral appended, where there is more than one node. */
    public static Component nodeName(String id, int node, int nodes, boolean found) {
        // The numeral is appended to a copy, so the component returned by name() is left
        // unchanged.
        Component base = name(id, found);
        // Only found ones get the numeral; a hidden name stays bare.
        return nodes > 1 && found && named(id)
                ? base.copy().append(" " + numeral(node))
                : base;
    }

    /**
     * What the requirement is, as a sentence.
     */
    public static Component describe(String id, int node, long target, boolean found) {
        if (!found || id == null || !named(id)) {
            return Component.translatable("cyrilix.achievements.hidden");
        }
        String clue = Achievements.secretLine(id);
        // A secret's clue replaces the translated description entirely.
        if (clue != null) return Component.literal(clue);
        String key = "cyrilix.achievement." + id + ".desc";
        if ("climb".equals(id)) {
            // target is clamped to 1..8 and shifted to an index: 3 gives Iron, 0 gives Coal and 20
            // gives Grand Champion.
            int rung = (int) Math.max(1, Math.min(RUNGS.size(), target)) - 1;
            return Component.translatable(key, RUNGS.get(rung));
        }
        // Distance is divided by 1000 with truncation, so a target of 42,500 shows 42. The
        // singular check below uses the raw target.
        String n = "distance".equals(id) ? grouped(target / 1_000) : grouped(target);
        // A singular form is used when the language has one.
        if (target == 1 && Language.getInstance().has(key + ".one")) {
            return Component.translatable(key + ".one", n);
        }
        return Component.translatable(key, n);
    }

    /**
     * Progress toward the target, capped at it. Distance is shown in km.
     */
    public static String progress(String id, long have, long want) {
        if ("distance".equals(id)) {
            // have is capped first and then both values are divided: have 12,345 with want 10,000
            // gives "10/10 km".
            return grouped(Math.min(have, want) / 1_000) + "/" + grouped(want / 1_000) + " km";
        }
        return grouped(Math.min(have, want)) + "/" + grouped(want);
    }

    /** Progress without the cap, for completed achievements. */
    public static String progressPast(String id, long have, long want) {
        // Uncapped, so a count past the target shows as, for example, "7/5".
        if ("distance".equals(id)) {
            return grouped(have / 1_000) + "/" + grouped(want / 1_000) + " km";
        }
        return grouped(have) + "/" + grouped(want);
    }

    /** The value with thousands separators. */
    public static String grouped(long value) {
        // 1234567 always becomes "1,234,567".
        return NumberFormat.getIntegerInstance(Locale.US).format(value);
    }

    /**
     * Delegates to Cosmetics.tierColour, so rarity colours come from that one function.
     */
    public static int colour(String rarity) {
        return Cosmetics.tierColour(rarity);
    }
}
