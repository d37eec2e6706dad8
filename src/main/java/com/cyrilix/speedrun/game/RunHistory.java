/*
 * Keeps the current world's run history in memory, newest first, and mirrors it to a JSON file in
 * that world's folder. openWorld sets the file path and loads it, add and replaceNewest change the
 * list and save at once, and closeWorld saves one last time and forgets the path. While no world
 * is open the path is null, so saves write nothing and the list lives only in memory.
 */
package com.cyrilix.speedrun.game;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cyrilix.speedrun.CyrilixSpeedrun;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The speedrun history for the current world.
 *
 * <p>Every run is written to {@code cyrilix_speedrun_history.json} inside the folder
 * of the world it was played in.</p>
 */
public final class RunHistory {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type LIST_TYPE = new TypeToken<List<RunRecord>>() {
    }.getType();
    private static final String FILE_NAME = "cyrilix_speedrun_history.json";

    /** Newest run first. */
    private static List<RunRecord> records = new ArrayList<>();
    private static Path path;

    private RunHistory() {
    }

    /** Loads the history of the world that was just opened. Null means no world. */
    public static void openWorld(Path worldDirectory) {
        // A null directory leaves path null, which makes load start empty and save skip writing.
        path = worldDirectory == null ? null : worldDirectory.resolve(FILE_NAME);
        records = new ArrayList<>();
        load();
    }

    /** Saves and drops the loaded history when the world is closed. */
    public static void closeWorld() {
        save();
        path = null;
        records = new ArrayList<>();
    }

    public static List<RunRecord> all() {
        // Returns the list itself, so changes made through it are written out on the next save.
        return records;
    }

    /** Puts a run at the front of the history and saves. */
    public static void add(RunRecord record) {
        // Index 0 is the newest run, which newest and replaceNewest rely on.
        records.add(0, record);
        save();
    }

    /** Replaces the newest run with the given one, or adds it when the history is empty, and saves. */
    public static void replaceNewest(RunRecord record) {
        if (records.isEmpty()) {
            records.add(record);
        } else {
            records.set(0, record);
        }
        save();
    }

    /** The most recent run, or null when none exists yet. */
    public static RunRecord newest() {
        return records.isEmpty() ? null : records.get(0);
    }

    public static void load() {
        if (path != null && Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                List<RunRecord> loaded = GSON.fromJson(reader, LIST_TYPE);
                // A null result from Gson, as for an empty file, becomes an empty list.
                records = loaded != null ? loaded : new ArrayList<>();
                // Fills in null or negative fields so callers can read every loaded record without
                // extra checks.
                records.forEach(RunRecord::sanitize);
            } catch (Exception e) {
                CyrilixSpeedrun.LOGGER.error("Could not read run history", e);
                // A read or parse failure leaves an empty history instead of stopping the world
                // from opening; the unreadable file is copied aside first, so the next save does
                // not take the only copy of the history with it.
                records = new ArrayList<>();
                MatchLogs.keepUnreadable(path, "run history");
            }
        } else {
            records = new ArrayList<>();
        }
    }

    public static void save() {
        if (path == null) {
            return;
        }
        try {
            Path parent = path.getParent();
            if (parent != null) {
                // Creates the world folder when needed so the write does not fail on a missing
                // directory.
                Files.createDirectories(parent);
            }
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                // Rewrites the whole file each time; failures are only logged, and the in-memory
                // list stays as it is.
                GSON.toJson(records, writer);
            }
        } catch (Exception e) {
            CyrilixSpeedrun.LOGGER.error("Could not save run history", e);
        }
    }
}
