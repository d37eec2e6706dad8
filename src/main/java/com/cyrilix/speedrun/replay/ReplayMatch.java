/*
 * Holds one replayable match from the server's list as plain public fields that are filled from
 * outside. It is then normally passed through sanitize, which replaces null strings and lists with
 * empty ones, drops roster entries and POVs that lack ids or names, and normalizes POV digests.
 * The query methods read the cleaned record for one viewer. mode maps kind to a RunMode,
 * resultFor, played and opponentOf interpret the winner and roster for a uuid, and centis takes
 * the match length from the POVs.
 */
package com.cyrilix.speedrun.replay;

import com.cyrilix.speedrun.game.RunMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** One replayable match as the server lists it. */
public final class ReplayMatch {
    public String match = "";
    public String kind = "";             // "ranked" | "solo" | anything else is public
    public String band = "";
    public String itemId = "";
    public boolean setSeed;
    public long startedAt;
    public long endedAt;
    public long keepUntil;
    public String keptFor = "";
    public String outcome = "";          // "draw" when nobody won
    public String reason = "";
    public String winner = "";           // a player uuid
    public String winnerName = "";
    public Integer winnerCentis;
    public Integer reports;
    public List<Player> players = new ArrayList<>();
    public List<Pov> povs = new ArrayList<>();

    /** Set once the caller has decided this isn't its match; never serialized. */
    public transient boolean outsider;

    public static final class Player {
        public String uuid = "";
        public String name = "";
    }

    public static final class Pov {
        public String uuid = "";
        public String name = "";
        public String file = "";
        public String url = "";
        public long bytes;
        public int centis;
        public String mc = "";
        public boolean finished;
        /** Lowercase hex SHA-256, or "" when missing or malformed. */
        public String sha256 = "";
    }

    /** Whether this record has a match id and at least one POV. */
    public boolean isUsable() {
        return match != null && !match.isEmpty() && povs != null && !povs.isEmpty();
    }

    public boolean isSolo() {
        return "solo".equals(kind);
    }

    /** The mode a match ranks under. */
    public RunMode mode() {
        // A null kind becomes "" and falls to the default branch, so any missing or unrecognized
        // kind ranks as PUBLIC.
        return switch (kind == null ? "" : kind) {
            case "solo" -> RunMode.RANKED_SOLO;
            case "ranked" -> RunMode.RANKED_MATCH;
            default -> RunMode.PUBLIC;
        };
    }

    /** The outcome from one player's point of view: "won", "lost", "draw", or "".
     *  A solo run has no second player, so it is never a loss. */
    public String resultFor(String uuid) {
        // The draw check comes first, so a draw outcome wins even when a winner field is also set.
        if ("draw".equals(outcome)) return "draw";
        if (winner == null || winner.isEmpty() || uuid == null) return "";
        // In solo a non-winner gets "" instead of "lost". In other kinds anyone who is not the
        // winner gets "lost", including a uuid that never played.
        if (isSolo()) return winner.equals(uuid) ? "won" : "";
        return winner.equals(uuid) ? "won" : "lost";
    }

    /** True when this player appears in the roster under the given uuid. */
    public boolean played(String uuid) {
        if (uuid == null || uuid.isEmpty() || players == null) return false;
        for (Player p : players) {
            if (p != null && uuid.equals(p.uuid)) return true;
        }
        return false;
    }

    /** The first player in the roster whose uuid differs from the given one,
     *  or null when there is none. */
    public Player opponentOf(String uuid) {
        if (players == null) return null;
        for (Player p : players) {
            // Players with a null uuid are skipped. A null argument matches nobody, so the first
            // player with a uuid is returned.
            if (p != null && p.uuid != null && !p.uuid.equals(uuid)) return p;
        }
        return null;
    }

    /** How long the match ran, in whole centiseconds: the longest POV. */
    public int centis() {
        int longest = 0;
        if (povs != null) {
            // This loop expects no null entries, which sanitize guarantees. An empty or null list
            // gives 0.
            for (Pov p : povs) longest = Math.max(longest, p.centis);
        }
        return longest;
    }

    /** Fills in missing fields and drops players and POVs that can't be used. */
    public ReplayMatch sanitize() {
        if (match == null) match = "";
        if (kind == null) kind = "";
        if (band == null) band = "";
        if (itemId == null) itemId = "";
        if (keptFor == null) keptFor = "";
        if (outcome == null) outcome = "";
        if (reason == null) reason = "";
        if (winner == null) winner = "";
        if (winnerName == null) winnerName = "";
        if (players == null) players = new ArrayList<>();
        if (povs == null) povs = new ArrayList<>();
        // Players need a non-null uuid and name, so played and opponentOf can compare them without
        // checking again.
        players.removeIf(p -> p == null || p.uuid == null || p.name == null);
        // A POV must carry a file id that ReplayStore accepts, because that id later becomes a
        // path in the replays folder. It also needs a uuid and a name.
        povs.removeIf(p -> p == null || !ReplayStore.isFile(p.file) || p.uuid == null || p.name == null);
        for (Pov pov : povs) {
            if (pov.mc == null) pov.mc = "";
            if (pov.url == null) pov.url = "";
            String digest = pov.sha256 == null ? "" : pov.sha256.trim().toLowerCase(Locale.ROOT);
            // The value is trimmed and lowercased, then checked for exactly 64 hex digits. For
            // example, " AB…" with 64 uppercase hex digits becomes its lowercase form, while 63
            // digits becomes "".
            pov.sha256 = digest.matches("[0-9a-f]{64}") ? digest : "";
        }
        // Returns this so the call can be chained right after the record is built.
        return this;
    }
}
