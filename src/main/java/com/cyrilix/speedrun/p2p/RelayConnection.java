/*
 * One WebSocket to a room on the relay, for a private lobby's host or one of its guests. The relay
 * seats us (a "hosted" or "joined" frame), passes each peer's text along stamped with who sent it,
 * and adds frames of its own (verdicts, labels, presence). Every frame goes to the Listener as it
 * arrives, on the socket's thread. Sends are queued, so they go out in order and none is lost to
 * a send still under way. A link that goes quiet is dropped and reported as closed.
 */
package com.cyrilix.speedrun.p2p;

import com.google.gson.Gson;
import com.cyrilix.speedrun.CyrilixSpeedrun;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class RelayConnection {
    private static final Gson GSON = new Gson();
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(15);
    private static final long PING_INTERVAL_MS = 10_000;
    private static final long SILENT_LIMIT_MS = 30_000;

    /** One daemon thread probes every open room link. */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "cyrilix-room");
        t.setDaemon(true);
        return t;
    });

    /** Told of every frame, and once of the link's end (never after close()). */
    public interface Listener {
        void onFrame(Frame frame);
        void onClosed(String reason);
    }

    /** Every field any room or hosted-match frame can carry; Gson fills those present. */
    public static final class Frame {
        public String op, room, state, winner, reason, matchId, name, data, band, leaver;
        /** Our peer id ("joined") or the peer's ("peer"). */
        public Integer id;
        /** The peer a "msg" came from; 0 is the host. */
        public Integer from;
        public Integer seconds;
        public Long until;
        public Boolean walkover, voided, conceded;
        /** Player name to label id, and to uuid. */
        public Map<String, String> labels, uuids;
        /** Player name to what they wear. */
        public Map<String, List<Wardrobe.Worn>> looks;
    }

    /** An XP grant and where it leaves the player. */
    public static final class Xp {
        public int total, level, into, need, gained;
    }

    private final Listener listener;
    private final StringBuilder partial = new StringBuilder();
    private volatile WebSocket socket;
    private volatile boolean closed;
    private volatile long lastHeard;
    private ScheduledFuture<?> keepalive;
    /** The tail of the send queue. */
    private CompletableFuture<?> sending = CompletableFuture.completedFuture(null);

    public RelayConnection(Listener listener) {
        this.listener = listener;
    }

    /** The room a host opens. */
    public static URI hostUri(String relayUrl) {
        return URI.create(Hub.websocketBase(relayUrl) + "/room/host");
    }

    /** The room a guest joins by its code. */
    public static URI joinUri(String relayUrl, String roomCode) {
        return URI.create(Hub.websocketBase(relayUrl) + "/room/join?code="
                + URLEncoder.encode(roomCode == null ? "" : roomCode, StandardCharsets.UTF_8));
    }

    /** Name to slot to cosmetic id; worn entries without a slot or id are left out. */
    public static Map<String, Map<String, String>> slotsOf(Map<String, List<Wardrobe.Worn>> looks) {
        if (looks == null) return null;
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        looks.forEach((name, worn) -> {
            if (name == null || worn == null) return;
            Map<String, String> slots = new LinkedHashMap<>();
            for (Wardrobe.Worn w : worn) if (w != null && w.slot != null && w.id != null) slots.put(w.slot, w.id);
            out.put(name, slots);
        });
        return out;
    }

    /** Opens the link; onFailed hears only of a link that never opened. */
    public void connect(URI uri, Consumer<String> onFailed) {
        WebSocket.Builder builder = MojangAuth.http().newWebSocketBuilder().connectTimeout(CONNECT_TIMEOUT);
        String token = MojangAuth.token();
        if (token != null) builder.header("Authorization", "Bearer " + token);
        builder.buildAsync(uri, new Adapter()).whenComplete((ws, err) -> {
            if (err != null) {
                CyrilixSpeedrun.LOGGER.info("Could not open the room link: {}", err.toString());
                if (!closed) onFailed.accept("Couldn't reach the server.");
                return;
            }
            // close() may have come while the link was opening.
            if (closed) ws.abort();
        });
    }

    /** Sends text to one peer (0 is the host), or to the whole room when to is null. */
    public synchronized void send(String text, Integer to) {
        WebSocket ws = socket;
        if (ws == null || closed || text == null) return;
        Map<String, Object> frame = new HashMap<>();
        frame.put("op", "msg");
        if (to != null) frame.put("to", to);
        frame.put("data", text);
        String json = GSON.toJson(frame);
        sending = sending.handle((x, e) -> null).thenCompose(x -> ws.sendText(json, true));
    }

    /** Ends the link; the listener hears nothing more. */
    public void close() {
        closed = true;
        stopKeepalive();
        WebSocket ws = socket;
        socket = null;
        if (ws == null) return;
        try { ws.sendClose(WebSocket.NORMAL_CLOSURE, "leaving"); }
        catch (Exception e) { ws.abort(); }
    }

    private synchronized void stopKeepalive() {
        if (keepalive != null) keepalive.cancel(false);
        keepalive = null;
    }

    /** The link is gone: tell the listener once, unless we ended it. */
    private void ended(WebSocket ws, String reason) {
        synchronized (this) {
            if (ws != socket) return;
            socket = null;
        }
        stopKeepalive();
        if (!closed) {
            closed = true;
            listener.onClosed(reason);
        }
    }

    private final class Adapter implements WebSocket.Listener {
        @Override public void onOpen(WebSocket ws) {
            socket = ws;
            lastHeard = System.currentTimeMillis();
            synchronized (RelayConnection.this) {
                keepalive = TIMER.scheduleWithFixedDelay(() -> {
                    if (socket != ws) return;
                    if (System.currentTimeMillis() - lastHeard > SILENT_LIMIT_MS) {
                        ws.abort();
                        ended(ws, "The connection went quiet.");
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
            try {
                Frame frame = GSON.fromJson(text, Frame.class);
                if (frame != null) listener.onFrame(frame);
            } catch (Exception e) {
                CyrilixSpeedrun.LOGGER.debug("Bad room frame", e);
            }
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
            ended(ws, reason == null || reason.isBlank() ? "The room closed." : reason);
            return null;
        }

        @Override public void onError(WebSocket ws, Throwable error) {
            CyrilixSpeedrun.LOGGER.debug("Room link error", error);
            ended(ws, "Lost the connection.");
        }
    }
}
