/*
 * Learns of a newer release for this player's channel. Each sign-in that names a channel asks the
 * relay for that channel's signed release. One that verifies against the release key, belongs to
 * the channel asked for and is newer than the running version is then either installed at once,
 * when the player has switched automatic updates on, or held for UpdateScreen to offer. Nothing
 * else makes a release available.
 */
package com.cyrilix.speedrun.update;

import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.config.ModConfig;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.google.gson.Gson;

public final class UpdateChecker {
    private UpdateChecker() {}

    private static final Gson GSON = new Gson();

    /** Written by the check's callback, read by the screens. */
    private static volatile ReleaseManifest offered;

    /** The newer release offered to this player, or null. */
    public static ReleaseManifest available() {
        return offered;
    }

    /** Asks the relay about the channel in the background; nothing while an update is on its way. */
    static void check(String channel) {
        if (channel == null || !channel.matches(ReleaseManifest.CHANNEL)
                || UpdateInstaller.isBusy() || UpdateInstaller.isStaged()) {
            return;
        }
        String url = MojangAuth.httpBase(ConfigManager.get().relayUrl) + "/release/" + channel + ".json";
        MojangAuth.get(url)
                .thenAccept(body -> consider(GSON.fromJson(body, ReleaseManifest.class), channel))
                .exceptionally(e -> {
                    CyrilixSpeedrun.LOGGER.debug("No release information", e);
                    return null;
                });
    }

    private static void consider(ReleaseManifest release, String channel) {
        // A reply with an error is the relay saying the channel has no release.
        if (release == null || release.error != null || !release.verify(ModConfig.RELEASE_PUBLIC_KEY)
                || !channel.equals(release.channel) || !newer(release.version, CyrilixSpeedrun.VERSION)) {
            return;
        }
        // The setting only counts where the player can see it: without the switch, always ask.
        if (!Channel.hasUpdateSwitch() || !ConfigManager.get().autoUpdates) {
            offered = release;
            return;
        }
        CyrilixSpeedrun.LOGGER.info("Installing update {}", release.version);
        UpdateInstaller.install(release,
                size -> CyrilixSpeedrun.LOGGER.info("Update {} is ready for the next start", release.version),
                reason -> {
                    // A failed automatic install falls back to the prompt, which can retry.
                    CyrilixSpeedrun.LOGGER.warn("Automatic update failed: {}", reason);
                    offered = release;
                });
    }

    /**
     * Whether {@code offered} is a later version than {@code current}: dot-separated numbers, then
     * an optional pre-release after '-', which ranks below the same version without one. Build
     * metadata after '+' is ignored, and a version that is not of this form (such as "dev") is
     * never compared as older or newer.
     */
    static boolean newer(String offered, String current) {
        try {
            String[] a = CyrilixSpeedrun.shownVersion(offered).split("-", 2);
            String[] b = CyrilixSpeedrun.shownVersion(current).split("-", 2);
            int order = compare(a[0].split("\\."), b[0].split("\\."), true);
            if (order == 0 && a.length != b.length) {
                return a.length == 1;
            }
            return order > 0 || order == 0 && a.length == 2 && compare(a[1].split("\\."), b[1].split("\\."), false) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Compares part by part. Release numbers pad the shorter side with zeros and must all be
     * numbers; pre-release parts compare numbers by value, ranked below words, and a shorter list
     * ranks lower.
     */
    private static int compare(String[] a, String[] b, boolean release) {
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            if (!release && (i >= a.length || i >= b.length)) {
                return i >= a.length ? -1 : 1;
            }
            String x = i < a.length ? a[i] : "0";
            String y = i < b.length ? b[i] : "0";
            boolean xNumber = x.matches("\\d{1,9}");
            boolean yNumber = y.matches("\\d{1,9}");
            if (release && !(xNumber && yNumber)) {
                throw new NumberFormatException(x + " / " + y);
            }
            int order = xNumber && yNumber ? Integer.compare(Integer.parseInt(x), Integer.parseInt(y))
                    : xNumber != yNumber ? (xNumber ? -1 : 1) : x.compareTo(y);
            if (order != 0) {
                return order;
            }
        }
        return 0;
    }
}
