/*
 * Runs one item race at a time on the server through static state: the target, tier, reroll count,
 * clock fields and a running flag. A race starts through start or startWith, which put an
 * in-progress RunRecord at the front of RunHistory; tick then re-applies world rules and scans
 * inventories, and every ending path fills in that same newest record. The clock is wall time
 * minus held time, where holds cover setup and rerolls and are capped per hold and per run. Ended
 * runs and chosen items are passed on through the callbacks given to bind.
 */
package com.cyrilix.speedrun.game;

import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.config.ModConfig;
import com.cyrilix.speedrun.session.Session;

import java.util.List;
import java.util.Random;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.GameType;

/**
 * Drives a single item race on the server: it picks the item, keeps the clock,
 * watches every inventory for it, restores game rules, and records the result.
 */
public final class RunManager {
    /**
     * Wall-clock milliseconds when the race began; restore sets it from saved data so a resumed
     * race keeps its earlier elapsed time.
     */
    private static long startedAt;
    /**
     * Frozen result in centiseconds, returned by elapsedCentis once running is false; zeroed at
     * each start.
     */
    private static int finalCentis;

    /** When the clock was last held, or 0 when it is not held, and the total held so far. */
    private static long holdStartedAt;
    private static long heldMillis;

    /** The most held time a run can have taken off its clock. */
    private static final long MAX_HELD_MS = 30_000;

    /** The most a single hold can take off the clock. */
    public static final long CLOCK_HOLD_LIMIT_MS = 1_700;
    /**
     * Each ending path clears this before writing the record, so a second stop call returns at
     * once.
     */
    private static boolean running;

    /** True for a run begun through startWith directly; start() clears it. */
    private static boolean sessionRun;
    private static Target target;
    private static Difficulty difficulty = Difficulty.MEDIUM;
    /**
     * Reset to 0 by startWith; restore takes the saved count instead.
     */
    private static int rerollsUsed;

    /** Set when a start is asked for before the seed is measured, so it starts once it is. */
    private static boolean startPending;

    /**
     * One shared generator for every random pick.
     */
    private static final Random RANDOM = new Random();

    /** Notified whenever a run ends. */
    private static Consumer<RunRecord> onRunEnded = record -> {
    };

    /** Notified whenever an item is chosen or rerolled. */
    private static BiConsumer<String, Boolean> onTargetChosen = (itemId, reroll) -> {
    };

    private RunManager() {
    }

    /** Wires up the callbacks for ended runs and chosen items. */
    public static void bind(Consumer<RunRecord> ended, BiConsumer<String, Boolean> chosen) {
        // onRunEnded is called at the end of stop; onTargetChosen is called by startWith with
        // false and by reroll with true.
        onRunEnded = ended;
        onTargetChosen = chosen;
    }

    public static boolean isRunning() {
        return running;
    }

    public static Target target() {
        return target;
    }

    public static int elapsedSeconds() {
        return Time.toSeconds(elapsedCentis());
    }

    public static int elapsedCentis() {
        if (!running) {
            // After a race ends the time stops moving, so displays keep showing the final result.
            return finalCentis;
        }
        long now = System.currentTimeMillis();
        // An open hold counts up to now, so the clock shows no progress while held; the total is
        // capped at MAX_HELD_MS. Example: 1000 ms already held plus a hold opened 500 ms ago gives
        // 1500 ms held.
        long held = Math.min(MAX_HELD_MS, heldMillis + (holdStartedAt == 0L ? 0L : now - holdStartedAt));
        // Example: started 12345 ms ago with 1500 ms held gives (12345 - 1500) / 10 = 1084
        // centiseconds; the max keeps it from dropping below zero.
        return (int) Math.max(0L, (now - startedAt - held) / 10L);
    }

    /** Freezes the clock while a run is going, unless it is already held. */
    public static void holdClock() {
        // holdStartedAt of 0 means no hold, so a second call during a hold does not restart it and
        // lose the time already held.
        if (running && holdStartedAt == 0L) {
            holdStartedAt = System.currentTimeMillis();
        }
    }

    /**
     * Starts the clock again. The held time is taken off the clock, but never
     * more than {@link #CLOCK_HOLD_LIMIT_MS} per hold.
     */
    public static void releaseClock() {
        if (holdStartedAt == 0L) {
            return;
        }
        // Example: a 2500 ms hold adds only 1700 ms, so 800 ms still counts against the player;
        // the running total never passes 30000 ms.
        heldMillis = Math.min(MAX_HELD_MS,
                heldMillis + Math.min(System.currentTimeMillis() - holdStartedAt, CLOCK_HOLD_LIMIT_MS));
        holdStartedAt = 0L;
    }

    public static Difficulty difficulty() {
        return difficulty;
    }

    public static int rerollsUsed() {
        return rerollsUsed;
    }

    /** Drops a start that is waiting for the seed to be measured. */
    public static void cancelPendingStart() {
        startPending = false;
    }

    /** Starts a race in the active world and dimension, if one isn't running already. */
    public static boolean start(MinecraftServer server) {
        // Until the seed is measured the start is queued, and tick retries it once SeedDifficulty
        // reports ready.
        if (!SeedDifficulty.isReady()) {
            startPending = true;
            broadcast(server, Component.translatable("cyrilix.message.measuring")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        startPending = false;

        // Practice races its chosen item; otherwise one is picked from the config.
        String itemId = Practice.isActive() ? Practice.itemId() : pickItem(null);
        if (itemId == null) {
            broadcast(server, Component.translatable("cyrilix.message.no_items")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        // The tier comes from classifying the item in the active dimension, not from the config
        // difficulty.
        Difficulty tier = ItemTiers.classify(ItemTiers.byId(itemId), Session.activeDimension());
        boolean started = startWith(server, itemId, tier);
        if (started) {
            // startWith sets sessionRun to true; start clears it, so runs begun here skip
            // protectAfterMatch when they end.
            sessionRun = false;
        }
        return started;
    }

    /** Begins a race on a known item, chosen and classified by the caller. */
    public static boolean startWith(MinecraftServer server, String itemId, Difficulty tier) {
        // Only one race runs at a time; a call while running changes nothing.
        if (running || server == null) {
            return false;
        }
        if (!Session.isActive()) {
            Session.forgetLastMatch();
        } else {
            // A session match ends any practice.
            Practice.clear();
        }

        sessionRun = true;

        Target picked = ItemTiers.byId(itemId);
        // An unknown id returns false before the clock, players or history are touched.
        if (picked == null) {
            return false;
        }
        target = picked;
        difficulty = tier;

        // All clock and reroll fields are reset together so nothing from the previous race leaks
        // into elapsedCentis.
        startedAt = System.currentTimeMillis();
        finalCentis = 0;
        rerollsUsed = 0;
        heldMillis = 0;
        holdStartedAt = 0L;
        // Set before holdClock below, which ignores calls while no race is running.
        running = true;
        // Hold the clock while the start is set up.
        holdClock();
        // The hold begun above ends through releaseClock, or in tick once it reaches
        // CLOCK_HOLD_LIMIT_MS.
        NetherStart.begin(server, Session.activeDimension());

        MatchRules.allowSpectating(false);

        // Spectators from an earlier match return to survival, and invulnerability left by
        // protectAfterMatch is removed before each player gets the starter kit.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.gameMode() == GameType.SPECTATOR) {
                player.setGameMode(GameType.SURVIVAL);
            }
            player.setPermanentlyInvulnerable(false);
            WorldRuleApplier.giveStarterKit(player);
        }
        WorldRuleApplier.applyAll(server);
        MilestoneTracker.reset();

        // This in-progress record is the one that stop, reroll and the other ending paths later
        // find through RunHistory.newest.
        RunHistory.add(new RunRecord(itemId, difficulty));
        announceStart(server);
        onTargetChosen.accept(itemId, false);
        return true;
    }

    /** Ends the current race with a given outcome and saves the result. */
    public static void stop(MinecraftServer server, RunRecord.Outcome outcome, String winnerName, String detail) {
        if (!running) {
            return;
        }
        // Read the clock before clearing running, because elapsedCentis only computes live time
        // while running.
        finalCentis = elapsedCentis();
        running = false;

        // Write the finished result into the record that was created at the start.
        RunRecord record = RunHistory.newest();
        // If the newest record is missing or already finished, a new one is created so the result
        // is still kept.
        if (record == null || !record.isInProgress()) {
            record = new RunRecord(target.id(), difficulty);
            RunHistory.add(record);
        }
        record.outcome = outcome;
        // Null winner and detail become empty strings so the saved record holds no null text.
        record.winnerName = winnerName == null ? "" : winnerName;
        record.centis = finalCentis;
        record.seconds = Time.toSeconds(finalCentis);
        record.rerollsUsed = rerollsUsed;
        record.date = System.currentTimeMillis();
        record.detail = detail == null ? "" : detail;
        // In both branches the record is already at index 0, so this call mainly writes the
        // history to disk.
        RunHistory.replaceNewest(record);

        if (server != null) {
            WorldRuleApplier.restoreDefaults(server);
            // Runs after the game rules are restored, and does nothing unless sessionRun is set.
            protectAfterMatch(server);
        }
        onRunEnded.accept(record);
    }

    /** Makes every player invulnerable and puts out fires once a session run has ended. */
    private static void protectAfterMatch(MinecraftServer server) {
        // Runs begun through start clear sessionRun, so their players keep whatever state the race
        // left them in.
        if (!sessionRun) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.setPermanentlyInvulnerable(true);
            player.setRemainingFireTicks(0);
            player.clearFire();
        }
    }

    /** Ends a run as a loss without any message, sound or callback. */
    public static void abandonQuietly() {
        if (!running) {
            return;
        }
        finalCentis = elapsedCentis();
        running = false;
        RunRecord record = RunHistory.newest();
        // Only an in-progress newest record is changed; winner, detail and reroll count keep their
        // earlier values.
        if (record != null && record.isInProgress()) {
            record.outcome = RunRecord.Outcome.LOST;
            record.centis = finalCentis;
            record.seconds = Time.toSeconds(finalCentis);
            record.date = System.currentTimeMillis();
            RunHistory.replaceNewest(record);
        }
    }

    /** Starts the race, or stops one that is already running. */
    public static void toggle(MinecraftServer server) {
        if (running) {
            // Here stop runs before the message, while forfeit and draw send their message first.
            stop(server, RunRecord.Outcome.LOST, "", "stopped the run");
            broadcast(server, Component.translatable("cyrilix.message.stopped")
                    .withStyle(ChatFormatting.RED));
        } else {
            start(server);
        }
    }

    /** Gives up the race and records a loss. */
    public static void forfeit(MinecraftServer server) {
        if (!running) {
            return;
        }
        broadcast(server, Component.translatable("cyrilix.message.gave_up")
                .withStyle(ChatFormatting.RED));
        stop(server, RunRecord.Outcome.LOST, "", "gave up");
    }

    /** Ends the race as a win for the first player on the server: last one standing. */
    public static void winByDefault(MinecraftServer server) {
        if (!running) {
            return;
        }
        broadcast(server, Component.translatable("cyrilix.message.last_standing")
                .withStyle(ChatFormatting.GREEN));
        playSound(server, SoundEvents.PLAYER_LEVELUP);
        // The winner is whichever player the player list returns first.
        stop(server, RunRecord.Outcome.WON, localPlayerName(server), "last one standing");
    }

    /** The name of the first player on the server, or empty when there is none. */
    private static String localPlayerName(MinecraftServer server) {
        if (server == null) {
            return "";
        }
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        return players.isEmpty() ? "" : players.get(0).getName().getString();
    }

    /** Ends the race as a loss on this side, without a message. */
    public static void loseRace(MinecraftServer server) {
        if (!running) {
            return;
        }
        stop(server, RunRecord.Outcome.LOST, "", "did not finish");
    }

    /** Puts every player into spectator mode while no race is running. */
    public static void spectate(MinecraftServer server) {
        if (running || server == null) {
            return;
        }
        // startWith undoes this by turning spectating off and putting spectators back into
        // survival.
        MatchRules.allowSpectating(true);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.gameMode() != GameType.SPECTATOR) {
                player.setGameMode(GameType.SPECTATOR);
            }
        }
    }

    /** Calls the race a tie. */
    public static void draw(MinecraftServer server) {
        if (!running) {
            return;
        }
        broadcast(server, Component.translatable("cyrilix.message.draw")
                .withStyle(ChatFormatting.YELLOW));
        stop(server, RunRecord.Outcome.DRAW, "", "drew");
    }

    /**
     * Called every game tick: starts a pending race, re-applies the world rules and
     * checks whether any player has now found the target.
     */
    public static void tick(MinecraftServer server) {
        // A start queued during measuring fires on the first tick after SeedDifficulty is ready;
        // start clears startPending again.
        if (startPending && !running && server != null && SeedDifficulty.isReady()) {
            startPending = false;
            start(server);
        }
        // A paused server still loses time on the clock, since elapsedCentis uses wall time;
        // pausing only skips the rule and inventory checks.
        if (!running || server == null || server.isPaused()) {
            return;
        }
        // Releases a hold that reached CLOCK_HOLD_LIMIT_MS, so a hold never freezes the clock for
        // longer than 1700 ms.
        if (holdStartedAt != 0L && System.currentTimeMillis() - holdStartedAt >= CLOCK_HOLD_LIMIT_MS) {
            releaseClock();
        }
        WorldRuleApplier.tick(server);
        checkInventories(server);
    }

    /**
     * Scans every player's inventory for the target and ends the race on a match.
     *
     * <p>With hardcore on, any death is an immediate loss.</p>
     */
    private static void checkInventories(MinecraftServer server) {
        if (target == null) {
            return;
        }
        // Read once per scan, so every player checked in this tick sees the same hardcore setting.
        boolean suddenDeath = Modifiers.enabled(WorldRule.HARDCORE);

        // Players are checked in list order, and the first one who died or holds the item ends the
        // race for that tick.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Spectators are not in the race.
            if (player.gameMode() == GameType.SPECTATOR) {
                continue;
            }
            // Death is checked before the inventory, so in hardcore a dying player who holds the
            // item still loses.
            if (suddenDeath && player.isDeadOrDying()) {
                broadcast(server, Component.translatable("cyrilix.message.sudden_death")
                        .withStyle(ChatFormatting.RED));
                playSound(server, SoundEvents.ENDER_DRAGON_GROWL);
                stop(server, RunRecord.Outcome.LOST, "", "died");
                return;
            }
            if (player.getInventory().contains(target::matches)) {
                String name = player.getName().getString();
                // elapsedSeconds is read while running is still true, so the message shows the
                // live time just before stop freezes it.
                broadcast(server, Component.translatable("cyrilix.message.found",
                        name, displayName(), Time.format(elapsedSeconds()))
                        .withStyle(ChatFormatting.GREEN));
                playSound(server, SoundEvents.PLAYER_LEVELUP);
                stop(server, RunRecord.Outcome.WON, name, "found it");
                return;
            }
        }
    }

    /**
     * Swaps the target for another item and counts it as a reroll.
     *
     * <p>When {@code itemId} is given, that exact item is used. When null, a random
     * different item is picked, if rerolls are allowed. Returns the new item's id,
     * or null if no reroll happened.</p>
     */
    public static String reroll(MinecraftServer server, String itemId) {
        if (!running) {
            // Only an explicit item id is logged; a random reroll with no race just returns null.
            if (itemId != null) {
                CyrilixSpeedrun.LOGGER.warn("Dropped reroll to '{}', no run in progress", itemId);
            }
            return null;
        }
        // canReroll guards only random picks; an explicit itemId skips it, so the practice and
        // config rules do not block it.
        if (itemId == null && !canReroll()) {
            broadcast(server, Component.translatable("cyrilix.message.no_rerolls")
                    .withStyle(ChatFormatting.RED));
            return null;
        }
        // The current target is avoided so a random reroll always changes the item, as long as the
        // pool holds another.
        String chosen = itemId != null ? itemId : pickItem(target.id());
        if (chosen == null) {
            return null;
        }
        Target rerolled = ItemTiers.byId(chosen);
        if (rerolled == null) {
            return null;
        }
        target = rerolled;
        // Counted only after the new target is known, so a failed pick uses up no reroll.
        rerollsUsed++;
        // Hold the clock while the new target is taken in.
        holdClock();

        // Keep the run record in step with the new item and reroll count.
        RunRecord record = RunHistory.newest();
        // The record takes the new item and count, while its difficulty stays the one set at the
        // start.
        if (record != null && record.isInProgress()) {
            record.itemId = chosen;
            record.rerollsUsed = rerollsUsed;
            RunHistory.replaceNewest(record);
        }
        onTargetChosen.accept(chosen, true);
        return chosen;
    }

    /** Whether a random new target may be picked right now. */
    public static boolean canReroll() {
        if (!running) {
            return false;
        }
        // Practice never rerolls.
        if (Practice.isActive()) {
            return false;
        }
        // Public matches always allow it; otherwise the config decides.
        if (Session.isPublicMatch()) {
            return true;
        }
        return ConfigManager.get().allowRerolls;
    }

    /**
     * Picks a random target using the configured difficulty and dimension pool,
     * excluding <code>avoid</code>.
     */
    private static String pickItem(String avoid) {
        ModConfig config = ConfigManager.get();
        List<String> avoided = avoid == null ? List.of() : List.of(avoid);
        // Every pool setting is read from the current config, so changes apply from the next pick
        // on.
        Target picked = ItemTiers.pick(config.difficulty, config.includeEasierItems,
                config.dimensionPool, avoided, RANDOM);
        return picked == null ? null : picked.id();
    }

    /** Everything needed to put back a run that was interrupted. */
    public record Resume(String itemId, Difficulty tier, int rerollsUsed, long startedAtMillis) {
    }

    /** The interrupted run waiting to be resumed, or null. */
    private static Resume pendingResume;

    /** Queues an interrupted run to be resumed by {@link #resumeFromHistory}. */
    public static void armResume(Resume resume) {
        // Replaces any earlier queued resume; only one is kept.
        pendingResume = resume;
    }

    /**
     * Resumes the queued interrupted run, or otherwise marks an in-progress run in
     * the history as a loss.
     *
     * @return true if the run was actually resumed.
     */
    public static boolean resumeFromHistory(MinecraftServer server) {
        Resume resume = pendingResume;
        // Cleared before use so a queued resume is tried at most once, even when restore fails.
        pendingResume = null;
        // A failed restore falls through and records the run as a loss, just as when nothing was
        // queued.
        if (resume != null && restore(server, resume)) {
            return true;
        }
        // A run left in progress that cannot be continued is a loss.
        RunRecord record = RunHistory.newest();
        if (record != null && record.isInProgress()) {
            record.outcome = RunRecord.Outcome.LOST;
            // A detail already written, for example by persist, is kept; only a blank one is
            // replaced.
            if (record.detail == null || record.detail.isBlank()) {
                record.detail = "quit the run";
            }
            record.date = System.currentTimeMillis();
            RunHistory.replaceNewest(record);
            CyrilixSpeedrun.LOGGER.info("Saved interrupted run for {} as a loss", record.itemId);
        }
        return false;
    }

    /** Carries on from where the resume data says the run was. */
    private static boolean restore(MinecraftServer server, Resume resume) {
        if (server == null || resume == null) {
            return false;
        }
        Target picked = ItemTiers.byId(resume.itemId());
        if (picked == null) {
            return false;
        }
        target = picked;
        difficulty = resume.tier();
        // Keeping the saved start time keeps the time already spent, plus all wall time since, in
        // the elapsed total.
        startedAt = resume.startedAtMillis();
        rerollsUsed = resume.rerollsUsed();
        finalCentis = 0;
        heldMillis = 0;
        holdStartedAt = 0L;
        sessionRun = true;
        running = true;

        RunRecord record = RunHistory.newest();
        // The newest record is reopened only when its item matches; otherwise a new in-progress
        // record is added so the resumed race has one to finish.
        if (record != null && resume.itemId().equals(record.itemId)) {
            record.outcome = RunRecord.Outcome.IN_PROGRESS;
            record.detail = "";
            record.winnerName = "";
            RunHistory.replaceNewest(record);
        } else {
            RunHistory.add(new RunRecord(resume.itemId(), difficulty));
        }

        // Unlike startWith, no starter kit, game mode change or announcement is given, and the
        // clock is not held.
        WorldRuleApplier.applyAll(server);
        MilestoneTracker.reset();
        CyrilixSpeedrun.LOGGER.info("Resumed interrupted run for {}", resume.itemId());
        return true;
    }

    /** Closes out a run that is still going, recording it as a loss. */
    public static void persist() {
        if (!running) {
            return;
        }
        finalCentis = elapsedCentis();
        RunRecord record = RunHistory.newest();
        if (record != null && record.isInProgress()) {
            record.centis = finalCentis;
            record.seconds = Time.toSeconds(finalCentis);
            record.outcome = RunRecord.Outcome.LOST;
            if (record.detail == null || record.detail.isBlank()) {
                record.detail = "quit the run";
            }
            record.date = System.currentTimeMillis();
            RunHistory.replaceNewest(record);
        }
        // Running and sessionRun are cleared without restoring game rules or calling onRunEnded.
        running = false;
        sessionRun = false;
    }

    private static void announceStart(MinecraftServer server) {
        // The hardcore warning is sent only from startWith; restore does not call this method.
        if (Modifiers.enabled(WorldRule.HARDCORE)) {
            broadcast(server, Component.translatable("cyrilix.message.sudden_death_on")
                    .withStyle(ChatFormatting.RED));
        }
        playSound(server, SoundEvents.UI_TOAST_IN);
    }

    private static Component displayName() {
        return target == null ? Component.empty() : target.displayName();
    }

    /** Sends a message to every player on the server. */
    private static void broadcast(MinecraftServer server, Component message) {
        if (server == null) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.sendSystemMessage(message);
        }
    }

    /** Plays a sound for every player on the server. */
    private static void playSound(MinecraftServer server, SoundEvent sound) {
        if (server == null) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.playSound(sound, 1F, 1F);
        }
    }
}
