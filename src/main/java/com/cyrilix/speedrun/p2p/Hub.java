/*
 * Keeps one authenticated WebSocket open to the relay's hub endpoint and turns the JSON frames it
 * receives into in-memory state: who is online, who may be watched, the queue of incoming invites,
 * the invites we have out and the staff flag. Each frame is decoded into Frame and dispatched by
 * its op in take, which updates these sets, hands other frames to other modules, or sets one-shot
 * fields that callers drain through the take* methods. Callers start the link with open(), which
 * needs a sign-in token, and stop it with close(). A dropped or silent link is retried on one
 * timer thread with a growing, randomised pause. Every visible change bumps stamp, so the screen
 * can poll for it cheaply.
 */
package com.cyrilix.speedrun.p2p;

import com.google.gson.Gson;
import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.session.Session;

import java.net.URI;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The live link to the server.
 *
 * A connection that stays open and tells us who comes on and goes off, who
 * invites us, and what the server has changed for this account.
 *
 * If the connection drops it tries again on its own, with a longer pause
 * after each failure, so a broken relay is not asked every few seconds.
 */
public final class Hub {
    private Hub() {}

    private static final Gson GSON = new Gson();

    /**
     * Bounds the handshake in dial; a timeout fails the build future, and that path schedules a
     * retry through again().
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(15);

    /** How long to stay quiet between probes of the connection. */
    private static final long PING_INTERVAL_MS = 10_000;

    /** A link that has said nothing for this long is treated as gone. */
    private static final long SILENT_LIMIT_MS = 30_000;

    /** The last time anything arrived on the current connection. */
    private static volatile long lastHeard = 0;

    /** First pause between tries after a drop. */
    private static final long FIRST_RETRY_MS = 5_000;

    /** The longest pause, however many tries there have been. */
    private static final long MAX_RETRY_MS = 120_000;

    /** A rematch the relay has set up, waiting to be picked up. */
    private static volatile RankedApi.HostedTicket rematchReady;

    /** The match the relay called off, or "" when it named none. */
    private static volatile String matchCalledOff;

    /** The match whose rematch was refused, or "" when it named none. */
    private static volatile String rematchRefused;

    /**
     * Set by a "hosted_void" frame and cleared by takeHostedVoid, so each void is seen by one
     * caller only.
     */
    private static volatile boolean hostedVoided;

    /** Every value any frame of this link can carry. Gson fills the ones present and ignores the rest. */
    private static final class Frame {
        /**
         * Boxed types let take tell a missing field, left null by Gson, from a real zero or false.
         */
        String op, uuid, room, label, name, match;
        Boolean on, ranked, staff;
        Social.Book book;
        Inbox.Book inbox;
        String body;
        Long at;
        InviteFrame[] invites;
        Integer position, delta;
        String[] online, invitesOut, uuids, watchable;
        MojangAuth.Profile profile;
        RelayConnection.Xp xp;
        String error;
        String host;
        Integer port;
        /** A frame of a hosted match, passed on to the session. */
        RelayConnection.Frame frame;
        String band, opponent, opponentUuid;
        Boolean rematch;
        PostMatch.Coins coins;
        Achievements.Frame achievements;
        Quests.Book quests;
        DiscordLink.Frame discord;
    }

    /**
     * Read and clear: the ticket is handed out once, then null is returned until the next
     * "hmatch_ready" frame.
     */
    public static RankedApi.HostedTicket takeRematch() {
        synchronized (Hub.class) {
            RankedApi.HostedTicket ready = rematchReady;
            rematchReady = null;
            return ready;
        }
    }

    /**
     * Returns null when nothing is pending, and "" when the relay called off a match without
     * naming it.
     */
    public static String takeCalledOff() {
        String off = matchCalledOff;
        matchCalledOff = null;
        return off;
    }

    public static String takeRematchRefused() {
        synchronized (Hub.class) {
            String refused = rematchRefused;
            rematchRefused = null;
            return refused;
        }
    }

    public static boolean takeHostedVoid() {
        boolean was = hostedVoided;
        hostedVoided = false;
        return was;
    }

    /**
     * One entry of the invite list in a "hello" frame; entries without a usable uuid or with a
     * blank room are skipped.
     */
    private static final class InviteFrame {
        String uuid, name, label, room;
        Long at;
    }

    /**
     * The uuid is already normalised, a missing name becomes "?", a missing label "" and at is in
     * epoch milliseconds.
     */
    public record Invite(String uuid, String name, String label, String room, long at) {}

    /**
     * Base pause for the next retry; again() doubles it, a hello resets it and a throttling close
     * raises it to 60000.
     */
    private static volatile long retryMs = FIRST_RETRY_MS;
    /**
     * True while a handshake is in flight, so overlapping dial calls return at once.
     */
    private static final AtomicBoolean DIALLING = new AtomicBoolean();

    /** Who is online right now, as the hub reports it. */
    private static final Set<String> here = ConcurrentHashMap.newKeySet();

    /**
     * Normalised uuids, replaced from "hello" and "social" frames, toggled by "watchable" frames
     * and emptied when the link ends.
     */
    private static final Set<String> watchable = ConcurrentHashMap.newKeySet();

    /**
     * Taken only from a "hello" frame; false when that frame leaves the field out.
     */
    private static volatile boolean staff = false;

    /** Bumped whenever anything the screen shows has changed. */
    private static volatile long stamp = 0;

    /** The people inviting you to their game, oldest first. */
    private static final Deque<Invite> invites = new ArrayDeque<>();

    /**
     * Normalised uuids we hold invites to; replaced from the hub's lists and added to by invite().
     */
    private static final Set<String> invitedOut = ConcurrentHashMap.newKeySet();
    /**
     * Called with the normalised uuid when an invite to us is withdrawn; the no-op default lets
     * take call it without a null check.
     */
    private static volatile Consumer<String> GONE = u -> {};

    /**
     * A null sink is ignored, so the previous one stays bound.
     */
    public static void bindInviteGone(Consumer<String> sink) { if (sink != null) GONE = sink; }

    private static volatile BiConsumer<String, String> REFUSED = (u, n) -> {};

    public static void bindInviteRefused(BiConsumer<String, String> sink) { if (sink != null) REFUSED = sink; }

    /** A frame can be cut in two by the networking layer, so the text is kept until the last piece is in. */
    private static final StringBuilder partial = new StringBuilder();

    /**
     * Callers keep the last value they saw and redraw when this differs.
     */
    public static long stamp() { return stamp; }

    /**
     * Normalises first, so any form Profiles.normalise accepts works; an input it rejects gives
     * false.
     */
    public static boolean isOnline(String uuid) {
        String u = Profiles.normalise(uuid);
        return u != null && here.contains(u);
    }

    public static int onlineCount() { return here.size(); }

    public static boolean isWatchable(String uuid) {
        String u = Profiles.normalise(uuid);
        return u != null && watchable.contains(u);
    }

    public static boolean isStaff() { return staff; }

    /** Refuse an invite: forget it here and tell the hub. */
    public static void dropInvite(Invite invite) {
        if (invite == null) return;
        // Record equality compares every component, so only an entry equal in all fields is
        // removed.
        synchronized (invites) { invites.remove(invite); }
        stamp = System.currentTimeMillis();
        Map<String, Object> frame = new HashMap<>();
        frame.put("op", "invite_answer");
        // Only the inviter's uuid goes to the hub; the room is not sent back.
        frame.put("uuid", invite.uuid());
        send(GSON.toJson(frame));
    }

    /** Whether we have an invite out to them. */
    public static boolean hasInvited(String uuid) {
        String u = Profiles.normalise(uuid);
        return u != null && invitedOut.contains(u);
    }

    /** Withdraw every invite we have out, if there are any. */
    public static void closeInvites() {
        // Returning early avoids sending a frame when nothing is out; the set is cleared here
        // before the hub confirms.
        if (invitedOut.isEmpty()) return;
        invitedOut.clear();
        stamp = System.currentTimeMillis();
        send("{\"op\":\"invite_close\"}");
    }

    public static List<Invite> invites() {
        // Copied under the lock, so the caller can iterate without holding it or seeing later
        // changes.
        synchronized (invites) { return List.copyOf(invites); }
    }

    public static void nothingPressed(int away) {
        // Zero or a negative count sends nothing.
        if (away <= 0) return;

        Map<String, Object> frame = new HashMap<>();
        frame.put("op", "nothing");
        frame.put("count", away);
        send(GSON.toJson(frame));
    }

    private static CompletableFuture<?> sending = CompletableFuture.completedFuture(null);

    /**
     * Frames are dropped, not queued, when there is no live connection; synchronised on the class,
     * so it shares its lock with ended().
     */
    private static synchronized void send(String text) {
        WebSocket s = socket;
        if (s == null || !connected) return;
        try {
            sending = sending.handle((r, e) -> null).thenCompose(x -> s.sendText(text, true))
                    .whenComplete((r, e) -> { if (e != null) CyrilixSpeedrun.LOGGER.debug("Could not send message", e); });
        } catch (Exception e) { CyrilixSpeedrun.LOGGER.debug("Could not send message", e); }
    }

    /**
     * Any handled op ends by bumping stamp; unknown ops and the early returns inside a case leave
     * it unchanged.
     */
    private static void take(Frame f) {
        if (f == null || f.op == null) return;

        switch (f.op) {
            case "hello" -> {
                here.clear();
                if (f.online != null) for (String id : f.online) { String u = Profiles.normalise(id); if (u != null) here.add(u); }
                // Also set in onOpen; setting it here marks the link as usable once the hub has
                // greeted us.
                connected = true;
                // The pause resets only after a greeting, so a link that opens but never says
                // hello keeps backing off.
                retryMs = FIRST_RETRY_MS;

                // The hub's list is the whole answer, so anything left over
                // from before a dropped connection is discarded.
                if (f.invites != null) synchronized (invites) {
                    invites.clear();
                    for (InviteFrame n : f.invites) {
                        String u = n == null ? null : Profiles.normalise(n.uuid);
                        if (u == null || n.room == null || n.room.isBlank()) continue;
                        invites.addLast(new Invite(u, n.name == null ? "?" : n.name, n.label == null ? "" : n.label, n.room,
                                n.at == null ? System.currentTimeMillis() : n.at));
                    }
                }
                // An absent invitesOut keeps the current set, while the watchable list below is
                // replaced even when absent, which empties it.
                if (f.invitesOut != null) replaceInvitedOut(f.invitesOut);
                replaceWatchable(f.watchable);
                staff = Boolean.TRUE.equals(f.staff);
                if (f.coins != null) MojangAuth.noteCoins(f.coins.balance);
                if (f.achievements != null) Achievements.accept(f.achievements);
                if (f.quests != null) Quests.accept(f.quests);
                // Called even when the frame has no discord part; true marks a greeting, where the
                // "discord" case passes false.
                DiscordLink.accept(f.discord, true);

                // A new connection is a reliable place to take the whole list again.
                Social.stale();
                Social.refresh();
                Inbox.stale();
                Inbox.refresh();
                Chat.stale();
                Chat.refresh();
            }

            case "presence" -> {
                String u = Profiles.normalise(f.uuid);
                if (u == null) return;
                // add returns false for someone already listed, so ONLINE fires only on a real
                // arrival, with "" as the name for anyone not in the friends list.
                if (Boolean.TRUE.equals(f.on)) {
                    if (here.add(u)) {
                        ONLINE.accept(u, nameOf(u));
                    }
                }
                else here.remove(u);
            }

            case "social" -> {
                // A book carrying an error is ignored and the current one is kept.
                if (f.book != null && f.book.error == null) Social.take(f.book);
                // The hub's list of who is online replaces ours.
                if (f.online != null) {
                    here.clear();
                    for (String id : f.online) { String u = Profiles.normalise(id); if (u != null) here.add(u); }
                }
                // Unlike hello, an absent watchable list leaves the set alone here.
                if (f.watchable != null) replaceWatchable(f.watchable);
            }

            case "watchable" -> {
                String u = Profiles.normalise(f.uuid);
                if (u == null) return;
                if (Boolean.TRUE.equals(f.on)) watchable.add(u); else watchable.remove(u);
            }

            case "inbox" -> {
                if (f.inbox != null && f.inbox.error == null) Inbox.take(f.inbox);
            }

            // A missing time becomes the time of receipt.
            case "chat" -> Chat.take(f.uuid, f.name, f.body,
                    f.at == null ? System.currentTimeMillis() : f.at.longValue());

            case "invited" -> {
                String u = Profiles.normalise(f.uuid);
                // An invite with no usable uuid or a blank room is dropped without bumping stamp.
                if (u == null || f.room == null || f.room.isBlank()) return;

                Invite invite = new Invite(u, f.name == null ? "?" : f.name, f.label == null ? "" : f.label,
                        f.room, System.currentTimeMillis());

                synchronized (invites) {
                    // Asking again replaces the older invite from the same
                    // person; at most 8 are kept, the oldest going first.
                    invites.removeIf(i -> i.uuid().equals(u));
                    while (invites.size() >= 8) invites.pollFirst();
                    invites.addLast(invite);
                }
                // The sink runs outside the lock, so it may call invites() or dropInvite without
                // blocking.
                SINK.accept(invite);
            }

            case "invite_gone" -> {
                String u = Profiles.normalise(f.uuid);
                if (u == null) return;
                synchronized (invites) { invites.removeIf(i -> i.uuid().equals(u)); }
                GONE.accept(u);
            }

            // A null uuids array empties the set.
            case "invites_out" -> replaceInvitedOut(f.uuids);

            case "invite_refused" -> {
                String u = Profiles.normalise(f.uuid);
                if (u == null) return;
                REFUSED.accept(u, f.name == null ? "" : f.name);
            }

            case "standing" -> PostMatch.accept(f.profile, f.delta);

            case "xp" -> {
                if (f.xp != null) PostMatch.acceptXp(f.xp.total, f.xp.level, f.xp.into, f.xp.need, f.xp.gained);
            }

            case "coins" -> PostMatch.acceptCoins(f.coins);

            case "achievements" -> Achievements.accept(f.achievements);

            case "quests" -> Quests.accept(f.quests);

            case "discord" -> DiscordLink.accept(f.discord, false);

            case "hosted_void" -> hostedVoided = true;

            // A missing position is passed as 0, along with any error text.
            case "hosted_queue" -> HostedQueue.place(f.position == null ? 0 : f.position.intValue(), f.error);

            case "hosted_ready" -> {
                // Requires a host and a positive port; otherwise the frame is ignored, though
                // stamp still moves.
                if (f.host != null && f.port != null && f.port.intValue() > 0) HostedQueue.turn(f.match, f.host, f.port);
            }

            case "hmatch" -> Session.receiveHostedFrame(f.match, f.frame);

            case "hmatch_ready" -> {
                if (f.host != null && f.port != null && f.port.intValue() > 0) {
                    RankedApi.HostedTicket ready = new RankedApi.HostedTicket();
                    ready.match = f.match;
                    ready.host = f.host;
                    ready.port = f.port;
                    ready.band = f.band;
                    // The kind follows the ranked flag, so a missing flag gives "public"; a newer
                    // ticket overwrites one not yet taken.
                    ready.kind = Boolean.TRUE.equals(f.ranked) ? "ranked" : "public";
                    ready.ranked = f.ranked;
                    ready.opponent = f.opponent;
                    ready.opponentUuid = f.opponentUuid;
                    synchronized (Hub.class) { rematchReady = ready; }
                }
            }

            case "hmatch_cancel" -> {
                // The rematch flag decides whether this is a refused rematch or a called-off
                // match; only a true flag counts as a rematch.
                if (Boolean.TRUE.equals(f.rematch)) synchronized (Hub.class) { rematchRefused = f.match == null ? "" : f.match; }
                else matchCalledOff = f.match == null ? "" : f.match;
            }

            default -> {
                // Returning skips the stamp bump at the end, so unknown ops leave the screen
                // untouched.
                return;
            }
        }

        stamp = System.currentTimeMillis();
    }

    /** Replace who may be watched, from a complete list. */
    private static void replaceWatchable(String[] uuids) {
        // Cleared first, so a null list leaves the set empty rather than unchanged.
        watchable.clear();
        if (uuids == null) return;
        for (String n : uuids) { String u = Profiles.normalise(n); if (u != null) watchable.add(u); }
    }

    /** Replace who we have invited, from a complete list. */
    private static void replaceInvitedOut(String[] uuids) {
        // Cleared first, so a null list means no invites are out.
        invitedOut.clear();
        if (uuids == null) return;
        for (String n : uuids) { String u = Profiles.normalise(n); if (u != null) invitedOut.add(u); }
    }

    /** Told of each new invite. */
    private static volatile Consumer<Invite> SINK = i -> {};

    /**
     * A null consumer is ignored, keeping the current one.
     */
    public static void bindInvites(Consumer<Invite> s) { if (s != null) SINK = s; }

    /** Told when somebody comes on, with what we know of them already. */
    private static volatile BiConsumer<String, String> ONLINE = (u, n) -> {};

    public static void bindOnline(BiConsumer<String, String> s) { if (s != null) ONLINE = s; }

    private static String nameOf(String uuid) {
        // A linear scan of the friends list; the uuid must already be normalised, since only the
        // friend's side is normalised here.
        for (Social.Person p : Social.friends()) if (p != null && uuid.equals(Profiles.normalise(p.uuid))) return p.name == null ? "" : p.name;
        return "";
    }

    /**
     * Returns "" for an input that does not normalise, for anyone not a friend, and for a friend
     * with no label.
     */
    public static String labelOf(String uuid) {
        String u = Profiles.normalise(uuid);
        if (u == null) return "";
        for (Social.Person p : Social.friends()) if (p != null && u.equals(Profiles.normalise(p.uuid))) return p.label == null ? "" : p.label;
        return "";
    }

    /**
     * Every callback calls request(1); without it the WebSocket delivers no further messages.
     */
    private static final class Adapter implements WebSocket.Listener {

        @Override public void onOpen(WebSocket webSocket) {
            // Set here as well as in dial, so the identity checks in the keepalive and ended match
            // before buildAsync completes.
            socket = webSocket;
            connected = true;
            lastHeard = System.currentTimeMillis();
            // Drops any half-received text left over from an earlier link.
            partial.setLength(0);
            startKeepalive(webSocket);
            webSocket.request(1);
        }

        /**
         * A pong is what answers our probes, so it is how we know the link is
         * still there.
         */
        @Override public CompletionStage<?> onPong(WebSocket webSocket, ByteBuffer message) {
            // A pong from a replaced socket does not refresh the current link's timer.
            if (webSocket == socket) lastHeard = System.currentTimeMillis();
            webSocket.request(1);
            return null;
        }

        @Override public CompletionStage<?> onPing(WebSocket webSocket, ByteBuffer message) {
            if (webSocket == socket) lastHeard = System.currentTimeMillis();
            webSocket.request(1);
            return null;
        }

        @Override public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // Asking for the next message first keeps delivery flowing even if decoding below
            // throws.
            webSocket.request(1);
            if (webSocket != socket) return null;
            lastHeard = System.currentTimeMillis();

            partial.append(data);
            // Until the last fragment arrives, nothing is decoded.
            if (!last) return null;

            String text = partial.toString();
            partial.setLength(0);

            // Malformed JSON and exceptions thrown inside take are both logged at debug and the
            // frame is dropped.
            try { take(GSON.fromJson(text, Frame.class)); }
            catch (Exception e) { CyrilixSpeedrun.LOGGER.debug("Bad message from server", e); }

            return null;
        }

        @Override public CompletionStage<?> onClose(WebSocket webSocket, int code, String reason) {
            // Another sign-in took the link: stop redialling and remember it for takeDisplacement.
            if (code == CLOSE_DISPLACED) {
                wanted = false;
                displaced = true;
            }
            if (code == CLOSE_SIGNED_OUT) wanted = false;
            // Throttled: start the next tries from a longer pause.
            if (code == CLOSE_THROTTLED) retryMs = 60_000;
            // ended ignores a socket that is no longer current, such as one close() has let go.
            ended(webSocket);
            return null;
        }

        @Override public void onError(WebSocket webSocket, Throwable error) {
            CyrilixSpeedrun.LOGGER.debug("Connection error", error);
            ended(webSocket);
        }
    }

    /** Something else is signed in to this account. */
    private static final int CLOSE_DISPLACED = 4001;

    /** The account was signed out; stop dialling. */
    private static final int CLOSE_SIGNED_OUT = 4003;

    /** The server is throttling us; wait longer before trying again. */
    private static final int CLOSE_THROTTLED = 4008;

    private static volatile boolean displaced = false;
    /**
     * Makes takeDisplacement report a displacement once; open() resets both flags.
     */
    private static volatile boolean displacementHandled = false;

    /** Whether something else signed in here and took the link; true only the first time it is asked. */
    public static boolean takeDisplacement() {
        // Example: after a 4001 close the first call returns true and sets the handled flag; later
        // calls return false until open() runs.
        if (!displaced || displacementHandled) return false;
        return displacementHandled = true;
    }

    /**
     * True between open() and close(), or until the server displaces or signs us out; dial and
     * again do nothing while it is false.
     */
    private static volatile boolean wanted = false;
    private static volatile boolean connected = false;
    private static volatile ScheduledFuture<?> keepalive;
    private static volatile ScheduledFuture<?> redial;
    private static volatile WebSocket socket;

    /**
     * One daemon thread runs both keepalive checks and redials, so they never overlap and do not
     * keep the JVM alive.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "cyrilix-hub");
        t.setDaemon(true);
        return t;
    });

    /** Bring the link up now, and keep it. */
    public static void open() {
        // Clears any earlier displacement so a new one will be reported.
        displaced = false;
        displacementHandled = false;
        wanted = true;
        dial();
    }

    /** Switch off, and stay off until opened again. */
    public static void close() {
        // wanted goes false first, so nothing triggered during shutdown schedules a redial.
        wanted = false;
        connected = false;

        stop(keepalive);
        keepalive = null;
        stop(redial);
        redial = null;
        WebSocket s = socket;
        // The socket is cleared before sendClose, so the onClose that follows fails ended's
        // identity check and is ignored.
        socket = null;
        here.clear();
        watchable.clear();

        if (s == null) return;
        // If the polite close throws, the connection is aborted instead.
        try { s.sendClose(WebSocket.NORMAL_CLOSURE, "leaving"); }
        catch (Exception e) { s.abort(); }
    }

    /**
     * cancel(false) lets a run already in progress finish.
     */
    private static void stop(ScheduledFuture<?> t) { if (t != null) t.cancel(false); }

    private static void dial() {
        // Returns at once when the link is unwanted or already up.
        if (!wanted || connected) return;

        String token = MojangAuth.token();
        // Without a token this returns without scheduling a retry; only a later open() or again()
        // dials again.
        if (token == null || token.isBlank()) return;

        // The handshake is slow, and this is called from several places: a
        // drop, opening, and after dialling failed. Only one dial runs at a
        // time, so they do not each open their own connection.
        if (!DIALLING.compareAndSet(false, true)) return;

        // An http base becomes ws and an https base becomes wss, then "/hub" is appended.
        URI uri = URI.create(websocketBase(ConfigManager.get().relayUrl) + "/hub");

        MojangAuth.http().newWebSocketBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .header("Authorization", "Bearer " + token)
                .buildAsync(uri, new Adapter())
                .whenComplete((ws, err) -> {
                    // Cleared on both outcomes, so a failed handshake does not block later dials.
                    DIALLING.set(false);

                    if (err != null) {
                        CyrilixSpeedrun.LOGGER.debug("Could not reach the server: {}", err.toString());
                        // A failed handshake schedules the next try with the current backoff.
                        again();
                        return;
                    }
                    socket = ws;
                });
    }

    /**
     * Try again after a drop.
     *
     * Each failure doubles the pause, up to MAX_RETRY_MS, with up to a
     * quarter more added at random.
     */
    private static void again() {
        if (!wanted) return;

        // Example: at 5000 the wait is 5000 plus a random 0 to 1250, and the base becomes 10000;
        // after the cap of 120000 the wait is at most 150000.
        long wait = retryMs + ThreadLocalRandom.current().nextLong(retryMs / 4 + 1);
        retryMs = Math.min(MAX_RETRY_MS, retryMs * 2);

        // Cancels any pending redial, so only one is ever queued.
        stop(redial);
        redial = TIMER.schedule(Hub::dial, wait, TimeUnit.MILLISECONDS);
    }

    /**
     * Probe the link every PING_INTERVAL_MS, and drop it once nothing has
     * been heard for SILENT_LIMIT_MS.
     */
    private static void startKeepalive(WebSocket ws) {
        // A keepalive left from an earlier socket is stopped before the new one starts.
        stop(keepalive);
        keepalive = TIMER.scheduleWithFixedDelay(() -> {
            // A tick for a socket that has been replaced does nothing.
            if (!connected || socket != ws) return;

            long silent = System.currentTimeMillis() - lastHeard;
            // Silence must exceed the limit, so a dead link is noticed at the first check after
            // 30000 ms, up to one interval later.
            if (silent > SILENT_LIMIT_MS) {
                CyrilixSpeedrun.LOGGER.info("Hub silent for {} ms, dialling again", silent);
                // ended is called directly so the retry starts at once; a later close or error
                // callback for this socket is ignored by ended's identity check.
                ws.abort();
                ended(ws);
                return;
            }

            try { ws.sendPing(ByteBuffer.allocate(0)); }
            catch (Exception e) { CyrilixSpeedrun.LOGGER.debug("Keepalive failed", e); }
        }, PING_INTERVAL_MS, PING_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /** Invite somebody to a room. */
    public static void invite(String uuid, String room) {
        // The uuid is normalised; a bad uuid or a blank room sends nothing and changes nothing.
        String u = Profiles.normalise(uuid);
        if (u == null || room == null || room.isBlank()) return;

        Map<String, Object> frame = new HashMap<>();
        frame.put("op", "invite");
        frame.put("uuid", u);
        frame.put("room", room);

        // Optimistic; the hub's next list of invites out corrects it.
        invitedOut.add(u);
        stamp = System.currentTimeMillis();
        send(GSON.toJson(frame));
    }

    /** The link has ended: forget what it told us and try again. */
    private static synchronized void ended(WebSocket websocket) {
        if (websocket != socket) return;

        connected = false;
        socket = null;
        stop(keepalive);
        keepalive = null;
        here.clear();
        watchable.clear();
        stamp = System.currentTimeMillis();

        again();
    }

    /** Turns the relay's address into its WebSocket form. */
    static String websocketBase(String relayUrl) {
        // Trailing slashes are stripped, http and https map to ws and wss, ws and wss pass
        // through, and an address with no scheme gets wss.
        String u = relayUrl == null ? "" : relayUrl.trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);

        if (u.startsWith("https://")) return "wss://" + u.substring(8);
        if (u.startsWith("http://")) return "ws://" + u.substring(7);
        if (u.startsWith("wss://") || u.startsWith("ws://")) return u;
        return "wss://" + u;
    }
}
