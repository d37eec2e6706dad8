/*
 * Collects what the relay reports after a match (rating standing, XP grant, coin movement) in
 * static volatile fields that a results screen reads through the arrived flags. clear() resets all
 * of it; without it, values from the previous match remain. accept and acceptXp also write into
 * MojangAuth's cached profile so menus show the new rating and level. acceptMissed rebuilds
 * everything in one call for a result delivered late.
 */
package com.cyrilix.speedrun.p2p;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds a match's result (rating, XP and coins) for the screen that reports it.
 */
public final class PostMatch {

    /** One player's standing as it should be drawn. */
    public record Standing(MojangAuth.Profile profile, Integer delta) {
        /** The rating change, 0 when unknown. */
        public int change() {
            return delta == null ? 0 : delta;
        }

        /**
         * False both for an unknown delta and for a zero change.
         */
        public boolean moved() {
            return delta != null && delta != 0;
        }
    }

    /** This match's coin movement. */
    public static final class Coins {
        public Integer balance;
        public Integer gained;
        /**
         * Only a report with race set to true replaces the coin parts; null or false counts as not
         * a race.
         */
        public Boolean race;
        public Part[] parts;
    }

    public static final class Part {
        public String reason;
        public Integer amount;
    }

    /**
     * Starts empty rather than null so coinParts() can always copy it.
     */
    private static volatile Part[] coinParts = new Part[0];
    private static volatile boolean coinsArrived;
    /**
     * Kept apart from the relay's parts and shown as one extra "quest" part after them.
     */
    private static volatile int questCoins;

    private PostMatch() {
    }

    private static volatile Standing current;

    /** XP earned this match. */
    private static volatile int gained;
    /** Whether the XP grant has arrived. */
    private static volatile boolean xpArrived;
    /**
     * Where the player stood before this match's first grant, valid only while
     * beforeKnown is set.
     */
    private static volatile int beforeLevel;
    private static volatile int beforeInto;
    private static volatile int beforeNeed;
    private static volatile boolean beforeKnown;

    /** Forgets everything about the last match. */
    public static void clear() {
        current = null;
        gained = 0;
        xpArrived = false;
        beforeLevel = 0;
        beforeInto = 0;
        beforeNeed = 0;
        beforeKnown = false;
        coinParts = new Part[0];
        coinsArrived = false;
        questCoins = 0;
    }

    public static void addQuestCoins(int amount) {
        // Non-positive amounts are ignored.
        if (amount > 0) questCoins += amount;
    }

    public static int questCoins() { return questCoins; }

    public static void acceptCoins(Coins coins) {
        if (coins == null) return;
        // The balance is noted for every report, race or not.
        MojangAuth.noteCoins(coins.balance);
        if (!Boolean.TRUE.equals(coins.race)) return;
        List<Part> kept = new ArrayList<>();
        if (coins.parts != null) {
            for (Part part : coins.parts)
                if (part != null && part.amount != null && part.amount > 0) kept.add(part);
        }
        coinParts = kept.toArray(new Part[0]);
        coinsArrived = true;
    }

    public static Part[] coinParts() {
        Part[] parts = coinParts;
        int quests = questCoins;
        // With no quest coins the stored array itself is returned; otherwise a copy one longer, so
        // two relay parts plus 3 quest coins give three parts, the last being quest 3.
        if (quests <= 0) return parts;
        Part quest = new Part();
        quest.reason = "quest";
        quest.amount = quests;
        Part[] out = Arrays.copyOf(parts, parts.length + 1);
        out[parts.length] = quest;
        return out;
    }
    public static boolean coinsArrived() { return coinsArrived; }


    public static void accept(MojangAuth.Profile profile, Integer delta) {
        if (profile == null) return;
        // delta may be null, which Standing reads as no change.
        current = new Standing(profile, delta);

        // Cache the new profile so menus show the updated standing.
        MojangAuth.updateProfile(profile);
        RankedApi.noteProfile(profile);
    }

    /** Records the XP grant and moves the cached profile to the new level. */
    public static void acceptXp(int total, int level, int into, int need, int paid) {
        // A negative paid amount counts as 0 gained.
        gained = Math.max(0, paid);
        xpArrived = true;

        MojangAuth.Profile cached = MojangAuth.knownProfile();
        // Without a cached profile, or with a level of 0, the grant is marked arrived but the
        // before values stay unknown.
        if (cached != null && level > 0) {
            // The first grant of a match remembers where the cached profile
            // stood before it.
            if (!beforeKnown) {
                // A cached level of 0 is taken as 1.
                beforeLevel = Math.max(1, cached.level);
                beforeInto = cached.xpInto;
                beforeNeed = cached.xpNext;
                beforeKnown = true;
            }
            cached.xp = total;
            cached.level = level;
            cached.xpInto = into;
            cached.xpNext = need;
        }
    }

    /** Replaces the result with one delivered late, including where the player stood before. */
    public static void acceptMissed(MojangAuth.Profile profile, Integer delta,
                                    RelayConnection.Xp xp, int levelBefore, int intoBefore, int needBefore) {
        // Starts from a clean state, so any partial result already held for the match is replaced.
        clear();
        if (profile != null) accept(profile, delta);
        // A missing XP grant still sets xpArrived so the screen stops waiting for one.
        if (xp == null) { xpArrived = true; return; }
        // Setting beforeKnown here makes acceptXp keep these supplied values instead of reading
        // the cached profile; levelBefore 4 with intoBefore -2 stores level 4 and 0 into it.
        if (levelBefore > 0) {
            beforeLevel = levelBefore;
            beforeInto = Math.max(0, intoBefore);
            beforeNeed = Math.max(0, needBefore);
            beforeKnown = true;
        }
        acceptXp(xp.total, xp.level, xp.into, xp.need, xp.gained);
    }

    /**
     * Each returns 0 while the before values are unknown.
     */
    public static int levelBefore() { return beforeKnown ? beforeLevel : 0; }
    public static int intoBefore() { return beforeKnown ? beforeInto : 0; }
    public static int costBefore() { return beforeKnown ? beforeNeed : 0; }

    public static int xpGained() { return gained; }

    public static boolean xpArrived() { return xpArrived; }

    /** What has arrived for the match, or null when nothing has. */
    public static Standing current() {
        return current;
    }

    /** Whether the rating for the match has arrived. */
    public static boolean hasArrived() {
        return current != null;
    }
}
