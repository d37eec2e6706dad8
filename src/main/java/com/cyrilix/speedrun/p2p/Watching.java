/*
 * Asks the relay for a spectator ticket for one player and keeps a cached list of live matches.
 * watch sends a one-off GET and reports back only through the two callbacks it is given, never by
 * changing state here. loadLive stores the parsed list together with the local time it arrived.
 * runningFor combines that time with the relay's clock to age each match without relying on the
 * local clock agreeing with the relay. stamp changes on every load or forget, so screens can tell
 * when to repaint.
 */
package com.cyrilix.speedrun.p2p;

import com.google.gson.Gson;
import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.config.ConfigManager;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Spectating, through the relay: it hands out the seat to watch a player's match
 * on, and lists the matches that are live.
 */
public final class Watching {
    private Watching() {}

    /**
     * What the relay hands back: a seat to spectate on, or an error.
     */
    public static final class Ticket {
        public String host;
        public int port;
        public String match;
        public String racer;
        public String racerUuid;
        public String kind;
        public String band;
        public Boolean staff;
        public String error;
        public Boolean full;
    }

    /**
     * Ask for the seat to watch a player on and, when it answers, call
     * {@code onReady} with the ticket. {@code onFailed} takes the one thing the
     * player needs to be told, so this class does no chat of its own.
     */
    public static void watch(String uuid, Consumer<Ticket> onReady, Consumer<String> onFailed) {
        String token = MojangAuth.token();
        // A uuid that Profiles.normalise rejects gets the same sign-in message as a missing token.
        String target = Profiles.normalise(uuid);
        if (token == null || target == null) {
            onFailed.accept("Sign in first.");
            return;
        }

        String url = base() + "/spectate?t=" + enc(token) + "&uuid=" + enc(target);
        MojangAuth.get(url)
            .thenApply(body -> GSON.fromJson(body, Ticket.class))
            .whenComplete((ticket, err) -> {
                // Only transport errors and empty bodies count as failures here. A ticket with
                // error or full set still goes to onReady, which has to check them.
                if (err != null || ticket == null) {
                    CyrilixSpeedrun.LOGGER.info("Spectate request failed: {}", err == null ? "empty response" : err.toString());
                    onFailed.accept("Couldn't connect. Open a ticket on the Discord for help.");
                    return;
                }
                onReady.accept(ticket);
            });
    }

    // The live matches as last read. Kept so the Watch tab can be read at once,
    // and refreshed when it asks.
    private static final Gson GSON = new Gson();
    /**
     * The last good read; null until the first one lands and again after forgetLive.
     */
    private static volatile Live live;
    /**
     * Local wall-clock time when live was stored; runningFor measures from it.
     */
    private static volatile long liveAt;
    private static volatile long stamp;

    /** What {@code /spectate/live} hands back: the live matches and the relay's clock. */
    public static final class Live {
        public Long now;
        public List<Match> matches;
        public String error;
    }

    /** One live match. */
    public static final class Match {
        public String match;
        public String kind;
        public String band;
        public Long startedAt;
        public List<Social.Person> racers;
    }

    private static final AtomicBoolean FETCHING = new AtomicBoolean();

    /** When the Watch tab last changed, so a queued repaint can tell two readings apart. */
    public static long stamp() { return stamp; }

    /** Whether anything has been read yet, as opposed to read and found to be empty. */
    public static boolean liveKnown() { return live != null; }

    public static List<Match> liveMatches() {
        Live l = live;
        return l == null || l.matches == null ? List.of() : l.matches;
    }

    /**
     * How long a match has been running, measured against the relay's own clock
     * rather than ours.
     */
    public static long runningFor(Match m) {
        Live l = live;
        if (l == null || l.now == null || m == null || m.startedAt == null || m.startedAt <= 0) return 0;
        // The relay's time at the read, plus local time elapsed since, minus the start. For
        // example now = 1,000,000, read 5,000 ms ago, startedAt = 940,000 gives 65,000 ms. The
        // result is clamped at zero.
        return Math.max(0, l.now + (System.currentTimeMillis() - liveAt) - m.startedAt);
    }

    /** Reload the live matches. */
    public static void loadLive() {
        String token = MojangAuth.token();
        // A second call during a load returns without sending anything.
        if (token == null || !FETCHING.compareAndSet(false, true)) return;

        MojangAuth.get(base() + "/spectate/live?t=" + enc(token))
            .thenApply(body -> GSON.fromJson(body, Live.class))
            .whenComplete((l, err) -> {
                // Released before the result is checked, so a failed read can be retried at once.
                FETCHING.set(false);
                // What we already have stands when this fails: a flaky read must not
                // be the thing that empties a list someone is reading.
                if (err != null || l == null || l.error != null) {
                    CyrilixSpeedrun.LOGGER.info("Could not load live matches: {}",
                        err != null ? err.toString() : l == null ? "empty response" : l.error);
                    return;
                }
                // liveAt is written before live, so a reader that sees the new list pairs it with
                // its own read time.
                liveAt = System.currentTimeMillis();
                live = l;
                stamp = liveAt;
            });
    }

    /** Drop what we know, so nothing stale is read. */
    public static void forgetLive() {
        live = null;
        // Advancing stamp tells a pending repaint that the list is now empty, and liveKnown then
        // reads false.
        stamp = System.currentTimeMillis();
    }

    private static String base() {
        return MojangAuth.httpBase(ConfigManager.get().relayUrl);
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
