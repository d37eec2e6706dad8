/*
 * Holds the static practice state: the item being practiced, whether its next world is fresh or
 * uses that item's stored seed, and how the last run went. choose picks the item, clears the
 * last-run fields and sets SET when the config already holds a seed for it. Seeds live in the
 * config's practiceSeeds map keyed by item id, so they outlast clear. Results come in through
 * noteEnded and are read back with the last-run getters.
 */
package com.cyrilix.speedrun.game;

import com.cyrilix.speedrun.config.ConfigManager;

/**
 * The practice area: a solo sandbox for one item at a time, with a world seed
 * that can be kept per item.
 */
public final class Practice {
    /** Which kind of world practicing should open next. */
    public enum World {
        /** A brand new world each time. */
        FRESH,
        /** The world of the seed stored for this item. */
        SET
    }

    /** The item practicing is set on, or null when none is chosen. */
    private static String itemId;

    /**
     * choose overwrites this for every item, so a SET world never carries over from one item to
     * the next.
     */
    private static World world = World.FRESH;

    /**
     * These four are set only by noteEnded and zeroed by choose and clear; the other three mean
     * nothing while lastRan is false.
     */
    private static boolean lastRan;
    private static int lastCentis;
    private static boolean lastFinished;
    private static boolean lastWasBest;

    private Practice() {
    }

    public static void choose(String chosen) {
        itemId = chosen;
        lastRan = false;
        lastCentis = 0;
        lastFinished = false;
        lastWasBest = false;
        Long remembered = ConfigManager.get().practiceSeeds.get(chosen);
        // A seed already stored for the item makes the next world SET; no stored seed makes it
        // FRESH.
        world = remembered == null ? World.FRESH : World.SET;
    }

    public static boolean isActive() {
        return itemId != null;
    }

    public static String itemId() {
        return itemId;
    }

    /** The chosen item as a target, or null when none is chosen. */
    public static Target target() {
        return itemId == null ? null : ItemTiers.byId(itemId);
    }

    public static World world() {
        return world;
    }

    public static void setWorld(World chosen) {
        // Null falls back to FRESH, so world is never null.
        world = chosen == null ? World.FRESH : chosen;
    }

    /** The seed stored for this item, or null when it has none. */
    public static Long seed() {
        return itemId == null ? null : ConfigManager.get().practiceSeeds.get(itemId);
    }

    /** Stores the seed for this item, or removes it when null, and saves the config. */
    public static void setSeed(Long typed) {
        if (itemId == null) {
            // Without a chosen item there is no key to store under, so nothing changes and the
            // config is not saved.
            return;
        }
        if (typed == null) {
            ConfigManager.get().practiceSeeds.remove(itemId);
        } else {
            ConfigManager.get().practiceSeeds.put(itemId, typed);
        }
        ConfigManager.save();
    }

    /**
     * The seed the next run opens into: this item's own one, or null for a fresh
     * random world.
     */
    public static Long seedForNextWorld() {
        // SET with no stored seed also yields null, so the run still opens a random world.
        return world == World.SET ? seed() : null;
    }

    /**
     * Turns whatever was typed into a world seed.
     *
     * <p>A plain number is used as-is. Anything else is turned into a number by its
     * hash code. Blank input gives null.</p>
     */
    public static Long parseSeed(String typed) {
        String text = typed == null ? "" : typed.trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException notANumber) {
            // Text that is not a valid long, including digits too large for one, uses its String
            // hash code widened from int; the same text always gives the same seed.
            return (long) text.hashCode();
        }
    }

    /** Records how the run that just ended went. */
    public static void noteEnded(int centis, boolean finished, boolean best) {
        lastRan = true;
        lastCentis = centis;
        lastFinished = finished;
        lastWasBest = best;
    }

    public static boolean hasLastRun() {
        return lastRan;
    }

    public static int lastCentis() {
        return lastCentis;
    }

    public static boolean lastFinished() {
        return lastFinished;
    }

    public static boolean lastWasBest() {
        return lastWasBest;
    }

    /** This item's solo personal best in centiseconds; -1 when no item is chosen. */
    public static int bestCentis() {
        if (itemId == null) {
            return -1;
        }
        return PersonalBests.bestCentisOf(PersonalBests.itemKey(RunMode.SOLO, false, itemId));
    }

    public static void clear() {
        itemId = null;
        lastRan = false;
        lastCentis = 0;
        lastFinished = false;
        lastWasBest = false;
    }
}
