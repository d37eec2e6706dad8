/*
 * Loads, holds and saves the client's settings file. Every load goes through ModConfig.sanitize(),
 * and get() never returns null: it loads on first use when nothing has loaded yet.
 */
package com.cyrilix.speedrun.config;

import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public final class ConfigManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * A relative path, resolved against the process working directory like the mod's other stores.
     */
    private static final Path PATH = Paths.get("config", "cyrilix_speedrun.json");

    private static volatile ModConfig config;

    private ConfigManager() {}

    /** Reads the file; a missing or broken file gives the defaults. */
    public static synchronized void load() {
        ModConfig loaded = null;
        if (Files.exists(PATH)) {
            try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
                loaded = GSON.fromJson(reader, ModConfig.class);
            } catch (Exception e) {
                CyrilixSpeedrun.LOGGER.error("Could not read {}, using the defaults", PATH, e);
            }
        }
        if (loaded == null) loaded = new ModConfig();
        loaded.sanitize();
        config = loaded;
    }

    public static ModConfig get() {
        ModConfig current = config;
        if (current == null) {
            load();
            current = config;
        }
        return current;
    }

    /** Writes the current settings through a ".writing" sibling, so a failed write keeps the old file. */
    public static synchronized void save() {
        try {
            Files.createDirectories(PATH.getParent());
            Path temp = PATH.resolveSibling(PATH.getFileName() + ".writing");
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                GSON.toJson(get(), writer);
            }
            Files.move(temp, PATH, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            CyrilixSpeedrun.LOGGER.error("Could not save {}", PATH, e);
        }
    }
}
