/*
 * The ranked side of the relay: the ladder config, profiles, leaderboards, the player's own
 * collection, and the hosted solo race (start, leave the queue, give up, rejoin). One-off calls
 * answer through the two callbacks they are given; the config and the speed titles are also kept
 * here, so the rank drawing code can read them at once.
 */
package com.cyrilix.speedrun.p2p;

import com.google.gson.Gson;
import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.game.Difficulty;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public final class RankedApi {
    private RankedApi() {}

    private static final Gson GSON = new Gson();
    private static final Duration TIMEOUT = Duration.ofSeconds(15);
    private static final String UNREACHABLE = "Couldn't reach the server.";

    /** The ladder and limits the relay runs with. */
    public static final class Config {
        /** Lowest rank first. */
        public Rank[] ranks;
        public int bioMax;
        /** The seed of the set-seed solo race, or null when there is none. */
        public String setSeed;
        /** The set-seed target per band id. */
        public Map<String, String> setSeedItems;
        /** How long a dropped solo race can be rejoined, in ms. */
        public Long hostedRejoinMs;
        public String error;
    }

    public static final class Rank {
        public String id;
        public String name;
        /** "#RRGGBB". */
        public String color;
        /** The rating the rank starts at. */
        public Integer min;
    }

    public static final class Board {
        public Row[] rows;
        public String error;
    }

    /** One place on a board; a board fills only the fields it has. */
    public static final class Row {
        public int place;
        public String uuid;
        public String name;
        /** The replay id of the run, "" when it has none yet. */
        public String replay;
        public String background;
        public String itemId;
        public String emblem;
        public String rank;
        public Boolean placed;
        public String speedTitle;
        public boolean speedKing;
        public String label;
        public Integer centis;
        public Integer seconds;
        public Integer rating;
        public Long value;
    }

    /** One entry of a collection: an item and how the player did on it. */
    public static final class Found {
        public String id;
        public Integer finishes;
        /** Best time, in hundredths of a second (its readers show it with Time.formatPrecise). */
        public Integer best;
    }

    public static final class Collected {
        public Found[] entries;
        public String error;
    }

    /** Where to race, or why not yet. */
    public static final class HostedTicket {
        public String match;
        public String host;
        public int port;
        public String band;
        /** "solo", "ranked" or "public". */
        public String kind;
        public Boolean ranked;
        public String opponent;
        public String opponentUuid;
        public boolean setSeed;
        /** Waiting in the solo queue, at position. */
        public boolean queued;
        public int position;
        /** Already in a race, which can be rejoined. */
        public boolean racing;
        public String error;
        /** The verdict of a race that ended while we were away. */
        public Missed result;
        /** Nothing left to rejoin or report. */
        public Boolean over;

        public boolean isMatch() { return "ranked".equals(kind) || "public".equals(kind); }
    }

    /** A match that ended while the player was gone. */
    public static final class Missed {
        public RelayConnection.Frame verdict;
        public String band;
        public boolean ranked;
        public String opponent;
        public String opponentUuid;
        public String match;
        public String itemId;
        public MissedStanding standing;
        public MissedXp xp;
    }

    public static final class MissedStanding {
        public MojangAuth.Profile profile;
        public Integer delta;
        public Before before;
    }

    public static final class MissedXp {
        public RelayConnection.Xp xp;
        public Before before;
    }

    /** Where the player stood before the match. */
    public static final class Before {
        public Integer rating;
        public String rank;
        public Integer level;
        public Integer into;
        public Integer need;
    }

    // ── Config ──────────────────────────────────────────────

    private static final long CONFIG_TTL_MS = 300_000;
    private static volatile Config config;
    private static volatile long configAt;

    /** The last config heard, or null. */
    public static Config cachedConfig() { return config; }

    /** Loads the config, or answers from the held one while it is fresh. */
    public static void loadConfig(Consumer<Config> onOk, Consumer<String> onFailed) {
        Config held = config;
        if (held != null && System.currentTimeMillis() - configAt < CONFIG_TTL_MS) {
            onOk.accept(held);
            return;
        }
        fetch(withToken("/ranked/config"), Config.class, c -> {
            config = c;
            configAt = System.currentTimeMillis();
            onOk.accept(c);
        }, onFailed, true);
    }

    /** How long a dropped solo race can be rejoined; two minutes unless the relay says. */
    public static long hostedRejoinMs() {
        Config c = config;
        return c != null && c.hostedRejoinMs != null && c.hostedRejoinMs > 0 ? c.hostedRejoinMs : 120_000L;
    }

    // ── Profiles and speed titles ───────────────────────────

    /** Our own profile; it replaces the one MojangAuth holds. */
    public static void loadProfile(Consumer<MojangAuth.Profile> onOk, Consumer<String> onFailed) {
        if (MojangAuth.token() == null) {
            onFailed.accept("Sign in first.");
            return;
        }
        fetch(withToken("/ranked/profile"), MojangAuth.Profile.class, p -> {
            MojangAuth.updateProfile(p);
            noteProfile(p);
            onOk.accept(p);
        }, onFailed, true);
    }

    /** Another player's profile, by their Minecraft name. */
    public static void loadProfileOf(String name, Consumer<MojangAuth.Profile> onOk, Consumer<String> onFailed) {
        if (name == null || name.isBlank()) {
            onFailed.accept("No such player.");
            return;
        }
        fetch(withToken("/ranked/profile?name=" + enc(name.trim())), MojangAuth.Profile.class, p -> {
            noteProfile(p);
            onOk.accept(p);
        }, onFailed, true);
    }

    /** Speed titles by normalised uuid; replaced whole. */
    private static volatile Map<String, String> titles = Map.of();

    /** The speed title the player holds, or null. */
    public static String speedTitle(String uuid) {
        String u = Profiles.normalise(uuid);
        return u == null ? null : titles.get(u);
    }

    /** Every title holder, as the relay lists them; anyone missing holds none. */
    public static void noteSpeedTitles(Map<String, String> byUuid) {
        Map<String, String> fresh = new HashMap<>();
        byUuid.forEach((uuid, title) -> {
            String u = Profiles.normalise(uuid);
            if (u != null && title != null && !title.isBlank()) fresh.put(u, title);
        });
        titles = Map.copyOf(fresh);
    }

    /** Only the king is known: the one title left standing. A null uuid means no king. */
    public static void noteSpeedKing(String uuid) {
        String u = Profiles.normalise(uuid);
        titles = u == null ? Map.of() : Map.of(u, "speed_king");
    }

    /** A profile says what title its player holds now. */
    public static void noteProfile(MojangAuth.Profile profile) {
        String u = profile == null ? null : Profiles.normalise(profile.uuid);
        if (u == null) return;
        Map<String, String> fresh = new HashMap<>(titles);
        if (profile.speedTitle != null && !profile.speedTitle.isBlank()) fresh.put(u, profile.speedTitle);
        else if (profile.speedKing) fresh.put(u, "speed_king");
        else fresh.remove(u);
        titles = Map.copyOf(fresh);
    }

    /** A failure callback that only writes the reason to the log. */
    public static Consumer<String> logging(String what) {
        return reason -> CyrilixSpeedrun.LOGGER.info("{}: {}", what, reason);
    }

    // ── Collection and boards ───────────────────────────────

    /** Our own collection; the answer is handed on whole, refusal included. */
    public static void collection(Consumer<Collected> onOk, Consumer<String> onFailed) {
        if (MojangAuth.token() == null) {
            onFailed.accept("Sign in first.");
            return;
        }
        fetch(withToken("/collection"), Collected.class, onOk, onFailed, false);
    }

    public static void itemBoard(String itemId, Consumer<Board> onOk, Consumer<String> onFailed) {
        board("item&item=" + enc(itemId == null ? "" : itemId), onOk, onFailed);
    }

    public static void bandBoard(Difficulty band, Consumer<Board> onOk, Consumer<String> onFailed) {
        board("band&band=" + band.id(), onOk, onFailed);
    }

    public static void seedBoard(Difficulty band, Consumer<Board> onOk, Consumer<String> onFailed) {
        board("seed&band=" + band.id(), onOk, onFailed);
    }

    public static void ratingBoard(Consumer<Board> onOk, Consumer<String> onFailed) {
        board("rating", onOk, onFailed);
    }

    /** A board of player totals: xp, wins, streak, best_streak or playtime. */
    public static void playerBoard(String boardId, Consumer<Board> onOk, Consumer<String> onFailed) {
        board(enc(boardId == null ? "" : boardId), onOk, onFailed);
    }

    private static void board(String query, Consumer<Board> onOk, Consumer<String> onFailed) {
        fetch(withToken("/leaderboard?board=" + query), Board.class, onOk, onFailed, true);
    }

    // ── Hosted solo race ────────────────────────────────────

    /** Asks for a solo race; the ticket may say queued, racing, refused, or where to go. */
    public static void startHostedSolo(Difficulty band, boolean setSeed, boolean pity,
                                       Consumer<HostedTicket> onOk, Consumer<String> onFailed) {
        Map<String, Object> body = new HashMap<>();
        body.put("band", band.id());
        body.put("setSeed", setSeed);
        body.put("pity", pity);
        post("/hosted/solo", body, onOk, onFailed);
    }

    /** Leaves the solo queue. */
    public static void leaveHostedQueue() {
        post("/hosted/leave", new HashMap<>(), t -> {}, logging("Could not leave the queue"));
    }

    /** Gives up the race under way. */
    public static void hostedGiveUp() {
        post("/hosted/giveup", new HashMap<>(), t -> {}, logging("Could not give up the race"));
    }

    /** A fresh ticket to the race, or its result when it ended meanwhile. */
    public static void hostedRejoin(String match, Consumer<HostedTicket> onOk, Consumer<String> onFailed) {
        Map<String, Object> body = new HashMap<>();
        body.put("match", match == null ? "" : match);
        post("/hosted/rejoin", body, onOk, onFailed);
    }

    // ── Plumbing ────────────────────────────────────────────

    /** The relay url for a path, with the token when signed in. */
    private static String withToken(String path) {
        String token = MojangAuth.token();
        String url = MojangAuth.httpBase(ConfigManager.get().relayUrl) + path;
        return token == null ? url : url + (path.contains("?") ? "&" : "?") + "t=" + enc(token);
    }

    /**
     * GETs and parses. With refuse set, an answer carrying an error goes to onFailed; without it,
     * the caller reads the error itself.
     */
    private static <T> void fetch(String url, Class<T> type, Consumer<T> onOk, Consumer<String> onFailed, boolean refuse) {
        answer(MojangAuth.get(url).thenApply(body -> GSON.fromJson(body, type)), onOk, onFailed, refuse);
    }

    /** POSTs with the token in the body; the ticket goes to onOk even when it carries an error. */
    private static void post(String path, Map<String, Object> body, Consumer<HostedTicket> onOk, Consumer<String> onFailed) {
        String token = MojangAuth.token();
        if (token == null) {
            onFailed.accept("Sign in first.");
            return;
        }
        body.put("token", token);
        HttpRequest request = MojangAuth.request(MojangAuth.httpBase(ConfigManager.get().relayUrl) + path)
                .timeout(TIMEOUT)
                .header("content-type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        answer(MojangAuth.http().sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> GSON.fromJson(response.body(), HostedTicket.class)), onOk, onFailed, false);
    }

    private static <T> void answer(CompletableFuture<T> call, Consumer<T> onOk, Consumer<String> onFailed, boolean refuse) {
        call.whenComplete((got, err) -> {
            if (err != null || got == null) {
                CyrilixSpeedrun.LOGGER.info("Ranked request failed: {}", err == null ? "empty response" : err.toString());
                onFailed.accept(UNREACHABLE);
                return;
            }
            String refused = refuse ? errorOf(got) : null;
            if (refused != null) onFailed.accept(refused);
            else onOk.accept(got);
        });
    }

    private static String errorOf(Object got) {
        if (got instanceof Config c) return c.error;
        if (got instanceof Board b) return b.error;
        if (got instanceof MojangAuth.Profile p) return p.error;
        return null;
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
