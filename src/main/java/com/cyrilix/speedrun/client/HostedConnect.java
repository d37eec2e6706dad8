/*
 * Opens a connect screen for each hosted join and tracks which ServerData is the latest one, so
 * that later callbacks can be matched by identity. On a refused login, retryRefusedLogin schedules
 * a retry with growing delays. The loading tick polls retryDue and calls reconnect, which reuses
 * the same ServerData and parent. Because watching marks a join as a watch, the retry logic and
 * destination can treat a watch differently from a race.
 */
package com.cyrilix.speedrun.client;

import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.client.screen.FindMatchScreen;
import com.cyrilix.speedrun.client.screen.RankedScreen;
import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.p2p.RankedApi;
import com.cyrilix.speedrun.session.Session;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/** Connects the client to hosted race servers, either to race or to
 * watch, and quietly retries a join that Mojang refused because its
 * servers were unavailable or rate limited. */
public final class HostedConnect {

    /** The server of the latest join. */
    private static volatile ServerData current = null;

    /** The server being watched, if the latest join was a watch, and the
     * screen the watch was started from. */
    private static volatile ServerData watching = null;
    /**
     * Read by destination only while the latest join is still this watch.
     */
    private static volatile Screen watchedFrom = null;

    private HostedConnect() {}

    /** Joins the race server named by the ticket. */
    public static void join(Minecraft minecraft, Screen parent, RankedApi.HostedTicket ticket) {
        connect(minecraft, parent, ticket.host, ticket.port, true);
    }

    /* Every hosted join, race or watch, goes through here, so all of
     * them share the refusal retries. */
    private static ServerData connect(Minecraft minecraft, Screen parent,
                                      String host, int port, boolean race) {
        String addr = host + ":" + port;
        ServerData data = new ServerData("Cyrilix", addr, ServerData.Type.OTHER);
        // Set before connecting, so a refusal for this ServerData is recognised by identity in
        // retryRefusedLogin.
        current = data;
        lastParent = parent;
        // A new join starts with all four retries, and any retry still pending from the previous
        // join is dropped.
        retries = 0;
        retryAt = 0L;
        ConnectScreen.startConnecting(
            parent, minecraft, ServerAddress.parseString(addr),
            data, false, null
        );
        // Returned so that watch can mark this exact object as the watched server.
        return data;
    }

    /** The wait before each retry, in milliseconds; a random spread of
     * up to {@link #RETRY_SPREAD_MS} is added on top. */
    private static final long[] RETRY_DELAYS_MS = { 3_000L, 6_000L, 12_000L, 24_000L };
    private static final long RETRY_SPREAD_MS = 1_500L;

    /**
     * The parent screen reused by reconnect.
     */
    private static volatile Screen lastParent = null;
    /**
     * Retries used for the current join; it is also the index of the next delay.
     */
    private static volatile int retries = 0;
    /**
     * Epoch milliseconds at which the retry is due; zero means no retry is pending.
     */
    private static volatile long retryAt = 0L;

    /** A login was refused.  When it is the current join, its loading
     * screen is still up, Mojang said not now and retries are left, a
     * retry is scheduled and true is returned; otherwise false. */
    public static boolean retryRefusedLogin(ServerData server, Component reason) {
        // Refusals from any other server, or from an earlier join, are not retried.
        if (server == null || server != current) return false;
        boolean watch = watching == current;
        // The screen for this kind of join must still be up, Spectating for a watch or the hosted
        // loading screen for a race; if the player has left it, nothing is retried.
        if (watch ? !Spectating.isActive() : !HostedLoading.isActive()) return false;
        if (!mojangSaidNotNow(reason)) return false;
        // After four retries false is returned and the refusal goes through as usual.
        if (retries >= RETRY_DELAYS_MS.length) return false;
        // Random spread so clients refused together don't retry together.
        long wait = RETRY_DELAYS_MS[retries++]
            + ThreadLocalRandom.current().nextLong(RETRY_SPREAD_MS + 1L);
        retryAt = System.currentTimeMillis() + wait;
        // A watch shows a connecting message while it waits; a race keeps its loading screen and
        // stops ticking the refused connect screen.
        if (watch) Minecraft.getInstance().gui.setScreen(
            new GenericMessageScreen(
                Component.translatable("connect.connecting")
            ));
        else HostedLoading.forgetConnection();
        // The logged seconds are truncated, so a wait of 4499 ms logs 4.
        CyrilixSpeedrun.LOGGER.warn("Mojang refused the server join, retrying in {}s ({}/{})",
            wait / 1000, retries, RETRY_DELAYS_MS.length);
        return true;
    }

    /** Whether a retry is pending for the watched server. */
    public static boolean watchRetryPending() {
        return retryAt != 0L && watching != null && watching == current;
    }

    /** True once when the scheduled retry is due; the schedule is cleared. */
    public static boolean retryDue(long now) {
        // The schedule is cleared here, so each scheduled retry leads to only one reconnect.
        if (retryAt == 0L || now < retryAt) return false;
        retryAt = 0L;
        return true;
    }

    /** Connects again to the current server. */
    public static void reconnect(Minecraft minecraft) {
        // Read once from the volatile field, so the null check and the connect use the same
        // object.
        ServerData server = current;
        if (server == null) return;
        if (retries == 0) CyrilixSpeedrun.LOGGER.info("Joining the server");
        else CyrilixSpeedrun.LOGGER.info("Retrying the server join ({}/{})",
            retries, RETRY_DELAYS_MS.length);
        // Reuses the same ServerData, so current still matches it and a further refusal can be
        // retried.
        ConnectScreen.startConnecting(
            lastParent, minecraft, ServerAddress.parseString(server.ip),
            server, false, null
        );
    }

    // Whether the reason is Mojang's login failure because its servers
    // are unavailable or answered 429.
    private static boolean mojangSaidNotNow(Component reason) {
        if (reason == null) return false;
        // Only Mojang's login-failure message qualifies; any other reason returns false.
        if (!(reason.getContents() instanceof TranslatableContents
            && "disconnect.loginFailedInfo".equals(
                ((TranslatableContents) reason.getContents()).getKey()))) return false;
        // A translatable argument counts only if its key is serversUnavailable; any other argument
        // is turned into text and counts if that text contains 429.
        for (Object arg : ((TranslatableContents) reason.getContents()).getArgs()) {
            if (arg instanceof Component
                && ((Component) arg).getContents() instanceof TranslatableContents) {
                if ("disconnect.loginFailedInfo.serversUnavailable".equals(
                    ((TranslatableContents) ((Component) arg).getContents()).getKey())) return true;
            } else {
                String text = arg instanceof Component ? ((Component) arg).getString() : String.valueOf(arg);
                if (text.contains("429")) return true;
            }
        }
        return false;
    }

    /** Connects to a server to watch it; going back returns to the
     * screen it was started from. */
    public static void watch(Minecraft minecraft, Screen from, String host, int port) {
        watchedFrom = from;
        // Set from the returned object, so watching and current are the same ServerData until the
        // next join.
        watching = connect(minecraft, from, host, port, false);
    }

    /** Whether the server is the one of the latest join. */
    public static boolean isRaceServer(ServerData server) {
        return server != null && server == current;
    }

    /** Whether a hosted server was joined. */
    public static boolean raced() {
        // current is set only in connect, so once any hosted join has run in this process this
        // stays true.
        return current != null;
    }

    /** Starts a hosted match from its ticket: sets up the session,
     * records it for a rejoin, joins the server and opens the loading
     * screen. */
    public static void joinMatch(Minecraft minecraft, Screen parent, Difficulty band,
                                 RankedApi.HostedTicket ticket, boolean resume) {
        if (minecraft.getUser() != null) {
            Session.setLocalName(minecraft.getUser().getName());
        }
        // Boolean.TRUE.equals also treats a null ranked flag as false.
        boolean ranked = "ranked".equals(ticket.kind) || Boolean.TRUE.equals(ticket.ranked);
        Session.beginHostedMatch(ticket.match, band, ranked, ticket.opponent, ticket.opponentUuid, resume);
        // The ticket is recorded for a rejoin before the connection starts.
        HostedRejoin.joined(ticket, band, false);
        join(minecraft, parent, ticket);
        // Runs after join because begin picks up the current screen as the connect screen to tick
        // behind the loading screen.
        HostedLoading.begin(minecraft, parent,
            ranked ? LoadingTakeover.Kind.RANKED : LoadingTakeover.Kind.PUBLIC);
    }

    /** Where to go after a match: the screen a watch was started from,
     * otherwise the public lobby for an unranked public match and the
     * ranked screen for anything else. */
    public static Screen destination() {
        if (watching != null && watching == current && watchedFrom != null) return watchedFrom;
        // A match counts as unranked only if it was public and not ranked; this includes a ranked
        // public match, which goes to the ranked screen.
        boolean unranked = Session.wasPublic() && !Session.wasRanked();
        return unranked
            ? FindMatchScreen.returnDestination()
            : RankedScreen.returnDestination();
    }
}
