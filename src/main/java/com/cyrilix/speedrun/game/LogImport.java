/*
 * Scans this machine for other game profiles that hold this mod's match logs or personal records,
 * and copies them into the current profile. find gathers candidate folders from the game
 * directory's neighbours and from common launcher locations, then probes each candidate as an
 * instance, a .minecraft folder or a minecraft folder. It keeps those whose config holds non-empty
 * data and orders them by how recently their files changed. bring then passes a chosen Source's
 * two files to MatchLogs and PersonalBests.
 */
package com.cyrilix.speedrun.game;

import com.cyrilix.speedrun.CyrilixSpeedrun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Finds match logs and records in other profiles on this machine and imports
 * them into the current one.
 */
public final class LogImport {

    private LogImport() {}

    /** One importable profile: where its logs and records live, and how much they hold. */
    public record Source(String name, Path logs, Path records, int games, int bests) {}

    /**
     * Finds profiles on this machine, newest first. The current profile is
     * excluded, and config folders are deduped by the real path they resolve
     * to, so one install reached two ways is offered once.
     */
    public static List<Source> find() {
        Path game = FabricLoader.getInstance().getGameDir().toAbsolutePath().normalize();
        // Normalized like each probed config path below, so the current profile is recognised and
        // skipped.
        Path ownConfig = game.resolve("config");
        Set<Path> candidates = new LinkedHashSet<>();
        // Sibling profiles in a direct instances/profiles folder
        Path parent = game.getParent();
        if (parent != null) {
            // Children of the parent and the grandparent cover instance folders one and two levels
            // above this game directory.
            addChildren(candidates, parent);
            if (parent.getParent() != null) addChildren(candidates, parent.getParent());
        }
        // An empty home skips every home-based location below.
        String home = System.getProperty("user.home", "");
        // Null where the variable is unset, which skips the APPDATA locations.
        String appData = System.getenv("APPDATA");
        java.util.List<Path> roots = new ArrayList<>();
        if (appData != null) {
            // Added directly as candidates; each entry in roots instead contributes its child
            // folders.
            candidates.add(Paths.get(appData, ".minecraft"));
            roots.add(Paths.get(appData, "ModrinthApp", "profiles"));
            roots.add(Paths.get(appData, "PrismLauncher", "instances"));
        }
        if (!home.isEmpty()) {
            candidates.add(Paths.get(home, ".minecraft"));
            candidates.add(Paths.get(home, "Library", "Application Support", "minecraft"));
            roots.add(Paths.get(home, "curseforge", "minecraft", "Instances"));
            roots.add(Paths.get(home, "Library", "Application Support", "ModrinthApp", "profiles"));
            roots.add(Paths.get(home, "Library", "Application Support", "PrismLauncher", "instances"));
            roots.add(Paths.get(home, ".local", "share", "ModrinthApp", "profiles"));
            roots.add(Paths.get(home, ".local", "share", "PrismLauncher", "instances"));
        }
        for (Path root : roots) addChildren(candidates, root);

        java.util.List<Source> found = new ArrayList<>();
        java.util.List<Long> when = new ArrayList<>();
        // Holds real paths of configs already taken, so a symlinked or repeated folder yields one
        // Source.
        Set<Path> seen = new HashSet<>();
        for (Path candidate : candidates) {
            // A candidate can be an instance folder, a .minecraft dir, or a detected game root
            for (Path dir : new Path[]{candidate, candidate.resolve(".minecraft"), candidate.resolve("minecraft")}) {
                Path config = dir.resolve("config").toAbsolutePath().normalize();
                if (config.equals(ownConfig) || !Files.isDirectory(config)) continue;
                // real falls back to the normalized path when the folder cannot be resolved.
                if (!seen.add(real(config))) continue;
                Path logs = config.resolve("cyrilix_speedrun").resolve("logs.json");
                Path records = config.resolve("cyrilix_speedrun_records.json");
                if (!Files.exists(logs) && !Files.exists(records)) continue;
                // Both counts come from reading the files, so unreadable or empty files count as
                // zero here.
                int games = MatchLogs.readFrom(logs).size();
                int bests = PersonalBests.bestsIn(records);
                if (games == 0 && bests == 0) continue; // an empty profile offers nothing
                found.add(new Source(nameOf(dir), logs, records, games, bests));
                // A missing file counts as 0, so the newer of the two files decides the order.
                when.add(Math.max(modified(logs), modified(records)));
            }
        }
        // Most recently modified first
        java.util.List<Integer> order = new ArrayList<>();
        for (int i = 0; i < found.size(); i++) order.add(i);
        // Indices are sorted because Source holds no timestamp; List.sort is stable, so equal
        // times keep discovery order.
        order.sort(Comparator.comparingLong((Integer i) -> when.get(i)).reversed());
        java.util.List<Source> sorted = new ArrayList<>();
        for (int i : order) sorted.add(found.get(i));
        return sorted;
    }

    /** Copies one profile's games and bests into this one. Returns {games, bests} taken. */
    public static int[] bring(Source source) {
        // Each adopt call returns the count it took, and the caller receives both counts.
        int games = MatchLogs.adopt(MatchLogs.readFrom(source.logs()));
        int records = PersonalBests.adopt(source.records());
        CyrilixSpeedrun.LOGGER.info("Imported {} games and {} records from {}", games, records, source.name());
        return new int[]{games, records};
    }

    private static void addChildren(Set<Path> into, Path folder) {
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> listed = Files.list(folder)) {
            // Adds direct subfolders only; the scan does not recurse.
            listed.filter(Files::isDirectory).forEach(into::add);
        } catch (IOException | RuntimeException e) {
            // Unreadable folders are logged at debug level and skipped, so one bad location never
            // stops the scan.
            CyrilixSpeedrun.LOGGER.debug("Could not look in {}", folder, e);
        }
    }

    /** A readable profile name: launcher instances use their folder, .minecraft its parent. */
    private static String nameOf(Path dir) {
        // For example, ".../instances/Pack" gives "Pack", while "<home>/.minecraft" falls through
        // to the parent check.
        String name = dir.getFileName() == null ? "" : dir.getFileName().toString();
        if (!name.equals(".minecraft") && !name.equals("minecraft")) return name;
        Path above = dir.getParent();
        String outer = above == null || above.getFileName() == null ? "" : above.getFileName().toString();
        // A .minecraft folder in a roaming, Application Support or home folder gets the fixed
        // launcher name; otherwise the parent folder's name is used.
        boolean launcherHome = outer.equalsIgnoreCase("Roaming")
                || outer.equalsIgnoreCase("Application Support")
                || above != null && above.equals(Paths.get(System.getProperty("user.home", "")));
        return launcherHome ? "Minecraft Launcher" : outer;
    }

    private static Path real(Path path) {
        try {
            // Resolves symlinks and requires the path to exist; on failure the path is returned
            // unchanged.
            return path.toRealPath();
        } catch (IOException e) {
            return path;
        }
    }

    private static long modified(Path path) {
        try {
            // 0 for a missing or unreadable file, so it sorts last.
            return Files.exists(path) ? Files.getLastModifiedTime(path).toMillis() : 0L;
        } catch (IOException e) {
            return 0L;
        }
    }
}
