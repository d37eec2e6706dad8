/*
 * Keeps the local player's cosmetics locker as last loaded from the relay, and sends the relay
 * requests that change it. The locker sits in static volatile fields. refresh, wear and buy each
 * replace the whole Locker object once an answer arrives, and never edit the one in place. The
 * View subclass reads whatever Locker is current through locker(), so the shared MINE view and
 * these static shortcuts always see the latest answer. Every network call is asynchronous and
 * returns at once; results land later on the HTTP client's threads.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The local player's cosmetics locker, as last loaded from the relay. The relay is
 * the source of truth; this is the picture of it between loads.
 *
 * The public surface is a {@link View}. {@link #mine()} returns the locker that
 * purchases and equips act on.
 */
public final class Wardrobe {
    private Wardrobe() {}

    /**
     * One Gson instance parses the locker from refresh, the answers from wear, and purchase
     * answers.
     */
    private static final Gson GSON = new Gson();

    // What one locker shows: the catalogue it holds, everything owned, the items
    // worn now, the favourited, and the ranked-look flag.
    private static volatile Locker locker;
    /**
     * Becomes true after the first locker is stored and never goes back to false; later failed
     * loads keep both this and the old locker.
     */
    private static volatile boolean known;
    /**
     * Wall-clock milliseconds of the last load attempt or applied answer. Zero means stale, so the
     * next refresh loads at once.
     */
    private static volatile long at;
    /** Set by stale() so a load already in flight leaves at zeroed when it lands. */
    private static volatile boolean staled;

    /**
     * Parsed by Gson from the relay's JSON, so any field may be null when absent. An answer with
     * error set is never stored.
     */
    public static final class Locker {
        public Catalogue catalogue;
        public String uuid;
        public List<Owned> owned;
        public List<Worn> equipped;
        public List<String> favourites;
        public Boolean rankedLook;
        public String error;
    }

    /** One cosmetic as the relay describes it. */
    public static final class Item {
        public String id;
        public String kind;
        public String name;
        public String rarity;
        public String tip;
        public String set;
        public String obtained;
        public Integer need;
        /** The achievement this one is earned for. */
        public String achievement;
        /** Coin price while {@code obtained} is "shop". */
        public Integer price;
    }

    /** A group of cosmetics that can be put on together. */
    public static final class Set {
        public String id;
        public String name;
        public String rarity;
    }

    /** A wardrobe slot. */
    public static final class Slot {
        public String id;
        public String kind;
    }

    public static final class Catalogue {
        public List<Slot> slots;
        public List<Set> sets;
        public List<Item> cosmetics;
    }

    public static final class Owned {
        public String id;
        public String source;
        public Long at;
    }

    public static final class Worn {
        public String slot;
        public String id;
        /** How the slot was chosen; read as "fixed" when absent. */
        public String mode;
    }

    /**
     * Guards refresh only, so that a second call during a load returns instead of sending a
     * duplicate request.
     */
    private static final AtomicBoolean FETCHING = new AtomicBoolean();
    /**
     * Counts lockers installed by wear and buy, so a refresh sent before one of them does not
     * replace it. Changed and compared only while holding the Wardrobe class lock.
     */
    private static volatile int edits;
    /**
     * 5 × 60,000 = 300,000 ms and 30 × 60,000 = 1,800,000 ms; refresh hands both to
     * Attention.interval to choose the wait once a locker is known.
     */
    private static final long TTL_MS = 5 * 60_000L;
    private static final long AWAY_TTL_MS = 30 * 60_000L;
    // The wait between attempts while nothing has loaded yet.
    private static final long RETRY_MS = 30_000L;
    private static final Duration TIMEOUT = Duration.ofSeconds(15);

    /** A locker to read from. */
    public abstract static class View {
        /** The locker to read. */
        public abstract Locker locker();
        /** Whether the locker has loaded. */
        public abstract boolean known();
        /** When this view last changed, so callers can tell two readings apart. */
        public abstract long stamp();
        /** Whether this is the local player's own locker. */
        public boolean mine() { return false; }

        /** The cosmetics in this locker's catalogue. */
        public List<Item> catalogue() {
            // Every null along the chain gives an immutable empty list. Otherwise the locker's own
            // list comes back, so callers must not modify it.
            Locker held = locker();
            return held == null || held.catalogue == null || held.catalogue.cosmetics == null
                    ? List.of() : held.catalogue.cosmetics;
        }
        /** The wardrobe slots, in the order the catalogue defines them. */
        public List<Slot> slots() {
            Locker held = locker();
            return held == null || held.catalogue == null || held.catalogue.slots == null
                    ? List.of() : held.catalogue.slots;
        }
        /** What one id is, in this locker's catalogue. */
        public Item item(String id) {
            if (id == null) return null;
            // Linear scan. If ids repeat, the first match wins.
            for (Item i : catalogue()) if (id.equals(i.id)) return i;
            return null;
        }
        /** A set's title, in this locker's catalogue; the id itself when unknown. */
        public String setName(String setId) {
            Locker held = locker();
            if (held == null || held.catalogue == null || held.catalogue.sets == null) return setId == null ? "" : setId;
            // Returns the matching set's name as it stands, and falls back to the id when no set
            // matches.
            for (Set s : held.catalogue.sets) if (s != null && setId != null && setId.equals(s.id)) return s.name;
            return setId == null ? "" : setId;
        }
        /** Whether this locker owns an item. */
        public boolean owns(String id) {
            Locker held = locker();
            if (held == null || held.owned == null || id == null) return false;
            // Null entries, which Gson can produce from JSON nulls, are skipped.
            for (Owned o : held.owned) if (o != null && id.equals(o.id)) return true;
            return false;
        }
        /** Whether this locker has pinned it. */
        public boolean isFavourite(String id) {
            Locker held = locker();
            return held != null && held.favourites != null && id != null && held.favourites.contains(id);
        }
        /** What this locker wears in a slot; "" for nothing. */
        public String inSlot(String slot) {
            Worn w = wornIn(slot);
            return w == null || w.id == null ? "" : w.id;
        }
        /** How this locker chose it. */
        public String modeOf(String slot) {
            Worn w = wornIn(slot);
            // With no entry for the slot, or no mode on it, the answer is "fixed", matching what
            // equip sends by default.
            return w == null || w.mode == null ? "fixed" : w.mode;
        }
        private Worn wornIn(String slot) {
            Locker held = locker();
            if (held == null || held.equipped == null || slot == null) return null;
            // If two entries share a slot, the first one listed wins.
            for (Worn w : held.equipped) if (w != null && slot.equals(w.slot)) return w;
            return null;
        }
        /** How many items this locker owns. */
        public int ownedCount() {
            Locker held = locker();
            return held == null || held.owned == null ? 0 : held.owned.size();
        }

        // The sets in the order the catalogue lists them, cached per locker.
        private volatile List<String> setOrder = List.of();
        /**
         * The Locker the cached order was built from, compared by identity. Each load installs a
         * new Locker object, so a reload always rebuilds the order. Both fields start empty/null,
         * so a view with no locker returns the empty list straight away.
         */
        private volatile Locker setOrderFrom;

        /** The sets this catalogue contains, in the order it lists them. */
        public List<String> setsInOrder() {
            Locker l = locker();
            // Compares references, not contents, which is cheap and enough because lockers are
            // replaced, never changed.
            if (l == setOrderFrom) return setOrder;
            List<String> ordered = new ArrayList<>();
            java.util.Set<String> seen = new HashSet<>();
            for (Item i : catalogue()) {
                // Set.add returns false for a set already seen, so only first appearances count.
                // For item sets a, b, a, null the result is [a, b].
                if (i == null || i.set == null || !seen.add(i.set)) continue;
                ordered.add(i.set);
            }
            // Writes the list before its source. A thread that sees the new setOrderFrom then also
            // sees the matching volatile setOrder.
            setOrder = List.copyOf(ordered);
            setOrderFrom = l;
            return setOrder;
        }

        /** Whether this locker owns every piece of a set. */
        public boolean ownsWholeSet(String setId) {
            // Stays false when no catalogue item belongs to the set, so an unknown or empty set is
            // never counted as owned.
            boolean any = false;
            for (Item i : catalogue()) {
                if (i == null || !Objects.equals(i.set, setId)) continue;
                any = true;
                if (!owns(i.id)) return false;
            }
            return any;
        }
    }

    /** Yours. The picture every screen shares, so they never disagree. */
    private static final View MINE = new View() {
        @Override public Locker locker() { return Wardrobe.locker; }
        @Override public boolean known() { return Wardrobe.known; }
        @Override public long stamp() { return Wardrobe.at; }
        @Override public boolean mine() { return true; }
    };

    public static View mine() { return MINE; }

    // Thin delegations for the common case, so call sites read straight.
    public static boolean known() { return MINE.known(); }
    public static List<Item> catalogue() { return MINE.catalogue(); }
    public static Item item(String id) { return MINE.item(id); }
    public static String setName(String setId) { return MINE.setName(setId); }
    public static boolean owns(String id) { return MINE.owns(id); }
    public static boolean isFavourite(String id) { return MINE.isFavourite(id); }
    public static String inSlot(String slot) { return MINE.inSlot(slot); }
    public static int ownedCount() { return MINE.ownedCount(); }
    public static List<String> setsInOrder() { return MINE.setsInOrder(); }

    /** The name shown on the preview while Mojang has not answered yet. */
    public static String previewName() {
        // Uses the fallback name when no profile has been fetched or its name is null or blank.
        MojangAuth.Profile p = MojangAuth.knownProfile();
        return p != null && p.name != null && !p.name.isBlank() ? p.name : "Cyrilix";
    }

    /** Mark the locker stale, so the next refresh loads at once. */
    public static void stale() { staled = true; at = 0L; }

    /**
     * Load the locker when stale.
     */
    public static void refresh() {
        // Decides whether to fetch, then starts a GET to /cosmetics. The locker updates later,
        // when the answer lands.
        long now = System.currentTimeMillis();
        // A load that has not landed yet retries on a short, flat interval and
        // eases off once it has.
        long wait = known ? Attention.interval(TTL_MS, AWAY_TTL_MS) : RETRY_MS;
        // For example, before the first success the wait is 30,000 ms: after a failed attempt at
        // time T, calls before T + 30,000 return here. After stale() sets at to 0, now − 0 exceeds
        // any wait, so it loads.
        if (now - at < wait) return;
        String token = MojangAuth.token();
        // Without a token there is nothing to send, and at is left alone, so the next call checks
        // again.
        if (token == null) return;
        // Two opens inside one round trip must not fire two of these.
        if (!FETCHING.compareAndSet(false, true)) return;
        staled = false;

        // The token is URL-encoded so characters such as '&' or '=' cannot break the query string.
        String url = MojangAuth.httpBase(ConfigManager.get().relayUrl) + "/cosmetics?t=" + enc(token);
        int gen = edits;
        MojangAuth.get(url)
            .thenApply(body -> GSON.fromJson(body, Locker.class))
            .whenComplete((l, err) -> {
                // A transport error, a null parse or a relay error keeps the old locker and known
                // flag untouched.
                if (err != null || l == null || l.error != null) {
                    CyrilixSpeedrun.LOGGER.debug("Could not load locker: {}", err == null ? "empty response" : err.toString());
                } else {
                    synchronized (Wardrobe.class) {
                        // A wear or buy answer that landed since this was sent is newer; keep it.
                        if (gen == edits) {
                            locker = l;
                            known = true;
                        }
                    }
                }
                // Set after failures too, so a failed load is not retried until the wait in
                // refresh has passed again; a stale() during the load keeps it zeroed.
                at = staled ? 0L : System.currentTimeMillis();
                // Released only after the state is written, so a refresh that follows sees the new
                // at.
                FETCHING.set(false);
            });
    }

    /**
     * Change a slot. The locker the relay answers with replaces the local one;
     * nothing changes locally if the call fails.
     */
    public static void wear(Map<String, Object> what) {
        String token = MojangAuth.token();
        if (token == null) return;
        // Copied into a mutable map because callers pass Map.of, which cannot take the added
        // token. The caller's map is not changed.
        Map<String, Object> body = new HashMap<>(what);
        body.put("token", token);
        String url = MojangAuth.httpBase(ConfigManager.get().relayUrl) + "/cosmetics/wear";
        HttpRequest q = MojangAuth.request(url)
            .timeout(TIMEOUT)
            .header("content-type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
            .build();
        MojangAuth.http().sendAsync(q, HttpResponse.BodyHandlers.ofString())
            .thenApply(HttpResponse::body)
            .whenComplete((resp, err) -> {
                if (err != null || resp == null) {
                    CyrilixSpeedrun.LOGGER.debug("Could not change slot", err);
                    return;
                }
                try {
                    Locker fresh = GSON.fromJson(resp, Locker.class);
                    Locker was = locker;
                    // Error answers and empty bodies are dropped, and the current locker stays.
                    if (fresh == null || fresh.error != null) return;
                    // An answer without a catalogue keeps the one it replaces
                    // instead of wiping the icons away as it lands.
                    if (fresh.catalogue == null && was != null) fresh.catalogue = was.catalogue;
                    // A full replacement: owned, equipped, favourites and the rest all come from
                    // the answer.
                    synchronized (Wardrobe.class) {
                        edits++;
                        locker = fresh;
                    }
                    known = true;
                    // Counts as a fresh load, so refresh waits a full interval before fetching
                    // again.
                    at = System.currentTimeMillis();
                } catch (Exception ignored) {
                    // Keep what we had; the next refresh reconciles.
                }
            });
    }

    /** Wear one item in a slot. */
    public static void equip(String slot, String id, String mode) {
        // A null id becomes "" and a null mode becomes "fixed" because Map.of throws on null
        // values. slot must not be null for the same reason.
        wear(Map.of("action", "equip", "slot", slot, "id", id == null ? "" : id,
            "mode", mode == null ? "fixed" : mode));
    }

    /** Follow your rank in a slot. */
    public static void equipRank(String slot) {
        // Sends an empty id with mode "rank", the mode modeOf reports back for the slot
        // afterwards.
        wear(Map.of("action", "equip", "slot", slot, "id", "", "mode", "rank"));
    }

    /** Wear every piece of a set. */
    public static void equipSet(String setId) {
        // setId must be non-null, since Map.of throws on null values.
        wear(Map.of("action", "equipSet", "set", setId));
    }

    /** Pin or unpin one item. */
    public static void favourite(String id, boolean on) {
        // id must be non-null for the same Map.of reason. on goes out as a JSON boolean.
        wear(Map.of("action", "favourite", "id", id, "on", on));
    }

    /** Shop items that carry a coin price. */
    public static List<Item> forSale() {
        // Builds a new list on each call from the current catalogue, so changing it does not touch
        // the locker.
        List<Item> out = new ArrayList<>();
        for (Item i : catalogue()) {
            if (i == null || !"shop".equals(i.obtained) || i.price == null) continue;
            out.add(i);
        }
        return out;
    }

    /**
     * Purchase answer. Beside success or error it carries the new balance and the locker lists,
     * but no catalogue.
     */
    private static final class Bought {
        Boolean ok;
        String error;
        Integer balance;
        List<Owned> owned;
        List<Worn> equipped;
        List<String> favourites;
    }

    /**
     * The id being bought, or null when idle. While it is set, buy refuses to start another
     * purchase.
     */
    private static volatile String buying;
    private static volatile String refusedId;
    private static volatile String refusal;

    /** The item a purchase is in flight for, so its card reads as busy. */
    public static String buying() { return buying; }

    /** Why the last refused purchase was refused, if it was this item. */
    public static String refusalFor(String id) {
        return id != null && id.equals(refusedId) ? refusal : null;
    }

    /**
     * Buy one shop item. Nothing changes locally before the relay answers; the
     * balance in the answer is the one that now stands.
     */
    public static boolean buy(String id) {
        String token = MojangAuth.token();
        // Returns false when nothing was sent: no token, no id, or a purchase already in flight.
        // True only means the request went out.
        if (token == null || id == null || buying != null) return false;
        buying = id;
        // Clears the last refusal so the new attempt's card shows no stale reason.
        refusedId = null;
        refusal = null;

        String url = MojangAuth.httpBase(ConfigManager.get().relayUrl) + "/shop/buy";
        HttpRequest q = MojangAuth.request(url)
            .timeout(TIMEOUT)
            .header("content-type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(Map.of("token", token, "id", id))))
            .build();
        MojangAuth.http().sendAsync(q, HttpResponse.BodyHandlers.ofString())
            .thenApply(HttpResponse::body)
            .whenComplete((resp, err) -> {
                Bought answer = null;
                // A body that cannot be parsed, like a missing body, leaves answer null and falls
                // into the refusal branch.
                try { answer = resp == null ? null : GSON.fromJson(resp, Bought.class); }
                catch (Exception ignored) { /* a refusal we could not read still reads as one */ }

                if (answer != null && Boolean.TRUE.equals(answer.ok)) {
                    // Success requires ok to be exactly true; a missing or false ok counts as a
                    // refusal.
                    MojangAuth.noteCoins(answer.balance);
                    // Keep the catalogue, uuid and ranked-look flag; take the rest from the answer.
                    Locker was = locker;
                    Locker fresh = new Locker();
                    // The catalogue and uuid carry over from the current locker. If none has
                    // loaded yet, both stay null until the next refresh.
                    fresh.catalogue = was == null ? null : was.catalogue;
                    fresh.uuid = was == null ? null : was.uuid;
                    fresh.rankedLook = was == null ? null : was.rankedLook;
                    fresh.owned = answer.owned;
                    fresh.equipped = answer.equipped;
                    fresh.favourites = answer.favourites;
                    synchronized (Wardrobe.class) {
                        edits++;
                        locker = fresh;
                    }
                    known = true;
                    at = System.currentTimeMillis();
                } else {
                    // A refusal can still report the standing balance, which is passed on when
                    // present.
                    if (answer != null && answer.balance != null) MojangAuth.noteCoins(answer.balance);
                    refusedId = id;
                    // The reason is "" when the relay gave none or the answer was unreadable, so
                    // refusalFor still returns non-null for this id.
                    refusal = answer == null || answer.error == null ? "" : answer.error;
                    CyrilixSpeedrun.LOGGER.debug("Purchase refused: {}", answer == null ? (Object) err : (Object) answer.error);
                }
                // Cleared last in both branches, so once buying() reads null the locker or refusal
                // is already in place.
                buying = null;
            });
        return true;
    }

    private static String enc(String value) {
        // Encodes as a form value, so spaces become '+' and reserved characters are
        // percent-escaped.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
