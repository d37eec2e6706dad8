// Stand-in for the mod's relay server: the live sockets (/hub, /lobby, /room/*), invites and matches.
package relay;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static relay.State.m;
import static relay.State.str;

final class Live {
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final State s;
    private final String raceHost;
    private final int racePort;
    /** Keyed by the ten code characters, without prefix or dashes. */
    private final Map<String, Room> rooms = new HashMap<>();
    private final Set<Relay.Conn> lobby = new LinkedHashSet<>();
    /** "band/ranked" or "band/casual" -> lobby sockets waiting, first come first served. */
    private final Map<String, List<Relay.Conn>> queues = new HashMap<>();
    private final Map<String, Match> matches = new LinkedHashMap<>();
    private final Set<String> everMatched = new HashSet<>();
    private final List<Invite> invites = new ArrayList<>();
    /** How long a racer whose room socket drops mid-race keeps the seat: the client's Session.rejoinWindowMs(). */
    long rejoinMs = 20_000;

    Live(State s, String raceHost, int racePort) {
        this.s = s;
        this.raceHost = raceHost;
        this.racePort = racePort;
    }

    static final class Room {
        final String code;
        final Relay.Conn host;
        final Map<Integer, Relay.Conn> peers = new TreeMap<>();
        // peer -> name it joined as (host: first on its roster); racing = peers still in the race (null = none)
        final Map<Integer, String> names = new HashMap<>();
        /** Name -> the peer id whose seat is held for the rejoin window. */
        final Map<String, Integer> away = new HashMap<>();
        Set<Integer> racing;
        boolean waitAll;
        String best;
        int bestSeconds;
        int next = 1;

        Room(String code, Relay.Conn host) {
            this.code = code;
            this.host = host;
        }
    }

    record Match(String id, String kind, String band, boolean setSeed, List<User> racers, long startedAt) {}

    record Invite(User from, User to, String room, long at) {}

    private static String key(String code) {
        String k = code.toUpperCase(Locale.ROOT).replaceAll("[\\s-]", "");
        return k.startsWith("CYRILIX") ? k.substring(7) : k;
    }

    void push(User u, Object frame) {
        if (u.hub != null) u.hub.send(frame);
    }

    private void everyone(Object frame) {
        for (User u : s.byUuid.values()) push(u, frame);
    }

    /** The hub tells each player about their friends only. */
    void presence(User u) {
        for (String id : u.friends.keySet()) {
            User f = s.byUuid.get(id);
            if (f != null) push(f, m("op", "presence", "uuid", u.uuid, "on", u.online()));
        }
    }

    void opened(Relay.Conn c) {
        User u = c.user;
        switch (c.path) {
            case "/hub" -> {
                Relay.Conn old = u.hub;
                boolean was = u.online();
                u.hub = c;
                if (old != null) old.close(4001, "Signed in somewhere else.");
                c.send(hello(u));
                if (!was) presence(u);
            }
            case "/lobby" -> {
                lobby.add(c);
                c.send(counts());
            }
            case "/room/host" -> {
                StringBuilder code = new StringBuilder();
                do {
                    code.setLength(0);
                    for (int i = 0; i < 10; i++) code.append(CODE_CHARS.charAt(s.random.nextInt(CODE_CHARS.length())));
                } while (rooms.containsKey(code.toString()));
                Room r = new Room("CYRILIX-" + code.substring(0, 5) + "-" + code.substring(5), c);
                rooms.put(code.toString(), r);
                c.room = r;
                r.peers.put(0, c);
                c.send(m("op", "hosted", "room", r.code));
                labels(r);
            }
            default -> {
                String code = c.query.get("code");
                Room r = code == null ? null : rooms.get(key(code));
                String why = r == null ? "That code didn't work." : r.peers.size() >= 16 ? "That lobby is full." : null;
                if (why != null) {
                    c.send(m("op", "error", "reason", why));
                    c.close(1000, why);
                    return;
                }
                c.room = r;
                c.peer = r.next++;
                r.peers.put(c.peer, c);
                c.send(m("op", "joined", "room", r.code, "id", c.peer));
                r.host.send(m("op", "peer", "state", "joined", "id", c.peer));
                labels(r);
            }
        }
    }

    private Object hello(User u) {
        List<Object> mine = new ArrayList<>();
        for (Invite i : invites)
            if (i.to() == u) mine.add(m("uuid", i.from().uuid, "name", i.from().name, "label", s.coins.label(i.from()),
                    "room", i.room(), "at", i.at()));
        return m("op", "hello", "online", online(u), "invites", mine, "invitesOut", invitesOut(u),
                "watchable", watchable(), "staff", false, "coins", m("balance", u.coins),
                "achievements", m("unclaimed", s.coins.unclaimed(u)), "quests", s.coins.questBook(u),
                "discord", m("linked", u.discordLinked));
    }

    /** u's friends who are online. */
    List<String> online(User u) {
        List<String> online = new ArrayList<>();
        for (User o : s.byUuid.values()) if (o.online() && u.friends.containsKey(o.uuid)) online.add(o.uuid);
        return online;
    }

    private List<String> invitesOut(User u) {
        List<String> out = new ArrayList<>();
        for (Invite i : invites) if (i.from() == u) out.add(i.to().uuid);
        return out;
    }

    void frame(Relay.Conn c, JsonObject f) {
        String op = String.valueOf(str(f, "op"));
        User u = c.user;
        switch (c.path) {
            case "/hub" -> {
                switch (op) {
                    case "invite" -> {
                        User to = s.byUuid.get(String.valueOf(str(f, "uuid")));
                        Room r = str(f, "room") == null ? null : rooms.get(key(str(f, "room")));
                        if (to == null || to == u) return;
                        if (r == null || u.blocks(to)) {
                            push(u, m("op", "invite_refused", "uuid", to.uuid, "name", to.name));
                            return;
                        }
                        invites.removeIf(i -> i.from() == u && i.to() == to);
                        invites.add(new Invite(u, to, r.code, State.now()));
                        push(to, m("op", "invited", "uuid", u.uuid, "name", u.name, "label", s.coins.label(u), "room", r.code));
                        push(u, m("op", "invites_out", "uuids", invitesOut(u)));
                    }
                    case "invite_answer" -> {
                        User from = s.byUuid.get(String.valueOf(str(f, "uuid")));
                        if (from != null && invites.removeIf(i -> i.from() == from && i.to() == u))
                            push(from, m("op", "invites_out", "uuids", invitesOut(from)));
                    }
                    case "invite_close" -> dropInvites(i -> i.from() == u);
                    case "nothing" -> s.coins.bump(u, "nothing", Math.clamp(f.has("count") ? f.get("count").getAsInt() : 1, 1, 1000));
                    default -> { }
                }
            }
            case "/lobby" -> {
                if (op.equals("unqueue")) {
                    unqueue(c);
                    c.send(m("op", "line", "position", 0));
                } else if (op.equals("queue")) {
                    String band = str(f, "band");
                    boolean ranked = f.has("ranked") && f.get("ranked").getAsBoolean();
                    if (!State.BANDS.contains(band)) {
                        c.send(m("op", "refused", "reason", "Unknown band."));
                        return;
                    }
                    unqueue(c);
                    leaveMatch(u);
                    List<Relay.Conn> line = queues.computeIfAbsent(band + (ranked ? "/ranked" : "/casual"), k -> new ArrayList<>());
                    Relay.Conn other = null;
                    for (Relay.Conn o : line) if (o.user != u && !o.user.blocks(u)) { other = o; break; }
                    if (other == null) {
                        line.add(c);
                        c.send(m("op", "line", "position", line.size()));
                    } else {
                        line.remove(other);
                        Match mt = start(ranked ? "ranked" : "public", band, false, List.of(other.user, u));
                        for (Relay.Conn x : List.of(other, c)) {
                            User y = x == c ? other.user : u;
                            x.send(m("op", "matched", "band", band, "match", mt.id(), "host", raceHost, "port", racePort,
                                    "ranked", ranked, "opponent", y.name, "opponentUuid", y.uuid));
                            s.coins.bump(x.user, "matches", 1);
                        }
                        lines(line);
                    }
                } else return;
                Object counts = counts();
                for (Relay.Conn l : lobby) l.send(counts);
            }
            default -> {
                Room r = c.room;
                if (!op.equals("msg") || r == null) return;
                Object out = m("op", "msg", "from", c.peer, "data", str(f, "data"));
                if (f.has("to") && !f.get("to").isJsonNull()) {
                    Relay.Conn to = r.peers.get(f.get("to").getAsInt());
                    if (to != null && to != c) to.send(out);
                } else for (Relay.Conn to : r.peers.values()) if (to != c) to.send(out);
                race(r, c.peer, JsonParser.parseString(str(f, "data")).getAsJsonObject());
            }
        }
    }

    // A room's race, from the session messages relayed: the host's START opens it, the first FINISH wins it (waitForAll:
    // the fastest once nobody races), the last racer left wins by walkover, nobody left = voided. A racer who drops
    // keeps the seat for the rejoin window: a JOIN under the same name in it takes the seat back.
    private void race(Room r, int peer, JsonObject m) {
        String type = String.valueOf(str(m, "type"));
        if (type.equals("JOIN") && peer != 0) {
            Integer was = r.away.remove(str(m, "name"));
            if (was != null && r.racing != null && r.racing.remove(was)) {
                r.racing.add(peer);
                Object back = m("op", "back", "name", str(m, "name"));
                for (Relay.Conn p : r.peers.values()) if (p.peer != peer) p.send(back);
            }
            r.names.putIfAbsent(peer, str(m, "name"));
        }
        if (peer == 0 && m.has("players")) r.names.put(0, m.getAsJsonArray("players").get(0).getAsString());
        if (peer == 0 && type.equals("START")) {
            r.racing = new HashSet<>(r.peers.keySet());
            r.waitAll = m.has("waitForAll") && m.get("waitForAll").getAsBoolean();
            r.best = null;
        } else if (peer == 0 && type.equals("DRAW")) r.racing = null;
        else if (type.equals("FINISH") && r.racing != null && r.racing.remove(peer)) {
            int secs = m.has("seconds") ? m.get("seconds").getAsInt() : 0;
            if (r.best == null || secs < r.bestSeconds) {
                r.best = r.names.getOrDefault(peer, str(m, "name"));
                r.bestSeconds = secs;
            }
            if (!r.waitAll || r.racing.isEmpty()) verdict(r, r.best, r.bestSeconds, "finished", false, false);
        } else if (type.equals("FORFEIT")) out(r, peer);
    }

    private void out(Room r, int peer) {
        if (r.racing == null || !r.racing.remove(peer)) return;
        if (r.racing.isEmpty()) verdict(r, r.best, r.best == null ? null : r.bestSeconds,
                r.best == null ? "Everyone left" : "finished", false, r.best == null);
        else if (r.racing.size() == 1 && !r.waitAll)
            verdict(r, r.names.get(r.racing.iterator().next()), null, "Everyone else left", true, false);
    }

    private void verdict(Room r, String winner, Integer seconds, String reason, boolean walkover, boolean voided) {
        r.racing = null;
        String id = s.hex(8);
        everMatched.add(id);
        Object v = m("op", "verdict", "winner", winner, "seconds", seconds, "reason", reason, "walkover", walkover,
                "voided", voided, "conceded", false, "matchId", id);
        for (Relay.Conn p : r.peers.values()) p.send(v);
    }

    private void dropInvites(java.util.function.Predicate<Invite> which) {
        Set<User> senders = new HashSet<>();
        for (Invite i : List.copyOf(invites)) {
            if (!which.test(i)) continue;
            invites.remove(i);
            senders.add(i.from());
            push(i.to(), m("op", "invite_gone", "uuid", i.from().uuid));
        }
        for (User from : senders) push(from, m("op", "invites_out", "uuids", invitesOut(from)));
    }

    private void labels(Room r) {
        Map<String, Object> labels = new HashMap<>(), uuids = new HashMap<>(), looks = new HashMap<>();
        for (Relay.Conn p : r.peers.values()) {
            if (p.user == null) continue;
            labels.put(p.user.name, s.coins.label(p.user));
            uuids.put(p.user.name, p.user.uuid);
            looks.put(p.user.name, p.user.equipped.values());
        }
        Object frame = m("op", "labels", "labels", labels, "uuids", uuids, "looks", looks);
        for (Relay.Conn p : r.peers.values()) p.send(frame);
    }

    private Object counts() {
        Map<String, Integer> casual = new TreeMap<>(), ranked = new TreeMap<>();
        for (String band : State.BANDS) {
            casual.put(band, queues.getOrDefault(band + "/casual", List.of()).size());
            ranked.put(band, queues.getOrDefault(band + "/ranked", List.of()).size());
        }
        return m("op", "counts", "casual", casual, "ranked", ranked, "casualClosed", false);
    }

    private void unqueue(Relay.Conn c) {
        for (List<Relay.Conn> line : queues.values()) if (line.remove(c)) lines(line);
    }

    private static void lines(List<Relay.Conn> line) {
        for (int i = 0; i < line.size(); i++) line.get(i).send(m("op", "line", "position", i + 1));
    }

    void closed(Relay.Conn c) {
        User u = c.user;
        switch (c.path) {
            case "/hub" -> {
                if (u.hub != c) return;
                u.hub = null;
                if (!u.online()) presence(u);
            }
            case "/lobby" -> {
                lobby.remove(c);
                unqueue(c);
                Object counts = counts();
                for (Relay.Conn l : lobby) l.send(counts);
            }
            default -> {
                Room r = c.room;
                if (r == null) return;
                c.room = null;
                r.peers.remove(c.peer);
                if (c.peer != 0) {
                    String name = r.names.get(c.peer);
                    if (r.racing != null && r.racing.contains(c.peer) && name != null) away(c, r, name);
                    else left(r, c.peer);
                    return;
                }
                r.racing = null; // the room goes, so its racers' sockets just close
                rooms.remove(key(r.code));
                for (Relay.Conn g : List.copyOf(r.peers.values())) g.close(1000, "The host closed the lobby.");
                dropInvites(i -> i.room().equals(r.code));
            }
        }
    }

    private void left(Room r, int peer) {
        r.host.send(m("op", "peer", "state", "left", "id", peer));
        out(r, peer);
    }

    /** The others hear the racer is away; at the window's end, unless back, the racer forfeits and has left. */
    private void away(Relay.Conn c, Room r, String name) {
        r.away.put(name, c.peer);
        Object away = m("op", "away", "name", name, "until", State.now() + rejoinMs, "seconds", (int) (rejoinMs / 1000));
        for (Relay.Conn p : r.peers.values()) p.send(away);
        c.ch.eventLoop().schedule(() -> {
            synchronized (s) {
                if (!r.away.remove(name, c.peer)) return;
                if (r.racing != null && r.racing.contains(c.peer))
                    for (Relay.Conn p : r.peers.values()) p.send(m("op", "forfeited", "name", name));
                left(r, c.peer);
            }
        }, rejoinMs, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private Match start(String kind, String band, boolean setSeed, List<User> racers) {
        Match mt = new Match(s.hex(8), kind, band, setSeed, new ArrayList<>(racers), State.now());
        matches.put(mt.id(), mt);
        everMatched.add(mt.id());
        for (User r : racers) if (r.allowWatch) everyone(m("op", "watchable", "uuid", r.uuid, "on", true));
        return mt;
    }

    private Match matchOf(User u) {
        for (Match mt : matches.values()) if (mt.racers().contains(u)) return mt;
        return null;
    }

    void leaveMatch(User u) {
        Match mt = matchOf(u);
        if (mt == null) return;
        mt.racers().remove(u);
        if (mt.racers().isEmpty()) matches.remove(mt.id());
        if (u.allowWatch) everyone(m("op", "watchable", "uuid", u.uuid, "on", false));
    }

    boolean known(String match) {
        return everMatched.contains(match);
    }

    boolean watchable(User u) {
        return u.allowWatch && matchOf(u) != null;
    }

    private List<String> watchable() {
        List<String> out = new ArrayList<>();
        for (User u : s.byUuid.values()) if (watchable(u)) out.add(u.uuid);
        return out;
    }

    private Map<String, Object> ticket(Match mt, User u) {
        User opponent = null;
        for (User r : mt.racers()) if (r != u) opponent = r;
        return m("match", mt.id(), "host", raceHost, "port", racePort, "band", mt.band(), "kind", mt.kind(),
                "ranked", mt.kind().equals("ranked"), "opponent", opponent == null ? null : opponent.name,
                "opponentUuid", opponent == null ? null : opponent.uuid, "setSeed", mt.setSeed());
    }

    Object solo(User u, String band, boolean setSeed) {
        if (!State.BANDS.contains(band)) throw new State.No(400, "Unknown band.");
        Match mt = matchOf(u);
        if (mt == null) return ticket(start("solo", band, setSeed, List.of(u)), u);
        Map<String, Object> t = ticket(mt, u);
        t.put("racing", true);
        return t;
    }

    Object rejoin(User u, String match) {
        Match mt = matchOf(u);
        if (mt == null || match != null && !match.isEmpty() && !match.equals(mt.id())) return m("over", true);
        return ticket(mt, u);
    }

    Object spectate(User viewer, User target) {
        Match mt = matchOf(target);
        if (mt == null || target == viewer) throw new State.No(404, "They aren't racing right now.");
        if (!target.allowWatch) throw new State.No(403, "They don't allow watching.");
        return m("host", raceHost, "port", racePort, "match", mt.id(), "racer", target.name, "racerUuid", target.uuid,
                "kind", mt.kind(), "band", mt.band(), "staff", false, "full", false);
    }

    Object liveMatches(User viewer) {
        List<Object> out = new ArrayList<>();
        for (Match mt : matches.values()) {
            List<Object> racers = new ArrayList<>();
            for (User r : mt.racers()) if (r.allowWatch && r != viewer) racers.add(s.person(r, null));
            if (!racers.isEmpty()) out.add(m("match", mt.id(), "kind", mt.kind(), "band", mt.band(),
                    "startedAt", mt.startedAt(), "racers", racers));
        }
        return m("now", State.now(), "matches", out);
    }
}
