/*
 * Keeps the match history as a newest-first list of MatchLog rows, loaded lazily from the JSON
 * file on first use and rewritten whole on every change. A row is created by record() when a run
 * ends and is then completed over time by paths that share static state: raceOver() attaches the
 * match id and seed, settle() takes in the result, rating and XP while the row is pending, and
 * landSeed() writes the rolled seed once the row is decided. recordMissed() and adopt() add rows
 * from other sources. All of this state is static, with no locking.
 */
package com.cyrilix.speedrun.game;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.PostMatch;
import com.cyrilix.speedrun.session.Racer;
import com.cyrilix.speedrun.session.Session;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The local game log, saved to {@code config/cyrilix_speedrun/logs.json}.
 *
 * <p>Rows are written when a run ends ({@link #record}); {@link #settle()}
 * then folds in the result, rating and XP as they arrive.
 */
public final class MatchLogs {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * TypeToken captures the generic List<MatchLog> type so Gson builds MatchLog rows rather than
     * untyped maps.
     */
    private static final Type LIST_TYPE = new TypeToken<List<MatchLog>>() {}.getType();
    private static final Path FILE = Paths.get("config", "cyrilix_speedrun", "logs.json");
    /**
     * Row cap; add() and adopt() drop rows past 500 from the end of the list, which is the oldest
     * end.
     */
    private static final int MAX = 500;
    /** How long a row waits for late facts before it counts as settled. */
    private static final long SETTLE_TIMEOUT_MS = 120_000;

    /**
     * Null until the first all() call triggers load(); after that it is the live list every method
     * changes in place.
     */
    private static List<MatchLog> logs;
    /** Entry awaiting late server facts (decision, rating, XP) — id + arrival time. */
    private static String pending;
    /**
     * When the pending row was recorded; settle() finishes the row once 120 000 ms, two minutes,
     * have passed since then.
     */
    private static long pendingSince;
    /** Seed waiting to be written into its row once that row is decided. */
    private static long pendingSeed;
    private static String pendingSeedLog;
    /** The last logged row and when it was logged, for pairing a later race-over report. */
    private static String lastLog;
    private static long lastLogAt;
    /** A race-over report waiting for its row to be logged. */
    private static String overMatch;
    private static String overSeed;
    private static String overItem;
    private static long overAt;
    /**
     * A race-over report and its row are joined only when they arrive within 300 000 ms, five
     * minutes, of each other, in either order.
     */
    private static final long OVER_JOIN_MS = 300_000L;

    private MatchLogs() {}

    /**
     * Returns the live list, not a copy, so changes made through it stay in memory and are written
     * on the next save().
     */
    public static List<MatchLog> all() {
        if (logs == null) load();
        return logs;
    }

    /** Every entry belonging to one mode, newest first (list order). */
    public static List<MatchLog> inMode(RunMode mode) {
        List<MatchLog> out = new ArrayList<>();
        for (MatchLog log : all()) {
            if (log.runMode() == mode) out.add(log);
        }
        return out;
    }

    public static int count() { return all().size(); }

    /** The modes whose matches are logged. */
    public static boolean logs(RunMode mode) {
        // Only public and both ranked modes are logged; record() and recordMissed() return early
        // for any other mode.
        return mode == RunMode.PUBLIC
                || mode == RunMode.RANKED_MATCH
                || mode == RunMode.RANKED_SOLO;
    }

    /**
     * A run just ended here: write the entry with the facts the summary
     * holds, save it, then leave it to {@link #settle()} to complete.
     */
    public static void record(RunSummary summary, boolean firstFind, boolean tookRecord,
                              boolean nether, long seed) {
        // Writes nothing for a null summary or a mode that logs() rejects.
        if (summary == null || !logs(summary.mode)) return;
        MatchLog entry = new MatchLog();
        // A random UUID without its dashes gives each row a 32-character id that stays fixed while
        // later facts update it.
        entry.id = UUID.randomUUID().toString().replace("-", "");
        entry.endedAt = System.currentTimeMillis();
        entry.mode = summary.mode.id();
        entry.band = summary.band == null ? "" : summary.band.id();
        entry.itemId = summary.itemId;
        entry.nether = nether;
        entry.centis = summary.centis;
        entry.found = summary.found;
        entry.detail = summary.detail;
        entry.rerolls = summary.rerolls;
        entry.setSeed = summary.setSeed;
        // A set seed isn't stored as a rolled one.
        landSeed();                          // a prior row's seed may still be waiting
        // Queuing 0 for a set seed makes landSeed() return at once, so no seed is written later.
        pendingSeed = summary.setSeed ? 0L : seed;
        pendingSeedLog = entry.id;
        entry.matchSize = summary.matchSize;
        entry.place = summary.place;
        entry.winnerName = summary.winnerName;   // locally reported; settle overrides
        entry.personalBest = summary.personalBest;
        entry.previousBestCentis = summary.previousBestCentis;
        entry.firstFind = firstFind;
        entry.leaderboard = summary.mode.isRecorded() && summary.found;
        entry.tookRecord = tookRecord;
        entry.racers = racersOf(summary);
        // Left undecided; settle() fills in the result.
        entry.result = "";
        // add() saves the file, so the row is on disk before any late facts arrive; it is then
        // marked pending for settle() and as the last row for raceOver().
        add(entry);
        pending = entry.id;
        pendingSince = System.currentTimeMillis();
        lastLog = entry.id;
        lastLogAt = pendingSince;
        // A report that came in first joins here if it is under five minutes old and names the
        // same item; overItem is never null here because raceOver() sets it together with
        // overMatch, and clearing overMatch stops it joining a second row.
        if (overMatch != null && pendingSince - overAt < OVER_JOIN_MS
                && overItem.equals(entry.itemId)) {
            joinOver(entry, overMatch, overSeed);
            overMatch = null;
            save();
        }
    }

    /**
     * A race's match id and seed. If the last logged row is recent, for the
     * same item and still without a seed, they are joined to it here;
     * otherwise they wait a few minutes for the row to be logged.
     */
    public static void raceOver(String matchId, String seed, String itemId) {
        // Nulls become empty strings so the comparisons below and joinOver() never meet a null.
        String match = matchId == null ? "" : matchId;
        String world = seed == null ? "" : seed;
        String item = itemId == null ? "" : itemId;
        MatchLog latest = lastLog == null ? null : byId(lastLog);
        boolean close = latest != null && System.currentTimeMillis() - lastLogAt < OVER_JOIN_MS;
        // The seed == 0 test stops a row that already has a seed from being joined again;
        // otherwise the report is parked, replacing any earlier parked one.
        if (close && item.equals(latest.itemId) && latest.seed == 0) {
            joinOver(latest, match, world);
            save();
            return;
        }
        overMatch = match;
        overSeed = world;
        overItem = item;
        overAt = System.currentTimeMillis();
    }

    private static void joinOver(MatchLog entry, String matchId, String seedStr) {
        // A blank match id leaves the stored one alone; a set-seed row still takes the match id
        // but never a seed.
        if (!matchId.isEmpty()) entry.matchId = matchId;
        if (entry.setSeed) return;
        try {
            // For example " 12345 " trims and parses to 12345 and is stored; "abc" or an empty
            // string throws and leaves the seed unchanged, and a parsed 0 is ignored.
            long parsed = Long.parseLong(seedStr.trim());
            if (parsed != 0) {
                entry.seed = parsed;
                // The reported seed takes precedence over the rolled one still queued for this
                // row, so that one is dropped.
                if (entry.id.equals(pendingSeedLog)) {
                    pendingSeed = 0;
                    pendingSeedLog = null;
                }
            }
        } catch (NumberFormatException ignored) {
            // not a number — the seed stays unknown
        }
    }

    /**
     * Logs a match that ended without a local run record. Skipped when a row
     * with the same match id is already in the log.
     */
    public static void recordMissed(RunMode mode, Difficulty band, String itemId,
                                    String matchId, String me,
                                    String opponent, String opponentUuid,
                                    String winner, int winnerCentis, boolean walkover,
                                    String result, String endReason,
                                    Integer ratingDelta, Integer ratingAfter, int xpGained) {
        if (!logs(mode)) return;
        // Null or blank match ids skip the duplicate check, so such matches can be logged more
        // than once.
        if (matchId != null && !matchId.isEmpty()) {
            for (MatchLog known : all()) {
                if (matchId.equals(known.matchId)) return;
            }
        }
        boolean won = "won".equals(result);
        MatchLog entry = new MatchLog();
        entry.id = UUID.randomUUID().toString().replace("-", "");
        entry.endedAt = System.currentTimeMillis();
        entry.matchId = matchId == null ? "" : matchId;
        entry.mode = mode.id();
        entry.band = band == null ? "" : band.id();
        entry.itemId = itemId == null ? "" : itemId;
        // For example a win with walkover true gives found false, centis 0, place 0 and detail
        // "last one standing"; a win without walkover and winnerCentis -5 gives found true and
        // centis 0.
        entry.found = won && !walkover;
        entry.centis = entry.found ? Math.max(0, winnerCentis) : 0;
        entry.detail = entry.found ? "found it"
                : walkover && won ? "last one standing" : "did not finish";
        entry.result = result == null ? "" : result;
        entry.endReason = endReason == null ? "" : endReason;
        entry.winnerName = winner == null ? "" : winner;
        // These rows always count two racers: the local entry first, and the opponent only when a
        // name is given.
        entry.matchSize = 2;
        entry.place = entry.found ? 1 : 0;
        entry.leaderboard = mode.isRecorded() && entry.found;
        String you = me == null ? "" : me;
        entry.racers.add(new MatchLog.Entry(you, "", entry.centis, entry.found,
                entry.found ? "found it" : won ? "last one standing" : "left", true));
        if (opponent != null && !opponent.isEmpty()) {
            // Whether the opponent won is judged by name equality with winner, which sets their
            // time, finished flag and status.
            boolean theyWon = opponent.equals(winner);
            entry.racers.add(new MatchLog.Entry(opponent, opponentUuid,
                    theyWon && !walkover ? Math.max(0, winnerCentis) : 0,
                    theyWon && !walkover, theyWon ? walkover ? "last one standing" : "found it" : "did not finish", false));
        }
        // Rating is marked known even when no delta arrives, leaving ratingDelta and ratingAfter
        // at 0; these rows are never made pending, so settle() does not revisit them.
        entry.ratingKnown = true;
        if (ratingDelta != null) {
            entry.ratingDelta = ratingDelta;
            entry.ratingAfter = ratingAfter == null ? 0 : ratingAfter;
        }
        entry.xpGained = Math.max(0, xpGained);
        add(entry);
    }

    private static List<MatchLog.Entry> racersOf(RunSummary summary) {
        List<MatchLog.Entry> out = new ArrayList<>();
        // A null standings list leaves the row with no racers.
        if (summary.standings == null) return out;
        String me = Session.localName();
        for (Racer racer : summary.standings) {
            if (racer == null || racer.name == null || racer.name.isEmpty()) continue;
            boolean done = racer.status == Racer.Status.FINISHED;
            // Account ids are looked up by name, and the local entry is the one whose name equals
            // Session.localName().
            String id = Session.accountIdOf(racer.name);
            out.add(new MatchLog.Entry(racer.name, id, racer.centis, done,
                    racer.statusText(), racer.name.equals(me)));
        }
        return out;
    }

    /**
     * Picks up facts that arrived after the pending row was written (match
     * id, result, rating, XP) and saves when anything changed. The row is
     * done once complete, or after a timeout.
     */
    public static void settle() {
        // Meant to be called repeatedly: it does nothing unless a row is pending, and a pending
        // row that has since been removed is simply dropped.
        String id = pending;
        if (id == null) return;
        MatchLog entry = byId(id);
        if (entry == null) { pending = null; return; }
        boolean changed = false;
        boolean finished = false;

        String matchId = Session.lastMatchId();
        // Only an empty match id is filled, so an id joined from raceOver() is not overwritten by
        // Session.lastMatchId().
        if (matchId != null && !matchId.isEmpty() && entry.matchId.isEmpty()) {
            entry.matchId = matchId;
            changed = true;
        }
        // End reason and winner are read from Session only when a result is first decided,
        // replacing the locally reported winner from record().
        if (!entry.decided()) {
            String decided = resultNow(entry);
            if (decided != null) {
                entry.result = decided;
                entry.endReason = Session.lastEndReason();
                entry.winnerName = Session.lastWinner();
                changed = true;
            }
        }
        if (!entry.ratingKnown) {
            PostMatch.Standing standing = PostMatch.current();
            if (standing != null) {
                entry.ratingKnown = true;
                entry.ratingDelta = standing.change();
                entry.ratingAfter = ratingOf(standing);
                changed = true;
            }
        }
        // A stored 0 counts as not yet received, so a match that truly earned 0 XP is re-read
        // until the row finishes.
        if (entry.xpGained == 0 && PostMatch.xpArrived()) {
            entry.xpGained = PostMatch.xpGained();
            changed = true;
        }

        // Ranked solo waits only for XP because its result comes from the found flag; other modes
        // wait for both a result and a rating.
        if (entry.runMode() == RunMode.RANKED_SOLO) {
            finished = PostMatch.xpArrived();
        } else {
            finished = entry.decided() && entry.ratingKnown;
        }
        // The timeout forces completion: a row recorded at time t and still lacking a rating is
        // finished on the first call after t + 120 000 ms.
        if (System.currentTimeMillis() - pendingSince > SETTLE_TIMEOUT_MS) finished = true;

        // landSeed() runs after the result step, so a row decided in this pass gets its seed in
        // the same save; once finished, a seed that could not land is discarded.
        changed |= landSeed();
        if (finished) {
            pendingSeed = 0;
            pendingSeedLog = null;
        }
        if (changed) save();
        if (finished) pending = null;
    }

    /** Writes the pending seed into its row once the row is decided. Returns
     *  whether the row changed. */
    private static boolean landSeed() {
        // Nothing waits when the seed is 0, which covers set seeds and rows whose seed already
        // arrived through joinOver().
        if (pendingSeed == 0 || pendingSeedLog == null) return false;
        MatchLog entry = byId(pendingSeedLog);
        // A row that has been removed drops the waiting seed.
        if (entry == null) { pendingSeed = 0; pendingSeedLog = null; return false; }
        if (!entry.decided()) return false;     // row still undecided; try again later
        // A row that already has a seed keeps it, and the waiting one stays queued until settle()
        // finishes the row or record() queues another.
        if (entry.seed == 0) {
            entry.seed = pendingSeed;
            pendingSeed = 0;
            pendingSeedLog = null;
            return true;
        }
        return false;
    }

    /** The rating from the standing's profile, 0 when unknown. */
    private static int ratingOf(PostMatch.Standing standing) {
        MojangAuth.Profile profile = standing.profile();
        if (profile != null && profile.rating != null) return profile.rating;
        return 0;
    }

    /**
     * The match result as known now, or null while undecided. Ranked solo
     * is won when the item was found.
     */
    private static String resultNow(MatchLog entry) {
        // Ranked solo needs no server answer: found means won, anything else lost.
        if (entry.runMode() == RunMode.RANKED_SOLO) return entry.found ? "won" : "lost";
        // Conceded or voided matches are no contest.
        if (Session.wasConceded() || Session.wasVoided()) return "no_contest";
        String winner = Session.lastWinner();
        if (winner != null && !winner.isEmpty()) {
            // A named winner decides win or loss by whether it was the local player; with no
            // winner, only a decided and drawn match gives draw, and null keeps the row pending.
            return Session.lastWinnerWasLocal() ? "won" : "lost";
        }
        return Session.isMatchDecided() && Session.wasDrawn() ? "draw" : null;
    }

    /**
     * Linear scan over at most 500 rows; loads the file through all() if needed.
     */
    private static MatchLog byId(String id) {
        for (MatchLog log : all()) {
            if (log.id.equals(id)) return log;
        }
        return null;
    }

    private static void add(MatchLog entry) {
        // New rows go to the front to keep newest-first order, and overflow is trimmed from the
        // oldest end before saving.
        all().add(0, entry);
        while (all().size() > MAX) all().remove(all().size() - 1);
        save();
    }

    /** Delete one entry by id. Returns whether anything went away. */
    public static boolean remove(String id) {
        if (id == null) return false;
        boolean gone = all().removeIf(log -> id.equals(log.id));
        if (gone) {
            // Clearing the pending and seed state for a removed row stops settle() and landSeed()
            // from chasing it.
            if (id.equals(pending)) pending = null;
            if (id.equals(pendingSeedLog)) { pendingSeed = 0; pendingSeedLog = null; }
            save();
        }
        return gone;
    }

    /** Wipe the whole log. */
    public static void clear() {
        all().clear();
        pending = null;
        pendingSeed = 0;
        pendingSeedLog = null;
        save();
    }

    /**
     * Reads a game log from a file outside the live store, such as another
     * install's. Missing, empty, or unreadable files come back empty.
     */
    public static List<MatchLog> readFrom(Path file) {
        List<MatchLog> out = new ArrayList<>();
        // Unlike load(), this never touches the live list; rows are sanitised and those without an
        // id are left out.
        if (file == null || !Files.exists(file)) return out;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            List<MatchLog> loaded = GSON.fromJson(reader, LIST_TYPE);
            if (loaded == null) return out;
            for (MatchLog log : loaded) {
                if (log == null) continue;
                log.sanitize();
                if (!log.id.isEmpty()) out.add(log);
            }
        } catch (Exception e) {
            CyrilixSpeedrun.LOGGER.warn("Could not read game log from another install", e);
        }
        return out;
    }

    /**
     * Merge entries brought in from another install and save the combined
     * log. Ids already present are skipped, so the same entries are never
     * added twice. Returns how many were new.
     */
    public static int adopt(List<MatchLog> theirs) {
        Set<String> known = new HashSet<>();
        for (MatchLog log : all()) known.add(log.id);
        int added = 0;
        for (MatchLog log : theirs) {
            // known.add returns false for an id already seen, which skips ids already in the live
            // log as well as repeats within theirs.
            if (log == null || log.id.isEmpty() || !known.add(log.id)) continue;
            all().add(log);
            added++;
        }
        if (added == 0) return 0;
        // Imported rows are appended and the whole list is re-sorted newest first by endedAt, so
        // the trim below removes the oldest rows overall.
        all().sort(Comparator.comparingLong((MatchLog e) -> e.endedAt).reversed());
        while (all().size() > MAX) all().remove(all().size() - 1);
        save();
        return added;
    }

    public static void load() {
        // The list is reset first, so a missing file, empty JSON or read error all leave an empty,
        // usable log.
        logs = new ArrayList<>();
        if (!Files.exists(FILE)) return;
        try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            List<MatchLog> loaded = GSON.fromJson(reader, LIST_TYPE);
            if (loaded == null) return;
            for (MatchLog log : loaded) {
                if (log == null) continue;
                log.sanitize();
                if (!log.id.isEmpty()) logs.add(log);
            }
        } catch (Exception e) {
            CyrilixSpeedrun.LOGGER.error("Could not read the game log", e);
            // A failure partway through discards rows already read rather than keeping a partial
            // list.
            logs = new ArrayList<>();
            // The unreadable file is copied aside first, so the next save() does not take the
            // only copy of the history with it.
            keepUnreadable(FILE, "game log");
        }
    }

    /**
     * Copies an unreadable file to {@code <name>.<millis>.unreadable} beside it, so a save that
     * follows does not overwrite the only copy. Returns false, after logging, when the copy fails.
     */
    static boolean keepUnreadable(Path file, String what) {
        try {
            Files.copy(file, file.resolveSibling(file.getFileName() + "."
                    + System.currentTimeMillis() + ".unreadable"), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception copyFailed) {
            CyrilixSpeedrun.LOGGER.error("Could not keep a copy of the unreadable " + what, copyFailed);
            return false;
        }
    }

    public static void save() {
        // Nothing is written before the log is loaded, so an early save() cannot replace the file
        // with an empty list.
        if (logs == null) return;
        try {
            Path parent = FILE.getParent();
            if (parent != null) Files.createDirectories(parent);
            // Writing to a ".writing" sibling and then moving it over logs.json means a failed
            // write leaves the previous file in place.
            Path temp = FILE.resolveSibling(FILE.getFileName() + ".writing");
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                GSON.toJson(logs, writer);
            }
            Files.move(temp, FILE, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            CyrilixSpeedrun.LOGGER.error("Could not save the game log", e);
        }
    }
}
