/*
 * Keeps run records in a JSON file under config, keyed by strings that combine run mode, set-seed
 * flag and either an item id, a difficulty band or the mode alone. The store is loaded lazily on
 * first access and written back after every change. noteFinished updates all three keys for a run,
 * and adoptBest and adopt merge in faster times from elsewhere. Item records of RANKED_SOLO,
 * RANKED_MATCH and PUBLIC share one scope. load migrates older per-mode item records into that
 * scope once and marks this with a sentinel entry.
 */
package com.cyrilix.speedrun.game;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyrilix.speedrun.CyrilixSpeedrun;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PersonalBests {

    /**
     * best holds whole seconds. bestCentis is the finer value used in every comparison and may be
     * 0 in entries that stored only seconds.
     */
    public static final class Entry {
        public int best;
        public int bestCentis;
        public long bestAt;
        public int attempts;
        public int finishes;
        public int wins;
        public int losses;
        public int draws;
        public int streak;
        public int bestStreak;
        public int lastSeconds;
        public int lastCentis;
        public long lastAt;

        public boolean hasBest() {
            // Any one positive field counts. So an entry with only seconds still has a best, and
            // so does a run recorded at time 0, because bestAt is set.
            return bestCentis > 0 || best > 0 || bestAt > 0;
        }
        public int bestCentis() {
            // Falls back to converting the whole-second best with Time.toCentis when no finer
            // value was stored.
            return bestCentis > 0 ? bestCentis : Time.toCentis(best);
        }
    }

    private static final class Store {
        Map<String, Entry> entries = new LinkedHashMap<>();
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * A relative path, resolved against the process working directory.
     */
    private static final Path PATH = Paths.get("config", "cyrilix_speedrun_records.json");

    private static Store store = new Store();
    private static boolean loaded;
    private static boolean keepFile;

    private PersonalBests() {}

    private static String scope(RunMode mode, boolean setSeed) {
        // A set-seed run appends ":set" to mode.id(), so set-seed and random-seed records stay
        // separate.
        return setSeed ? mode.id() + ":set" : mode.id();
    }

    private static String itemScope(RunMode mode, boolean setSeed) {
        // Item keys of the shared modes ignore setSeed. itemKey(RANKED_SOLO, true,
        // "minecraft:diamond") and itemKey(PUBLIC, false, "minecraft:diamond") both give
        // "counted|item|minecraft:diamond". Band and mode keys keep the per-mode scope.
        return sharesBest(mode) ? SHARED : scope(mode, setSeed);
    }

    private static final String SHARED = "counted";

    private static boolean sharesBest(RunMode mode) {
        return mode == RunMode.RANKED_SOLO || mode == RunMode.RANKED_MATCH || mode == RunMode.PUBLIC;
    }

    public static String itemKey(RunMode mode, boolean setSeed, String itemId) {
        // A null item id becomes "?", so all unknown items share one record. bandKey likewise maps
        // a null band to "medium".
        return itemScope(mode, setSeed) + "|item|" + (itemId == null ? "?" : itemId);
    }

    public static String bandKey(RunMode mode, boolean setSeed, Difficulty band) {
        return scope(mode, setSeed) + "|band|" + (band == null ? "medium" : band.id());
    }

    public static String modeKey(RunMode mode, boolean setSeed) {
        return scope(mode, setSeed) + "|mode";
    }

    /**
     * Returns null for an unknown key. Only the private entry helper creates records.
     */
    public static Entry get(String key) {
        ensureLoaded();
        return store.entries.get(key);
    }

    public static Entry forItem(RunMode mode, boolean setSeed, String itemId) {
        return get(itemKey(mode, setSeed, itemId));
    }

    public static Entry forBand(RunMode mode, boolean setSeed, Difficulty band) {
        return get(bandKey(mode, setSeed, band));
    }

    public static Entry forMode(RunMode mode, boolean setSeed) {
        return get(modeKey(mode, setSeed));
    }

    public static int bestOf(String key) {
        Entry entry = get(key);
        // -1 means no record. Otherwise this returns the whole-second best field, not the finer
        // value.
        return entry == null || !entry.hasBest() ? -1 : entry.best;
    }

    public static int bestCentisOf(String key) {
        Entry entry = get(key);
        return entry == null || !entry.hasBest() ? -1 : entry.bestCentis();
    }

    public static boolean noteFinished(RunMode mode, boolean setSeed, String itemId, Difficulty band,
                                       int seconds, int centis, boolean found, RunRecord.Outcome outcome) {
        ensureLoaded();
        boolean improved = false;
        String[] keys = {
                itemKey(mode, setSeed, itemId),
                bandKey(mode, setSeed, band),
                modeKey(mode, setSeed)
        };
        for (String key : keys) {
            Entry entry = entry(key);
            entry.attempts++;
            // A finish counts only when the target was found with a positive time, except in SOLO,
            // where a zero time also counts. attempts grows on every call.
            if (found && (centis > 0 || mode == RunMode.SOLO)) {
                entry.finishes++;
                entry.lastSeconds = seconds;
                entry.lastCentis = centis;
                entry.lastAt = System.currentTimeMillis();
                // Compares against bestCentis(), so an old seconds-only record is converted first.
                // Band and mode bests also update, but only an item-key improvement sets the
                // return value.
                if (!entry.hasBest() || centis < entry.bestCentis()) {
                    entry.best = seconds;
                    entry.bestCentis = centis;
                    entry.bestAt = System.currentTimeMillis();
                    if (key.contains("|item|")) {
                        improved = true;
                    }
                }
            }
            // A null outcome throws NullPointerException here. A win extends the streak and can
            // raise bestStreak; a draw or any other outcome resets it.
            switch (outcome) {
                case WON -> { entry.wins++; entry.streak++; entry.bestStreak = Math.max(entry.bestStreak, entry.streak); }
                case DRAW -> { entry.draws++; entry.streak = 0; }
                default -> { entry.losses++; entry.streak = 0; }
            }
        }
        // Written once after all three entries change, so the file never holds a partly updated
        // run.
        save();
        return improved;
    }

    public static boolean adoptBest(RunMode mode, boolean setSeed, String itemId, int centis) {
        // Only shared-scope modes with a positive time and a non-empty item id are accepted.
        if (centis <= 0 || itemId == null || itemId.isEmpty() || !sharesBest(mode)) {
            return false;
        }
        ensureLoaded();
        Entry entry = entry(itemKey(mode, setSeed, itemId));
        // Equal or slower times are ignored. Counters and last-run fields are never touched.
        if (entry.hasBest() && entry.bestCentis() <= centis) {
            return false;
        }
        entry.best = Time.toSeconds(centis);
        entry.bestCentis = centis;
        entry.bestAt = System.currentTimeMillis();
        save();
        return true;
    }

    private static Entry entry(String key) {
        // Creates and stores an empty entry for a new key, so later gets and saves include it.
        return store.entries.computeIfAbsent(key, ignored -> new Entry());
    }

    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        // load also sets the flag, so after a direct call to load this method does not read again.
        loaded = true;
        load();
    }

    public static void load() {
        loaded = true;
        keepFile = false;
        // A missing file gives an empty store; nothing is written until the first change.
        if (!Files.exists(PATH)) {
            store = new Store();
            return;
        }
        try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
            Store read = GSON.fromJson(reader, Store.class);
            // Gson yields null for an empty file, and entries is null when the JSON lacks that
            // field. Both become an empty store.
            store = read == null || read.entries == null ? new Store() : read;
        } catch (Exception e) {
            // On a read failure the store starts empty and migration is skipped. The file is
            // first copied aside; if that fails, saves leave the file untouched.
            CyrilixSpeedrun.LOGGER.error("Could not read personal records", e);
            store = new Store();
            keepFile = !MatchLogs.keepUnreadable(PATH, "personal records");
            return;
        }
        // The sentinel key's presence means migration already ran, so fold runs once per file.
        if (!store.entries.containsKey(FOLDED)) {
            fold();
            save();
        }
    }

    /**
     * "counted|folded" contains no "|item|", so fold never treats it as an item record. Its empty
     * Entry has no best, so bestsIn does not count it.
     */
    private static final String FOLDED = SHARED + "|folded";

    private static void fold() {
        Map<String, Entry> shared = new LinkedHashMap<>();
        for (Map.Entry<String, Entry> held : store.entries.entrySet()) {
            String key = held.getKey();
            Entry old = held.getValue();
            int bar = key.indexOf("|item|");
            if (old == null || bar < 0) {
                continue;
            }
            String scope = key.substring(0, bar);
            // Strips the 4-character ":set" suffix, so "X:set|item|minecraft:diamond" and
            // "X|item|minecraft:diamond" merge into the same shared record.
            if (scope.endsWith(":set")) {
                scope = scope.substring(0, scope.length() - 4);
            }
            if (!scope.equals(RunMode.RANKED_SOLO.id())
                    && !scope.equals(RunMode.RANKED_MATCH.id())
                    && !scope.equals(RunMode.PUBLIC.id())) {
                continue;
            }
            String itemPart = key.substring(bar);
            // Counters are summed across all three modes and both seed variants. bestStreak takes
            // the maximum, best takes the fastest, and the last run comes from the most recent
            // record along with its streak.
            Entry into = shared.computeIfAbsent(SHARED + itemPart, ignored -> new Entry());
            into.attempts += old.attempts;
            into.finishes += old.finishes;
            into.wins += old.wins;
            into.losses += old.losses;
            into.draws += old.draws;
            into.bestStreak = Math.max(into.bestStreak, old.bestStreak);
            if (old.hasBest() && (!into.hasBest() || old.bestCentis() < into.bestCentis())) {
                into.best = old.best;
                into.bestCentis = old.bestCentis();
                into.bestAt = old.bestAt;
            }
            if (old.lastAt > into.lastAt) {
                into.lastAt = old.lastAt;
                into.lastSeconds = old.lastSeconds;
                into.lastCentis = old.lastCentis;
                into.streak = old.streak;
            }
        }
        // Merged records are added only after iterating, so the map is not modified while being
        // walked. putIfAbsent keeps any shared record that already exists. The old per-mode
        // entries stay in the store.
        for (Map.Entry<String, Entry> made : shared.entrySet()) {
            store.entries.putIfAbsent(made.getKey(), made.getValue());
        }
        store.entries.put(FOLDED, new Entry());
    }

    public static int bestsIn(Path file) {
        Store theirs = readStore(file);
        int count = 0;
        for (Entry entry : theirs.entries.values()) {
            // Counts every key kind with a best, not only item records.
            if (entry != null && entry.hasBest()) {
                count++;
            }
        }
        return count;
    }

    public static int adopt(Path file) {
        ensureLoaded();
        Store theirs = readStore(file);
        int changed = 0;
        for (Map.Entry<String, Entry> held : theirs.entries.entrySet()) {
            Entry old = held.getValue();
            if (old == null) {
                continue;
            }
            Entry mine = store.entries.get(held.getKey());
            if (mine == null) {
                // Stores the other file's Entry object itself under the same key.
                store.entries.put(held.getKey(), old);
                changed++;
                continue;
            }
            boolean moved = false;
            if (old.hasBest() && (!mine.hasBest() || old.bestCentis() < mine.bestCentis())) {
                mine.best = old.best;
                mine.bestCentis = old.bestCentis();
                mine.bestAt = old.bestAt;
                moved = true;
            }
            if (old.lastAt > mine.lastAt) {
                mine.lastAt = old.lastAt;
                mine.lastSeconds = old.lastSeconds;
                mine.lastCentis = old.lastCentis;
                mine.streak = old.streak;
                moved = true;
            }
            // Counters merge by maximum rather than sum, so adopting the same file twice changes
            // nothing the second time. Comparing the sums before and after detects growth: mine
            // attempts 5, theirs 7 becomes 7, the sum rises by 2, and the entry counts as changed.
            int before = mine.attempts + mine.finishes + mine.wins + mine.losses + mine.draws + mine.bestStreak;
            mine.attempts = Math.max(mine.attempts, old.attempts);
            mine.finishes = Math.max(mine.finishes, old.finishes);
            mine.wins = Math.max(mine.wins, old.wins);
            mine.losses = Math.max(mine.losses, old.losses);
            mine.draws = Math.max(mine.draws, old.draws);
            mine.bestStreak = Math.max(mine.bestStreak, old.bestStreak);
            if (moved || before != mine.attempts + mine.finishes + mine.wins + mine.losses + mine.draws + mine.bestStreak) {
                changed++;
            }
        }
        // Writes only when some entry changed, and returns how many did.
        if (changed > 0) {
            save();
        }
        return changed;
    }

    private static Store readStore(Path file) {
        // A missing or unreadable file gives an empty store. A read failure is only logged, and
        // the loaded records are left unchanged.
        if (file == null || !Files.exists(file)) {
            return new Store();
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Store read = GSON.fromJson(reader, Store.class);
            return read == null || read.entries == null ? new Store() : read;
        } catch (Exception e) {
            CyrilixSpeedrun.LOGGER.warn("Could not read records from another install", e);
            return new Store();
        }
    }

    public static void save() {
        if (keepFile) {
            return;
        }
        try {
            // Creates the config directory if needed. Write errors are logged, not rethrown, so
            // callers cannot tell a save failed, while the in-memory store keeps the changes.
            Path parent = PATH.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            try (Writer writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(store, writer);
            }
        } catch (Exception e) {
            CyrilixSpeedrun.LOGGER.error("Could not save personal records", e);
        }
    }
}
