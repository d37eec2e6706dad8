/*
 * Caches other players' lockers and collections, one Look and one Book per normalised id, each
 * loaded from the relay when it is looked up. Every lookup calls ask(), and the Asking bookkeeping
 * decides whether a request actually goes out, based on when the last one finished, whether
 * anything is known, and whether the relay refused. Answers are built in full and then published
 * in one volatile write, so readers on another thread see the old answer or the new one. Ids that
 * do not normalise get shared empty objects that never ask.
 */
package com.cyrilix.speedrun.p2p;

import com.google.gson.Gson;
import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.config.ConfigManager;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lockers and collections of other players, fetched from the relay per
 * player and kept for a while.
 */
public final class Visits {

    private static final Gson GSON = new Gson();
    /** How long an answer is kept before it is asked for again; also the wait after a refusal. */
    private static final long TTL_MS = 5 * 60_000L;
    /**
     * The wait after a failure while nothing is known; once an answer is held, the wait is TTL_MS.
     */
    private static final long RETRY_MS = 30_000L;
    /** How many players are kept before the cache is emptied. */
    private static final int MAX_REMEMBERED = 32;

    /**
     * Keyed by the normalised 32-character id, so spellings with or without dashes or capitals
     * share one entry.
     */
    private static final Map<String, Look> LOOKS = new ConcurrentHashMap<>();
    private static final Map<String, Book> BOOKS = new ConcurrentHashMap<>();

    private Visits() {
    }

    /** Someone's locker, asked after if due. */
    public static Look locker(String uuid) {
        // An id that does not normalise gets the shared empty look, which never asks.
        String id = normalise(uuid);
        if (id == null) {
            return EMPTY_LOOK;
        }
        // Creates at most one Look per id; ask() runs on every lookup but mostly returns early.
        Look look = LOOKS.computeIfAbsent(id, Look::new);
        look.ask();
        return look;
    }

    /** Someone's collection, asked after if due. */
    public static Book collection(String uuid) {
        String id = normalise(uuid);
        if (id == null) {
            return EMPTY_BOOK;
        }
        Book book = BOOKS.computeIfAbsent(id, Book::new);
        book.ask();
        return book;
    }

    /**
     * What somebody's locker holds once the relay has answered.
     */
    public static final class Look extends Wardrobe.View {
        private final String uuid;
        private final Asking asking = new Asking();
        // published once, then replaced wholesale, so the render thread
        // reads or misses it and never sees half of one.
        private volatile Wardrobe.Locker answer;

        private Look(String uuid) {
            this.uuid = uuid;
        }

        /** The locker itself, once one has been heard and granted. */
        @Override
        public Wardrobe.Locker locker() {
            // Null until the first answer; later failures keep the last answer.
            return answer;
        }

        /** Whether a locker has been heard. */
        @Override
        public boolean known() {
            return answer != null;
        }

        /** When the answer last changed. */
        @Override
        public long stamp() {
            return asking.stamp;
        }

        /** Whether the relay refused the last request. */
        public boolean refused() {
            return asking.refused;
        }

        private void ask() {
            // begin() refuses while the wait has not passed, while a request is in flight, or
            // without a token.
            if (uuid == null || !asking.begin(known())) {
                return;
            }
            // The id is already 32 lowercase hex characters, so it goes into the URL as it is.
            String url = base() + "/cosmetics?uuid=" + uuid + "&t=" + encode(token());
            MojangAuth.get(url)
                    .thenApply(body -> GSON.fromJson(body, Wardrobe.Locker.class))
                    .whenComplete((fresh, error) -> {
                        if (error != null || fresh == null || fresh.error != null) {
                            // Counts as refused only when the relay answered with an error;
                            // transport failures and empty answers do not.
                            asking.done(error == null && fresh != null && fresh.error != null);
                            CyrilixSpeedrun.LOGGER.debug("Could not read a locker: {}",
                                    error == null ? "refused" : error.toString());
                            return;
                        }
                        // The answer is published before done() moves the stamp, so a reader that
                        // sees the new stamp also sees the answer.
                        answer = fresh;
                        asking.done(false);
                    });
        }
    }

    /**
     * Its uuid is null, so ask() returns at once and known() stays false.
     */
    private static final Look EMPTY_LOOK = new Look(null);

    /**
     * What somebody's collection holds, keyed by item id.
     */
    public static final class Book {
        private final String uuid;
        private final Asking asking = new Asking();
        /** Keyed by item id; published once, then replaced wholesale. */
        private volatile java.util.Map<String, RankedApi.Found> entries;

        private Book(String uuid) {
            this.uuid = uuid;
        }

        /** The entry for an item, when one has been heard. */
        public RankedApi.Found get(String key) {
            java.util.Map<String, RankedApi.Found> held = entries;
            // Returns null for a null key or before any collection has been heard.
            return held == null || key == null ? null : held.get(key);
        }

        /** Whether a collection has been heard. */
        public boolean known() {
            return entries != null;
        }

        /** When the answer last changed. */
        public long stamp() {
            return asking.stamp;
        }

        /** Whether the relay refused the last request. */
        public boolean refused() {
            return asking.refused;
        }

        private void ask() {
            if (uuid == null || !asking.begin(known())) {
                return;
            }
            String url = base() + "/collection?uuid=" + uuid + "&t=" + encode(token());
            MojangAuth.get(url)
                    .thenApply(body -> GSON.fromJson(body, RankedApi.Collected.class))
                    .whenComplete((fresh, error) -> {
                        // An answer with no entries list counts as a failure but not as a refusal.
                        if (error != null || fresh == null || fresh.error != null
                                || fresh.entries == null) {
                            asking.done(error == null && fresh != null && fresh.error != null);
                            CyrilixSpeedrun.LOGGER.debug("Could not read a collection: {}",
                                    error == null ? "refused" : error.toString());
                            return;
                        }
                        // The map is filled in full before it is published. Rows without an id are
                        // skipped, and a repeated id keeps the last row.
                        java.util.Map<String, RankedApi.Found> built = new ConcurrentHashMap<>();
                        for (RankedApi.Found row : fresh.entries) {
                            if (row != null && row.id != null) {
                                built.put(row.id, row);
                            }
                        }
                        entries = built;
                        asking.done(false);
                    });
        }
    }

    private static final Book EMPTY_BOOK = new Book(null);

    /** The shared bookkeeping for an asked-about answer. */
    private static final class Asking {
        private final AtomicBoolean fetching = new AtomicBoolean();
        private volatile long at;
        private volatile long stamp;
        private volatile boolean refused;

        /**
         * Example: never asked (at is 0) means it goes now; with an answer held from the last ask
         * it goes 5 minutes later; after a failure with nothing known, 30 seconds later; after a
         * refusal, 5 minutes later.
         */
        private boolean begin(boolean known) {
            if (token() == null) {
                return false;
            }
            long now = System.currentTimeMillis();
            long wait = known ? TTL_MS : RETRY_MS;
            if (at != 0L && now - at < (refused ? TTL_MS : wait)) {
                return false;
            }
            // Only the caller that flips the flag sends; done() clears it.
            return fetching.compareAndSet(false, true);
        }

        /**
         * Sets at and stamp to the same instant and releases the flag last.
         */
        private void done(boolean refused) {
            this.refused = refused;
            at = System.currentTimeMillis();
            stamp = at;
            fetching.set(false);
        }
    }

    /** Clears everything held. */
    public static void forget() {
        // Requests already in flight still finish into the removed objects, but lookups no longer
        // reach them.
        LOOKS.clear();
        BOOKS.clear();
    }

    private static String base() {
        return MojangAuth.httpBase(ConfigManager.get().relayUrl);
    }

    private static String token() {
        return MojangAuth.token();
    }

    private static String normalise(String uuid) {
        if (uuid == null) {
            return null;
        }
        // Example: an id with dashes and capital letters becomes 32 lowercase hex characters;
        // anything else gives null.
        String id = uuid.replace("-", "").trim().toLowerCase(Locale.ROOT);
        if (!id.matches("[0-9a-f]{32}")) {
            return null;
        }
        // Keeps the caches small by emptying them once they grow past the limit.
        if (LOOKS.size() > MAX_REMEMBERED) {
            LOOKS.clear();
        }
        if (BOOKS.size() > MAX_REMEMBERED) {
            BOOKS.clear();
        }
        return id;
    }

    private static String encode(String value) {
        // A null token encodes as an empty string.
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
