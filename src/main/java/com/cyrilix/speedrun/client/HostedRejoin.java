/*
 * Keeps the one hosted race we are in, in memory and on disk, so a dropped player can rejoin it or
 * later learn the result of a match they missed. joined() arms racing; tick() then stamps it once
 * a second while we are on the race server, copies it into offered and writes that copy as JSON,
 * which load() reads back at startup. offered(), pending() and secondsLeft() drive the rejoin
 * offer until the deadline; after that missed() and lookForMissed() ask the server for a match's
 * result, and showMissed() records and shows it. clear() ends it all by dropping both copies and
 * deleting the file.
 */
package com.cyrilix.speedrun.client;

import com.google.gson.Gson;
import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.client.screen.EndgameScreen;
import com.cyrilix.speedrun.client.screen.HostedDroppedScreen;
import com.cyrilix.speedrun.client.screen.CyrilixTitleScreen;
import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.game.MatchLogs;
import com.cyrilix.speedrun.game.RunMode;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.PostMatch;
import com.cyrilix.speedrun.p2p.RankedApi;
import com.cyrilix.speedrun.p2p.RelayConnection;
import com.cyrilix.speedrun.session.Session;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Remembers a hosted race we are part of (solo, public or ranked) so that a dropped player can
 * rejoin it, or, once the rejoin window has run out, learn the result of a match they missed.
 *
 * <p>While we are on the race server the saved race is written to disk once a second with the
 * moment we were last seen alive in it; the rejoin window counts from that moment.
 */
public final class HostedRejoin {
    /** What we need to get back to the race, and to ask about it afterwards. */
    public static final class Saved {
        /** The server's match id; empty when the ticket had none. */
        public String match = "";
        /**
         * usable() rejects a record whose host is blank or whose port is not positive, so both
         * must come from a real ticket.
         */
        public String host = "";
        public int port;
        /**
         * Stored as the difficulty's id string so it survives the JSON round trip; rejoin() reads
         * the band from the server's answer, not from here.
         */
        public String band = Difficulty.HARD.id();
        public boolean setSeed;
        /** Epoch-ms we were last seen alive in the race. The window counts from this. */
        public long aliveAt;
        /** How long after {@link #aliveAt} the race can still be rejoined. */
        public long windowMs = 120_000L;
        /**
         * joined() only ever stores "solo" or the ticket's kind for a match; isMatch() treats
         * every kind other than "ranked" and "public" as solo.
         */
        public String kind = "solo";
        /** The opponent, if any. */
        public String opponent = "";
        public String opponentUuid = "";

        /** {@code aliveAt + window} — the epoch-ms past which the race can no longer be rejoined. */
        public long deadline() { return aliveAt + Math.max(0L, windowMs); }

        /**
         * A solo record is forgotten once its deadline passes, while a match record stays for
         * missed() to find.
         */
        boolean isMatch() { return "ranked".equals(kind) || "public".equals(kind); }

        /**
         * tick() always stamps aliveAt before writing, so a zero aliveAt means the record never
         * came from a liveness write; load() ignores such a record.
         */
        boolean usable() { return host != null && !host.isBlank() && port > 0 && aliveAt > 0L; }

        /**
         * A field-by-field snapshot, so that tick() can go on changing racing without changing
         * what offered holds or what was last written.
         */
        Saved copy() {
            Saved out = new Saved();
            out.match = match; out.host = host; out.port = port; out.band = band; out.setSeed = setSeed;
            out.aliveAt = aliveAt; out.windowMs = windowMs;
            out.kind = kind; out.opponent = opponent; out.opponentUuid = opponentUuid;
            return out;
        }
    }

    private static final Gson GSON = new Gson();
    /**
     * A relative path, so the file sits in the config folder under the game's working directory.
     */
    private static final Path FILE = Paths.get("config", "cyrilix_speedrun_hosted_race.json");

    /** Cadence of the liveness writes. */
    private static final long REFRESH_MS = 1000L;

    /** The race we are in right now, refreshed while we are on its server. */
    private static Saved racing;

    /** What the title screen will offer. */
    private static Saved offered;

    /** When the next liveness write is allowed. */
    private static long nextWriteAt;

    /**
     * Asking the server about a match whose rejoin window ran out: one request at a time, at most
     * {@link #MISSED_TRIES} of them, {@link #MISSED_RETRY_MS} apart.
     */
    private static volatile boolean askingMissed;
    private static long missedAskAt;
    private static int missedTries;

    /**
     * With three tries at least 60 s apart, the last request goes out no sooner than two minutes
     * after the first.
     */
    private static final long MISSED_RETRY_MS = 60_000L;
    private static final int MISSED_TRIES = 3;

    private HostedRejoin() {}

    /** Catch up with whatever is on disk. */
    public static void load() {
        // Cleared first so that a missing, empty or unreadable file leaves nothing offered; racing
        // is left as it is.
        offered = null;
        if (!Files.exists(FILE)) return;
        try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            Saved saved = GSON.fromJson(reader, Saved.class);
            // Gson gives null for an empty file; a record that is null or fails usable() is
            // ignored, but the file stays on disk until clear().
            if (saved != null && saved.usable()) offered = saved;
        } catch (Exception e) {
            CyrilixSpeedrun.LOGGER.warn("Could not read saved hosted race", e);
        }
    }

    /** The race has started: from here on, being dropped is something we can recover from. */
    public static void joined(RankedApi.HostedTicket ticket, Difficulty band, boolean setSeed) {
        Saved saved = new Saved();
        // A ticket without a match id is stored as "", and that empty id is what rejoin() and
        // lookForMissed() later send.
        saved.match = ticket.match == null ? "" : ticket.match;
        saved.host = ticket.host;
        saved.port = ticket.port;
        saved.band = band.id();
        saved.setSeed = setSeed;
        saved.kind = ticket.isMatch() ? ticket.kind : "solo";
        saved.opponent = ticket.opponent == null ? "" : ticket.opponent;
        saved.opponentUuid = ticket.opponentUuid == null ? "" : ticket.opponentUuid;
        // Only the in-memory race is set here; nothing is offered or written until the first tick
        // on the race server.
        racing = saved;
        // Zero lets the very next qualifying tick write at once instead of waiting a second.
        nextWriteAt = 0L;
        missedTries = 0;
        missedAskAt = 0L;
    }

    /** The client ticks: write while we are alive in the race. */
    public static void tick(Minecraft minecraft) {
        Saved live = racing;
        if (live == null) return;
        if (!Session.isHosted() || !ClientState.isRunning()) {
            // not in a running hosted race
            return;
        }
        // Leaving the race server stops the writes, which is what lets the saved deadline become
        // real.
        if (!HostedConnect.isRaceServer(minecraft.getCurrentServer())) {
            // Not on the race server now: leave what is on disk as it is, so the window runs out
            // from the last moment we were seen alive.
            return;
        }
        long now = System.currentTimeMillis();
        // Throttle: a write at 10_000 ms sets nextWriteAt to 11_000, and every tick before that
        // returns here.
        if (now < nextWriteAt) return;
        nextWriteAt = now + REFRESH_MS;
        live.aliveAt = now;
        // Ranked races get 60 s, public ones 20 s, solo races whatever the server allows; for
        // example a ranked race last stamped at 10_000 ms has deadline 70_000.
        live.windowMs = "ranked".equals(live.kind) ? 60_000L
                : "public".equals(live.kind) ? 20_000L : RankedApi.hostedRejoinMs();
        // The copy, not racing itself, is what the title screen sees and what goes to disk.
        offered = live.copy();
        write(offered);
    }

    /** True while we believe we are inside a hosted race. */
    public static boolean inRace() { return racing != null && Session.isHosted() && ClientState.isRunning(); }

    public static Saved offered() {
        Saved saved = offered;
        if (saved == null) return null;
        // At exactly the deadline the race is already no longer offered, matching pending() and
        // missed().
        if (System.currentTimeMillis() >= saved.deadline()) {
            // Past the deadline a solo race is forgotten; a match is kept so missed() can ask
            // the server for its result.
            if (!saved.isMatch()) clear();
            return null;
        }
        // already back on the race server: nothing to offer
        Minecraft minecraft = Minecraft.getInstance();
        // Returns null here without clearing, so the offer comes back if we leave the race server
        // again before the deadline.
        if (HostedConnect.isRaceServer(minecraft.getCurrentServer())) return null;
        return saved;
    }

    /** True while a saved race is still inside its rejoin window. */
    public static boolean pending() {
        Saved saved = offered;
        // Unlike offered(), this neither checks the current server nor clears anything.
        return saved != null && System.currentTimeMillis() < saved.deadline();
    }

    /** Whole seconds left to get back in; 0 once nothing is offered. */
    public static int secondsLeft() {
        Saved saved = offered;
        if (saved == null) return 0;
        // Integer division rounds down: 2_999 ms left gives 2, and a past deadline gives a
        // negative value that is held at 0.
        return (int) Math.max(0L, (saved.deadline() - System.currentTimeMillis()) / 1000L);
    }

    /**
     * The saved match whose rejoin window has run out, so its result can be asked for; null for a
     * solo race or while the window is still open.
     */
    public static Saved missed() {
        Saved saved = offered;
        if (saved == null || !saved.isMatch()) return null;
        return System.currentTimeMillis() >= saved.deadline() ? saved : null;
    }

    /**
     * Ask the server for the result of a missed match, but only from the title screen, outside any
     * session or world, and while signed in.
     */
    public static void lookForMissed(Minecraft minecraft) {
        Saved saved = missed();
        // askingMissed stops a second request while one is out, and missedTries caps the total at
        // MISSED_TRIES.
        if (saved == null || askingMissed || missedTries >= MISSED_TRIES) return;
        // not while a session is on or a world is loaded
        if (Session.isActive() || minecraft.level != null) return;
        // the result is only shown over the title screen
        if (!(minecraft.gui.screen() instanceof CyrilixTitleScreen)) return;
        if (!MojangAuth.isSignedIn()) return;

        long now = System.currentTimeMillis();
        if (now < missedAskAt) return;
        // The retry time and the try count are spent before the request goes out, so a slow or
        // failed answer still waits out the 60 s.
        missedAskAt = now + MISSED_RETRY_MS;
        missedTries++;
        askingMissed = true;

        // A result is shown, an "over" answer with no result clears the race, and any other answer
        // leaves it for a later try. The failure callback resets askingMissed without going
        // through the client thread, which is why the flag is volatile.
        RankedApi.hostedRejoin(saved.match, answer -> minecraft.execute(() -> {
            askingMissed = false;
            if (answer.result != null) {
                showMissed(minecraft, answer.result);
            } else if (Boolean.TRUE.equals(answer.over)) {
                // The server says the race is over with nothing to report: stop asking and forget it.
                clear();
            }
        }), reason -> askingMissed = false);
    }

    /**
     * Show the verdict of a missed match: forget the saved race, stop any session, record the
     * result and open the endgame screen.
     */
    public static void showMissed(Minecraft minecraft, RankedApi.Missed result) {
        // Cleared before the null check, so even an answer without a verdict forgets the saved
        // race.
        HostedRejoin.clear();
        HostedDroppedScreen.reset();
        if (result == null || result.verdict == null) return;

        if (Session.isActive()) Session.stop();

        // Our own name comes from the signed-in user, else from the session; it is compared with
        // the winner below.
        String me = minecraft.getUser() != null ? minecraft.getUser().getName() : Session.localName();
        RelayConnection.Frame verdict = result.verdict;
        boolean voided = Boolean.TRUE.equals(verdict.voided);
        boolean conceded = Boolean.TRUE.equals(verdict.conceded);

        // An unknown band id gives null: the session record falls back to MEDIUM, while the match
        // log gets the null band as it is.
        Difficulty band = Difficulty.byId(result.band);
        String line = Session.rememberMissedMatch(
                me, band == null ? Difficulty.MEDIUM : band, result.ranked,
                result.opponent, result.opponentUuid, verdict.winner, verdict.seconds,
                Session.voidLine(verdict, me),
                Boolean.TRUE.equals(verdict.walkover), voided, conceded,
                verdict.matchId == null ? result.match : verdict.matchId);

        // Hand the rating and XP changes over to the post-match view.
        RankedApi.MissedStanding standing = result.standing;
        // Each missing piece of the level data becomes 0 rather than failing.
        RankedApi.Before levelBefore = result.xp == null ? null : result.xp.before;
        PostMatch.acceptMissed(
                standing == null ? null : standing.profile,
                standing == null ? null : standing.delta,
                result.xp == null ? null : result.xp.xp,
                levelBefore == null || levelBefore.level == null ? 0 : levelBefore.level,
                levelBefore == null || levelBefore.into == null ? 0 : levelBefore.into,
                levelBefore == null || levelBefore.need == null ? 0 : levelBefore.need);

        // A voided or conceded match is a no contest: neither won nor drawn, even if a winner is
        // named. Otherwise a null or empty winner is a draw.
        boolean nothing = voided || conceded;
        boolean won = !nothing && me.equals(verdict.winner);
        boolean drew = !nothing && (verdict.winner == null || verdict.winner.isEmpty());

        Integer after = standing == null || standing.profile == null ? null : standing.profile.rating;
        int gained = result.xp == null || result.xp.xp == null ? 0 : result.xp.xp.gained;
        // A missing or negative time becomes 0; the log gets it multiplied by 100, so 95 s is
        // logged as 9500.
        int seconds = verdict.seconds == null ? 0 : Math.max(0, verdict.seconds);
        MatchLogs.recordMissed(
                result.ranked ? RunMode.RANKED_MATCH : RunMode.PUBLIC,
                band, result.itemId, verdict.matchId == null ? result.match : verdict.matchId,
                me, result.opponent, result.opponentUuid, verdict.winner,
                seconds * 100,
                Boolean.TRUE.equals(verdict.walkover),
                nothing ? "no_contest" : won ? "won" : drew ? "draw" : "lost",
                line, standing == null ? null : standing.delta, after, gained);

        // One cue per outcome, with a no contest sharing the draw cue.
        if (won) Cues.matchWon();
        else if (drew || nothing) Cues.matchEnded();
        else Cues.matchLost();

        // The endgame screen gets the rebuilt profile from before the match, which may be null.
        minecraft.gui.setScreen(new EndgameScreen(line, won, drew, ratingBefore(standing)));
    }

    /**
     * The profile as it was before the match, rebuilt from the current profile and the rating and
     * rank the server reported from before; null when that is not known.
     */
    private static MojangAuth.Profile ratingBefore(RankedApi.MissedStanding standing) {
        // Without a reported rating from before, there is nothing to compare against, so null.
        if (standing == null || standing.profile == null || standing.before == null || standing.before.rating == null) return null;
        MojangAuth.Profile after = standing.profile;
        MojangAuth.Profile before = new MojangAuth.Profile();
        before.uuid = after.uuid;
        before.name = after.name;
        before.rating = standing.before.rating;
        // When the server gave no earlier rank, the current rank is used.
        before.rank = standing.before.rank != null ? standing.before.rank : after.rank;
        // placement state is taken from the current profile
        before.placed = after.placed;
        // These placement fields are copied as they are now, not as they were before the match.
        before.placementGames = after.placementGames;
        before.placementMatches = after.placementMatches;
        return before;
    }

    /** The race is over, claimed or given up: nothing left to recover. */
    public static void clear() {
        racing = null;
        offered = null;
        missedTries = 0;
        missedAskAt = 0L;
        try {
            // Deletion errors are only logged, so a file that stays behind would be offered again
            // by the next load().
            Files.deleteIfExists(FILE);
        } catch (Exception e) {
            CyrilixSpeedrun.LOGGER.debug("Could not delete saved hosted race", e);
        }
    }

    /**
     * Ask the server for a fresh ticket to the saved race, then join it; a race that has already
     * been resolved shows its verdict instead.
     */
    public static void rejoin(Minecraft minecraft, Screen back, Consumer<String> onFailed) {
        Saved saved = offered;
        // With nothing offered, a null match id is sent.
        String match = saved == null ? null : saved.match;
        RankedApi.hostedRejoin(match, answer -> minecraft.execute(() -> {
            if (answer.result != null) {
                // a resolved race answers with its verdict instead of host/port
                showMissed(minecraft, answer.result);
                return;
            }
            // An error, a missing host or a non-positive port all end the race for good: it is
            // cleared before the caller is told why.
            if (answer.error != null || answer.host == null || answer.port <= 0) {
                clear();
                onFailed.accept(answer.error == null ? "That match is over." : answer.error);
                return;
            }
            Difficulty band = Difficulty.byId(answer.band);
            // A band the client does not know falls back to HARD.
            if (band == null) band = Difficulty.HARD;
            CyrilixSpeedrun.LOGGER.info("Rejoining hosted race on {}:{}", answer.host, answer.port);
            // Matches are handed on whole; a solo race starts a fresh solo session and calls
            // joined() with the new ticket, so tick() starts stamping the race again.
            if (answer.isMatch()) {
                HostedConnect.joinMatch(minecraft, back, band, answer, true);
            } else {
                Session.beginHostedSolo(answer.setSeed);
                HostedRejoin.joined(answer, band, answer.setSeed);
                HostedConnect.join(minecraft, back, answer);
                HostedLoading.begin(minecraft, back);
            }
        }), reason -> minecraft.execute(() -> onFailed.accept(reason)));
    }

    /** Give up the race: tell the server, forget everything, end the session. */
    public static void giveUp() {
        // The server is told first; then local state is forgotten, and the session ends as a match
        // or as a solo run.
        RankedApi.hostedGiveUp();
        clear();
        if (Session.isHostedMatch()) {
            Session.stop();
        } else {
            Session.endHostedSolo();
        }
    }

    /**
     * Overwrites the whole file each time; on any failure the in-memory offer still holds, only
     * the disk copy is stale.
     */
    private static void write(Saved saved) {
        try {
            Path parent = FILE.getParent();
            if (parent != null) Files.createDirectories(parent);
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(saved, writer);
            }
        } catch (Exception e) {
            CyrilixSpeedrun.LOGGER.warn("Could not save hosted race", e);
        }
    }
}
