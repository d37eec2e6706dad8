/*
 * Holds one static match policy and reasserts it against the server each time enforce() runs,
 * undoing difficulty, command and game-mode changes. set() installs a policy and resets the armed
 * flag, the recorded change and spectator permission, so arm() and allowSpectating() must be
 * called after set() for each match. Fields are volatile so values written on one thread are seen
 * by enforce() on another.
 */
package com.cyrilix.speedrun.game;

import com.cyrilix.speedrun.CyrilixSpeedrun;

/**
 * Locks the rules of a match: difficulty, command permission and game mode.
 * {@link #enforce} puts them back when they change, and once the match is
 * armed ({@link #arm}) the first change is reported as tampering.
 * Spectator mode is allowed only when {@link #allowSpectating} says so.
 */
public final class MatchRules {

    /**
     * One match's rules: the difficulty to hold, whether the rules are
     * locked, and whether the match is ranked.
     */
    public record Policy(net.minecraft.world.Difficulty difficulty, boolean locked, boolean ranked) {
        /** No locks. */
        public static final Policy OPEN = new Policy(net.minecraft.world.Difficulty.NORMAL, false, false);

        /** Solo practice: locked to hard, unranked. */
        public static Policy forPractice() { return new Policy(net.minecraft.world.Difficulty.HARD, true, false); }

        /** Ranked play: locked to hard. */
        public static Policy forRanked() { return new Policy(net.minecraft.world.Difficulty.HARD, true, true); }

        /** Public queue: locked to normal, unranked. */
        public static Policy forPublicQueue() { return new Policy(net.minecraft.world.Difficulty.NORMAL, true, false); }

        /** Private match: locked to the chosen difficulty, normal when none is given. */
        public static Policy forPrivate(net.minecraft.world.Difficulty chosen) {
            return new Policy(chosen == null ? net.minecraft.world.Difficulty.NORMAL : chosen, true, false);
        }
    }

    /**
     * Starts OPEN, under which enforce() does nothing.
     */
    private static volatile Policy policy = Policy.OPEN;
    /**
     * Only set by arm() under a locked policy; while false, enforce() still corrects the rules but
     * reports nothing.
     */
    private static volatile boolean armed;
    /** First observed rule change this match. */
    private static volatile String tamper;
    /** Whether spectator mode is allowed in this match. */
    private static volatile boolean spectatingAllowed;
    /** Turns commands off; replaceable through {@link #bindCommandRevoke}. */
    private static java.util.function.Consumer<net.minecraft.server.MinecraftServer> revokeCommands =
            server -> server.getWorldData().setAllowCommands(false);

    private MatchRules() {}

    /** Replaces how {@link #enforce} turns commands off; null is ignored. */
    public static void bindCommandRevoke(java.util.function.Consumer<net.minecraft.server.MinecraftServer> hook) {
        if (hook != null) revokeCommands = hook;
    }

    /** Apply a match's policy. Rule changes are only reported once {@link #arm} is called. */
    public static void set(Policy next) {
        // A null policy is treated as OPEN, so clear() and set(null) behave alike.
        policy = next == null ? Policy.OPEN : next;
        armed = false;
        tamper = null;
        // Spectating goes back to forbidden with each new policy and must be allowed again after
        // set().
        spectatingAllowed = false;
        if (policy.locked()) {
            CyrilixSpeedrun.LOGGER.info("Match locked to {}{}", policy.difficulty().getSerializedName(),
                    policy.ranked() ? ", ranked" : "");
        }
    }

    /** Lift the locks. */
    public static void clear() { set(Policy.OPEN); }

    /** The match is under way: from here a rule change is reported, if the policy is locked. */
    public static void arm() {
        // Arming an open policy is ignored, so tampered() stays null for unlocked matches.
        if (policy.locked()) armed = true;
    }

    /** The active policy. */
    public static Policy policy() { return policy; }

    /** Allows or forbids spectator mode for this match. */
    public static void allowSpectating(boolean allowed) { spectatingAllowed = allowed; }

    /** Whether the active policy locks the rules. */
    public static boolean isLocked() { return policy.locked(); }

    /** The first reported rule change, or {@code null} while every rule held. */
    public static String tampered() { return tamper; }

    /**
     * Reasserts the policy on the server: difficulty and its lock, commands
     * off, and survival for the world and every player unless spectating is
     * allowed. While armed, the first change seen is reported.
     */
    public static void enforce(net.minecraft.server.MinecraftServer server) {
        Policy p = policy;
        // Does nothing for a null server or an unlocked policy.
        if (server == null || !p.locked()) return;
        net.minecraft.world.level.storage.WorldData data = server.getWorldData();
        net.minecraft.world.Difficulty wanted = p.difficulty();
        // The checks are chained with else-if, so at most one world-level change is reported per
        // call, difficulty first; report() keeps only the first in any case.
        if (armed) {
            if (data.getDifficulty() != wanted) {
                report("difficulty changed to " + data.getDifficulty().getSerializedName());
            } else if (data.isAllowCommands()) {
                report("commands enabled");
            } else if (data.getGameType() != net.minecraft.world.level.GameType.SURVIVAL
                    && !sanctioned(data.getGameType())) {
                report("game mode changed to " + data.getGameType().getName());
            }
        }
        // Difficulty is reset and locked when the value differs or the lock was lifted, e.g. HARD
        // wanted but NORMAL set, or HARD set but unlocked.
        if (data.getDifficulty() != wanted || !data.isDifficultyLocked()) {
            server.setDifficulty(wanted, true);
            server.setDifficultyLocked(true);
        }
        // Goes through the bound hook, so a replacement from bindCommandRevoke() decides how
        // commands are turned off.
        if (data.isAllowCommands()) revokeCommands.accept(server);
        // The world's game type goes back to survival unless it is spectator with spectating
        // allowed.
        if (data.getGameType() != net.minecraft.world.level.GameType.SURVIVAL
                && !sanctioned(data.getGameType())) {
            data.setGameType(net.minecraft.world.level.GameType.SURVIVAL);
        }
        // Every player, not only the host.
        for (net.minecraft.server.level.ServerPlayer online : server.getPlayerList().getPlayers()) {
            // Player checks still call report() after a world-level report in the same call, but
            // only the first report is kept.
            net.minecraft.world.level.GameType was = online.gameMode();
            if (was != net.minecraft.world.level.GameType.SURVIVAL
                    && !sanctioned(was)) {
                if (armed) report("game mode changed to " + was.getName());
                online.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            }
        }
    }

    /** Spectator mode, when this match allows spectating. */
    private static boolean sanctioned(net.minecraft.world.level.GameType mode) {
        // Spectator is the only exception, and only while spectatingAllowed is true; creative and
        // adventure are always reset.
        return mode == net.minecraft.world.level.GameType.SPECTATOR && spectatingAllowed;
    }

    private static void report(String what) {
        // Keeps the first change for tampered() and logs only that one; later changes are
        // corrected silently until set() clears it.
        if (tamper != null) return;
        tamper = what;
        CyrilixSpeedrun.LOGGER.warn("Match rules changed: {}", what);
    }
}
