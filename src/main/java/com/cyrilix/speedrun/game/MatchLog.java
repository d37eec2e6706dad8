/*
 * Holds one saved match row that Gson fills from and writes to the log file, so every public field
 * is part of the stored format. Fields start non-null so a fresh row serializes cleanly, and
 * sanitize() restores that state for rows read from disk, where missing keys can come back null.
 * The accessors turn the stored string ids and result text into typed values and yes-or-no
 * answers, falling back on defaults where a stored value is blank or not recognised.
 */
package com.cyrilix.speedrun.game;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry in the local game log: a match, who raced it, how it came out,
 * and the marks (personal best, first find, record) it left.
 */
public class MatchLog {
    /** Stable identifier so entries update in place as richer data arrives. */
    public String id = "";
    /** Match id; blank when unknown. */
    public String matchId = "";
    /** When the run finished, epoch millis — the list's newest-first order. */
    public long endedAt = System.currentTimeMillis();
    /** {@code RunMode} id; "" when unknown. */
    public String mode = "";
    /** {@code Difficulty} id of the item's tier; "" unknown. */
    public String band = "";
    /**
     * Item id string, compared as-is when a later race-over report is paired with this row.
     */
    public String itemId = "";
    public boolean nether;
    /** Time in centiseconds. */
    public int centis;
    /**
     * Whether the item was found; with a recorded mode it also sets the leaderboard flag.
     */
    public boolean found;
    /** Finish-row text, empty when nothing was stored. */
    public String detail = "";
    public int rerolls;
    /**
     * When true the row never takes a seed: joinOver() returns before the seed step and record()
     * queues 0, which landSeed() ignores.
     */
    public boolean setSeed;
    /** The world seed; 0 when unknown. */
    public long seed;
    /** "won", "lost", "draw", "no_contest" — "" while undecided. */
    public String result = "";
    /** How the match ended; empty when unknown. */
    public String endReason = "";
    /** The winner's name; "" when there is none. */
    public String winnerName = "";
    /** The racers in the match, each with their finish facts. */
    public List<Entry> racers = new ArrayList<>();
    /** Number of racers in the match, at least 1. */
    public int matchSize = 1;
    /** Your place, 1-based; 0 when you never resolved one. */
    public int place;
    /** This run set a personal best for this (mode · band · item). */
    public boolean personalBest;
    /** The previous personal best in centiseconds, -1 when there was none. */
    public int previousBestCentis = -1;
    /** First recorded find of this (mode · band · item). */
    public boolean firstFind;
    /** The find went to the leaderboard: a recorded mode with the item found. */
    public boolean leaderboard;
    /** You took the record for the chase. */
    public boolean tookRecord;
    /** Ranked rating movement when the service reported it. */
    public int ratingDelta;
    /**
     * Set once rating facts have been taken in, even when no rating change came with them;
     * settle() stops asking after that.
     */
    public boolean ratingKnown;
    /**
     * Rating after the match; stays 0 when the profile carried no rating.
     */
    public int ratingAfter;
    /** XP earned for this match. */
    public int xpGained;

    /** One racer's result. */
    public static class Entry {
        public String name = "";
        /** Account id; blank when unknown. */
        public String uuid = "";
        /** Find time in centiseconds. */
        public int centis;
        public boolean finished;
        /** Status text, e.g. "found it". */
        public String status = "";
        /** True for your own entry. */
        public boolean you;

        /**
         * No-argument constructor, so deserialization can create entries that start from the field
         * defaults.
         */
        public Entry() {}

        /**
         * Null name, uuid and status become empty strings so callers can test isEmpty() without a
         * null check.
         */
        public Entry(String name, String uuid, int centis, boolean finished, String status, boolean you) {
            this.name = name == null ? "" : name;
            this.uuid = uuid == null ? "" : uuid;
            this.centis = centis;
            this.finished = finished;
            this.status = status == null ? "" : status;
            this.you = you;
        }

        /** Whether the racer has a known account id. */
        public boolean hasAccount() { return uuid != null && !uuid.isEmpty(); }
    }

    public RunMode runMode() {
        return RunMode.byId(mode);
    }

    public Difficulty difficulty() {
        // Falls back on MEDIUM when byId finds no tier for the stored band, including a blank one,
        // so callers always get a tier.
        return Difficulty.byId(band) != null ? Difficulty.byId(band) : Difficulty.MEDIUM;
    }

    public boolean won() { return "won".equals(result); }

    public boolean lost() { return "lost".equals(result); }

    public boolean drew() { return "draw".equals(result); }

    public boolean noContest() { return "no_contest".equals(result); }

    /**
     * Any non-empty result counts as decided, including draw and no_contest; the other tests match
     * exact lowercase strings.
     */
    public boolean decided() { return result != null && !result.isEmpty(); }

    /** The first racer that isn't you, or null. */
    public Entry opponent() {
        // Returns null for a missing list or a list holding only your entry, so callers must check
        // before use.
        if (racers == null) return null;
        for (Entry racer : racers) {
            if (racer != null && !racer.you) return racer;
        }
        return null;
    }

    /** The row carries any mark worth showing. */
    public boolean hasMarks() { return personalBest || firstFind || tookRecord; }

    /** Replaces missing values in a row read from disk and drops unnamed racers. */
    public void sanitize() {
        if (id == null) id = "";
        if (matchId == null) matchId = "";
        if (mode == null) mode = "";
        if (band == null) band = "";
        if (itemId == null) itemId = "";
        if (detail == null) detail = "";
        if (result == null) result = "";
        if (endReason == null) endReason = "";
        if (winnerName == null) winnerName = "";
        if (racers == null) racers = new ArrayList<>();
        if (matchSize < 1) matchSize = 1;
        // Unnamed and null racers go first so the loop below never meets a null entry; matchSize
        // is clamped to 1 but not recounted from the racers left.
        racers.removeIf(r -> r == null || r.name == null || r.name.isEmpty());
        for (Entry racer : racers) {
            if (racer.uuid == null) racer.uuid = "";
            if (racer.status == null) racer.status = "";
        }
    }
}
