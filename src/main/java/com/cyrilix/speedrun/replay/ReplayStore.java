/*
 * Manages the local replays folder, where whole recordings (.vrp) and cached traces (.trace) are
 * stored under 32-hex file ids. Every name passes through pathFor before it touches the disk.
 * Writes go to a .writing sibling first and are then moved over the final name, atomically where
 * the file system supports it. This way cachedTrace and cachedWhole only ever find complete files.
 * keepOnly and sweepOld prune the folder by listed id and by age.
 */
package com.cyrilix.speedrun.replay;

import com.cyrilix.speedrun.CyrilixSpeedrun;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The replays folder: whole recordings and cached traces, each named by file id.
 */
public final class ReplayStore {
    /**
     * The path is relative, so it resolves against the process working directory.
     */
    private static final Path DIR = Paths.get("config", "cyrilix_speedrun", "replays");

    /** A whole recording. Named by id, never by what it showed. */
    private static final String WHOLE = ".vrp";
    private static final String TRACE = ".trace";

    /** Thirty-two lowercase hex. */
    private static final Pattern FILE = Pattern.compile("^[0-9a-f]{32}$");

    /** Files older than thirty-one days are removed. */
    private static final long KEEP_MS = 31L * 24 * 3_600_000L;

    /** A file left behind by an earlier version. */
    private static final Path OLD_HELD = Paths.get("config", "cyrilix_speedrun_suspended_replay.json");

    private ReplayStore() {
    }

    public static boolean isFile(String file) {
        return file != null && FILE.matcher(file).matches();
    }

    /**
     * The one place a file name becomes a path. The name is checked against the single
     * pattern every name in this folder has to match, and only then joined. A {@code ..}
     * or an absolute path can never make it through.
     */
    private static Path pathFor(String file, String kind) {
        if (!isFile(file)) return null;
        // Both sides are normalized before startsWith, so the check compares real path components.
        // This is a second guard after the pattern check.
        Path root = DIR.toAbsolutePath().normalize();
        Path path = root.resolve(file + kind).normalize();
        if (!path.startsWith(root)) {
            CyrilixSpeedrun.LOGGER.warn("Rejected a replay path outside its folder");
            return null;
        }
        return path;
    }

    /** The cached trace, or null when it is missing, unreadable or larger than 8 MiB. */
    public static byte[] cachedTrace(String file) {
        Path path = pathFor(file, TRACE);
        if (path == null || !Files.isRegularFile(path)) return null;
        try {
            // 8,388,608 bytes is 8 MiB. A larger cached trace is skipped instead of being read
            // into memory.
            if (Files.size(path) > 8388608L) return null;
            return Files.readAllBytes(path);
        } catch (IOException e) {
            CyrilixSpeedrun.LOGGER.debug("Could not read cached replay", e);
            return null;
        }
    }

    public static void saveTrace(String file, byte[] bytes) {
        Path path = pathFor(file, TRACE);
        if (path == null || bytes == null || bytes.length == 0) return;
        try {
            Files.createDirectories(path.getParent());
            // If writing stops partway, only a .writing file is left behind. keepOnly later
            // deletes it because its extension is not one of ours.
            Path writing = path.resolveSibling(file + TRACE + ".writing");
            Files.write(writing, bytes);
            move(writing, path);
        } catch (IOException e) {
            CyrilixSpeedrun.LOGGER.warn("Could not save replay", e);
        }
    }

    /** A whole recording already on disk, but only if it is exactly the expected size.
     *  A short file is a download that was cut off. */
    public static Path cachedWhole(String file, long expectedBytes) {
        Path path = pathFor(file, WHOLE);
        try {
            if (path == null || !Files.isRegularFile(path)) return null;
            // No expected size given: trust the file.
            if (expectedBytes <= 0 || Files.size(path) == expectedBytes) return path;
            return null;
        } catch (IOException ignored) {
            return null;
        }
    }

    /** Where an in-flight download is written. Kept apart from the final name, so an
     *  unfinished file never looks finished. */
    public static Path downloading(String file) {
        Path path = pathFor(file, WHOLE);
        return path == null ? null : path.resolveSibling(file + ".writing");
    }

    /** Moves a finished download into place. */
    public static Path keepWhole(String file, Path written) {
        Path path = pathFor(file, WHOLE);
        // Returns the final path on success. It returns null for an invalid id, a null source, or
        // a failed move.
        if (path == null || written == null) return null;
        try {
            move(written, path);
            return path;
        } catch (IOException e) {
            CyrilixSpeedrun.LOGGER.warn("Could not save replay", e);
            return null;
        }
    }

    /** Creates the replays folder. */
    public static void ensureFolder() throws IOException {
        Files.createDirectories(DIR);
    }

    /** Atomically where the file system can, plainly where it cannot. */
    private static void move(Path from, Path to) throws IOException {
        try {
            // REPLACE_EXISTING lets a fresh copy overwrite an older one. ATOMIC_MOVE throws
            // AtomicMoveNotSupportedException where the file system cannot do it, and that falls
            // back to a plain replacing move.
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Removes every file in the replays folder that is not a recording or trace of a
     * listed id, or that is older than {@link #KEEP_MS}. A null set keeps every id.
     */
    public static void keepOnly(Set<String> listed) {
        if (!Files.isDirectory(DIR)) return;
        long now = System.currentTimeMillis();
        try (Stream<Path> files = Files.list(DIR)) {
            // The cast lets a for-each walk the stream, and the surrounding try-with-resources
            // closes the directory handle.
            for (Path path : (Iterable<Path>) files::iterator) {
                String name = path.getFileName().toString();
                int dot = name.lastIndexOf('.');
                // The name splits at its last dot, so "abc.trace" gives base "abc" and extension
                // ".trace". A name with no dot gets an empty base, is never ours, and is deleted.
                String base = dot < 0 ? "" : name.substring(0, dot);
                String ext = dot < 0 ? "" : name.substring(dot);
                boolean isOurs = isFile(base) && (ext.equals(WHOLE) || ext.equals(TRACE));
                boolean expired = now - Files.getLastModifiedTime(path).toMillis() > KEEP_MS;
                // A file goes if it is not ours, if its last-modified time is older than KEEP_MS,
                // or if a set is given and the set lacks its id.
                if (!isOurs || expired || (listed != null && !listed.contains(base))) {
                    Files.deleteIfExists(path);
                }
            }
        } catch (IOException | RuntimeException e) {
            CyrilixSpeedrun.LOGGER.debug("Could not clean up replays folder", e);
        }
    }

    /** Deletes the leftover file and everything in the folder that is stale. */
    public static void sweepOld() {
        try {
            Files.deleteIfExists(OLD_HELD);
        } catch (IOException e) {
            CyrilixSpeedrun.LOGGER.debug("Could not delete old replay", e);
        }
        // A null set keeps every valid id, so this pass removes only foreign and expired files.
        keepOnly(null);
    }
}
