/*
 * The lobby: one WebSocket to the relay's matchmaker while a queue screen is open. It hears how
 * many wait in each band, the player's place in line, and the match once found, and it sends the
 * player's queue and unqueue. Events go to the Listener on the socket's thread; screens move them
 * to the client thread. A drop or a refused link reaches onFailed once; close() ends it quietly.
 */
package com.cyrilix.speedrun.p2p;

import com.google.gson.Gson;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.game.Difficulty;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public final class Matchmaker {
    private static final Gson GSON = new Gson();

    public interface Listener {
        /** Players waiting per band id, casual and ranked. */
        void onCounts(Map<String, Integer> casual, Map<String, Integer> ranked);
        void onHostedMatched(Difficulty band, RankedApi.HostedTicket ticket);
        /** Place in line; 0 once out of it. */
        void onLine(int position);
        void onRefused(String reason);
        void onFailed(String reason);
        /** Banned from queueing until then (epoch ms); by default told like a refusal. */
        default void onBanned(long until, String reason) { onRefused(reason); }
    }

    private static final class Op {
        String op;
    }

    private static final class Frame {
        String band, match, host, opponent, opponentUuid, reason;
        Integer port, position;
        Boolean ranked;
        Long until;
    }

    /** The counts frame, read apart: its "ranked" is a map where the match frame's is a flag. */
    private static final class Counts {
        Map<String, Integer> casual, ranked;
        Boolean casualClosed;
    }

    /** Whether casual queueing is shut, as the lobby last said. */
    private static volatile boolean casualClosed;

    public static boolean casualClosed() { return casualClosed; }

    private final Listener listener;
    private final RelaySocket link;

    public Matchmaker(Listener listener) {
        this.listener = listener;
        this.link = new RelaySocket("lobby", "Lost the matchmaker.", "Lost the matchmaker.",
                "The matchmaker closed the link.", this::take, listener::onFailed);
    }

    public void connect() {
        String token = MojangAuth.token();
        if (token == null) {
            listener.onFailed("Sign in first.");
            return;
        }
        link.connect(URI.create(Hub.websocketBase(ConfigManager.get().relayUrl) + "/lobby"), token,
                () -> listener.onFailed("Couldn't reach the matchmaker."));
    }

    public void queue(Difficulty band) {
        queue(band, false);
    }

    public void queue(Difficulty band, boolean ranked) {
        Map<String, Object> frame = new HashMap<>();
        frame.put("op", "queue");
        frame.put("band", band.id());
        frame.put("ranked", ranked);
        if (!link.send(GSON.toJson(frame))) listener.onRefused("Not connected to the matchmaker.");
    }

    public void unqueue() {
        link.send("{\"op\":\"unqueue\"}");
    }

    public void close() {
        link.close();
    }

    private void take(String text) {
        Op o = GSON.fromJson(text, Op.class);
        if (o == null || o.op == null) return;
        if (o.op.equals("counts")) {
            Counts c = GSON.fromJson(text, Counts.class);
            casualClosed = Boolean.TRUE.equals(c.casualClosed);
            listener.onCounts(c.casual == null ? Map.of() : c.casual, c.ranked == null ? Map.of() : c.ranked);
            return;
        }
        Frame f = GSON.fromJson(text, Frame.class);
        switch (o.op) {
            case "line" -> listener.onLine(f.position == null ? 0 : Math.max(0, f.position));
            case "matched" -> {
                Difficulty band = Difficulty.byId(f.band);
                if (f.host == null || f.port == null || f.port <= 0) {
                    listener.onRefused("The match couldn't be set up.");
                    return;
                }
                RankedApi.HostedTicket ticket = new RankedApi.HostedTicket();
                ticket.match = f.match;
                ticket.host = f.host;
                ticket.port = f.port;
                ticket.band = f.band;
                ticket.kind = Boolean.TRUE.equals(f.ranked) ? "ranked" : "public";
                ticket.ranked = f.ranked;
                ticket.opponent = f.opponent;
                ticket.opponentUuid = f.opponentUuid;
                listener.onHostedMatched(band == null ? Difficulty.MEDIUM : band, ticket);
            }
            case "refused" -> listener.onRefused(f.reason == null ? "Couldn't join the queue." : f.reason);
            case "banned" -> listener.onBanned(f.until == null ? 0L : f.until,
                    f.reason == null ? "You're banned from matchmaking for now." : f.reason);
            default -> { }
        }
    }
}
