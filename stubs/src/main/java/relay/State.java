// Stand-in for the mod's relay server: the players, sign-in and the HTTP paths, answered from memory.
package relay;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class State {
    static final int BIO_MAX = 180;
    static final Set<String> BANDS = Set.of("easy", "medium", "hard", "extreme");
    private static final Set<String> REASONS = Set.of("cheating", "chat", "other", "boosting");
    private static final Set<String> BOARDS = Set.of("rating", "xp", "wins", "streak", "best_streak", "playtime",
            "item", "band", "seed");
    private static final Object[][] RANKS = {{"coal", "Coal", "#4A4A4A", 0}, {"copper", "Copper", "#D9804F", 800},
            {"iron", "Iron", "#D8D8D8", 1000}, {"gold", "Gold", "#FCDB4A", 1200}, {"emerald", "Emerald", "#3FD07A", 1400},
            {"diamond", "Diamond", "#5DECF5", 1600}, {"netherite", "Netherite", "#6B5B5E", 1800},
            {"grand_champion", "Grand Champion", "#FF5555", 2000}};

    final Set<String> refused = new HashSet<>();
    final Map<String, User> tokens = new HashMap<>();
    final Map<String, User> byUuid = new LinkedHashMap<>();
    final Map<String, User> byName = new HashMap<>();
    private final Set<String> nonces = new HashSet<>();
    private final Map<String, List<Msg>> chats = new HashMap<>();
    private final List<Map<String, Object>> reports = new ArrayList<>();
    final SecureRandom random = new SecureRandom();
    final Live live;
    final Coins coins = new Coins(this);
    final Replays replays = new Replays();
    private long lineIds;

    State(String raceHost, int racePort) {
        live = new Live(this, raceHost, racePort);
    }

    record Reply(int status, Object body) {}

    record Msg(String from, String body, long at) {}

    /** A refusal: its status and the error text the client shows. */
    static final class No extends RuntimeException {
        final int status;

        No(int status, String error) {
            super(error, null, false, false);
            this.status = status;
        }
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) out.put((String) kv[i], kv[i + 1]);
        return out;
    }

    static String str(JsonObject b, String key) {
        JsonElement e = b == null ? null : b.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static long now() {
        return System.currentTimeMillis();
    }

    String hex(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        return HexFormat.of().formatHex(raw);
    }

    static User need(User me) {
        if (me == null) throw new No(401, "Sign in first.");
        return me;
    }

    User user(String uuid) {
        User u = uuid == null ? null : byUuid.get(uuid.replace("-", "").toLowerCase(Locale.ROOT));
        if (u == null) throw new No(404, "No such player.");
        return u;
    }

    Reply http(String method, String path, Map<String, String> q, String bearer, JsonObject b) {
        User me = tokens.get("POST".equals(method) ? str(b, "token") : bearer);
        try {
            Object out = route(method + " " + path, q, b, me);
            return out == null ? new Reply(404, m("error", "not found")) : new Reply(200, out);
        } catch (No no) {
            return new Reply(no.status, m("error", no.getMessage()));
        }
    }

    private Object route(String route, Map<String, String> q, JsonObject b, User me) {
        return switch (route) {
            case "GET /auth/challenge" -> {
                String nonce = hex(16);
                nonces.add(nonce);
                yield m("nonce", nonce);
            }
            case "POST /auth/verify" -> verify(b);
            case "POST /presence" -> {
                User u = need(me);
                boolean was = u.online();
                u.present = "online".equals(str(b, "state"));
                if (was != u.online()) live.presence(u);
                yield m("online", online(), "speedTitles", Map.of());
            }
            case "GET /online" -> m("online", online(),
                    "discord", byUuid.values().stream().filter(u -> u.discordLinked).count());
            case "GET /social" -> book(need(me));
            case "POST /social/act" -> act(need(me), str(b, "action"), user(str(b, "uuid")));
            case "GET /social/search" -> search(need(me), q.getOrDefault("q", "").toLowerCase(Locale.ROOT));
            case "GET /profile" -> profile(user(q.get("uuid")), me);
            case "GET /ranked/profile" -> {
                if (!q.containsKey("name")) yield profile(need(me), me);
                User u = byName.get(q.get("name").toLowerCase(Locale.ROOT));
                if (u == null) throw new No(404, "No such player.");
                yield profile(u, me);
            }
            case "POST /profile/save" -> save(need(me), b);
            case "GET /chat" -> chatBook(need(me));
            case "GET /chat/thread" -> conversation(need(me), user(q.get("uuid")));
            case "POST /chat/send" -> say(need(me), user(str(b, "uuid")), str(b, "body"));
            case "POST /chat/read" -> {
                need(me).chatRead.put(user(str(b, "uuid")).uuid, now());
                yield chatBook(me);
            }
            case "POST /chat/report" -> report(need(me), "player:" + user(str(b, "uuid")).uuid, "chat", str(b, "note"));
            case "POST /report" -> {
                need(me);
                if (!live.known(str(b, "match"))) throw new No(404, "No such match.");
                yield report(me, "match:" + str(b, "match"), str(b, "reason"), str(b, "note"));
            }
            case "POST /report/player" -> {
                User them = user(str(b, "uuid"));
                if (them == need(me)) throw new No(400, "You can't report yourself.");
                yield report(me, "player:" + them.uuid, str(b, "reason"), str(b, "note"));
            }
            case "GET /inbox" -> inboxBook(need(me));
            case "POST /inbox/read", "POST /inbox/drop", "POST /inbox/welcome" -> {
                Set<Long> ids = new HashSet<>();
                if (b.has("id")) ids.add(b.get("id").getAsLong());
                if (b.has("ids")) b.getAsJsonArray("ids").forEach(e -> ids.add(e.getAsLong()));
                if (route.endsWith("drop")) need(me).inbox.removeIf(l -> ids.contains(l.id));
                else for (User.Line l : need(me).inbox) if (ids.contains(l.id) && l.read_at == 0) l.read_at = now();
                yield inboxBook(me);
            }
            case "GET /cosmetics" -> coins.locker(q.containsKey("uuid") ? user(q.get("uuid")) : need(me), need(me));
            case "POST /cosmetics/wear" -> coins.wear(need(me), b);
            case "POST /shop/buy" -> coins.buy(need(me), str(b, "id"));
            case "GET /collection" -> {
                User u = q.containsKey("uuid") ? user(q.get("uuid")) : need(me);
                if (u != need(me) && Boolean.FALSE.equals(u.shows.get("collection")))
                    throw new No(403, "This collection is private.");
                yield m("entries", List.of()); // finished runs never reach the relay here
            }
            case "GET /achievements" -> coins.achievements(need(me));
            case "POST /achievements/claim" -> coins.claim(need(me), str(b, "id"), b.has("node") ? b.get("node").getAsInt() : -1);
            case "GET /quests" -> coins.questBook(need(me));
            case "POST /quests/reroll" -> coins.reroll(need(me));
            case "GET /bounties" -> bounties();
            case "GET /bounties/me" -> {
                need(me);
                yield m("optedIn", false, "won", 0, "balance", 0, "pending", 0, "secrets", Map.of());
            }
            case "GET /standing" -> {
                String band = q.get("band");
                if (!BANDS.contains(band)) throw new No(400, "Unknown band.");
                String item = q.get("item");
                yield m("item", item == null ? null : m("id", item, "filled", 0, "capacity", 100),
                        "band", m("id", band, "filled", 0, "capacity", 100), "seed", m("id", band, "filled", 0, "capacity", 100));
            }
            case "GET /ranked/config" -> {
                List<Object> ranks = new ArrayList<>();
                for (Object[] r : RANKS) ranks.add(m("id", r[0], "name", r[1], "color", r[2], "min", r[3]));
                yield m("ranks", ranks, "bioMax", BIO_MAX, "setSeedItems", Map.of(), "hostedRejoinMs", 120_000L);
            }
            case "GET /leaderboard" -> board(q.getOrDefault("board", ""));
            case "GET /spectate" -> live.spectate(need(me), user(q.get("uuid")));
            case "GET /spectate/live" -> live.liveMatches(need(me));
            case "POST /discord/code" -> need(me).discordLinked ? m("linked", true)
                    : m("code", hex(4).toUpperCase(Locale.ROOT), "expiresAt", now() + 300_000, "linked", false);
            case "POST /hosted/solo" -> live.solo(need(me), str(b, "band"), b.has("setSeed") && b.get("setSeed").getAsBoolean());
            case "POST /hosted/leave", "POST /hosted/giveup" -> {
                need(me); // solo races start at once, so there is no queue to leave
                if (route.endsWith("giveup")) live.leaveMatch(me);
                yield m("ok", true);
            }
            case "POST /hosted/rejoin" -> live.rejoin(need(me), str(b, "match"));
            case "GET /replays/mine" -> replays.mine(need(me));
            case "GET /replays" -> {
                need(me);
                yield replays.search(q.getOrDefault("q", ""), "true".equals(q.get("reported")));
            }
            case "GET /replays/match" -> replays.match(q.getOrDefault("id", ""));
            case "GET /release/stable.json" -> release();
            default -> null;
        };
    }

    /**
     * The newest release: one patch above the mod's own version. It has no key to sign it with, so
     * its signature is empty and the client refuses it.
     */
    private Object release() {
        String version = "0.0.0";
        try (var in = State.class.getResourceAsStream("/fabric.mod.json")) {
            if (in != null) version = com.google.gson.JsonParser.parseString(new String(in.readAllBytes())).getAsJsonObject().get("version").getAsString();
        } catch (java.io.IOException | RuntimeException ignored) {
        }
        String[] v = version.split("\\.");
        v[v.length - 1] = String.valueOf(Integer.parseInt(v[v.length - 1].replaceAll("\\D.*", "")) + 1);
        return m("channel", "stable", "version", String.join(".", v), "notes", "A newer build.",
                "url", "https://127.0.0.1/cyrilix_speedrun.jar", "sha256", "0".repeat(64), "size", 1024, "signature", "");
    }

    private Object verify(JsonObject b) {
        String nonce = str(b, "nonce"), name = str(b, "name");
        if (nonce == null || !nonces.remove(nonce)) throw new No(401, "That sign-in expired. Try again.");
        if (name == null || name.isBlank() || name.length() > 32) throw new No(400, "Bad player name.");
        String key = name.toLowerCase(Locale.ROOT);
        if (refused.contains(key)) throw new No(403, "This account can't play online.");
        User u = byName.get(key);
        if (u == null) {
            String given = str(b, "uuid");
            String id = given != null && given.replace("-", "").matches("[0-9a-fA-F]{32}")
                    ? given.replace("-", "").toLowerCase(Locale.ROOT)
                    : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()).toString().replace("-", "");
            u = new User(id, name);
            byName.put(key, u);
            byUuid.put(id, u);
            coins.welcome(u);
            inbox(u, "welcome", null, "Welcome, " + name + "!", "Find a race, add friends and dress up your locker.", null);
        }
        String token = hex(24);
        tokens.put(token, u);
        return m("token", token, "uuid", u.uuid, "name", u.name, "profile", profile(u, u), "channel", "stable", "updates", true);
    }

    long online() {
        return byUuid.values().stream().filter(User::online).count();
    }

    Map<String, Object> person(User u, Long since) {
        return m("uuid", u.uuid, "name", u.name, "label", coins.label(u), "rating", u.rating, "placed", false,
                "level", u.level(), "background", u.background, "since", since);
    }

    private List<Object> people(Map<String, Long> rel) {
        List<Object> out = new ArrayList<>();
        rel.forEach((id, since) -> out.add(person(byUuid.get(id), since)));
        return out;
    }

    private long followers(User u) {
        return byUuid.values().stream().filter(o -> o.following.containsKey(u.uuid)).count();
    }

    Object book(User u) {
        return m("uuid", u.uuid, "friends", people(u.friends), "incoming", people(u.incoming),
                "outgoing", people(u.outgoing), "following", people(u.following), "blocked", people(u.blocked),
                "followerCount", followers(u));
    }

    private Object act(User me, String action, User them) {
        if (them == me) throw new No(400, "That's you.");
        String a = me.uuid, t = them.uuid;
        long now = now();
        switch (action == null ? "" : action) {
            case "add" -> {
                if (me.blocks(them)) throw new No(403, "You can't add this player.");
                if (me.incoming.containsKey(t)) return act(me, "accept", them);
                if (!me.friends.containsKey(t) && !me.outgoing.containsKey(t)) {
                    if (!them.allowRequests) throw new No(403, "This player isn't taking friend requests.");
                    me.outgoing.put(t, now);
                    them.incoming.put(a, now);
                    inbox(them, "friend_request", me, me.name + " wants to be friends", null, null);
                }
            }
            case "accept" -> {
                if (me.incoming.remove(t) == null) throw new No(400, "There is no request from this player.");
                them.outgoing.remove(a);
                me.friends.put(t, now);
                them.friends.put(a, now);
                inbox(them, "friend_accepted", me, me.name + " accepted your friend request", null, null);
                coins.bump(me, "friends", 1);
                coins.bump(them, "friends", 1);
            }
            case "unadd" -> unfriend(me, them);
            case "reject" -> {
                me.incoming.remove(t);
                them.outgoing.remove(a);
            }
            case "cancel" -> {
                me.outgoing.remove(t);
                them.incoming.remove(a);
            }
            case "follow" -> {
                if (me.blocks(them)) throw new No(403, "You can't follow this player.");
                me.following.putIfAbsent(t, now);
            }
            case "unfollow" -> me.following.remove(t);
            case "block" -> {
                unfriend(me, them);
                me.following.remove(t);
                them.following.remove(a);
                me.blocked.put(t, now);
            }
            case "unblock" -> me.blocked.remove(t);
            default -> throw new No(400, "Unknown action.");
        }
        for (User x : List.of(me, them)) live.push(x, m("op", "social", "book", book(x), "online", live.online(x)));
        return book(me);
    }

    private static void unfriend(User x, User y) {
        x.friends.remove(y.uuid);
        y.friends.remove(x.uuid);
        x.incoming.remove(y.uuid);
        x.outgoing.remove(y.uuid);
        y.incoming.remove(x.uuid);
        y.outgoing.remove(x.uuid);
    }

    private Object search(User me, String q) {
        if (q.length() < 2) throw new No(400, "Type at least two letters.");
        List<Object> found = new ArrayList<>();
        for (User u : byUuid.values())
            if (u != me && !u.blocked.containsKey(me.uuid) && found.size() < 20
                    && u.name.toLowerCase(Locale.ROOT).startsWith(q)) found.add(person(u, null));
        return m("players", found);
    }

    Map<String, Object> profile(User u, User viewer) {
        User.Worn emblem = u.equipped.get("emblem");
        Map<String, Object> p = m("uuid", u.uuid, "name", u.name, "rating", u.rating, "peak", u.rating,
                "placed", false, "placementGames", 0, "placementMatches", 5, "joined", u.joined,
                "label", coins.label(u), "bio", u.bio, "background", u.background,
                "emblem", emblem == null ? null : emblem.id(), "emblemMode", emblem == null ? null : emblem.mode(),
                "followers", followers(u), "level", u.level(), "xp", u.xp, "xpInto", u.xp % 100, "xpNext", 100,
                "matches", u.count("matches"), "shows", u.shows, "allowsRequests", u.allowRequests,
                "allowsWatching", u.allowWatch, "watchable", live.watchable(u));
        if (u == viewer) {
            p.put("coins", u.coins);
            p.put("discordLinked", u.discordLinked);
        } else if (viewer != null) {
            p.put("relation", m("friend", viewer.friends.containsKey(u.uuid),
                    "incoming", viewer.incoming.containsKey(u.uuid), "outgoing", viewer.outgoing.containsKey(u.uuid),
                    "following", viewer.following.containsKey(u.uuid), "followsYou", u.following.containsKey(viewer.uuid),
                    "blocked", viewer.blocked.containsKey(u.uuid), "blockedBy", u.blocked.containsKey(viewer.uuid)));
        }
        return p;
    }

    @SuppressWarnings("unchecked")
    private Object save(User u, JsonObject b) {
        String bio = str(b, "bio"), background = str(b, "background");
        if (bio != null && bio.strip().length() > BIO_MAX) throw new No(400, "Your bio is too long.");
        if (background != null && !background.isEmpty() && !u.owned.containsKey(background))
            throw new No(400, "You don't own that background.");
        if (bio != null) u.bio = bio.isBlank() ? null : bio.strip();
        if (background != null) u.background = background.isEmpty() ? null : background;
        if (b.has("allowRequests")) u.allowRequests = b.get("allowRequests").getAsBoolean();
        if (b.has("allowWatch")) u.allowWatch = b.get("allowWatch").getAsBoolean();
        if (b.has("shows")) u.shows.putAll(Relay.GSON.fromJson(b.get("shows"), Map.class));
        return profile(u, u);
    }

    private static String pair(User a, User b) {
        return a.uuid.compareTo(b.uuid) < 0 ? a.uuid + b.uuid : b.uuid + a.uuid;
    }

    private Object chatBook(User u) {
        List<Map<String, Object>> threads = new ArrayList<>();
        int unread = 0;
        for (var e : chats.entrySet()) {
            String key = e.getKey();
            String peer = key.startsWith(u.uuid) ? key.substring(32) : key.endsWith(u.uuid) ? key.substring(0, 32) : null;
            if (peer == null) continue;
            long read = u.chatRead.getOrDefault(peer, 0L);
            int n = (int) e.getValue().stream().filter(x -> x.from().equals(peer) && x.at() > read).count();
            Msg last = e.getValue().getLast();
            Map<String, Object> t = person(byUuid.get(peer), null);
            t.putAll(m("last", last.body(), "from", last.from(), "at", last.at(), "unread", n));
            threads.add(t);
            unread += n;
        }
        threads.sort((x, y) -> Long.compare((Long) y.get("at"), (Long) x.get("at")));
        return m("threads", threads, "unread", unread, "banned", false);
    }

    private Object conversation(User me, User them) {
        return m("uuid", them.uuid, "messages", chats.getOrDefault(pair(me, them), List.of()));
    }

    private Object say(User me, User them, String body) {
        String text = body == null ? "" : body.strip();
        if (them == me) throw new No(400, "You can't message yourself.");
        if (text.isEmpty()) throw new No(400, "Say something first.");
        if (text.length() > 256) throw new No(400, "That message is too long.");
        if (me.blocks(them)) throw new No(403, "You can't message this player.");
        long at = now();
        chats.computeIfAbsent(pair(me, them), k -> new ArrayList<>()).add(new Msg(me.uuid, text, at));
        me.chatRead.put(them.uuid, at);
        live.push(them, m("op", "chat", "uuid", me.uuid, "name", me.name, "body", text, "at", at));
        coins.bump(me, "chat", 1);
        return conversation(me, them);
    }

    private Object report(User me, String about, String reason, String note) {
        if (!REASONS.contains(reason)) throw new No(400, "Pick a reason.");
        reports.add(m("from", me.uuid, "about", about, "reason", reason, "note", note, "at", now()));
        inbox(me, "report", null, "Report received", "Thanks. Staff will look at it.", about);
        return m("ok", true);
    }

    void inbox(User to, String kind, User actor, String title, String body, String ref) {
        User.Line l = new User.Line();
        l.id = ++lineIds;
        l.kind = kind;
        l.actor_uuid = actor == null ? null : actor.uuid;
        l.actor_name = actor == null ? null : actor.name;
        l.title = title;
        l.body = body;
        l.ref = ref;
        to.inbox.addFirst(l);
        live.push(to, m("op", "inbox", "inbox", inboxBook(to)));
    }

    private Object inboxBook(User u) {
        return m("lines", u.inbox);
    }

    private Object board(String board) {
        if (!BOARDS.contains(board)) throw new No(400, "Unknown board.");
        // Only rating and xp are kept here: no race result ever reaches the stand-in.
        List<User> ranked = new ArrayList<>();
        for (User u : byUuid.values()) if (value(board, u) > 0) ranked.add(u);
        ranked.sort((x, y) -> Integer.compare(value(board, y), value(board, x)));
        List<Object> rows = new ArrayList<>();
        for (User u : ranked.subList(0, Math.min(100, ranked.size()))) {
            Map<String, Object> row = person(u, null);
            row.putAll(m("place", rows.size() + 1, "value", value(board, u)));
            rows.add(row);
        }
        return m("rows", rows);
    }

    private static int value(String board, User u) {
        return switch (board) {
            case "rating" -> u.rating;
            case "xp" -> u.xp;
            default -> 0;
        };
    }

    private Object bounties() {
        long level100 = byUuid.values().stream().filter(u -> u.level() >= 100).count();
        List<Object> firsts = new ArrayList<>();
        for (String id : List.of("level_100", "all_items", "speed_god", "grand_champion"))
            firsts.add(m("id", id, "cents", 2500, "runnerUp", 300, "open", true, "winners", List.of(),
                    "finishers", id.equals("level_100") ? level100 : 0));
        List<Object> secrets = new ArrayList<>();
        for (String tier : List.of("easy", "medium", "hard", "impossible"))
            secrets.add(m("tier", tier, "cents", 500, "total", 3, "found", 0, "winners", List.of()));
        return m("recent", List.of(), "totalWon", 0, "live", false, "players", byUuid.size(),
                "range", m("min", 200, "max", 2500), "firsts", firsts, "secrets", secrets,
                "monthly", m("month", YearMonth.now().toString(), "elo", 1000, "seed", 200, "clip", 500, "winners", List.of()));
    }
}
