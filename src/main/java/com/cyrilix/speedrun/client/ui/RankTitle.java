/*
 * Keeps a name-to-rank-tag cache filled by remember. Lookups answer the local player from the
 * signed-in profile and everyone else from that cache, and the tag text and colour are derived
 * from one lookup. Names are matched without regard to case.
 */
package com.cyrilix.speedrun.client.ui;

import com.cyrilix.speedrun.p2p.MojangAuth;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Resolves a player's rank <b>tag</b> for the in-world name. A player who is unplaced, or placed
 * without a rank id, is tagged "unranked"; a player the client knows nothing about gets no tag. The
 * local player is resolved from the authed {@link MojangAuth.Profile}; everyone else from the ranks
 * remembered here.
 */
public final class RankTitle {
    /**
     * The tag stored for, and compared against, players with no rank to show. RankEmblem draws it
     * as the question mark.
     */
    public static final String UNRANKED = "unranked";

    private RankTitle() {
    }

    // name -> rank id. An insertion-ordered LinkedHashMap capped at KEEP entries drops the oldest
    // entry once full, so the cache can't grow without bound as players come and go.
    private static final int KEEP = 256;
    /**
     * Access order is false, so entries stay in insertion order. Updating a player who is already
     * cached does not move them, and the player cached longest is evicted first once there are 257
     * entries.
     */
    private static final Map<String, String> KNOWN = new LinkedHashMap<String, String>(32, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> e) {
            return size() > KEEP;
        }
    };

    /** Remember a player's rank. For a placed player with a uuid, a Speed title derived from that
     *  uuid takes the place of the rank id. */
    public static void remember(String name, String uuid, String rankId, boolean placed) {
        if (name == null || name.isBlank()) return;
        // Unplaced players, and placed ones with a missing or blank rank id, are stored as
        // unranked instead of being skipped.
        String tag = (!placed || rankId == null || rankId.isBlank()) ? UNRANKED : rankId;
        // A Speed title is more specific than the rank id, so it wins.
        if (placed && uuid != null && !uuid.isBlank()) {
            // A placed player with a non-blank uuid gets the Speed title if Ranks returns one. A
            // null result keeps the rank-id tag.
            String rung = Ranks.speedTitle(uuid);
            if (rung != null) tag = rung;
        }
        // Keys are lowercased with Locale.ROOT so that the lookup in of matches regardless of case
        // and of the default locale.
        KNOWN.put(name.toLowerCase(Locale.ROOT), tag);
    }

    /** The rank id a tag should be drawn for, or null when the player has none to show. */
    public static String of(String name) {
        if (name == null || name.isBlank()) return null;
        MojangAuth.Profile me = MojangAuth.knownProfile();
        // The local player always comes from the profile, never from the cache, so an entry
        // remembered under the same name is ignored.
        if (me != null && name.equalsIgnoreCase(me.name)) {
            return me.placed ? Ranks.displayRank(me) : UNRANKED;
        }
        // A name never remembered returns null, which leaves that player untagged.
        return KNOWN.get(name.toLowerCase(Locale.ROOT));
    }

    /** The uppercase tag shown under a name, or null when the player should be left untagged. */
    public static String tagFor(String name) {
        String rank = of(name);
        if (rank == null) return null;
        return Ranks.nameOf(rank).toUpperCase(Locale.ROOT);
    }

    /** The colour a bearer's tag is drawn in. An unknown player falls back to the unranked shade. */
    public static int colourFor(String name) {
        String rank = of(name);
        // An unknown player gets the unranked colour even though tagFor gives them no tag.
        return rank == null ? Ranks.colorOf(UNRANKED) : Ranks.colorOf(rank);
    }

    /** Whether the player's known rank is "unranked". */
    public static boolean unranked(String name) {
        return UNRANKED.equals(of(name));
    }
}
