/*
 * A racer's live state is held here as public mutable fields, which the UI and the logic both read
 * and write. syncLive and projectedCentis work as a pair. Each reported time becomes a baseline
 * stamped with the wall clock, and every read counts up from that stamp, so the time ticks between
 * reports without ever going backwards. Once the status leaves RACING, the display text comes from
 * detail through shown, or from the status word when detail is blank.
 */
package com.cyrilix.speedrun.session;

import java.util.ArrayList;
import java.util.List;

/**
 * One racer in a session. Kept as plain mutable data - UI and logic both read it.
 */
public class Racer {

    /** Where a racer stands. */
    public enum Status { RACING, FINISHED, OUT, DISCONNECTED }

    public final String name;
    public Status status = Status.RACING;
    public int seconds;
    /** Finish time in centiseconds; 0 until one is recorded. */
    public int centis;
    /** Highest live run time seen, in whole seconds. */
    public int liveSeconds;
    /** Live run time baseline in centiseconds, projected forward by {@link #projectedCentis()}. */
    public int liveCentis;
    /** When {@link #liveCentis} was last refreshed, in {@code currentTimeMillis}; 0 = never. */
    public long liveAt;
    public boolean ready;
    public boolean lobbyReady;
    /** Why the runner stopped, short and lowercase (e.g. "found it", "gave up"). "" = no
     *  reason: the UI then shows the plain "Searching..." / "Out" / "Disconnected" status. */
    public String detail = "";
    /** Recent progress steps, newest last. */
    public final List<String> milestones = new ArrayList<>();
    /** Cap on {@link #milestones}: only the latest few are kept. */
    private static final int MAX_MILESTONES = 6;

    public Racer(String name) {
        this.name = name;
    }

    /** Appends a progress step, dropping the oldest once the list is full. */
    public void addMilestone(String milestone) {
        milestones.add(milestone);
        // Each add makes the list at most one over the cap, but the loop still trims down to the
        // cap. For example, with 6 entries a seventh add removes index 0, so the oldest step drops
        // and the newest stays last.
        while (milestones.size() > MAX_MILESTONES) {
            milestones.remove(0);
        }
    }

    /**
     * The racer's run time right now in centiseconds: while racing it is projected forward
     * from the last refresh so the time counts up smoothly; once done it is the finish time,
     * or the last live value if none was recorded.
     */
    public int projectedCentis() {
        // A done racer stops projecting. A recorded finish time wins. Otherwise the last baseline
        // is frozen: an OUT racer with centis 0 and liveCentis 4520 shows 4520.
        if (status != Status.RACING) {
            return centis > 0 ? centis : liveCentis;
        }
        // If syncLive has never run, there is no stamp to project from, so the bare baseline is
        // returned.
        if (liveAt == 0L) {
            return liveCentis;
        }
        long ahead = System.currentTimeMillis() - liveAt;
        // If the clock now reads earlier than the stamp, the projection is clamped so it never
        // drops below the baseline.
        if (ahead < 0L) {
            ahead = 0L;
        }
        // Milliseconds divided by 10 gives centiseconds. For example, 2500 ms after a 1000-centi
        // baseline this returns 1250.
        return liveCentis + (int) (ahead / 10L);
    }

    /** Applies a freshly reported time; the projection baseline becomes {@code max(reported, projected)}. */
    public void syncLive(int reportedCentis) {
        // projectedCentis runs here before liveAt is restamped, so it still counts from the old
        // stamp. Taking the max means a late or stale report never pulls the time back. For
        // example, projected 1250 and reported 1200 keeps 1250, while reported 1300 moves it to
        // 1300.
        liveCentis = Math.max(reportedCentis, projectedCentis());
        liveAt = System.currentTimeMillis();
        // liveSeconds only grows. A baseline of 1250 gives 12, and a later smaller value cannot
        // lower it.
        liveSeconds = Math.max(liveSeconds, liveCentis / 100);
    }

    /** Whether this racer is no longer racing. */
    public boolean isDone() {
        return status != Status.RACING;
    }

    /**
     * The text shown for this racer: once done, the display form of {@link #detail} if there
     * is one; otherwise the plain status word.
     */
    public String statusText() {
        // detail only overrides the status once the racer is done. A racing racer always reads
        // "Searching..." even when detail is set.
        if (status != Status.RACING && !detail.isBlank()) {
            return shown(detail);
        }
        // The switch covers every Status constant and has no default, so adding a status needs a
        // new case here.
        return switch (status) {
            case RACING -> "Searching...";
            case FINISHED -> "Found it";
            case OUT -> "Out";
            case DISCONNECTED -> "Disconnected";
        };
    }

    /** {@link #statusText()} with a lowercase first letter, for mid-sentence use. */
    public String statusPhrase() {
        String text = statusText();
        // The empty check keeps charAt(0) from throwing. For example, "Gave up" becomes "gave up".
        return text.isEmpty() ? text : Character.toLowerCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Maps a stored {@link #detail} phrase to its display wording; any other text gets a
     * capital first letter. Blank in, blank out.
     */
    public static String shown(String detail) {
        if (detail == null || detail.isBlank()) {
            return "";
        }
        // Matching is exact and case-sensitive. Both "time cap" and "out of time" read "Out of
        // time".
        return switch (detail) {
            case "found it" -> "Found it";
            case "did not finish" -> "Didn't finish";
            case "last one standing" -> "Last one standing";
            case "gave up" -> "Gave up";
            case "went idle" -> "Went AFK";
            case "time cap", "out of time" -> "Out of time";
            case "stopped the run" -> "Stopped";
            case "quit the run" -> "Quit";
            case "left the match" -> "Left";
            case "no contest" -> "No contest";
            // The blank check above guarantees a first character. An unlisted phrase such as
            // "custom" becomes "Custom".
            default -> Character.toUpperCase(detail.charAt(0)) + detail.substring(1);
        };
    }
}
