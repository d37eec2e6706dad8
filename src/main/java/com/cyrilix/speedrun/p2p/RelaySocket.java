/*
 * The WebSocket plumbing the lobby (Matchmaker) and a room (RelayConnection) share. It opens the
 * link with the sign-in token, pings it and drops it once it goes quiet, joins partial text into
 * whole frames for its owner, queues sends so they go out in order, and tells of the link's end
 * once, unless close() ended it. The owner names the link and the reasons it hands on.
 */
package com.cyrilix.speedrun.p2p;

import com.cyrilix.speedrun.CyrilixSpeedrun;

import java.net.URI;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class RelaySocket implements WebSocket.Listener {
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(15);
    private static final long PING_INTERVAL_MS = 10_000;
    private static final long SILENT_LIMIT_MS = 30_000;

    /** One daemon thread probes every open relay link. */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "cyrilix-relay-link");
        t.setDaemon(true);
        return t;
    });

    /** For the logs, e.g. "lobby"; then the reasons for a silent link, a link error and a bare close. */
    private final String name, quiet, lost, closedBy;
    private final Consumer<String> onText, onEnded;
    private final StringBuilder partial = new StringBuilder();
    private volatile WebSocket socket;
    private volatile boolean closed;
    private volatile long lastHeard;
    private ScheduledFuture<?> keepalive;
    /** The tail of the send queue. */
    private CompletableFuture<?> sending = CompletableFuture.completedFuture(null);

    /** onText gets each whole frame; onEnded the reason, once, when the link is lost. */
    RelaySocket(String name, String quiet, String lost, String closedBy, Consumer<String> onText,
                Consumer<String> onEnded) {
        this.name = name;
        this.quiet = quiet;
        this.lost = lost;
        this.closedBy = closedBy;
        this.onText = onText;
        this.onEnded = onEnded;
    }

    /** Opens the link; onFailed runs only for a link that never opened, and not after close(). */
    void connect(URI uri, String token, Runnable onFailed) {
        WebSocket.Builder builder = MojangAuth.http().newWebSocketBuilder().connectTimeout(CONNECT_TIMEOUT);
        if (token != null) builder.header("Authorization", "Bearer " + token);
        builder.buildAsync(uri, this).whenComplete((ws, err) -> {
            if (err != null) {
                CyrilixSpeedrun.LOGGER.info("Could not open the {} link: {}", name, err.toString());
                if (!closed) {
                    closed = true;
                    onFailed.run();
                }
                return;
            }
            // close() may have come while the link was opening.
            if (closed) ws.abort();
        });
    }

    /** Queued behind earlier sends; false when there is no link. */
    synchronized boolean send(String json) {
        WebSocket ws = socket;
        if (ws == null || closed) return false;
        sending = sending.handle((x, e) -> null).thenCompose(x -> ws.sendText(json, true));
        return true;
    }

    /** Ends the link; the owner hears nothing more. */
    void close() {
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

    /** The link is gone: tell the owner once, unless we ended it. */
    private void ended(WebSocket ws, String reason) {
        synchronized (this) {
            if (ws != socket) return;
            socket = null;
        }
        stopKeepalive();
        if (!closed) {
            closed = true;
            onEnded.accept(reason);
        }
    }

    @Override public void onOpen(WebSocket ws) {
        socket = ws;
        lastHeard = System.currentTimeMillis();
        synchronized (this) {
            keepalive = TIMER.scheduleWithFixedDelay(() -> {
                if (socket != ws) return;
                if (System.currentTimeMillis() - lastHeard > SILENT_LIMIT_MS) {
                    ws.abort();
                    ended(ws, quiet);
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
        try { onText.accept(text); }
        catch (Exception e) { CyrilixSpeedrun.LOGGER.debug("Bad {} frame", name, e); }
        return null;
    }

    @Override public CompletionStage<?> onPing(WebSocket ws, ByteBuffer message) {
        return onPong(ws, message);
    }

    @Override public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
        lastHeard = System.currentTimeMillis();
        ws.request(1);
        return null;
    }

    @Override public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
        ended(ws, reason == null || reason.isBlank() ? closedBy : reason);
        return null;
    }

    @Override public void onError(WebSocket ws, Throwable error) {
        CyrilixSpeedrun.LOGGER.debug("Error on the {} link", name, error);
        ended(ws, lost);
    }
}
