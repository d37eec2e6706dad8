/*
 * Caches the player's collection entries from RankedApi.collection, keyed by entry id, and fetches
 * them again no more often than a time gate allows. refresh uses the same last-fetch time, known
 * flag and single in-flight guard as the other relay caches. Both the success and failure
 * callbacks stamp the time and release the guard.
 */
package com.cyrilix.speedrun.p2p;

import com.cyrilix.speedrun.CyrilixSpeedrun;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CollectionBook {

    /**
     * Replaced whole, never edited, so a reader iterating it sees one consistent map; it starts
     * empty, so get gives null and found gives 0 until the first answer.
     */
    private static volatile Map<String, RankedApi.Found> entries = Map.of();
    private static volatile boolean known;
    private static volatile long at;
    private static final AtomicBoolean FETCHING = new AtomicBoolean();

    /** Asked about now and then, on the same rule the rest follow. */
    private static final long TTL_MS = 300_000;
    private static final long AWAY_TTL_MS = 1_800_000;
    private static final long RETRY_MS = 30_000;

    private CollectionBook() {}

    public static boolean known() {
        return known;
    }

    /** When the book was last fetched. One number rather than the map, so a caller watching for
     * change has something cheap to compare. */
    public static long stamp() {
        // at also moves after failed fetches, so a watcher may redraw with unchanged entries.
        return at;
    }

    public static RankedApi.Found get(String key) {
        return key == null ? null : entries.get(key);
    }

    public static int found() {
        int total = 0;
        for (RankedApi.Found entry : entries.values()) {
            // Only entries with at least one finish count; rows with null or zero finishes are
            // held but not counted.
            if (entry != null && entry.finishes != null && entry.finishes > 0) {
                total++;
            }
        }
        return total;
    }

    /**
     * Forget the last look, so the next question goes to the relay. The entries are kept until
     * the new ones arrive, so nothing briefly reads as missing.
     */
    public static void stale() {
        at = 0L;
    }

    /** Only actually hits the network when the held book is old. */
    public static void refresh() {
        long now = System.currentTimeMillis();
        long wait = known ? Attention.interval(TTL_MS, AWAY_TTL_MS) : RETRY_MS;
        if (now - at < wait) return;
        if (MojangAuth.token() == null) return;
        if (!FETCHING.compareAndSet(false, true)) return;
        RankedApi.collection(answer -> {
            // An answer without entries leaves the old map and known as they were, but at is still
            // stamped below.
            if (answer != null && answer.error == null && answer.entries != null) {
                Map<String, RankedApi.Found> built = new ConcurrentHashMap<>();
                for (RankedApi.Found row : answer.entries) {
                    // Rows without an id are dropped; for duplicate ids the last row wins.
                    if (row != null && row.id != null) built.put(row.id, row);
                }
                entries = built;
                known = true;
            }
            at = System.currentTimeMillis();
            FETCHING.set(false);
        }, reason -> {
            CyrilixSpeedrun.LOGGER.debug("Could not load collection: {}", reason);
            at = System.currentTimeMillis();
            FETCHING.set(false);
        });
    }
}
