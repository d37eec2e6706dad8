/*
 * Plain mutable record of one run, which RunHistory stores as JSON through its public fields and
 * no-argument constructor. A record starts IN_PROGRESS and is filled in by RunManager when the run
 * ends; sanitize repairs records read back from disk so every field has a usable value.
 */
package com.cyrilix.speedrun.game;

/**
 * A single run as it is written into a world's history.
 *
 * <p>Times are kept both in seconds and in centiseconds.</p>
 */
public class RunRecord {
    public enum Outcome {WON, LOST, DRAW, IN_PROGRESS}

    public String itemId = "air";
    public String winnerName = "";
    public Outcome outcome = Outcome.IN_PROGRESS;
    public Difficulty difficulty = Difficulty.MEDIUM;
    /** The finish time in seconds. */
    public int seconds;
    /** The finish time in centiseconds. */
    public int centis;
    /** Epoch milliseconds of when the record was last updated. */
    public long date = System.currentTimeMillis();
    public int rerollsUsed;
    /** Free-form note on how the run ended. */
    public String detail = "";

    public RunRecord() {
    }

    public RunRecord(String itemId, Difficulty difficulty) {
        this.itemId = itemId;
        this.difficulty = difficulty;
        this.outcome = Outcome.IN_PROGRESS;
        this.date = System.currentTimeMillis();
    }

    public boolean isWin() {
        return outcome == Outcome.WON;
    }

    public boolean isInProgress() {
        return outcome == Outcome.IN_PROGRESS;
    }

    /**
     * Fills in anything missing after the record was read from a file, so that
     * no field is left null or negative.
     */
    public void sanitize() {
        if (itemId == null || itemId.isBlank()) {
            itemId = "air";
        }
        if (winnerName == null) {
            winnerName = "";
        }
        if (detail == null) {
            detail = "";
        }
        if (outcome == null) {
            // A record read without an outcome counts as a finished loss, so it is never mistaken
            // for the run in progress.
            outcome = Outcome.LOST;
        }
        if (difficulty == null) {
            difficulty = Difficulty.MEDIUM;
        }
        if (seconds < 0) {
            seconds = 0;
        }
        if (centis < 0) {
            centis = 0;
        }
        // Bring the two representations back into step when only one of them is set.
        if (centis == 0 && seconds > 0) {
            centis = Time.toCentis(seconds);
        } else if (seconds == 0 && centis > 0) {
            seconds = Time.toSeconds(centis);
        }
    }
}
