/*
 * Gathers a finished run into one immutable snapshot. The caller passes the time, result and
 * rating, while mode, seed, match size, standings and verdict come from Session and the online
 * boards from Standings. The static of method fills a private Builder in stages: run facts first,
 * then the verdict, then personal-best reads and notes. The private constructor copies every
 * Builder field across. Because of calls PersonalBests.noteFinished for decided runs, building has
 * a side effect beyond the object. The accessors at the end derive win, draw, best deltas and
 * board lookups from the stored fields alone.
 */
package com.cyrilix.speedrun.game;

import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.Standings;
import com.cyrilix.speedrun.session.Racer;
import com.cyrilix.speedrun.session.Session;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Everything the run-completed screen shows, captured once while the facts are
 * still alive, then read by the screen as plain fields. Building it also notes
 * a decided run with {@link PersonalBests}, so it is built once per finished run.
 *
 * <p>In a versus run the result comes from what the Session recorded about the
 * match. If no verdict has been recorded yet, the outcome stays
 * {@link RunRecord.Outcome#IN_PROGRESS} rather than guessing one.
 */
public final class RunSummary {

    // --- The player's own time -----------------------------------------

    public final RunMode mode;
    public final String itemId;
    public final Difficulty band;
    /**
     * Clamped to zero or more by of, as are centis and rerolls.
     */
    public final int seconds;
    public final int centis;
    public final boolean found;
    public final String detail;
    public final int rerolls;
    public final boolean setSeed;        // the last Start was on a curated seed
    public final boolean versus;         // a real head-to-head (more than one racer)

    // --- The verdict -----------------------------------------------------
    //
    // decided reports whether the result is known. A solo run is always
    // decided; a versus run is decided once the Session reports the match as
    // decided or the run ended in a draw.
    public final boolean decided;
    public final String winnerName;
    public final int winnerSeconds;
    public final RunRecord.Outcome outcome;
    public final int margin;             // seconds behind the winner; -1 where not shown
    public final List<Racer> standings;  // finishers by time, then the rest
    public final int matchSize;          // how many started the race
    public final int place;              // where the player finished, 1-based; 0 if they never did

    // --- Personal best ---------------------------------------------------

    public final int previousBest;       // seconds, before this run; -1 if none
    public final int previousBestCentis;
    public final boolean personalBest;
    public final PersonalBests.Entry itemRecord;

    // --- Per-category records ------------------------------------------

    public final PersonalBests.Entry bandRecord;
    public final PersonalBests.Entry modeRecord;

    // --- Online standings (null when offline) ----------------------------

    public final Standings.Answer boards;

    // --- Rating -----------------------------------------------------------

    public final MojangAuth.Profile ratingBefore;

    /**
     * Every final field must be assigned here, so a new field needs both a Builder slot and a copy
     * line.
     */
    private RunSummary(Builder b) {
        this.mode = b.mode;
        this.itemId = b.itemId;
        this.band = b.band;
        this.seconds = b.seconds;
        this.centis = b.centis;
        this.found = b.found;
        this.detail = b.detail;
        this.rerolls = b.rerolls;
        this.setSeed = b.setSeed;
        this.versus = b.versus;
        this.decided = b.decided;
        this.winnerName = b.winnerName;
        this.winnerSeconds = b.winnerSeconds;
        this.outcome = b.outcome;
        this.margin = b.margin;
        this.standings = b.standings;
        this.matchSize = b.matchSize;
        this.place = b.place;
        this.previousBest = b.previousBest;
        this.previousBestCentis = b.previousBestCentis;
        this.personalBest = b.personalBest;
        this.itemRecord = b.itemRecord;
        this.bandRecord = b.bandRecord;
        this.modeRecord = b.modeRecord;
        this.boards = b.boards;
        this.ratingBefore = b.ratingBefore;
    }

    /// Scratch space for {@link #of}.
    private static final class Builder {
        /**
         * of overwrites nearly every default, so these mostly matter for personalBest, which keeps
         * false when noteFinished is skipped.
         */
        RunMode mode = RunMode.SOLO;
        String itemId = "";
        Difficulty band = Difficulty.MEDIUM;
        int seconds, centis;
        boolean found;
        String detail = "";
        int rerolls;
        boolean setSeed;
        boolean versus;
        boolean decided = true;
        String winnerName = "";
        int winnerSeconds;
        RunRecord.Outcome outcome = RunRecord.Outcome.LOST;
        int margin = -1;
        List<Racer> standings = List.of();
        int matchSize = 1;
        int place;
        int previousBest = -1, previousBestCentis = -1;
        boolean personalBest;
        PersonalBests.Entry itemRecord, bandRecord, modeRecord;
        Standings.Answer boards;
        MojangAuth.Profile ratingBefore;
    }

    /**
     * Capture the run's summary. Call once per finished run, then keep.
     *
     * <p>Order matters: the verdict (outcome, place) is computed first; the
     * records are read and noted after, since noting a finished run needs the
     * final outcome.
     */
    public static RunSummary of(String itemId, Difficulty band, int seconds,
                                int centis, boolean found, String localDetail,
                                int rerolls, MojangAuth.Profile ratingBefore) {
        // The Builder is local to this call and never escapes except through the constructor, so
        // each summary owns its own values.
        Builder b = new Builder();

        // --- Mode + time: the run's facts, known up front -----------------
        b.mode = RunMode.ofLast();
        // Null text and band inputs become an empty string or MEDIUM, so the screen never reads a
        // null item id, band or detail.
        b.itemId = itemId == null ? "" : itemId;
        b.band = band == null ? Difficulty.MEDIUM : band;
        b.seconds = Math.max(0, seconds);
        b.centis = Math.max(0, centis);
        b.found = found;
        b.detail = localDetail == null ? "" : localDetail;
        b.rerolls = Math.max(0, rerolls);
        b.setSeed = Session.wasSetSeed();
        b.ratingBefore = ratingBefore;
        b.boards = Standings.current();

        // --- Verdict + standings -------------------------------------------
        b.matchSize = Math.max(1, Session.lastMatchSize());
        // Only a genuine head-to-head carries a match verdict.
        b.versus = b.mode.isVersus() && b.matchSize > 1;
        // Standings are sorted even for solo runs, so the screen gets the same ordering either
        // way.
        b.standings = sortStandings(Session.finalStandings());

        // Example: a found solo run yields WON, place 1, margin 0 and the local name as winner; an
        // unfound one yields LOST, place 0, margin -1 and no winner.
        if (!b.versus) {
            // Solo is decided by definition: you are the whole field.
            b.decided = true;
            b.outcome = found ? RunRecord.Outcome.WON : RunRecord.Outcome.LOST;
            b.winnerName = found ? Session.localName() : "";
            b.winnerSeconds = found ? b.seconds : 0;
            b.margin = found ? 0 : -1;
            b.place = found ? 1 : 0;
        } else {
            // A run that ended as "drew" is decided and has no winner.
            boolean serverDrew = "drew".equals(b.detail);
            // The "drew" detail alone is enough to decide the match, even when the Session has not
            // marked it decided.
            b.decided = Session.isMatchDecided() || serverDrew;
            b.winnerName = serverDrew ? "" : Session.lastWinner();
            b.winnerSeconds = serverDrew ? 0 : Session.lastWinnerSeconds();
            // A voided or conceded match is neither a win nor a draw.
            boolean noResult = Session.wasVoided() || Session.wasConceded();
            // The local player counts as winner only when the match was neither drawn, voided nor
            // conceded.
            boolean youWon = !serverDrew && !noResult && Session.lastWinnerWasLocal();
            // Otherwise a decided match without a winner is a draw when the
            // Session says so, or when nobody on the board finished.
            boolean drew = serverDrew
                    || (b.decided && b.winnerName.isEmpty() && !noResult
                        && (Session.wasDrawn() || everybodyDrew(b.standings)));
            // The checks run in order, so an undecided match reads IN_PROGRESS even if the local
            // player is recorded as winner, and a win outranks a draw.
            b.outcome = !b.decided ? RunRecord.Outcome.IN_PROGRESS
                    : youWon ? RunRecord.Outcome.WON
                    : drew ? RunRecord.Outcome.DRAW : RunRecord.Outcome.LOST;
            // With no winner time known there is no margin to name.
            b.margin = found && b.winnerSeconds > 0
                    ? Math.max(0, b.seconds - b.winnerSeconds) : -1;
            // Matching is by local name against finishers only, so a player who did not finish
            // gets place 0.
            b.place = placeOf(b.standings, Session.localName());
        }

        // --- Personal best --------------------------------------------------
        // Outcome is final above, so the run can be noted now.
        Standings.adoptYourBest(b.mode, b.setSeed, b.itemId);
        b.previousBest = PersonalBests.bestOf(PersonalBests.itemKey(b.mode, b.setSeed, b.itemId));
        b.previousBestCentis = PersonalBests.bestCentisOf(PersonalBests.itemKey(b.mode, b.setSeed, b.itemId));
        // Undecided versus runs are not noted, so a match still in progress never counts toward
        // personal bests.
        if (b.decided) {
            b.personalBest = PersonalBests.noteFinished(b.mode, b.setSeed, b.itemId, b.band,
                    b.seconds, b.centis, found, b.outcome);
        }
        // Read after noteFinished, so these records include whatever noting this run stored.
        b.itemRecord = PersonalBests.forItem(b.mode, b.setSeed, b.itemId);
        b.bandRecord = PersonalBests.forBand(b.mode, b.setSeed, b.band);
        b.modeRecord = PersonalBests.forMode(b.mode, b.setSeed);

        return new RunSummary(b);
    }

    /** Finished first, then by time; non-finishers trailing in their original order. */
    private static List<Racer> sortStandings(List<Racer> src) {
        // The sort works on a copy so the Session's list is left untouched, and List.copyOf hands
        // back an unmodifiable result.
        List<Racer> out = new ArrayList<>(src);
        // Example: A finished in 90, B did not finish, C finished in 75 gives C, A, B; the sort is
        // stable, so non-finishers keep their incoming order.
        out.sort(Comparator
                .comparingInt((Racer r) -> r.status == Racer.Status.FINISHED ? 0 : 1)
                .thenComparingInt(r -> r.status == Racer.Status.FINISHED
                        ? r.seconds : Integer.MAX_VALUE));
        return List.copyOf(out);
    }

    /**
     * Where a racer finished, 1-based, counting only finishers. 0 when they
     * never finished.
     */
    private static int placeOf(List<Racer> standings, String racerName) {
        // Example: with the standings C, A, B above and the local name A, the loop counts C as 1
        // and A as 2, then returns 2.
        int place = 0;
        for (Racer racer : standings) {
            if (racer.status != Racer.Status.FINISHED) continue;
            place++;
            if (racer.name.equals(racerName)) return place;
        }
        return 0;
    }

    /** True when the board lists racers but none of them finished. */
    private static boolean everybodyDrew(List<Racer> standings) {
        for (Racer r : standings) {
            if (r.status == Racer.Status.FINISHED) return false;
        }
        // An empty board returns false, so a missing list alone never makes a match a draw.
        return !standings.isEmpty();
    }

    public boolean won() { return outcome == RunRecord.Outcome.WON; }

    public boolean drew() { return outcome == RunRecord.Outcome.DRAW; }

    /** True while no verdict has arrived -- the run shows no settled line yet. */
    public boolean undecided() { return outcome == RunRecord.Outcome.IN_PROGRESS; }

    /** Centiseconds faster than the previous best on a personal best; -1 otherwise. */
    public int improvedBy() {
        // The previousBestCentis > 0 check rules out the -1 no-best value. Example:
        // previousBestCentis 1250 and centis 1180 give 70.
        return (personalBest && previousBestCentis > 0)
                ? previousBestCentis - centis : -1;
    }

    /**
     * Centiseconds off the previous best on a found run that was slower than it;
     * -1 when this run was not slower or no best existed.
     */
    public int missedBestBy() {
        // Example: previousBestCentis 1180 and centis 1250 give 70; an equal or smaller centis
        // gives -1.
        return (found && previousBestCentis > 0 && centis > previousBestCentis)
                ? centis - previousBestCentis : -1;
    }

    /** Online: the item board; null when offline. */
    public Standings.Board itemBoard() { return boards == null ? null : boards.item; }

    /** Online: this run's difficulty-band board; null when offline. */
    public Standings.Board bandBoard() { return boards == null ? null : boards.band; }

    /** Online: the seed board; null when offline. */
    public Standings.Board seedBoard() { return boards == null ? null : boards.seed; }
}
