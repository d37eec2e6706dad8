/*
 * Fetches a signed manifest from the relay on a daemon thread, then reuses or downloads each
 * listed file under the media directory and records it once it is in place. fetchOnce starts the
 * work and refresh drives it. fetch streams one file through a .part side file and checks its size
 * and hash, and sweep deletes whatever the manifest no longer lists. path can be called from any
 * thread: the shared map is guarded by synchronizing on itself, and an id appears only once its
 * file is available.
 */
package com.cyrilix.speedrun.media;

import com.google.gson.Gson;
import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.p2p.MojangAuth;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Downloads the relay's media into the config directory.
 *
 * <p><b>Integrity.</b> The manifest's signature is verified against a key
 * compiled into the mod; every file's size and SHA-256 are checked before it is
 * kept.
 *
 * <p><b>Offline play.</b> Files that failed to download are simply absent from
 * {@link #path}; failures are only logged at debug level.
 */
public final class MediaCache {

    /**
     * A relative path, so it resolves against the process working directory.
     */
    private static final Path MEDIA_DIR = Paths.get("config", "cyrilix_speedrun", "media");

    private static final String MANIFEST_PATH = "/media/manifest.json";
    /**
     * Per-request timeout for each media download. The manifest request goes through
     * MojangAuth.get instead.
     */
    private static final Duration TIMEOUT = Duration.ofMinutes(2);

    /** Public key the manifest signature is checked against. */
    private static final String MANIFEST_PUBLIC_KEY = "MCowBQYDK2VwAyEANpv0fsS1cczTthXTSwopXz91QDyfsSUrttu9d9u0xmE=";

    private static final Gson GSON = new Gson();

    /** Media id to the verified file on disk. */
    private static final Map<String, Path> ready = new HashMap<>();

    /**
     * Set before the worker starts and never cleared, so a failed refresh is not retried within
     * the same launch.
     */
    private static volatile boolean started;

    private MediaCache() {
    }

    /** The downloaded file for {@code id}, or {@code null} if it isn't available. */
    public static Path path(String id) {
        synchronized (ready) {
            return ready.get(id);
        }
    }

    /** Start the background download, at most once per launch. */
    public static void fetchOnce() {
        if (started) {
            return;
        }
        started = true;
        Thread worker = new Thread(() -> {
            try {
                refresh();
            } catch (Exception e) {
                CyrilixSpeedrun.LOGGER.debug("Media unavailable", e);
            }
        }, "cyrilix-media");
        // A daemon thread, so an unfinished download does not keep the JVM alive at exit.
        worker.setDaemon(true);
        worker.start();
    }

    private static void refresh() throws Exception {
        String url = MojangAuth.httpBase(ConfigManager.get().relayUrl) + MANIFEST_PATH;
        // join blocks only the worker thread until the body arrives. Any failure propagates to the
        // catch in fetchOnce.
        String body = MojangAuth.get(url).join();
        MediaManifest manifest = GSON.fromJson(body, MediaManifest.class);
        // An unparseable or unverified manifest ends the refresh with nothing downloaded and
        // nothing swept.
        if (manifest == null || !manifest.verify(MANIFEST_PUBLIC_KEY)) {
            return;
        }
        Files.createDirectories(MEDIA_DIR);
        Set<String> wanted = new HashSet<>();
        for (MediaManifest.Entry entry : manifest.entries) {
            Path file = MEDIA_DIR.resolve(fileNameFor(entry));
            // Only final names go in this set, so leftover .part files are deleted by the sweep.
            wanted.add(file.getFileName().toString());
            try {
                if (!isAlready(file, entry)) {
                    fetch(entry, file);
                }
                // Reached only when the file is present or freshly verified. A failing entry is
                // skipped, and the loop moves on to the next one.
                synchronized (ready) {
                    ready.put(entry.id, file);
                }
            } catch (Exception e) {
                CyrilixSpeedrun.LOGGER.debug("Could not download media {}", entry.id, e);
            }
        }
        sweep(wanted);
    }

    /** A file of the expected size is taken as already downloaded; its name carries the hash. */
    private static boolean isAlready(Path file, MediaManifest.Entry entry) {
        // Any I/O error counts as not present, which forces a fresh download.
        try {
            return Files.isRegularFile(file) && Files.size(file) == entry.size;
        } catch (Exception e) {
            return false;
        }
    }

    private static void fetch(MediaManifest.Entry entry, Path target) throws Exception {
        // Download into a side file so a half-written one never sits at the real name.
        Path partial = target.resolveSibling(target.getFileName() + ".part");
        // Clears a side file left by an earlier interrupted run before streaming starts.
        Files.deleteIfExists(partial);
        HttpRequest request = HttpRequest.newBuilder(URI.create(entry.url))
                .timeout(TIMEOUT)
                .header("user-agent", "cyrilix-speedrun/" + CyrilixSpeedrun.VERSION)
                .GET()
                .build();
        HttpResponse<InputStream> response = MojangAuth.http().send(request, HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() != 200) {
            throw new IllegalStateException("media download returned " + response.statusCode());
        }
        try (InputStream in = response.body()) {
            Files.copy(in, partial, StandardCopyOption.REPLACE_EXISTING);
        }
        long actualSize = Files.size(partial);
        // Size is checked before hashing, so a wrong-length file is rejected without being read
        // again.
        if (actualSize != entry.size) {
            Files.deleteIfExists(partial);
            throw new IllegalStateException("media " + entry.id + " is " + actualSize + " bytes, expected " + entry.size);
        }
        String actualHash = sha256(partial);
        if (!actualHash.equalsIgnoreCase(entry.sha256)) {
            Files.deleteIfExists(partial);
            throw new IllegalStateException("media " + entry.id + " failed its hash check");
        }
        // Reached only after both checks pass, and replaces any older file at that name.
        Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
        // Size is shown in whole KiB by integer division, so 150000 bytes logs as 146.
        CyrilixSpeedrun.LOGGER.info("Downloaded media {} ({} KiB)", entry.id, actualSize / 1024);
    }

    /** Delete files the current manifest no longer lists. Best effort. */
    private static void sweep(Set<String> keep) {
        // Only regular files directly inside the media directory are considered. Subdirectories
        // are left alone.
        try (Stream<Path> files = Files.list(MEDIA_DIR)) {
            files.filter(Files::isRegularFile)
                    .filter(file -> !keep.contains(file.getFileName().toString()))
                    .forEach(file -> {
                        try {
                            Files.deleteIfExists(file);
                        } catch (Exception ignored) {
                            // Left for the next sweep.
                        }
                    });
        } catch (Exception ignored) {
            // Nothing to sweep.
        }
    }

    private static String fileNameFor(MediaManifest.Entry entry) {
        // A null kind maps to .bin, as does any kind other than image or sound.
        String extension = switch (entry.kind == null ? "" : entry.kind) {
            case "image" -> ".png";
            case "sound" -> ".ogg";
            default -> ".bin";
        };
        // The first 16 hex characters of the hash go into the name, so an entry whose hash changes
        // gets a new file name and the old one is swept.
        return entry.id + "-" + entry.sha256.substring(0, 16).toLowerCase(Locale.ROOT) + extension;
    }

    private static String sha256(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            // Reads in 64 KiB chunks until end of stream, so a large file is never held in memory
            // at once.
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        // Produces lowercase hex. fetch compares ignoring case, so an uppercase manifest hash
        // still matches.
        return HexFormat.of().formatHex(digest.digest());
    }

}
