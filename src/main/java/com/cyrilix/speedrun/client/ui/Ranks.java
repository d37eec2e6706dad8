/*
 * Turns rank ids and leaderboard positions into what the ranked UI shows: colours, display names,
 * loot-ladder thresholds, the next rung, speed titles and place cutoffs. Every ladder lookup
 * re-reads RankedApi.cachedConfig() and scans its ranks array in order. It drops to the built-in
 * ORDER, palette and thresholds when no config or no matching entry is there, so results can
 * change once a config gets cached. The place helpers share PLACES: chasedPlace and heldPlace map
 * a position to a place, placeCutoff indexes a cutoffs array parallel to PLACES, and placeBounds
 * combines them into a progress span.
 */
package com.cyrilix.speedrun.client.ui;

import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.RankedApi;

/**
 * Ranked display helpers. Reads the loot ladder ({@link RankedApi.Config})
 * for order, colours, names and thresholds, and {@link #speedTitle} for the
 * separate speed identity ({@code speed_*}). Falls back to the hardcoded
 * ladder when the config has not been cached yet.
 */
public final class Ranks {

    /** Public speed titles, in cutoff order (place 1 down to 50). */
    public static final String SPEED_KING = "speed_king";
    /**
     * Index 0 is the hardest title; nextSpeedTitle walks toward index 0 to find the next title up,
     * so King must stay first.
     */
    public static final String[] SPEED_TITLES =
            {SPEED_KING, "speed_prince", "speed_knight", "speed_squire"};

    /**
     * Built-in loot ladder, lowest first. nextRankId uses it when no config is cached, and
     * progressOf always uses it, so its fractions depend on this array's length.
     */
    private static final String[] ORDER = {
            "unranked", "coal", "copper", "iron", "gold",
            "emerald", "diamond", "netherite", "grand_champion"
    };

    private Ranks() {}

    /** The speed title ("speed_king", …) awarded at this exact leaderboard
     *  place, or null when the place awards no title. */
    public static String titleAtPlace(int place) {
        // Only these exact places award a title; a position between them, such as 3 or 30, yields
        // null rather than a nearby title.
        return switch (place) {
            case 1 -> SPEED_KING;
            case 5 -> "speed_prince";
            case 20 -> "speed_knight";
            case 50 -> "speed_squire";
            default -> null;
        };
    }

    /** The next harder speed title above {@code current}. Null at King, the
     *  summit; the entry title when no known title is held. */
    public static String nextSpeedTitle(String current) {
        // A held "speed_knight" (index 2) returns index 1, "speed_prince"; a null or unrecognised
        // value matches nothing and falls through.
        for (int i = SPEED_TITLES.length - 1; i >= 0; i--) {
            if (SPEED_TITLES[i].equals(current)) {
                return i == 0 ? null : SPEED_TITLES[i - 1];
            }
        }
        return SPEED_TITLES[SPEED_TITLES.length - 1]; // not held yet: chase the entry title
    }

    /** The speed title for a placed profile, looked up by its UUID, or null
     *  when the profile is missing or unplaced. */
    public static String speedTitle(MojangAuth.Profile profile) {
        if (profile == null || !profile.placed) return null;
        return speedTitle(profile.uuid);
    }

    /** UUID-backed variant – see the {@link MojangAuth.Profile} overload. */
    public static String speedTitle(String uuid) {
        if (uuid == null || uuid.isEmpty()) return null;
        return RankedApi.speedTitle(uuid);
    }

    /** The rank to show: the speed title when one is held, otherwise the
     *  profile's loot rank; "unranked" without a profile. */
    public static String displayRank(MojangAuth.Profile profile) {
        if (profile == null) return "unranked";
        String best = speedTitle(profile);
        return best != null ? best : profile.rank;
    }

    /** Colour for a rank, taken from the loot ladder config, with a built-in
     *  palette fallback for the speed titles and any rung missing from the
     *  cached config. */
    public static int colorOf(String rank) {
        RankedApi.Config config = RankedApi.cachedConfig();
        if (config != null && config.ranks != null) {
            for (RankedApi.Rank entry : config.ranks) {
                // If a matching entry's colour fails to parse, the scan continues, so a later
                // entry with the same id can still supply one.
                if (entry.id != null && entry.id.equals(rank) && entry.color != null) {
                    Integer parsed = parseHex(entry.color);
                    if (parsed != null) return parsed;
                }
            }
        }
        return fallbackColor(rank);
    }

    /** Display name for a rank, taken from the loot ladder config, with a
     *  title-cased id as the fallback for a rung the cached config lacks. */
    public static String nameOf(String rank) {
        RankedApi.Config config = RankedApi.cachedConfig();
        if (config != null && config.ranks != null) {
            for (RankedApi.Rank entry : config.ranks) {
                if (entry.id != null && entry.id.equals(rank) && entry.name != null) {
                    return entry.name;
                }
            }
        }
        return fallbackName(rank);
    }

    /** Fallback name when the cached config carries no entry for {@code rank}. */
    private static String fallbackName(String rank) {
        return titleCase(rank);
    }

    /** The threshold of the first rung after {@code rank} that has one, or
     *  null at the top of the ladder. Uses the built-in thresholds when no
     *  config is cached. */
    public static Integer nextThreshold(String rank) {
        RankedApi.Config config = RankedApi.cachedConfig();
        if (config != null && config.ranks != null) {
            boolean past = false;
            for (RankedApi.Rank entry : config.ranks) {
                // Entries after the rank that lack min are skipped. For example, with gold,
                // emerald (no min), diamond (min 3000), the result for gold is 3000.
                if (past && entry.min != null) return entry.min;
                if (entry.id != null && entry.id.equals(rank)) past = true;
            }
            // A cached config is authoritative here: an id missing from it, or with nothing after
            // it carrying a min, gives null without consulting the built-in thresholds.
            return null;
        }
        // Built-in path: "gold" steps to "emerald" and returns 2200; "grand_champion" and unknown
        // ids map to themselves in nextRankId and so return null.
        String next = nextRankId(rank);
        return next.equals(rank) ? null : fallbackThreshold(next);
    }

    /** The loot-ladder threshold a rank starts at, from the cached config,
     *  with the built-in base-ladder thresholds as the fallback. Null for
     *  unranked / unknown. */
    public static Integer thresholdOf(String rank) {
        RankedApi.Config config = RankedApi.cachedConfig();
        if (config != null && config.ranks != null) {
            for (RankedApi.Rank entry : config.ranks) {
                // A matching entry's min is returned as is, even when null; only an id absent from
                // the config falls back.
                if (entry.id != null && entry.id.equals(rank)) return entry.min;
            }
            return fallbackThreshold(rank);
        }
        return fallbackThreshold(rank);
    }

    /** The loot rung above {@code rank} on the loot ladder; {@code rank}
     *  itself at the top or when it is not on the ladder. */
    public static String nextRankId(String rank) {
        RankedApi.Config config = RankedApi.cachedConfig();
        String[] order = ORDER;
        if (config != null && config.ranks != null) {
            // The config's ids replace ORDER entirely, in the config's array order.
            order = new String[config.ranks.length];
            for (int i = 0; i < config.ranks.length; i++) order[i] = config.ranks[i].id;
        }
        for (int i = 0; i < order.length - 1; i++) {
            if (order[i] != null && order[i].equals(rank)) return order[i + 1];
        }
        return rank;
    }

    /** Leaderboard places that carry a cutoff, from Top 100 down to King. */
    public static final int[] PLACES = {100, 50, 20, 5, 1};

    /** The place cutoff player #{@code position} is chasing: the largest
     *  place strictly ahead of {@code position}, or 1 when none is. */
    public static int chasedPlace(int position) {
        int chase = 1; // the summit
        for (int place : PLACES) {
            // For position 30: 100 and 50 are not ahead, 20 is and beats 1, and 5 is not larger
            // than 20, so it chases 20. Position 150 chases 100; positions 1 through 5 chase 1.
            if (position > place && place > chase) chase = place;
        }
        return chase;
    }

    /** The place the player holds: the smallest place at or behind
     *  {@code position}, or null when {@code position} is null or below
     *  Place 100. */
    public static Integer heldPlace(Integer position) {
        if (position == null) return null;
        Integer held = null;
        for (int place : PLACES) {
            // Position 30 lies within both 100 and 50 and the smaller wins, so 50 is held;
            // position 5 holds 5; position 101 holds nothing.
            if (position <= place && (held == null || place < held)) held = place;
        }
        return held;
    }

    /** The cutoff for {@code place}, read from {@code cutoffs} at the index
     *  the place has in {@link #PLACES}; null when the place is unknown or
     *  the array has no entry for it. */
    public static Integer placeCutoff(int place, Integer[] cutoffs) {
        if (cutoffs == null) return null;
        for (int i = 0; i < PLACES.length; i++) {
            // Index 0 holds the Place 100 cutoff and index 4 the King cutoff; a shorter array
            // simply lacks the higher places.
            if (PLACES[i] == place) return i < cutoffs.length ? cutoffs[i] : null;
        }
        return null;
    }

    /** The {@code (worse, better)} span between the held place's cutoff (or
     *  the grand_champion threshold when no place is held) and the chased
     *  place's cutoff; null when either is missing or the span is empty. */
    public static int[] placeBounds(int place, Integer held, Integer[] cutoffs) {
        Integer better = placeCutoff(place, cutoffs);
        if (better == null) return null;
        Integer worse = held == null
                ? thresholdOf("grand_champion")
                : placeCutoff(held, cutoffs);
        // The better cutoff must be strictly larger. With cutoffs {4000, 6000, 7000, 9000, 12000},
        // place 20 held at 50 gives {6000, 7000}. With no held place and no config, the worse end
        // is the built-in 5000, giving {5000, 7000}.
        if (worse == null || better <= worse) return null;
        return new int[] {worse, better};
    }

    /** Fallback thresholds mirroring the base loot ladder. */
    private static Integer fallbackThreshold(String rank) {
        // A null rank becomes the empty string because switching on a null String throws; it then
        // reaches default.
        return switch (rank == null ? "" : rank) {
            case "coal" -> 0;
            case "copper" -> 450;
            case "iron" -> 950;
            case "gold" -> 1500;
            case "emerald" -> 2200;
            case "diamond" -> 3000;
            case "netherite" -> 4000;
            case "grand_champion" -> 5000;
            default -> null;
        };
    }

    private static Integer parseHex(String hex) {
        try {
            String cleaned = hex.startsWith("#") ? hex.substring(1) : hex;
            // The parsed RGB is ORed with an opaque alpha byte, so "#336699" becomes 0xFF336699.
            // parseInt throws on non-hex text and on eight digits above Integer.MAX_VALUE, and
            // either case returns null.
            return 0xFF000000 | Integer.parseInt(cleaned, 16);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Built-in palette for the speed titles and fallback rungs. */
    private static int fallbackColor(String rank) {
        return switch (rank == null ? "" : rank) {
            case "speed_king" -> 0xFFC77DFF;
            case "speed_prince" -> 0xFF7AD5FF;
            case "speed_knight" -> 0xFFFF7A7A;
            case "speed_squire" -> 0xFFD9A08C;
            case "coal" -> 0xFF3A3A3A;
            case "copper" -> 0xFFC06B3E;
            case "iron" -> 0xFFC8C8C8;
            case "gold" -> 0xFFE8C34A;
            case "emerald" -> 0xFF41D67C;
            case "diamond" -> 0xFF4EE1E1;
            case "netherite" -> 0xFF6B5C58;
            case "grand_champion" -> 0xFFF5E8A0;
            default -> 0xFF6E6E6E;               // unranked / unknown
        };
    }

    /** "grand_champion" -> "Grand Champion". */
    private static String titleCase(String id) {
        if (id == null || id.isBlank()) return "Unranked";
        StringBuilder out = new StringBuilder();
        for (String word : id.split("_")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /** 0..1 position of {@code rank} along the ladder, for the rank row. */
    public static float progressOf(String rank) {
        for (int i = 0; i < ORDER.length; i++) {
            if (ORDER[i].equals(rank)) {
                // With nine rungs the divisor is 8: "unranked" is 0, "gold" 0.5 and
                // "grand_champion" 1; speed titles and unknown ids give 0.
                return (float) i / (ORDER.length - 1);
            }
        }
        return 0F;
    }

    /** A compact remaining-time readout for a timer-based hold. */
    public static String remaining(long until) {
        long millis = until - System.currentTimeMillis();
        if (millis <= 0) return "a moment";

        long minutes = millis / 60_000L;
        // Minutes round down with a floor of 1, so 30 seconds left shows "1m" and 59.9 minutes
        // shows "59m".
        if (minutes < 60) return Math.max(1, minutes) + "m";

        long hours = minutes / 60;
        // 125 minutes gives "2h 5m"; days are not split out, so 1500 minutes gives "25h 0m".
        long rest = minutes % 60;
        return hours + "h " + rest + "m";
    }
}
