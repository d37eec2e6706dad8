/*
 * Holds the daily quest book the relay last sent and keeps it current. refresh polls the relay
 * when the book is missing or past its reset time, reroll posts for a new set, and accept takes a
 * book delivered by another path. All three store through keep, which bumps stamp for the panel.
 * Finished quests and coins paid through accept go to the bound sink and to PostMatch. FETCHING
 * and REROLLING each allow only one request of their kind at a time.
 */
package com.cyrilix.speedrun.p2p;

import com.google.gson.Gson;
import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.config.ConfigManager;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Daily quests. The relay owns what a quest is and whether it is done; the
 * client only carries the book it was last given.
 */
public final class Quests {

    public static final class Book {
        public Long day;
        public Long resetAt;
        public Integer rerolls;
        public Integer rerollsMax;
        public Quest[] list;

        /** What the last finished run advanced, set once and then taken. */
        public Done[] done;
        /**
         * Holds the coins paid with the last finished run. Like done, it is cleared by keep.
         */
        public Integer paid;
        public String error;
    }

    public static final class Quest {
        public Integer slot;
        public String id;
        public String rarity;
        public Integer target;
        public Integer progress;
        public Boolean done;
        public Integer pay;
        public String text;
    }

    public static final class Done {
        public String id;
        public String rarity;
        public Integer target;
        public Integer pay;
        public String text;
    }

    private static final Gson GSON = new Gson();
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    /** The book as the relay last drew it. */
    private static volatile Book book;

    /** Bumped whenever the book changes, so the panel knows to redraw. */
    private static volatile long stamp;

    /** When we last asked. */
    private static volatile long at;

    /**
     * A random delay after the reset time before a new book is fetched, so
     * clients do not all ask the relay in the same second.
     */
    private static final long SPREAD_MS =
            ThreadLocalRandom.current().nextLong(1000, 45_000);

    /** One fetch in flight at a time. */
    private static final AtomicBoolean FETCHING = new AtomicBoolean();
    private static final AtomicBoolean REROLLING = new AtomicBoolean();

    /** Minimum time between two fetches. */
    private static final long RETRY_MS = 30_000;

    /** Receives each finished quest reported by the relay. */
    private static volatile Consumer<Done> SINK = done -> {};

    public static void bindDone(Consumer<Done> sink) {
        // A null sink is ignored and the previous one is kept. The default sink discards.
        if (sink != null) SINK = sink;
    }

    public static Book book() {
        return book;
    }

    public static long stamp() {
        return stamp;
    }

    public static boolean current() {
        Book b = book;
        // A list must be held, and its reset time, if known, must not have passed. A book with no
        // reset time stays current.
        return b != null && b.list != null
                && (b.resetAt == null || System.currentTimeMillis() < b.resetAt);
    }

    /**
     * Milliseconds until the held book resets, by the client's own clock, or
     * -1 when that is not known.
     */
    public static long untilReset() {
        Book b = book;
        // Past the reset time this gives 0 rather than a negative value.
        return b != null && b.resetAt != null
                ? Math.max(0, b.resetAt - System.currentTimeMillis()) : -1;
    }

    /** Whether a reroll is in flight. */
    public static boolean rerolling() {
        return REROLLING.get();
    }

    /**
     * Fetch the book when it is due: there is none yet, or its day has rolled
     * over. A logged-out player costs one check, not a request.
     */
    public static void refresh() {
        long now = System.currentTimeMillis();
        Book b = book;
        // Example: with resetAt at 1,000,000 ms and a spread of 20,000, the book is due from
        // 1,020,000.
        boolean due = b == null || b.list == null
                || (b.resetAt != null && now >= b.resetAt + SPREAD_MS);
        if (!due) return;
        // at is set both when a request starts and when it ends, so the next attempt waits 30
        // seconds after the last request finished, whether it succeeded or not.
        if (now - at < RETRY_MS) return;

        // Without a sign-in there is nothing to ask for.
        String token = MojangAuth.token();
        if (token == null) return;

        // One in flight is enough.
        if (!FETCHING.compareAndSet(false, true)) return;
        at = now;

        String url = MojangAuth.httpBase(ConfigManager.get().relayUrl)
                + "/quests?t=" + URLEncoder.encode(token, StandardCharsets.UTF_8);

        MojangAuth.get(url)
                .thenApply(body -> GSON.fromJson(body, Book.class))
                .whenComplete((got, err) -> {
                    // An answer with an error or no list is only logged. The old book stays, and
                    // if it is still due, refresh tries again after the retry interval.
                    if (err == null && got != null && got.error == null && got.list != null) {
                        keep(got);
                    } else {
                        CyrilixSpeedrun.LOGGER.debug("Could not load daily quests", err);
                    }
                    at = System.currentTimeMillis();
                    FETCHING.set(false);
                });
    }

    private static void keep(Book got) {
        // done and paid are cleared so a stored book never reports the same finished quests or
        // coins twice.
        got.done = null;
        got.paid = null;
        book = got;
        stamp = System.currentTimeMillis();
    }

    /**
     * Take a book that arrived from elsewhere rather than from this module's
     * own fetch: keeps its list, hands finished quests to the sink and books
     * the coins paid.
     */
    public static void accept(Book got) {
        if (got == null) return;
        // done and paid are read before keep because keep clears them on this same object.
        var done = got.done;
        var paid = got.paid == null ? 0 : got.paid;

        // A book without a list still delivers its finished quests and coins, but the held book
        // stays in place.
        if (got.list != null) keep(got);
        if (done != null) for (var d : done) if (d != null && d.id != null) {
            SINK.accept(d);
        }
        if (paid > 0) PostMatch.addQuestCoins(paid);
        // stamp moves even when nothing was kept, so the panel redraws after any delivery.
        stamp = System.currentTimeMillis();
    }

    /**
     * Matches a reroll answer, which has no done or paid.
     */
    private static final class Rerolled {
        Long day, resetAt;
        Integer rerolls, rerollsMax;
        Quest[] list;
        String error;
    }

    /**
     * Ask the relay for a new set of quests. The callback gets null on
     * success, or the refusal reason (empty when none was given).
     */
    public static void reroll(Consumer<String> done) {
        String token = MojangAuth.token();
        if (token == null) return;
        if (!REROLLING.compareAndSet(false, true)) return;

        // Bumped at the start so the panel redraws while rerolling reports a request in flight.
        stamp = System.currentTimeMillis();
        String url = MojangAuth.httpBase(ConfigManager.get().relayUrl) + "/quests/reroll";

        var request = MojangAuth.request(url)
                .timeout(TIMEOUT)
                .header("content-type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(
                        GSON.toJson(Map.of("token", token))))
                .build();

        MojangAuth.http().sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(HttpResponse::body)
                .whenComplete((body, err) -> {
                    Rerolled got = null;
                    // An unreadable or missing body leaves got null, which is treated as a refusal
                    // with no reason.
                    try { got = body == null ? null : GSON.fromJson(body, Rerolled.class); }
                    catch (Exception ignored) {}

                    String why = null;
                    if (got != null && got.error == null && got.list != null) {
                        // A fresh Book is built from the answer and stored through keep, like a
                        // fetched one.
                        var b = new Book();
                        b.day = got.day;
                        b.resetAt = got.resetAt;
                        b.rerolls = got.rerolls;
                        b.rerollsMax = got.rerollsMax;
                        b.list = got.list;
                        keep(b);
                    } else {
                        // why is the relay's error text when one is given. Otherwise it is empty,
                        // including for a network failure or an answer with no list.
                        why = got == null || got.error != null ? (got == null ? "" : got.error) : "";
                        CyrilixSpeedrun.LOGGER.debug("Reroll refused: {}",
                                got == null ? err : got.error);
                    }

                    // The flag is released and stamp bumped before the callback, so the callback
                    // already sees the new book and no reroll in flight.
                    REROLLING.set(false);
                    stamp = System.currentTimeMillis();
                    if (done != null) done.accept(why);
                });
    }

    private Quests() {}
}
