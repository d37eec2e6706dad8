/*
 * Downloads a verified release's jar on a daemon thread, checks its size and SHA-256 against the
 * signed manifest and stages it beside the mod's own jar, in the mods folder, under a name Fabric
 * does not load. A shutdown hook swaps it in once the game closes: the running jar is deleted and
 * the staged one takes its versioned .jar name; when a restart was asked for, the game's own
 * command line is then started again. Where the running jar cannot be deleted (a file in use on
 * Windows), the swap is logged as failed and the staged file stays for the player to move in.
 */
package com.cyrilix.speedrun.update;

import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.config.ModConfig;
import com.cyrilix.speedrun.p2p.MojangAuth;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class UpdateInstaller {
    private UpdateInstaller() {}

    private static final Duration TIMEOUT = Duration.ofMinutes(5);

    private static final AtomicBoolean busy = new AtomicBoolean();
    /** The verified jar waiting for the game to close, and the name it then takes. */
    private static volatile Path staged;
    private static volatile Path target;
    private static volatile boolean relaunch;

    /** A sentence for the player about why the install failed. */
    private static final class Failed extends Exception {
        Failed(String message) {
            super(message);
        }
    }

    public static boolean isBusy() {
        return busy.get();
    }

    public static boolean isStaged() {
        return staged != null;
    }

    /** Whether the game can start itself again: only when its command line can be read back. */
    public static boolean canRestart() {
        ProcessHandle.Info info = ProcessHandle.current().info();
        return staged != null && info.command().isPresent() && info.arguments().isPresent();
    }

    /**
     * Closes the game through {@code close}; when it can restart, the swap at exit then starts it
     * again. Without a restart the update still takes effect at the next start.
     */
    public static void restartNow(Runnable close) {
        relaunch = canRestart();
        close.run();
    }

    /**
     * Downloads and stages {@code release} in the background; one of the two callbacks follows on
     * the download thread, {@code done} with the jar's size.
     */
    public static void install(ReleaseManifest release, Consumer<Long> done, Consumer<String> failed) {
        if (staged != null) {
            done.accept(release.size);
            return;
        }
        if (!busy.compareAndSet(false, true)) {
            failed.accept("An update is already downloading.");
            return;
        }
        Thread worker = new Thread(() -> {
            String reason;
            try {
                stage(release);
                busy.set(false);
                done.accept(release.size);
                return;
            } catch (Failed e) {
                reason = e.getMessage();
            } catch (Exception e) {
                CyrilixSpeedrun.LOGGER.warn("Update download failed", e);
                reason = "Couldn't download the update.";
            }
            busy.set(false);
            failed.accept(reason);
        }, "cyrilix-update");
        // A daemon thread, so an unfinished download does not keep the JVM alive at exit.
        worker.setDaemon(true);
        worker.start();
    }

    private static void stage(ReleaseManifest release) throws Exception {
        Path jar = ownJar();
        if (jar == null) {
            throw new Failed("This copy of the mod doesn't run from a jar, so it can't update itself.");
        }
        if (!release.verify(ModConfig.RELEASE_PUBLIC_KEY)) {
            throw new Failed("The update isn't properly signed.");
        }
        // Neither side file ends in .jar, so Fabric never loads a half-written or waiting update.
        Path partial = jar.resolveSibling("cyrilix_speedrun-update.part");
        Path ready = jar.resolveSibling("cyrilix_speedrun-update.staged");
        HttpRequest request = HttpRequest.newBuilder(URI.create(release.url))
                .timeout(TIMEOUT)
                .header("user-agent", "cyrilix-speedrun/" + CyrilixSpeedrun.VERSION)
                .GET()
                .build();
        HttpResponse<InputStream> response = MojangAuth.http().send(request, HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() != 200) {
            response.body().close();
            throw new Failed("The download server answered " + response.statusCode() + ".");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long size = 0;
        try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(partial)) {
            byte[] buffer = new byte[65536];
            int read;
            // Stops as soon as the body runs past the signed size, so nothing larger is written.
            while ((read = in.read(buffer)) > 0 && (size += read) <= release.size) {
                digest.update(buffer, 0, read);
                out.write(buffer, 0, read);
            }
        }
        if (size != release.size || !HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(release.sha256)) {
            Files.deleteIfExists(partial);
            throw new Failed("The download didn't match the signed release.");
        }
        Files.move(partial, ready, StandardCopyOption.REPLACE_EXISTING);
        target = jar.resolveSibling("cyrilix_speedrun-" + CyrilixSpeedrun.shownVersion(release.version) + ".jar");
        staged = ready;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> swap(jar), "cyrilix-update-swap"));
        CyrilixSpeedrun.LOGGER.info("Update {} staged as {}", release.version, ready);
    }

    /** The jar this mod was loaded from, or null when it runs from a folder of classes. */
    private static Path ownJar() {
        try {
            Path path = Path.of(UpdateInstaller.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return Files.isRegularFile(path) && path.toString().endsWith(".jar") ? path : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Runs as the JVM exits: the old jar goes first, so two copies of the mod are never left. */
    private static void swap(Path jar) {
        try {
            Files.delete(jar);
            Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            CyrilixSpeedrun.LOGGER.warn("Could not put the update in place: replace {} with {}", jar, staged, e);
            return;
        }
        if (!relaunch) {
            return;
        }
        ProcessHandle.Info info = ProcessHandle.current().info();
        List<String> command = new ArrayList<>(List.of(info.command().orElseThrow()));
        command.addAll(List.of(info.arguments().orElseThrow()));
        try {
            new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        } catch (Exception e) {
            CyrilixSpeedrun.LOGGER.warn("Could not restart the game", e);
        }
    }
}
