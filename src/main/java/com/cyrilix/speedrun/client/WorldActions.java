/*
 * Creates, reopens and deletes singleplayer race worlds, and leaves a race, whether it runs on the
 * integrated server or on a hosted connection. Because a disconnect finishes later, the next step
 * is queued as a Waiter and tick runs it once its condition holds, or drops it after a deadline.
 * expectSwap marks the title screen that our own teardown produces, and leavingUntil keeps a
 * hosted give-up from being started twice. Race worlds are recognised by their folder-name prefix,
 * swept from disk on the way in and out, and the one this class last created or opened is
 * remembered by claim for inModWorld.
 */
package com.cyrilix.speedrun.client;

import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.client.hud.ItemRoll;
import com.cyrilix.speedrun.client.screen.FindMatchScreen;
import com.cyrilix.speedrun.client.screen.RankedScreen;
import com.cyrilix.speedrun.client.screen.VictoryScreen;
import com.cyrilix.speedrun.client.screen.CyrilixTitleScreen;
import com.cyrilix.speedrun.game.MatchRules;
import com.cyrilix.speedrun.p2p.Achievements;
import com.cyrilix.speedrun.p2p.RankedApi;
import com.cyrilix.speedrun.session.Session;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;

/**
 * Creating, opening and deleting singleplayer worlds for the local match.
 *
 * <p>Worlds and servers are asynchronous and finish on their own schedule,
 * so the things we do next are stored here and run on our own tick once
 * the previous world has actually gone.
 */
public final class WorldActions {
    /** Give up waiting for this long; forgetting is safer than hanging. */
    private static final long STOP_TIMEOUT_MS = 30_000;
    /** World load/create is far slower (worldgen) than stopping it. */
    private static final long LOAD_TIMEOUT_MS = 300_000; // 5 min for worldgen

    /**
     * ready is polled each tick, action runs at most once, deadline is an absolute time in ms and
     * what only names the wait in the log.
     */
    private record Waiter(BooleanSupplier ready, Runnable action, long deadline, String what) {}

    /**
     * A copy-on-write list lets tick remove entries while iterating and lets a running action
     * queue a new wait, as createFreshLevel does, without a concurrent-modification error; the new
     * entry is first checked on the next tick.
     */
    private static final List<Waiter> WAITERS = new CopyOnWriteArrayList<>();

    /** Set while the match is tearing down its world, so the forced title
     *  flash that follows is not mistaken for the player leaving. */
    private static volatile boolean expectingSwap;
    /**
     * Absolute time in ms after which a pending expected swap no longer counts.
     */
    private static volatile long expectingSwapUntil;
    /** How long the title flash is treated as ours, not the player's. */
    private static final long SWAP_WINDOW_MS = 15_000;

    /** How long a give-up gets before the hosted connection is closed. */
    private static final long LEAVE_WAIT_MS = 1_500;
    /** Until then a hosted race is still being given up, and further quits
     *  are ignored. */
    private static volatile long leavingUntil;
    /** Set when the race ends while we are leaving it. */
    private static volatile boolean raceEndedWhileLeaving;

    private WorldActions() {}

    /**
     * True once if the title screen that follows a world teardown is part
     * of a recreate/open/abandon we started, false if it is the player
     * quitting. Clears the flag either way: only the screen right after a
     * disconnect is ours.
     */
    public static boolean consumeExpectedSwap() {
        // Example: expectSwap at time t and consumption at t + 20000 gives false, because the
        // 15000 ms window has closed.
        boolean wasExpected = expectingSwap && System.currentTimeMillis() < expectingSwapUntil;
        expectingSwap = false;
        expectingSwapUntil = 0;
        return wasExpected;
    }

    private static void expectSwap() {
        expectingSwap = true;
        expectingSwapUntil = System.currentTimeMillis() + SWAP_WINDOW_MS;
    }

    /** Run queued world actions once their preconditions hold. Called per client tick. */
    public static void tick() {
        // Nothing queued is the common case, so no clock is read.
        if (WAITERS.isEmpty()) {
            return;
        }
        // Each waiter is checked on its own; readiness is tested before the deadline, so a
        // condition that turns true late still runs, while a timed-out action is dropped with a
        // warning and never runs.
        for (Waiter waiter : WAITERS) {
            if (waiter.ready().getAsBoolean()) {
                WAITERS.remove(waiter);
                waiter.action().run();
            } else if (System.currentTimeMillis() > waiter.deadline()) {
                WAITERS.remove(waiter);
                CyrilixSpeedrun.LOGGER.warn("Timed out waiting for {}", waiter.what());
            }
        }
    }

    /** Run {@code action} once {@code ready} is true (checked every tick), or give up after {@code timeoutMs}. */
    public static void waitFor(BooleanSupplier ready, Runnable action, long timeoutMs, String what) {
        WAITERS.add(new Waiter(ready, action, System.currentTimeMillis() + timeoutMs, what));
    }

    /** Forget everything pending. */
    public static void cancelWaits() {
        // Also drops queued deletes and creates, so a quit started mid-reset leaves those steps
        // undone.
        WAITERS.clear();
    }

    // === Race lifecycle ====================================================

    /** Quit and delete the world we're in, for a fresh seed. */
    public static void recreateWorld(Minecraft game, Long seed, Runnable thenEnter) {
        // Outside an integrated server there is no world to reset, so nothing happens.
        IntegratedServer server = game.getSingleplayerServer();
        if (server == null) {
            CyrilixSpeedrun.LOGGER.warn("Not in a singleplayer world, cannot reset");
            return;
        }
        // Read before disconnecting, since the server and its path are gone afterwards.
        String oldLevel = levelIdOf(server);
        // Marked before the disconnect so the title screen it shows is treated as ours.
        expectSwap();
        game.disconnect(new TitleScreen(), false);
        // Wait for the old server to fully release the level before creating a new one.
        whenServerStopped(game, () -> {
            deleteLevelFolder(game, oldLevel);
            createFreshLevel(game, oldLevel, seed, thenEnter);
        });
    }

    /** Quit the running seeded world (or title) and open a fresh one. */
    public static void openSeededWorld(Minecraft game, Long seed, Runnable thenEnter) {
        // A free race level id; every other race world is swept.
        String levelId = nextRaceLevelId(game);
        // With no world running, sweep and create right away.
        if (game.getSingleplayerServer() == null) {
            sweepRaceWorlds(game, levelId);
            createFreshLevel(game, levelId, seed, thenEnter);
            return;
        }
        expectSwap();
        game.disconnect(new TitleScreen(), false);
        whenServerStopped(game, () -> {
            sweepRaceWorlds(game, levelId);
            createFreshLevel(game, levelId, seed, thenEnter);
        });
    }

    /**
     * Quit whatever is running and open a race world that already exists
     * on disk, by its level id.
     */
    public static void openExistingWorld(Minecraft game, String levelId, Runnable thenEnter) {
        // A null or blank id is ignored, as it names no folder.
        if (levelId == null || levelId.isBlank()) {
            return;
        }
        if (game.getSingleplayerServer() == null) {
            openLevel(game, levelId, thenEnter);
            return;
        }
        expectSwap();
        game.disconnect(new TitleScreen(), false);
        whenServerStopped(game, () -> openLevel(game, levelId, thenEnter));
    }

    /** Open an existing level folder by id. */
    private static void openLevel(Minecraft game, String levelId, Runnable thenEnter) {
        try {
            // Claimed before opening so inModWorld accepts it once loaded.
            claim(levelId);
            CyrilixSpeedrun.LOGGER.info("Reopening world '{}'", levelId);
            WorldOpenFlows flows = game.createWorldOpenFlows();
            flows.openWorld(levelId, () -> game.gui.setScreen(new CyrilixTitleScreen()));
            // thenEnter waits until the server and a player exist, for up to five minutes.
            if (thenEnter != null) {
                whenServerRunning(game, thenEnter);
            }
        } catch (Exception e) {
            CyrilixSpeedrun.LOGGER.error("Could not reopen world '{}'", levelId, e);
        }
    }

    /**
     * Delete the current world outright and return to the menu. No new
     * world: gone.
     */
    public static void deleteWorld(Minecraft game) {
        // With no server there is nothing to delete, so only the title screen is shown.
        IntegratedServer server = game.getSingleplayerServer();
        if (server == null) {
            game.gui.setScreen(new TitleScreen());
            return;
        }
        // No expectSwap here, so the title screen that follows counts as the player leaving.
        String levelId = levelIdOf(server);
        game.disconnect(new TitleScreen(), false);
        whenServerStopped(game, () -> {
            deleteLevelFolder(game, levelId);
            CyrilixSpeedrun.LOGGER.info("Deleted world '{}'", levelId);
        });
    }

    /** Quit the race world and return to the title screen; delete our own world. */
    public static void quitRace(Minecraft game) {
        quitRaceTo(game, TitleScreen::new);
    }

    /**
     * Leave the match for the queue screen it came from, carrying
     * {@code reason} as that screen's status line.
     *
     * @param reason the status line shown on return
     * @param won whether the status is shown in the win colour
     */
    public static void returnFromMatch(String reason, boolean won) {
        trace("back to the queue (" + reason + ")");
        Minecraft game = Minecraft.getInstance();
        // The results prompt is dismissed before the session is quit and the world torn down.
        ResultsPrompt.dismiss();

        if (Session.isActive()) {
            Session.quit();
        }

        // Green for a win, grey otherwise.
        int color = won ? 0xFF5FD35F : 0xFFAAAAAA;
        // Ranked matches return to the ranked screen in the queue mode they came from; the status
        // is carried before quitting so the destination shows it.
        if (Session.wasRanked()) {
            RankedScreen.Mode queue = Session.wasRankedSolo()
                    ? RankedScreen.Mode.SOLO : RankedScreen.Mode.VERSUS;
            RankedScreen.carryStatus(queue, reason, color);
            quitRaceTo(game, RankedScreen::returnDestination);
            return;
        }
        FindMatchScreen.carryStatus(reason, color);
        quitRaceTo(game, FindMatchScreen::returnDestination);
    }

    /** Quit the race world to a destination computed after the disconnect. */
    public static void quitRaceTo(Minecraft game, Supplier<Screen> destination) {
        // Refused while a hosted give-up is in progress, so pressing quit again does not forfeit
        // twice.
        if (leavingRace()) {
            // Already on the way out.
            return;
        }
        trace("leaving the world");
        // Per-match state is reset before either path is taken.
        Achievements.stale();
        cancelWaits();
        MatchRules.clear();
        ItemRoll.cancel();
        VictoryScreen.clearNotice();
        Cues.clear();

        IntegratedServer server = game.getSingleplayerServer();
        if (server == null) {
            // No integrated server: a hosted race, or no world at all. A race
            // still running is given up before the connection is closed.
            if (game.getConnection() != null) {
                // Only a hosted session still in its race is given up first; any other connection
                // is closed at once.
                if (Session.isHosted() && HostedRejoin.inRace()) {
                    leaveRunningRace(game, destination);
                    return;
                }
                closeRaceConnection(game, destination);
                return;
            }
            // No world and no connection: show the destination now and sweep every race world.
            game.gui.setScreen(destination.get());
            sweepRaceWorlds(game, null);
            return;
        }
        // Captured before the disconnect; only a race-prefixed world is deleted here, and the
        // sweep removes any others left behind.
        String levelId = levelIdOf(server);
        game.disconnect(destination.get(), false);
        whenServerStopped(game, () -> {
            if (isRaceLevel(levelId)) {
                deleteLevelFolder(game, levelId);
            }
            sweepRaceWorlds(game, null);
        });
    }

    /**
     * Give up the race that is still running, then leave once it has
     * ended, the wait has passed, or the connection is gone.
     */
    private static void leaveRunningRace(Minecraft game, Supplier<Screen> destination) {
        CyrilixSpeedrun.LOGGER.info("Exit: giving up the current race first");
        // From time t, the close may happen at t + 1500 ms at the latest, while further quits are
        // refused until t + 6500 ms; the 11500 ms wait timeout only matters if the condition never
        // turns true.
        long until = System.currentTimeMillis() + LEAVE_WAIT_MS;
        leavingUntil = until + 5000;
        raceEndedWhileLeaving = false;
        HostedRejoin.clear();
        Network.forfeit();
        RankedApi.hostedGiveUp();
        // Closes early when the race ends or the connection drops, otherwise when the 1500 ms have
        // passed.
        waitFor(() -> raceEndedWhileLeaving
                        || System.currentTimeMillis() >= until
                        || game.getConnection() == null,
                () -> closeRaceConnection(game, destination),
                11_500,
                "the race to end");
    }

    /**
     * Note that the race ended while we were leaving it. Returns whether a
     * leave was in progress.
     */
    public static boolean raceEndedOnTheWayOut() {
        // Returns false and changes nothing when no leave is pending, so callers can handle the
        // end normally.
        if (!leavingRace()) {
            return false;
        }
        raceEndedWhileLeaving = true;
        CyrilixSpeedrun.LOGGER.info("Race ended while leaving");
        return true;
    }

    /** Log a step on the way out of a race. */
    public static void trace(String what) {
        CyrilixSpeedrun.LOGGER.info("Exit: {}", what);
    }

    private static boolean leavingRace() {
        // Time-based, so the guard lapses on its own even if the close never runs.
        return System.currentTimeMillis() < leavingUntil;
    }

    /** Close the hosted connection and go home. */
    private static void closeRaceConnection(Minecraft game, Supplier<Screen> destination) {
        // Cleared first so a later quit is not refused by the old guard.
        leavingUntil = 0;
        raceEndedWhileLeaving = false;
        HostedRejoin.clear();
        Session.endHostedSolo();
        // Unload the client level before disconnecting.
        if (game.level != null) {
            game.level.disconnect(ClientLevel.DEFAULT_QUIT_MESSAGE);
        }
        // The destination is built only now, after the leave has been decided.
        game.disconnect(destination.get(), false);
    }

    /** Leave the current race server, then run {@code then} to join the next one. */
    public static void hopRaceServer(Minecraft game, Runnable then) {
        trace("joining the next race server");
        Achievements.stale();
        leavingUntil = 0;
        raceEndedWhileLeaving = false;
        cancelWaits();
        ItemRoll.cancel();
        VictoryScreen.clearNotice();
        if (game.getConnection() != null) {
            // The swap is only expected when there is a connection to tear down.
            expectSwap();
            if (game.level != null) {
                game.level.disconnect(ClientLevel.DEFAULT_QUIT_MESSAGE);
            }
            game.disconnect(FindMatchScreen.returnDestination(), false);
        }
        // Runs straight after the disconnect call, without waiting for the teardown to finish.
        then.run();
    }

    // === Race worlds on disk ===============================================
    //
    // A race world is one this mod generated. They are filed under the
    // "Cyrilix Race" prefix and recognized by it.

    private static final String RACE_LEVEL_NAME = "Cyrilix Race";

    private static boolean isRaceLevel(String levelId) {
        // A null-safe prefix test, so numbered ids such as "Cyrilix Race 2" count too.
        return levelId != null && levelId.startsWith(RACE_LEVEL_NAME);
    }

    /** Delete every race world except {@code keep}. */
    private static void sweepRaceWorlds(Minecraft game, String keep) {
        LevelStorageSource source = game.getLevelSource();
        // The matching ids are collected first, then deleted; any failure is logged at debug and
        // the sweep simply stops.
        try (Stream<Path> entries = Files.list(source.getBaseDir())) {
            List<String> stale = entries
                    .filter(Files::isDirectory)
                    .map(path -> path.getFileName().toString())
                    .filter(WorldActions::isRaceLevel)
                    .filter(id -> !id.equals(keep))
                    .toList();
            for (String id : stale) {
                deleteLevelFolder(game, id);
                CyrilixSpeedrun.LOGGER.info("Deleted race world '{}'", id);
            }
        } catch (Exception e) {
            CyrilixSpeedrun.LOGGER.debug("Could not clean up race worlds", e);
        }
    }

    /** A race level id not on disk. */
    private static String nextRaceLevelId(Minecraft game) {
        return nextLevelId(game, RACE_LEVEL_NAME);
    }

    /** A level id not on disk, from {@code prefix}, numbered when taken. */
    private static String nextLevelId(Minecraft game, String prefix) {
        LevelStorageSource source = game.getLevelSource();
        // Tries "Cyrilix Race", then "Cyrilix Race 2" up to 999; a failed check skips that candidate,
        // and the current time in ms is the fallback suffix.
        for (int i = 1; i < 1000; i++) {
            String id = i == 1 ? prefix : prefix + " " + i;
            try {
                if (!source.levelExists(id) && source.isNewLevelIdAcceptable(id)) {
                    return id;
                }
            } catch (Exception e) {
                CyrilixSpeedrun.LOGGER.debug("Could not check world name", e);
            }
        }
        return prefix + " " + System.currentTimeMillis();
    }

    /** Create a fresh singleplayer world and load it; run {@code thenEnter} when in-world. */
    private static void createFreshLevel(Minecraft game, String levelId, Long seed, Runnable thenEnter) {
        try {
            claim(levelId);
            // Difficulty and its lock come from the match rules.
            MatchRules.Policy policy = MatchRules.policy();
            LevelSettings settings = new LevelSettings(
                    levelId,
                    GameType.SURVIVAL,
                    new LevelSettings.DifficultySettings(policy.difficulty(), false, policy.locked()),
                    false, WorldDataConfiguration.DEFAULT);
            CyrilixSpeedrun.LOGGER.info("Creating world '{}'", levelId);
            WorldOpenFlows flows = game.createWorldOpenFlows();
            flows.createFreshLevel(
                    levelId,
                    settings,
                    seed == null ? WorldOptions.defaultWithRandomSeed() : new WorldOptions(seed, true, false),
                    WorldPresets::createNormalWorldDimensions,
                    null
            );
            if (thenEnter != null) {
                whenServerRunning(game, thenEnter);
            }
        } catch (Exception e) {
            CyrilixSpeedrun.LOGGER.error("Could not create a new world", e);
        }
    }

    /** Delete a world folder on disk. */
    private static void deleteLevelFolder(Minecraft game, String levelId) {
        // Our level ids are always a single path component. Deleting a
        // traversal sequence here could erase arbitrary sibling folders.
        if (levelId == null || levelId.isBlank() || ".".equals(levelId)
                || "..".equals(levelId) || levelId.contains("/") || levelId.contains("\\")) {
            CyrilixSpeedrun.LOGGER.error("Not deleting '{}', not a race world", levelId);
            return;
        }
        LevelStorageSource source = game.getLevelSource();
        // Try-with-resources closes the storage access even when deleting fails.
        try (LevelStorageSource.LevelStorageAccess access = source.createAccess(levelId)) {
            access.deleteLevel();
        } catch (IOException e) {
            CyrilixSpeedrun.LOGGER.error("Could not delete world '{}'", levelId, e);
        }
    }

    /** The level id of the world this mod last created or opened. */
    private static String ourLevelId = "";

    private static void claim(String levelId) {
        // Null is stored as empty, which inModWorld treats as no claim.
        ourLevelId = levelId == null ? "" : levelId;
    }

    /** Forget the claimed world. */
    public static void disown() {
        ourLevelId = "";
    }

    /**
     * Whether the current world is one this mod loaded: the claimed level,
     * and a race world.
     */
    public static boolean inModWorld(Minecraft game) {
        // Both the claim and the race prefix must match; a world this class opened without the
        // prefix does not count.
        if (game == null || ourLevelId.isEmpty()) {
            return false;
        }
        IntegratedServer server = game.getSingleplayerServer();
        if (server == null) {
            return false;
        }
        String levelId = levelIdOf(server);
        return levelId.equals(ourLevelId) && levelId.startsWith(RACE_LEVEL_NAME);
    }

    static String levelIdOf(IntegratedServer server) {
        // Normalising drops a trailing "." segment from the world path, so the file name is the
        // level folder's name.
        return server.getWorldPath(LevelResource.ROOT).normalize().getFileName().toString();
    }

    // === Server/world waits ================================================

    /** Run {@code action} once the integrated server has finished stopping. */
    private static void whenServerStopped(Minecraft game, Runnable action) {
        // The server reference turns null once stopping has finished; after 30 seconds the action
        // is dropped.
        waitFor(() -> game.getSingleplayerServer() == null, action, STOP_TIMEOUT_MS, "the world to close");
    }

    /** Run {@code action} once the integrated server is running and a player exists in it. */
    private static void whenServerRunning(Minecraft game, Runnable action) {
        // A server alone is not enough, because the player is only created after the world has
        // loaded.
        waitFor(
                () -> game.getSingleplayerServer() != null && game.player != null,
                action,
                LOAD_TIMEOUT_MS,
                "the world to load"
        );
    }
}
