/*
 * Keeps a client-side cache of the player's chat with other players, fetched from the relay over
 * HTTP. It holds the conversation list (the book) and a per-peer message history, and the UI reads
 * both through plain getters. refresh and open limit network fetches by remembered times, and
 * FETCHING and the loading map stop duplicate requests. say, read and report POST JSON through
 * post and fold the replies back into the cache. take merges lines that arrive over the tunnel.
 * Every change moves stamp so a renderer can poll one number, and arrivals are handed to a single
 * bound consumer.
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** Player conversations: relayed and uuid addressed. */
public final class Chat {

    private static final Gson GSON = new Gson();
    /**
     * Applied only to the POSTs built in post; list and thread fetches go through MojangAuth.get.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);

    /** How often the conversation list is refreshed while the player is around. */
    private static final long TTL_MS = 120_000;

    /** How far Attention may stretch the refresh while the player is away. */
    private static final long AWAY_TTL_MS = 600_000;

    /**
     * Used by refresh until the first book has been taken, so a failing relay is retried every 30
     * seconds rather than after the full TTL.
     */
    private static final long RETRY_MS = 30_000;

    /** One conversation is fetched at most a minute apart. */
    private static final long THREAD_TTL_MS = 60_000;

    /** How long a refusal is worth showing. */
    private static final long ERROR_MS = 6_000;

    /**
     * One row of the conversation list as parsed from the relay's JSON; boxed fields stay null
     * when the answer omits them, hence the zero-defaulting accessors.
     */
    public static final class Thread {
        public String uuid;
        public String name;
        public String label;
        public Integer rating;
        public String rank;
        public boolean placed;
        public Integer level;
        public String background;
        public String last;
        public String from;
        public Long at;
        public Integer unread;

        public int unreadCount() {
            return unread == null ? 0 : unread;
        }

        public long when() {
            return at == null ? 0L : at;
        }
    }

    /**
     * The answer of both /chat and /chat/read; when error is set the whole answer is ignored and
     * the previous book stays.
     */
    public static final class Book {
        public List<Thread> threads;
        public Integer unread;
        public Boolean banned;
        public String bannedText;
        public String error;
    }

    public static final class Message {
        public String from;
        public String body;
        public Long at;

        public long when() {
            return at == null ? 0L : at;
        }
    }

    /**
     * The answer of /chat/thread and /chat/send: the full history with one peer, or an error
     * naming why the relay refused.
     */
    public static final class Conversation {
        public String uuid;
        public List<Message> messages;
        public String error;
    }

    /**
     * Replaced whole by takeBook and never merged, though take and say edit its Thread rows in
     * place.
     */
    private static volatile Book book;

    /**
     * False until the first book is taken; it switches refresh from RETRY_MS to the
     * Attention-based wait.
     */
    private static volatile boolean known;

    /**
     * Time the last list fetch finished, whether it worked or not; zero lets the next refresh
     * through at once.
     */
    private static volatile long at;

    /**
     * Holds a millisecond time rather than a counter; book, conversation, refusal and tunnel
     * updates all set it.
     */
    private static volatile long stamp;

    /**
     * Allows only one /chat fetch in flight; refresh sets it and its completion callback clears
     * it.
     */
    private static final AtomicBoolean FETCHING = new AtomicBoolean();

    /** Conversations read into, by peer. Filled when opened, topped up as lines arrive. */
    private static final Map<String, List<Message>> held = new ConcurrentHashMap<>();

    /** When each conversation was last fetched, so it is not fetched per frame. */
    private static final Map<String, Long> asked = new ConcurrentHashMap<>();

    /** Which peers are being fetched right now. */
    private static final Map<String, Boolean> loading = new ConcurrentHashMap<>();

    /** Why the last send was refused, and when, so the bar can show it once and move on. */
    private static volatile String refusal = "";

    private static volatile long refusedAt;

    /** Bumped on every change, so something following the book knows to redraw. */
    public static long stamp() {
        return stamp;
    }

    private Chat() {}

    /**
     * Returns the relay's list itself, not a copy, so callers see the in-place edits made by take
     * and say.
     */
    public static List<Thread> threads() {
        Book have = book;
        return have == null || have.threads == null ? List.of() : have.threads;
    }

    /** A chat ban, read off the same answer the book comes in on. */
    public static boolean banned() {
        Book have = book;
        return have != null && Boolean.TRUE.equals(have.banned);
    }

    public static String bannedText() {
        Book have = book;
        if (have == null || have.bannedText == null || have.bannedText.isBlank()) {
            // A fixed fallback string, used when the relay sent no ban text.
            return "cyrilix.chat.banned";
        }
        return have.bannedText;
    }

    /** Lines not yet read, across every conversation. */
    public static int unread() {
        Book have = book;
        return have == null || have.unread == null ? 0 : have.unread;
    }

    public static Thread threadWith(String uuid) {
        // The argument and each row's uuid are compared in normalised form; an argument that fails
        // to normalise matches nothing.
        String id = Profiles.normalise(uuid);
        if (id == null) {
            return null;
        }
        for (Thread thread : threads()) {
            if (thread != null && id.equals(Profiles.normalise(thread.uuid))) {
                return thread;
            }
        }
        return null;
    }

    /** What is held for a peer: fetched whole when opened, then grown as lines arrive. */
    public static List<Message> messagesWith(String uuid) {
        String id = Profiles.normalise(uuid);
        if (id == null) {
            return List.of();
        }
        // Held lists are replaced, never changed in place, so a list returned here stays a stable
        // snapshot for the caller.
        List<Message> lines = held.get(id);
        return lines == null ? List.of() : lines;
    }

    /** Why the last exchange was refused, while it is fresh enough to show. */
    public static String refusal() {
        if (refusal.isEmpty()) {
            return "";
        }
        // Example: a refusal set at 1,000 shows until 7,000 and reads as empty from 7,001 on,
        // without being cleared.
        if (System.currentTimeMillis() - refusedAt > ERROR_MS) {
            return "";
        }
        return refusal;
    }

    public static void clearRefusal() {
        refusal = "";
    }

    /** Forget the freshness of the book, so it is re-pulled on the next chance. */
    public static void stale() {
        at = 0L;
    }

    /** Bring the conversation list up to date, no more often than Attention allows. */
    public static void refresh() {
        long now = System.currentTimeMillis();
        // Before any book is known, fetches are at least 30 s apart; after that the gap is what
        // Attention.interval gives for the two TTLs.
        long wait = known ? Attention.interval(TTL_MS, AWAY_TTL_MS) : RETRY_MS;
        if (now - at < wait) {
            return;
        }
        String token = MojangAuth.token();
        // With no token nothing is sent and at is left alone, so the next call checks again
        // straight away.
        if (token == null) {
            return;
        }
        // Only the caller that flips the flag fetches; others return and rely on that fetch's
        // result.
        if (!FETCHING.compareAndSet(false, true)) {
            return;
        }
        String url = MojangAuth.httpBase(ConfigManager.get().relayUrl) + "/chat?t=" + encode(token);
        MojangAuth.get(url)
                .thenApply(body -> GSON.fromJson(body, Book.class))
                .whenComplete((answer, error) -> {
                    // A transport error, a null parse or a relay error all keep the old book.
                    if (error != null || answer == null || answer.error != null) {
                        CyrilixSpeedrun.LOGGER.debug("Could not load chats: {}", error == null ? "empty response" : error.toString());
                    } else {
                        takeBook(answer);
                    }
                    // at is set even on failure, so a broken relay is asked again only after the
                    // wait, not on every call.
                    at = System.currentTimeMillis();
                    FETCHING.set(false);
                });
    }

    /** Fetch a whole conversation, at most once a minute. */
    public static void open(String uuid) {
        String id = Profiles.normalise(uuid);
        if (id == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // A peer never asked counts as 0, so its first open always passes; opened at 10,000, a
        // second open at 50,000 returns because 40,000 < 60,000.
        if (now - asked.getOrDefault(id, 0L) < THREAD_TTL_MS) {
            return;
        }
        // putIfAbsent claims the peer atomically; a second caller finding TRUE returns while the
        // first fetch runs.
        if (Boolean.TRUE.equals(loading.putIfAbsent(id, Boolean.TRUE))) {
            return;
        }
        String token = MojangAuth.token();
        if (token == null) {
            // The claim is released here because no request will run to release it.
            loading.remove(id);
            return;
        }
        String url = MojangAuth.httpBase(ConfigManager.get().relayUrl)
                + "/chat/thread?t=" + encode(token) + "&uuid=" + id;
        MojangAuth.get(url)
                .thenApply(body -> GSON.fromJson(body, Conversation.class))
                .whenComplete((answer, error) -> {
                    if (error == null && answer != null && answer.error == null) {
                        takeConversation(id, answer.messages);
                    }
                    // Set even on failure, so a failed fetch is retried only after a minute.
                    asked.put(id, System.currentTimeMillis());
                    loading.remove(id);
                });
    }

    /**
     * Send a line. The reply carries the whole conversation, including this line, so the held
     * thread is simply replaced with it rather than patched.
     */
    public static void say(String uuid, String body) {
        String id = Profiles.normalise(uuid);
        // Bad ids and blank lines are dropped silently, without setting a refusal.
        if (id == null || body == null || body.isBlank()) {
            return;
        }
        String token = MojangAuth.token();
        if (token == null) {
            return;
        }
        Map<String, Object> payload = new HashMap<>();
        payload.put("token", token);
        payload.put("uuid", id);
        payload.put("body", body);
        post("/chat/send", payload, answer -> {
            Conversation fresh = GSON.fromJson(answer, Conversation.class);
            // A null parse, such as from an empty body, is ignored; a parse exception is logged
            // inside post.
            if (fresh == null) {
                return;
            }
            if (fresh.error != null) {
                // Tell the player why their line went no further, instead of letting it vanish.
                refusal = fresh.error;
                refusedAt = System.currentTimeMillis();
                // Moving stamp makes a follower redraw so the refusal appears.
                stamp = refusedAt;
                return;
            }
            takeConversation(id, fresh.messages);
            // Reflect it in the list too: this line is now the newest with them.
            Thread thread = threadWith(id);
            // When the peer has no row or the reply holds no lines, the list is re-pulled rather
            // than patched; stale zeroes at so refresh passes its time check.
            if (thread != null && fresh.messages != null && !fresh.messages.isEmpty()) {
                Message last = fresh.messages.get(fresh.messages.size() - 1);
                thread.last = last.body;
                thread.from = last.from;
                thread.at = last.at;
            } else {
                stale();
                refresh();
            }
        });
    }

    /** Mark a conversation read; the relay answers with the updated book. */
    public static void read(String uuid) {
        String id = Profiles.normalise(uuid);
        if (id == null) {
            return;
        }
        String token = MojangAuth.token();
        if (token == null) {
            return;
        }
        Map<String, Object> payload = new HashMap<>();
        payload.put("token", token);
        payload.put("uuid", id);
        post("/chat/read", payload, answer -> {
            // The relay's book replaces the held one whole, so unread counts come from the relay,
            // not from local arithmetic.
            Book fresh = GSON.fromJson(answer, Book.class);
            if (fresh != null && fresh.error == null) {
                takeBook(fresh);
            }
        });
    }

    /** File a report about a peer. */
    public static void report(String uuid, String note) {
        String id = Profiles.normalise(uuid);
        if (id == null) {
            return;
        }
        String token = MojangAuth.token();
        if (token == null) {
            return;
        }
        Map<String, Object> payload = new HashMap<>();
        payload.put("token", token);
        payload.put("uuid", id);
        payload.put("note", note == null ? "" : note);
        // The answer is ignored; a failure is only logged by post.
        post("/chat/report", payload, answer -> {});
    }

    /**
     * at is set here too, so a book taken from read also puts off the next periodic refresh.
     */
    private static void takeBook(Book answer) {
        book = answer;
        known = true;
        at = System.currentTimeMillis();
        stamp = at;
    }

    private static void takeConversation(String id, List<Message> messages) {
        // Null messages and null bodies are filtered out, so readers can use body directly; a null
        // list leaves an empty history.
        List<Message> lines = new ArrayList<>();
        if (messages != null) {
            for (Message message : messages) {
                if (message != null && message.body != null) {
                    lines.add(message);
                }
            }
        }
        held.put(id, lines);
        // A send reply counts as a fetch, so it delays the next open fetch for that peer by a
        // minute.
        asked.put(id, System.currentTimeMillis());
        stamp = System.currentTimeMillis();
    }

    /**
     * A line that arrived over the tunnel, not over a fetch. It is put in hand, so the open
     * conversation shows it the moment it lands and the list updates under it.
     */
    static void take(String uuid, String name, String body, long when) {
        String id = Profiles.normalise(uuid);
        if (id == null || body == null || body.isBlank()) {
            return;
        }
        Message message = new Message();
        message.from = id;
        message.body = body;
        message.at = when;
        // Only histories already held are grown; a peer never opened gets the line when open next
        // fetches the whole thread.
        List<Message> lines = held.get(id);
        if (lines != null) {
            // Copy then replace, so a list handed out by messagesWith never changes under its
            // reader.
            List<Message> grown = new ArrayList<>(lines);
            grown.add(message);
            held.put(id, grown);
        }
        Thread thread = threadWith(id);
        if (thread == null) {
            // Someone new, not yet on the list: fetch the proper record rather than guess one.
            stale();
            refresh();
        } else {
            thread.last = body;
            thread.from = id;
            thread.at = when;
            // Both the row's count and the book's total rise by one, e.g. a total of 3 becomes 4.
            thread.unread = thread.unreadCount() + 1;
            Book have = book;
            if (have != null) {
                have.unread = unread() + 1;
            }
        }
        stamp = System.currentTimeMillis();
        // Hand it to whoever is showing chat, so it can tell the player.
        SINK.accept(new Arrival(id, name == null ? "" : name, body, when));
    }

    /** Something worth telling the player: who, and what was said. */
    public record Arrival(String uuid, String name, String body, long at) {}

    /**
     * Starts as a no-op so take can always call it; bindArrivals ignores null, so it never becomes
     * null.
     */
    private static volatile Consumer<Arrival> SINK = arrival -> {};

    public static void bindArrivals(Consumer<Arrival> sink) {
        if (sink != null) {
            SINK = sink;
        }
    }

    /**
     * Sends the payload as a JSON POST to the relay path, then calls onAnswer asynchronously with
     * the body. A transport failure or null body is only logged. Any exception thrown by onAnswer,
     * including a Gson parse error, is logged and dropped.
     */
    private static void post(String path, Map<String, Object> payload, Consumer<String> onAnswer) {
        String url = MojangAuth.httpBase(ConfigManager.get().relayUrl) + path;
        HttpRequest request = MojangAuth.request(url)
                .timeout(TIMEOUT)
                .header("content-type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(payload)))
                .build();
        MojangAuth.http().sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(HttpResponse::body)
                .whenComplete((answer, error) -> {
                    if (error != null || answer == null) {
                        CyrilixSpeedrun.LOGGER.debug("Chat request failed", error);
                        return;
                    }
                    try {
                        onAnswer.accept(answer);
                    } catch (Exception e) {
                        // An answer that does not parse is dropped, but logged.
                        CyrilixSpeedrun.LOGGER.debug("Chat answer could not be handled", e);
                    }
                });
    }

    /**
     * Query-string encoding of the token in UTF-8.
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
