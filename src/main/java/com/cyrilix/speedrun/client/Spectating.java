/*
 * Keeps the client-side state of one spectated match and the actions a spectator may take in it.
 * start asks Watching for a ticket and, on the client thread, hands a usable one to go, which
 * resets every field and connects through HostedConnect. After that, update folds each watch frame
 * into the fields, ended freezes them at the run's end, and tick (called every client tick) drives
 * reconnect retries, drops a watch whose world never formed, and quits four seconds after the end.
 * The getters feed the panel, and the spectator actions refuse to act once the run has ended or no
 * watch is on.
 */
package com.cyrilix.speedrun.client;

import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.client.hud.Notices;
import com.cyrilix.speedrun.client.replay.SpectateEyes;
import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.game.ItemTiers;
import com.cyrilix.speedrun.game.RunRecord;
import com.cyrilix.speedrun.game.Target;
import com.cyrilix.speedrun.game.Time;
import com.cyrilix.speedrun.net.Payloads;
import com.cyrilix.speedrun.p2p.Watching;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The watch overlay: what a spectator knows about the match they joined. */
public final class Spectating {
    /** How long to stay in the world after the watched run ends. */
    private static final long LEAVE_AFTER_MS = 4000;

    /**
     * Both flags are checked by start: asking is set while a ticket request is in flight, and
     * active from go until clear, so a second request is refused either way.
     */
    private static volatile boolean active;
    private static volatile boolean asking;
    private static Supplier<Screen> origin = () -> null;

    /** The racer. Empty until the watch frame arrives. */
    private static String racer = "";
    /**
     * The item id last applied by update; comparing against it lets update skip resolving the
     * target when a frame repeats the same id.
     */
    private static String itemId = "";
    /**
     * Null when ItemTiers does not know the id, in which case stack is a barrier and targetName is
     * empty.
     */
    private static Target target;
    private static ItemStack stack = ItemStack.EMPTY;
    /**
     * Timer value from the latest frame, set once more to the final value by ended.
     */
    private static int centis;
    private static Difficulty band = Difficulty.MEDIUM;
    private static String kind = "";
    private static boolean running;
    private static boolean away;
    /**
     * Name of the next player, empty when none; switchPlayer (without eyes) and nextPlayer refuse
     * while it is empty.
     */
    private static String next = "";
    private static boolean staff;
    /**
     * False from go until the first frame, so update can tell the first frame from later ones.
     */
    private static boolean heard;

    /** How the last run ended, kept to show; empty while watching. */
    private static String endLine = "";
    /**
     * Zero while the run is live; ended sets it to the end time in ms, and tick pushes it to
     * Long.MAX_VALUE after quitting. Any nonzero value blocks frames and spectator actions.
     */
    private static long endedAt;
    /**
     * Set in go; tick gives the connection one second from here before treating a missing world as
     * failed.
     */
    private static long startedAt;

    private Spectating() {}

    /** Ask the server for a watch ticket, then join its host. */
    public static void start(Minecraft game, Screen from, String racerId, String racerName) {
        if (asking || active) {
            Cues.nothingHappened();
            return;
        }
        asking = true;
        Cues.confirm();

        // Both callbacks hop onto the client thread with game.execute, so the flags, notices and
        // the join all happen there.
        Watching.watch(racerId,
                ticket -> game.execute(() -> {
                    asking = false;
                    // A ticket counts only with no error, a host and a positive port; otherwise
                    // its error text is shown, or a generic line when it carries none.
                    if (ticket.error != null || ticket.host == null || ticket.port <= 0) {
                        Notices.watchRefused(racerId, racerName,
                                Component.literal(ticket.error == null
                                        ? "Couldn't start spectating." : ticket.error));
                        return;
                    }
                    go(game, from, ticket);
                }),
                error -> game.execute(() -> {
                    asking = false;
                    Notices.watchRefused(racerId, racerName, Component.literal(error));
                }));
    }

    private static void go(Minecraft game, Screen from, Watching.Ticket ticket) {
        if (game.level != null) {
            // Already in a world. Joining would tear it down, so don't.
            Cues.deny();
            return;
        }
        active = true;
        heard = false;
        origin = () -> from;

        // Null ticket fields fall back to empty strings so later equals and isEmpty checks never
        // see null.
        racer = ticket.racer == null ? "" : ticket.racer;
        kind = ticket.kind == null ? "" : ticket.kind;
        // A missing or unknown band id leaves the band at MEDIUM.
        Difficulty parsed = ticket.band == null ? null : Difficulty.byId(ticket.band);
        band = parsed == null ? Difficulty.MEDIUM : parsed;
        staff = Boolean.TRUE.equals(ticket.staff);
        // The target arrives in the first frame; until then the panel
        // shows nothing and the timer rests at zero.
        itemId = "";
        target = null;
        stack = ItemStack.EMPTY;
        centis = 0;
        running = true;
        away = false;
        next = "";
        endLine = "";
        endedAt = 0;
        startedAt = System.currentTimeMillis();

        CyrilixSpeedrun.LOGGER.info("Spectating {}'s match{}", racer,
                staff ? " as staff" : "");

        HostedConnect.watch(game, from, ticket.host, ticket.port);
    }

    /** A watch frame came in: update the overlay. */
    public static void update(Payloads.Watch message) {
        // Frames after the end are ignored so the frozen final state stays on screen.
        if (!active || endedAt != 0) {
            return;
        }
        boolean firstFrame = !heard;
        heard = true;
        // Switching is announced only on a later frame whose racer differs from a known one; if
        // the ticket named "A" and the very first frame names "B", only the start message plays.
        if (!firstFrame && !racer.isEmpty() && !racer.equals(message.racer())) {
            // The watch moved on to another racer.
            Cues.watchSwitched();
            say(Component.translatable("cyrilix.watch.now", message.racer()), ChatFormatting.GRAY);
        } else if (firstFrame) {
            Cues.watchStarted();
            say(Component.translatable("cyrilix.watch.started", message.racer()),
                    ChatFormatting.GRAY);
        }
        racer = message.racer();
        centis = message.centis();
        band = message.band();
        kind = message.kind();
        running = message.running();
        away = message.away();
        next = message.next() == null ? "" : message.next();

        // The frame's item id must be non-null here; an id ItemTiers does not know shows a
        // barrier.
        if (!message.itemId().equals(itemId)) {
            itemId = message.itemId();
            target = ItemTiers.byId(itemId);
            stack = target == null ? new ItemStack(Items.BARRIER) : target.displayStack();
        }
    }

    /** The watched run ended. */
    public static void ended(Payloads.WatchEnd message) {
        if (!active || endedAt != 0) {
            return;
        }
        String line = lineFor(message);
        say(Component.literal(line), ChatFormatting.YELLOW);

        // When another player is named as next, keep watching.
        boolean teamRunOn = message.next() != null && !message.next().isEmpty();
        if (teamRunOn) {
            return;
        }
        endLine = line;
        endedAt = System.currentTimeMillis();
        running = false;
        centis = message.centis();
        Cues.watchEnded();
    }

    /**
     * Checks run in order: a draw first, then a win by finding the item (names item and time), any
     * other win, a different named winner, and finally the detail text. For example, outcome not
     * WON, winner "Bo" and racer "Al" gives the won line for Bo.
     */
    private static String lineFor(Payloads.WatchEnd m) {
        String racerName = m.racer();
        String winner = m.winnerName() == null ? "" : m.winnerName();
        String detail = m.detail() == null ? "" : m.detail();

        if (m.outcome() == RunRecord.Outcome.DRAW) {
            return Component.translatable("cyrilix.watch.end.draw").getString();
        }
        if (m.outcome() == RunRecord.Outcome.WON && "found it".equals(detail)) {
            Target goal = ItemTiers.byId(m.itemId());
            String item = goal == null ? m.itemId() : goal.displayName().getString();
            return Component.translatable("cyrilix.watch.end.found", racerName, item,
                    Time.formatPrecise(m.centis())).getString();
        }
        if (m.outcome() == RunRecord.Outcome.WON) {
            return Component.translatable("cyrilix.watch.end.won", racerName).getString();
        }
        if (!winner.isEmpty() && !winner.equals(racerName)) {
            return Component.translatable("cyrilix.watch.end.won", winner).getString();
        }
        return switch (detail) {
            case "gave up" -> Component.translatable("cyrilix.watch.end.gave_up", racerName).getString();
            case "time cap" -> Component.translatable("cyrilix.watch.end.time_up").getString();
            case "went idle", "left" -> Component.translatable("cyrilix.watch.end.left", racerName).getString();
            default -> Component.translatable("cyrilix.watch.end.over").getString();
        };
    }

    /**
     * Silently drops the message while no player exists; the copy keeps the caller's component
     * unstyled.
     */
    private static void say(Component line, ChatFormatting colour) {
        Minecraft game = Minecraft.getInstance();
        if (game.player == null) {
            return;
        }
        game.player.sendSystemMessage(line.copy().withStyle(colour));
    }

    /** Close the world when a watched run has been over a beat. */
    public static void tick(Minecraft game) {
        if (!active) {
            return;
        }
        // Runs before the early returns so the hud is held even while a reconnect is pending.
        holdBlind(game);

        // While a retry is pending, the abandon and end checks are skipped, so a dropped
        // connection is not mistaken for a dead watch.
        if (HostedConnect.watchRetryPending()) {
            if (HostedConnect.retryDue(System.currentTimeMillis())) {
                HostedConnect.reconnect(game);
            }
            return;
        }
        // Gives up only when there is no connection, no connect screen showing and more than 1000
        // ms have passed since go.
        if (game.getConnection() == null
                && !(game.gui.screen() instanceof ConnectScreen)
                && System.currentTimeMillis() - startedAt > 1000) {
            // The world never formed and no retry is coming.
            CyrilixSpeedrun.LOGGER.info("Spectating ended before the world loaded");
            clear();
            return;
        }
        // With the run ended at time t, the quit happens on the first tick at or after t + 4000
        // ms.
        if (endedAt == 0 || System.currentTimeMillis() - endedAt < LEAVE_AFTER_MS) {
            return;
        }
        // Push the end time out of reach so the quit runs only once.
        endedAt = Long.MAX_VALUE;
        WorldActions.trace("spectated match ended");
        // The destination is supplied lazily, so HostedConnect picks it at the moment of leaving.
        WorldActions.quitRaceTo(game, HostedConnect::destination);
    }

    /** Move to the watched racer. */
    public static void teleportToRacer() {
        if (!active || endedAt != 0) {
            Cues.deny();
            return;
        }
        // Teleporting is refused while held to the racer or already viewing through their eyes.
        if (locked() || SpectateEyes.inside()) {
            Cues.nothingHappened();
            return;
        }
        Cues.spectateTeleport();
        Network.teleportToRacer();
    }

    /** Fly at the next player up. */
    public static void switchPlayer() {
        if (!active || endedAt != 0) {
            Cues.deny();
            return;
        }
        // With eyes available the switch goes through the eyes checks; without them it needs a
        // named next player.
        if (SpectateEyes.available()) {
            if (locked() || SpectateEyes.inside()) {
                Cues.nothingHappened();
                return;
            }
            Cues.spectateTeleport();
            Network.spectate();
            return;
        }
        if (next.isEmpty()) {
            Cues.deny();
            return;
        }
        Network.spectate();
    }

    /** Jump to the next match in the queue. Staff only. */
    public static void nextPlayer() {
        // Only staff may skip, and only when a next player is known.
        if (!active || endedAt != 0 || !staff || next.isEmpty()) {
            Cues.deny();
            return;
        }
        Network.nextPlayer();
    }

    /** Whether this spectator is staff. */
    public static boolean staff() {
        return staff;
    }

    /**
     * Whether the spectator is held to the racer: watching, not staff, and
     * spectate eyes are available.
     */
    public static boolean locked() {
        return active && !staff && SpectateEyes.available();
    }

    /**
     * Whether the spectator must fly blind: locked, the run still going,
     * and not inside the racer's view.
     */
    public static boolean blind() {
        return locked() && endedAt == 0 && !SpectateEyes.inside();
    }

    /** Keep the hud shown while the spectator flies blind. */
    public static void holdBlind(Minecraft game) {
        // Turns the hud back on every tick while blind, so hiding it never lasts.
        if (blind() && game.gui.hud.isHidden()) {
            game.gui.hud.toggle();
        }
    }

    /** Drop the overlay. */
    public static void clear() {
        // Only the flags and end state are reset; racer, target and timer keep their last values
        // until the next go overwrites them.
        if (!active) {
            return;
        }
        active = false;
        heard = false;
        endedAt = 0;
        endLine = "";
    }

    public static boolean isActive() {
        return active;
    }

    /** Whether any watch frame has been heard, so the panel is not blank. */
    public static boolean heard() {
        return heard;
    }

    public static String racer() {
        return racer;
    }

    public static ItemStack target() {
        return stack;
    }

    public static String targetName() {
        // Empty when the item id was unknown or no frame has arrived.
        return target == null ? "" : target.displayName().getString();
    }

    public static int centis() {
        return centis;
    }

    public static Difficulty band() {
        return band;
    }

    public static String modeName() {
        // Any other kind, including an empty one, is shown as unranked.
        return switch (kind) {
            case "solo" -> Component.translatable("cyrilix.watch.mode.solo").getString();
            case "ranked" -> Component.translatable("cyrilix.watch.mode.ranked").getString();
            default -> Component.translatable("cyrilix.watch.mode.unranked").getString();
        };
    }

    public static boolean away() {
        return away;
    }

    public static String next() {
        return next;
    }

    public static String endLine() {
        return endLine;
    }
}
