/*
 * Fetches and holds one set of item, band and seed leaderboards from the relay, keyed by item and
 * difficulty band. load() asks only when that key is neither shown nor pending, while refresh()
 * asks again even when it is shown. Both go through fetch(), which records a pending key so that
 * only the answer for the latest request is kept. The static helpers read a board in centiseconds,
 * falling back to whole seconds, and adoptYourBest passes the player's own time to PersonalBests.
 */
package com.cyrilix.speedrun.p2p;

import com.google.gson.Gson;
import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.game.PersonalBests;
import com.cyrilix.speedrun.game.RunMode;
import com.cyrilix.speedrun.game.Time;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The leaderboard standings for the picked item, its difficulty band and the
 * seed, as the relay reports them.
 */
public final class Standings {

    /** One board. */
    public static final class Board {
        /** The best time, in seconds. */
        public Integer best;
        /** The same best, in centiseconds, when the relay has one. */
        public Integer bestCentis;
        /**
         * Gson fills these by name. filled and capacity are primitives, so they read 0 when the
         * relay leaves them out.
         */
        public String holder;
        public String bestItem;
        /** The score a place on this board has to beat, in seconds. */
        public Integer cutoff;
        /** The same cutoff, in centiseconds, when the relay has one. */
        public Integer cutoffCentis;
        public int filled;
        public int capacity;
        /** The requesting player's own entry. */
        public Mine you;
        /** The board's id; for the item board, the item id. */
        public String id;
    }

    /** Where the player stands on a board. */
    public static final class Mine {
        /**
         * seconds and centis read 0 when absent, and mineCentis treats a centis of 0 as missing.
         */
        public int seconds;
        /** The centiseconds they finished in, when the relay has them. */
        public int centis;
        public Integer place;
    }

    /** The item, band and seed boards. */
    public static final class Answer {
        public Board item;
        public Board band;
        public Board seed;
        /** Set when the relay refused the request. */
        public String error;
    }

    private static final Gson GSON = new Gson();

    /**
     * Replaced whole by the fetch callback; a failed fetch leaves the previous answer in place.
     */
    private static volatile Answer current;
    /** What the picture on screen is a picture of. */
    private static volatile String currentKey = "";
    /** What is being asked after, if anything. */
    private static volatile String pendingKey = "";

    private Standings() {
    }

    /** The board as it was heard, or null before anything has been. */
    public static Answer current() {
        return current;
    }

    /** Forgets what was heard, so the next load asks again. */
    public static void clear() {
        // Every key contains "@" and so never equals "", so an answer still in flight after this
        // is dropped.
        current = null;
        currentKey = "";
        pendingKey = "";
    }

    /**
     * Asks after the item and band picked, unless they are already shown or
     * being asked for.
     */
    public static void load(String itemId, Difficulty band) {
        String key = key(itemId, band);
        // Asks only when the key is neither on screen nor already requested.
        if (!key.equals(currentKey) && !key.equals(pendingKey)) {
            fetch(itemId, band, key);
        }
    }

    /** Asks after the item again, unless it is already being asked for. */
    public static void refresh(String itemId, Difficulty band) {
        String key = key(itemId, band);
        // Fetches even when this key is shown, but not while it is already pending.
        if (key.equals(pendingKey)) {
            return;
        }
        fetch(itemId, band, key);
    }

    /**
     * Asks the relay for the standings; an answer that arrives after another
     * key was asked for is dropped.
     */
    private static void fetch(String itemId, Difficulty band, String key) {
        // Recording the key before sending lets a later fetch overwrite it, which causes this
        // callback to drop its answer.
        pendingKey = key;
        StringBuilder url = new StringBuilder(
                MojangAuth.httpBase(ConfigManager.get().relayUrl))
                .append("/standing?band=")
                .append(band == null ? "hard" : band.id());
        // A null or blank item adds no item parameter.
        if (itemId != null && !itemId.isBlank()) {
            url.append("&item=").append(URLEncoder.encode(itemId, StandardCharsets.UTF_8));
        }
        String token = MojangAuth.token();
        // Without a token, the request goes out without the t parameter.
        if (token != null) {
            url.append("&t=").append(URLEncoder.encode(token, StandardCharsets.UTF_8));
        }
        MojangAuth.get(url.toString())
                .thenApply(body -> GSON.fromJson(body, Answer.class))
                .whenComplete((answer, error) -> {
                    // Drops an answer when another key has been requested since, or after clear().
                    if (!key.equals(pendingKey)) {
                        // A newer item was asked after by now.
                        return;
                    }
                    // Pending is cleared before the result is checked, so after a failure load()
                    // can ask for the same key again.
                    pendingKey = "";
                    if (error != null || answer == null || answer.error != null) {
                        CyrilixSpeedrun.LOGGER.info("Could not load standings: {}",
                                error == null ? "no response" : error.toString());
                        return;
                    }
                    current = answer;
                    currentKey = key;
                });
    }

    /** The key for an item and band pair. */
    private static String key(String itemId, Difficulty band) {
        // Example: item "x" with a band whose id is "b" gives "x@b"; with both null the key is
        // "@".
        return (itemId == null ? "" : itemId) + "@" + (band == null ? "" : band.id());
    }

    /**
     * Hands the player's own time on the item board to the personal bests,
     * when the board shown is for that item.
     */
    public static void adoptYourBest(RunMode mode, boolean setSeed, String itemId) {
        Answer answer = current;
        // Nothing is adopted unless the item board held is for the given item.
        if (answer == null || answer.item == null
                || itemId == null || !itemId.equals(answer.item.id)) {
            return;
        }
        // mineCentis gives -1 when the player has no entry, and that value is passed on as it is.
        PersonalBests.adoptBest(mode, setSeed, itemId, mineCentis(answer.item));
    }

    /** The best a board reports in centiseconds, falling back to the seconds. */
    public static Integer bestCentis(Standings.Board board) {
        if (board == null) {
            return null;
        }
        if (board.bestCentis != null) {
            return board.bestCentis;
        }
        // Example: with no centiseconds and a best of 75 seconds, Time.toCentis(75) is returned.
        return board.best == null ? null : Time.toCentis(board.best);
    }

    /** The cutoff a board reports in centiseconds, falling back to the seconds. */
    public static Integer cutoffCentis(Standings.Board board) {
        if (board == null) {
            return null;
        }
        if (board.cutoffCentis != null) {
            return board.cutoffCentis;
        }
        return board.cutoff == null ? null : Time.toCentis(board.cutoff);
    }

    /**
     * The player's own time on a board, in centiseconds.
     *
     * <p>-1 when there is no board or no entry for the player.</p>
     */
    public static int mineCentis(Standings.Board board) {
        if (board == null || board.you == null) {
            return -1;
        }
        // Centiseconds are used when positive; otherwise the whole seconds are converted.
        return board.you.centis > 0 ? board.you.centis : Time.toCentis(board.you.seconds);
    }

    /**
     * How far over the cutoff a time finished: zero at it or under.
     *
     * <p>-1 when there is no board, and zero before any cutoff has been
     * reported.</p>
     */
    public static int centisToBoard(Standings.Board board, int centis) {
        // Example: a cutoff of 6000 and a time of 6250 gives 250; a time of 5900 gives 0.
        Integer cutoff = cutoffCentis(board);
        if (board == null) {
            return -1;
        }
        if (cutoff == null) {
            return 0;
        }
        return centis <= cutoff ? 0 : centis - cutoff;
    }
}
