/*
 * Keeps a process-wide cache of the achievement book read from the relay, the unclaimed-reward
 * count and the names of hidden achievements, all in static volatile or concurrent fields that
 * HTTP completion callbacks write and callers read. refresh re-reads the book on a timer that
 * depends on window focus, accept applies pushed frames and forwards each earned entry to the sink
 * set by bindDone, and claim posts one node claim. Markers in an in-flight set, keyed as id:index,
 * connect claim to claimed; a book showing the node claimed or a refused reply clears them. Every
 * change bumps stamp so screens know to repaint.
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Achievements: the full catalog plus what this player has earned, and the action to claim a node.
 * The book is read from the relay; newly earned achievements arrive as pushed frames and are handed
 * to the bound sink so the grid can celebrate them.
 */
public final class Achievements {
    private Achievements() {}

    private static final Gson GSON = new Gson();
    /**
     * Only the claim POST sets this timeout; the book read in refresh does not.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10L);

    /** The whole reply: every achievement plus the player's road. */
    public static final class Book {
        public Entry[] achievements;
        public Road[] road;
        public Integer level;
        public Integer unclaimed;
        public String error;
    }

    /** One achievement and its nodes. */
    public static final class Entry {
        public String id;
        public Boolean hidden;
        public Node[] nodes;
        public Long progress;
        public String name;
        public String desc;
    }

    /** One node of an achievement. */
    public static final class Node {
        public Long target;
        public Integer pay;
        public String rarity;
        public Boolean done;
        public Boolean claimed;
        public String[] grants;
    }

    /** One road step. */
    public static final class Road {
        public Integer level;
        public Integer coins;
        public String[] unlocks;
        public Soon[] soon;
    }

    /** An upcoming unlock on the road. */
    public static final class Soon {
        public String set;
        public String kind;
    }

    /** A pushed frame: the unclaimed count and any just-earned achievements. */
    public static final class Frame {
        public Integer unclaimed;
        public Done[] done;
    }

    /** One just-earned achievement node. */
    public static final class Done {
        public String id;
        public Integer node;
        public Boolean hidden;
        public String rarity;
        public Integer nodes;
        public String name;
        public String desc;
        public String sound;
    }

    /** The central's answer to a claim. */
    public static final class Claimed {
        public Boolean ok;
        public Integer balance;
        public String[] granted;
        public Integer unclaimed;
        public String error;
    }

    /**
     * The last book that passed the checks in refresh; null until the first good read, and a
     * failed read never clears it.
     */
    private static volatile Book book;
    /**
     * False until a good read lands; while false, refresh retries every 30 seconds instead of
     * using the watched or background interval.
     */
    private static volatile boolean known;
    /**
     * Time of the last finished read, good or failed; stale() zeroes it so the next refresh passes
     * the age check.
     */
    private static volatile long at;
    /** Set by stale() so a read already in flight leaves at zeroed when it finishes. */
    private static volatile boolean staled;
    private static volatile long stamp;
    /**
     * Keeps at most one book read out at a time; the read's callback clears it.
     */
    private static final AtomicBoolean FETCHING = new AtomicBoolean();
    /**
     * Set from the book, from frames and from claim replies, and lowered by one for each sent
     * claim, so it can differ from the relay until the next read.
     */
    private static volatile int unclaimed;

    /** Nodes whose claim has been sent; a marker clears once the book reports the node claimed or the
        claim is refused, and keeps a second click from sending the claim again. */
    private static final Set<String> CLAIMING = ConcurrentHashMap.newKeySet();

    public static boolean known() {
        return known;
    }

    public static Book book() {
        return book;
    }

    /** When the book or the counts last changed, so open screens can repaint. */
    public static long stamp() {
        return stamp;
    }

    /** Rewards waiting to be claimed, never negative. */
    public static int unclaimed() {
        return Math.max(0, unclaimed);
    }

    // Names and lines of hidden achievements, keyed by id, learned from the book and from pushed frames.
    private static final Map<String, String[]> SECRETS = new ConcurrentHashMap<>();
    /** The learned name of a hidden achievement, or null. */
    public static String secretName(String id) {
        // Index 0 holds the name and index 1 the line, in the order learn stores them.
        String[] v = id == null ? null : SECRETS.get(id);
        return v == null ? null : v[0];
    }

    /** The learned line of a hidden achievement, or null. */
    public static String secretLine(String id) {
        String[] v = id == null ? null : SECRETS.get(id);
        return v == null ? null : v[1];
    }

    public static boolean isSecret(String id) {
        return id != null && SECRETS.containsKey(id);
    }

    private static void learn(String id, Boolean hidden, String name, String lore) {
        if (id == null) return;
        // Only hidden entries with a non-blank name are kept, and a missing line becomes empty, so
        // secretLine never returns null for a known id; later calls overwrite earlier ones.
        if (Boolean.TRUE.equals(hidden) && name != null && !name.isBlank()) SECRETS.put(id, new String[] {name, lore == null ? "" : lore});
    }

    /**
     * Has this node been claimed, or is a claim for it in flight? The node's own {@code claimed} flag
     * is checked first, then the in-flight set.
     */
    public static boolean claimed(String id, int index, Node node) {
        if (node != null && Boolean.TRUE.equals(node.claimed)) return true;
        // The key must match the id:index form that claim adds, or a pending claim would show as
        // unclaimed.
        return CLAIMING.contains(id + ":" + index);
    }

    /** Forget the book's age so the next refresh reads a fresh one. */
    public static void stale() {
        staled = true;
        at = 0;
    }

    /** Read the book when it is stale: every five minutes watched, every half hour tabbed out, every 30 seconds until first read. */
    public static void refresh() {
        long now = System.currentTimeMillis();
        // Example: once known and with the window active, a read that finished four minutes ago is
        // still fresh; with the window unfocused it stays fresh for 30 minutes.
        long ttl = known ? Attention.interval(5 * 60_000L, 30 * 60_000L) : 30_000L;
        if (now - at < ttl) return;
        String token = MojangAuth.token();
        // Without a token nothing is sent and at is left as it was, so the next call tries again.
        if (token == null) return;
        if (!FETCHING.compareAndSet(false, true)) return;
        staled = false;
        String url = MojangAuth.httpBase(ConfigManager.get().relayUrl) + "/achievements?t="
                + URLEncoder.encode(token, StandardCharsets.UTF_8);
        MojangAuth.get(url).thenApply(body -> GSON.fromJson(body, Book.class)).whenComplete((b, ex) -> {
            // A reply with an error field or without an achievements array counts as failed and
            // leaves the previous book in place.
            if (ex == null && b != null && b.error == null && b.achievements != null) {
                book = b;
                known = true;
                for (Entry e : b.achievements) if (e != null) {
                    learn(e.id, e.hidden, e.name, e.desc);
                    // the book is authoritative: a marker past a node the book calls claimed is spent
                    if (e.nodes != null) for (int i = 0; i < e.nodes.length; i++)
                        if (e.nodes[i] != null && Boolean.TRUE.equals(e.nodes[i].claimed)) CLAIMING.remove(e.id + ":" + i);
                }
                if (b.unclaimed != null) unclaimed = b.unclaimed;
                // Notice only once the book can actually answer.
                stamp = System.currentTimeMillis();
            } else {
                CyrilixSpeedrun.LOGGER.debug("Could not read achievements", ex);
            }
            // Set after failures too, so a failed read waits a full interval (30 seconds before
            // the first success) instead of being retried on every call; a stale() during the read
            // keeps it zeroed.
            at = staled ? 0 : System.currentTimeMillis();
            // Cleared only after at is updated, so the next refresh measures age from this read.
            FETCHING.set(false);
        });
    }

    // Where pushed achievements are delivered.
    private static volatile Consumer<Done> SINK = d -> {};

    /** Bind where pushed achievements are delivered. */
    public static void bindDone(Consumer<Done> sink) {
        // A null sink is ignored, so SINK is never null and accept can call it without a check.
        if (sink != null) SINK = sink;
    }

    /**
     * Apply a frame the central pushed: update the unclaimed count and hand any just-earned
     * achievements to the bound sink.
     */
    public static void accept(Frame f) {
        if (f == null) return;
        if (f.unclaimed != null) unclaimed = f.unclaimed;
        if (f.done != null && f.done.length > 0) {
            // Earned achievements change the book, so its age is dropped and the next refresh
            // reads it again.
            stale();
            // Entries without an id are neither learned nor delivered.
            for (Done d : f.done) if (d != null && d.id != null) {
                learn(d.id, d.hidden, d.name, d.desc);
                // The sink runs synchronously on the thread that called accept.
                SINK.accept(d);
            }
        }
        // Set even when a frame carries nothing, so every frame prompts a repaint.
        stamp = System.currentTimeMillis();
    }

    /**
     * Claim one node. Returns false when the claim was not sent: no token, a click too soon after the
     * last one, or a claim for this node already in flight.
     */
    public static boolean claim(String id, int index) {
        String token = MojangAuth.token();
        if (token == null || id == null) return false;
        // Clicks that come too fast after the last claim are ignored.
        long now = System.currentTimeMillis();
        // The gap is checked before the in-flight set, and lastClaimAt is set only after the
        // marker is added, so a refused duplicate click does not restart the 400 ms window.
        if (now - lastClaimAt < CLAIM_GAP_MS) return false;
        String key = id + ":" + index;
        if (!CLAIMING.add(key)) return false; // already on its way
        lastClaimAt = now;
        // Count it off at once; the book re-read that follows carries the truth.
        unclaimed = Math.max(0, unclaimed - 1);
        stamp = System.currentTimeMillis();
        // LinkedHashMap keeps the JSON keys in the order token, id, node.
        Map<String, Object> body = new java.util.LinkedHashMap<>();
        body.put("token", token);
        body.put("id", id);
        body.put("node", index);
        String url = MojangAuth.httpBase(ConfigManager.get().relayUrl) + "/achievements/claim";
        HttpRequest req = MojangAuth.request(url).timeout(TIMEOUT)
                .header("content-type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body))).build();
        MojangAuth.http().sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenApply(HttpResponse::body).whenComplete((text, ex) -> {
            Claimed c = null;
            // A body that does not parse leaves c null, so it is handled as a refusal, the same as
            // a failed request.
            try { c = text == null ? null : GSON.fromJson(text, Claimed.class); } catch (Exception ignored) {}
            if (c != null && Boolean.TRUE.equals(c.ok)) {
                MojangAuth.noteCoins(c.balance);
                if (c.unclaimed != null) unclaimed = c.unclaimed;
                // Any granted entries also mark Wardrobe stale.
                if (c.granted != null && c.granted.length > 0) Wardrobe.stale();
            } else {
                CLAIMING.remove(key); // refused: the node was never taken, so let it be tried again
                CyrilixSpeedrun.LOGGER.debug("Claim refused: {}", c == null ? ex : c.error);
            }
            // The book is re-read on the next refresh whether or not the claim succeeded, and that
            // read also settles the count lowered above.
            stale();
            stamp = System.currentTimeMillis();
        });
        // True means only that the request was sent; the outcome arrives in the callback.
        return true;
    }

    // When the last claim was sent, so clicks that come too fast can be rejected.
    private static volatile long lastClaimAt;
    /**
     * Example: a click 300 ms after the last sent claim returns false, while one at 400 ms goes
     * through.
     */
    private static final long CLAIM_GAP_MS = 400;

}
