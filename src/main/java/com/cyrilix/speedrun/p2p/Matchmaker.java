/*
 * The lobby: one WebSocket to the relay's matchmaker while a queue screen is open. It hears how
 * many wait in each band, the player's place in line, and the match once found, and it sends the
 * player's queue and unqueue. Events go to the Listener on the socket's thread; screens move them
 * to the client thread. A drop or a refused link reaches onFailed once; close() ends it quietly.
 */
package com.cyrilix.speedrun.p2p;

import com.google.gson.Gson;
import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.game.Difficulty;

import java.net.URI;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class Matchmaker {
    private static final Gson GSON = new Gson();
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(15);
    private static final long PING_INTERVAL_MS = 10_000;
    private static final long SILENT_LIMIT_MS = 30_000;

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "cyrilix-lobby");
        t.setDaemon(true);
        return t;
    });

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
    private final StringBuilder partial = new StringBuilder();
    private volatile WebSocket socket;
    private volatile boolean closed;
    private volatile long lastHeard;
    private ScheduledFuture<?> keepalive;
    private CompletableFuture<?> sending = CompletableFuture.completedFuture(null);

    public Matchmaker(Listener listener) {
        this.listener = listener;
    }

    public void connect() {
        String token = MojangAuth.token();
        if (token == null) {
            listener.onFailed("Sign in first.");
            return;
        }
        URI uri = URI.create(Hub.websocketBase(ConfigManager.get().relayUrl) + "/lobby");
        MojangAuth.http().newWebSocketBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .header("Authorization", "Bearer " + token)
                .buildAsync(uri, new Adapter())
                .whenComplete((ws, err) -> {
                    if (err != null) {
                        CyrilixSpeedrun.LOGGER.info("Could not reach the matchmaker: {}", err.toString());
                        if (!closed) {
                            closed = true;
                            listener.onFailed("Couldn't reach the matchmaker.");
                        }
                        return;
                    }
                    if (closed) ws.abort();
                });
    }

    public void queue(Difficulty band) {
        queue(band, false);
    }

    public void queue(Difficulty band, boolean ranked) {
        Map<String, Object> frame = new HashMap<>();
        frame.put("op", "queue");
        frame.put("band", band.id());
        frame.put("ranked", ranked);
        if (!send(GSON.toJson(frame))) listener.onRefused("Not connected to the matchmaker.");
    }

    public void unqueue() {
        send("{\"op\":\"unqueue\"}");
    }

    public void close() {
        closed = true;
        stopKeepalive();
        WebSocket ws = socket;
        socket = null;
        if (ws == null) return;
        try { ws.sendClose(WebSocket.NORMAL_CLOSURE, "leaving"); }
        catch (Exception e) { ws.abort(); }
    }

    /** Queued behind earlier sends; false when there is no link. */
    private synchronized boolean send(String json) {
        WebSocket ws = socket;
        if (ws == null || closed) return false;
        sending = sending.handle((x, e) -> null).thenCompose(x -> ws.sendText(json, true));
        return true;
    }

    private synchronized void stopKeepalive() {
        if (keepalive != null) keepalive.cancel(false);
        keepalive = null;
    }

    private void ended(WebSocket ws, String reason) {
        synchronized (this) {
            if (ws != socket) return;
            socket = null;
        }
        stopKeepalive();
        if (!closed) {
            closed = true;
            listener.onFailed(reason);
        }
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

    private final class Adapter implements WebSocket.Listener {
        @Override public void onOpen(WebSocket ws) {
            socket = ws;
            lastHeard = System.currentTimeMillis();
            synchronized (Matchmaker.this) {
                keepalive = TIMER.scheduleWithFixedDelay(() -> {
                    if (socket != ws) return;
                    if (System.currentTimeMillis() - lastHeard > SILENT_LIMIT_MS) {
                        ws.abort();
                        ended(ws, "Lost the matchmaker.");
                        return;
                    }
                    try { ws.sendPing(ByteBuffer.allocate(0)); } catch (Exception ignored) { }
                }, PING_INTERVAL_MS, PING_INTERVAL_MS, TimeUnit.MILLISECONDS);
            }
            ws.request(1);
        }

        @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            ws.request(1);
            lastHeard = System.currentTimeMillis();
            partial.append(data);
            if (!last) return null;
            String text = partial.toString();
            partial.setLength(0);
            if (closed) return null;
            try { take(text); }
            catch (Exception e) { CyrilixSpeedrun.LOGGER.debug("Bad lobby frame", e); }
            return null;
        }

        @Override public CompletionStage<?> onPing(WebSocket ws, ByteBuffer message) {
            lastHeard = System.currentTimeMillis();
            ws.request(1);
            return null;
        }

        @Override public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
            lastHeard = System.currentTimeMillis();
            ws.request(1);
            return null;
        }

        @Override public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
            ended(ws, reason == null || reason.isBlank() ? "The matchmaker closed the link." : reason);
            return null;
        }

        @Override public void onError(WebSocket ws, Throwable error) {
            CyrilixSpeedrun.LOGGER.debug("Lobby link error", error);
            ended(ws, "Lost the matchmaker.");
        }
    }
}
