/*
 * Holds the player's inbox as the relay last sent it, by fetch or by a hub push, and sends the
 * player's changes back: read, drop and the answer to the welcome. Changes show at once here and
 * the relay's answer, the whole inbox again, then replaces them. A failed or refused answer keeps
 * what is held. stamp changes with every change, so the screen knows to rebuild.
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public final class Inbox {
    private Inbox() {}

    /** The inbox as the relay sends it, newest first. */
    public static final class Book {
        public List<Line> lines;
        public String error;
    }

    /** One notice. The relay names these fields in snake_case. */
    public static final class Line {
        /** Positive for the relay's rows; the screen uses negative ids for its own cards. */
        public long id;
        public String kind;
        public String actor_uuid;
        public String actor_name;
        /** Epoch ms. */
        public long created_at;
        /** Epoch ms, 0 while unread. */
        public long read_at;
        public String title;
        public String body;
        /** What the line points at, e.g. "id:node" for an achievement or an item id. */
        public String ref;

        public boolean unread() { return read_at == 0; }
    }

    private static final Gson GSON = new Gson();
    private static final Duration TIMEOUT = Duration.ofSeconds(15);
    private static final long TTL_MS = 120_000;
    private static final long AWAY_TTL_MS = 600_000;
    private static final long RETRY_MS = 30_000;

    /** Never null; replaced whole, never changed in place. */
    private static volatile List<Line> lines = List.of();
    private static volatile boolean known;
    private static volatile long at;
    private static volatile long stamp;
    private static final AtomicBoolean FETCHING = new AtomicBoolean();

    /** Welcomes answered here, hidden at once and for the rest of the run. */
    private static final Set<Long> ANSWERED = ConcurrentHashMap.newKeySet();

    public static long stamp() { return stamp; }

    /** Whether an inbox has been heard yet, as opposed to heard and found empty. */
    public static boolean known() { return known; }

    public static List<Line> lines() { return lines; }

    public static boolean answered(long id) { return ANSWERED.contains(id); }

    public static int unread() {
        int n = 0;
        for (Line line : lines) if (line != null && line.unread() && !hiddenWelcome(line)) n++;
        return n;
    }

    /** The welcome still waiting for an answer, or null. */
    public static Line welcome() {
        for (Line line : lines) if (line != null && "welcome".equals(line.kind) && !ANSWERED.contains(line.id)) return line;
        return null;
    }

    private static boolean hiddenWelcome(Line line) {
        return "welcome".equals(line.kind) && ANSWERED.contains(line.id);
    }

    /** The next refresh asks the relay, whatever the time. */
    public static void stale() { at = 0L; }

    /** Asks the relay again once the held inbox is old enough. */
    public static void refresh() {
        long now = System.currentTimeMillis();
        long wait = known ? Attention.interval(TTL_MS, AWAY_TTL_MS) : RETRY_MS;
        if (now - at < wait) return;
        String token = MojangAuth.token();
        if (token == null || !FETCHING.compareAndSet(false, true)) return;
        long asked = ASKED.incrementAndGet();
        MojangAuth.get(base() + "/inbox?t=" + URLEncoder.encode(token, StandardCharsets.UTF_8))
                .thenApply(body -> GSON.fromJson(body, Book.class))
                .whenComplete((answer, err) -> {
                    if (err != null || answer == null || answer.error != null) {
                        CyrilixSpeedrun.LOGGER.debug("Could not load the inbox: {}",
                                err != null ? err.toString() : answer == null ? "empty response" : answer.error);
                    } else {
                        take(asked, answer);
                    }
                    at = System.currentTimeMillis();
                    FETCHING.set(false);
                });
    }

    /** Starts as a no-op so take can always call it; bindArrivals ignores null. */
    private static volatile Consumer<Line> SINK = line -> {};

    /** Where unread lines go that were not in the inbox held before, once one is known. */
    public static void bindArrivals(Consumer<Line> sink) {
        if (sink != null) SINK = sink;
    }

    /** Numbers each request, so an answer older than one already taken is dropped. */
    private static final AtomicLong ASKED = new AtomicLong();
    private static long taken;

    private static synchronized void take(long asked, Book answer) {
        if (asked < taken) return;
        taken = asked;
        take(answer);
    }

    /** Takes a whole inbox, from a fetch, an answer or the hub. */
    static synchronized void take(Book answer) {
        List<Line> fresh = new ArrayList<>();
        if (answer.lines != null) for (Line line : answer.lines) if (line != null) fresh.add(line);
        if (known) {
            Set<Long> held = new HashSet<>();
            for (Line line : lines) held.add(line.id);
            for (Line line : fresh) if (line.unread() && !held.contains(line.id)) SINK.accept(line);
        }
        lines = List.copyOf(fresh);
        known = true;
        at = System.currentTimeMillis();
        stamp = at;
    }

    public static void read(long id) { read(List.of(id)); }

    public static void read(List<Long> ids) {
        if (ids == null || ids.isEmpty()) return;
        long now = System.currentTimeMillis();
        for (Line line : lines) if (line != null && line.unread() && ids.contains(line.id)) line.read_at = now;
        stamp = now;
        post("/inbox/read", "ids", ids);
    }

    public static void drop(long id) { drop(List.of(id)); }

    public static void drop(List<Long> ids) {
        if (ids == null || ids.isEmpty()) return;
        List<Line> kept = new ArrayList<>();
        for (Line line : lines) if (line != null && !ids.contains(line.id)) kept.add(line);
        lines = List.copyOf(kept);
        stamp = System.currentTimeMillis();
        post("/inbox/drop", "ids", ids);
    }

    /** The welcome was answered, either way; it is not shown again. */
    public static void answerWelcome(long id) {
        ANSWERED.add(id);
        stamp = System.currentTimeMillis();
        post("/inbox/welcome", "id", id);
    }

    private static void post(String path, String key, Object value) {
        String token = MojangAuth.token();
        if (token == null) return;
        long asked = ASKED.incrementAndGet();
        Map<String, Object> body = new HashMap<>();
        body.put("token", token);
        body.put(key, value);
        HttpRequest request = MojangAuth.request(base() + path)
                .timeout(TIMEOUT)
                .header("content-type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        MojangAuth.http().sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> GSON.fromJson(response.body(), Book.class))
                .whenComplete((answer, err) -> {
                    // The change already shows here; a failed answer only leaves it unconfirmed.
                    if (err == null && answer != null && answer.error == null && answer.lines != null) take(asked, answer);
                    else CyrilixSpeedrun.LOGGER.debug("Inbox change not confirmed: {}",
                            err != null ? err.toString() : answer == null ? "empty response" : answer.error);
                });
    }

    private static String base() {
        return MojangAuth.httpBase(ConfigManager.get().relayUrl);
    }
}
