/*
 * Caches the relay's online player count and a second count, fetched from /online through
 * MojangAuth.get. refresh() is the only fetcher, and an AtomicBoolean lets one request run at a
 * time. Until a relay answer has been heard it asks every 30 s; after that the cache age comes
 * from Attention.interval with a one-minute or ten-minute bound. seed() can set the count from
 * elsewhere without marking the answer heard.
 */
package com.cyrilix.speedrun.p2p;

import com.google.gson.Gson;
import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.config.ConfigManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The player count from the relay, cached and refreshed in the background.
 * The network lookup never runs on the calling thread.
 */
public final class Online {

    /**
     * -1 until the first good answer or seed.
     */
    private static volatile int count = -1;
    /** Players with Discord open as well, -1 when unknown. */
    private static volatile int discord = -1;
    /**
     * Time the count was last set or the last fetch finished, success or failure.
     */
    private static volatile long at;
    private static final AtomicBoolean FETCHING = new AtomicBoolean();

    /**
     * Set only by a relay answer; seed leaves it false, so a seeded count still triggers a fetch
     * on the 30 s schedule.
     */
    private static volatile boolean heard;
    private static volatile long askedAt;

    private static final long TTL_MS = 60_000L;
    private static final long AWAY_TTL_MS = 10 * 60_000L;
    /** How long to wait before asking again while no answer has arrived. */
    private static final long RETRY_MS = 30_000L;
    private static final Gson GSON = new Gson();

    /** The relay's reply. */
    private static final class Answer {
        int online;
        /** Players with Discord open, absent when the relay does not report it. */
        Integer discord;
        String error;
    }

    private Online() {
    }

    /** Current online count, or -1 when no lookup has succeeded yet. */
    public static int count() {
        return count;
    }

    /** Discord-open players, or -1 for a relay that does not report it. */
    public static int discord() {
        return discord;
    }

    /** Sets the count from an answer received elsewhere. */
    public static void seed(int online) {
        if (online < 0) return;
        count = online;
        at = System.currentTimeMillis();
    }

    /**
     * Refreshes in the background when the cached value is stale. Safe to call
     * every frame: it is a single timestamp read until the cache expires.
     */
    public static void refresh() {
        long now = System.currentTimeMillis();
        // Example: after seed(5) alone, whole is false and askedAt is 0, so the first refresh asks
        // at once.
        boolean whole = count >= 0 && heard;
        if (whole ? now - at < Attention.interval(TTL_MS, AWAY_TTL_MS) : now - askedAt < RETRY_MS) return;
        if (!FETCHING.compareAndSet(false, true)) return;
        askedAt = now;

        String url = MojangAuth.httpBase(ConfigManager.get().relayUrl) + "/online";
        MojangAuth.get(url).thenApply(body -> GSON.fromJson(body, Answer.class))
                .whenComplete((answer, err) -> {
                    // A seed that ran after this request began leaves at later than now; the
                    // seeded count is kept, and only heard and the second count are taken from
                    // this answer.
                    if (at > now) { // a newer count landed already
                        if (err == null && answer != null && answer.error == null) {
                            heard = true;
                            if (answer.discord != null && answer.discord >= 0) discord = answer.discord;
                        }
                        FETCHING.set(false);
                        return;
                    }
                    if (err == null && answer != null && answer.error == null && answer.online >= 0) {
                        count = answer.online;
                        heard = true;
                        if (answer.discord != null && answer.discord >= 0) discord = answer.discord;
                    } else {
                        CyrilixSpeedrun.LOGGER.debug("Could not get player count");
                    }
                    // Stamp success and failure alike: an unreachable relay
                    // must not be retried every frame.
                    at = System.currentTimeMillis();
                    FETCHING.set(false);
                });
    }
}
