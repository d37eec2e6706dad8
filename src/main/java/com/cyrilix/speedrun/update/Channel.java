/*
 * Keeps what the relay's sign-in answer says about updates: the release channel this player is
 * on and whether automatic updates may be switched on. Until a sign-in says so, there is no
 * switch. A sign-in that names a channel also has UpdateChecker look for a release on it.
 */
package com.cyrilix.speedrun.update;

import com.google.gson.Gson;
import com.cyrilix.speedrun.CyrilixSpeedrun;

public final class Channel {
    private Channel() {}

    private static final Gson GSON = new Gson();

    /** The update part of the /auth/verify answer; other fields are ignored. */
    private static final class Said {
        String channel;
        Boolean updates;
    }

    private static volatile Said said;

    /** Takes the whole /auth/verify answer body. An unreadable body keeps what was known. */
    public static void signedIn(String verifyReplyBody) {
        try {
            Said fresh = GSON.fromJson(verifyReplyBody, Said.class);
            if (fresh == null) return;
            said = fresh;
            if (fresh.channel != null) CyrilixSpeedrun.LOGGER.info("Release channel: {}", fresh.channel);
            UpdateChecker.check(fresh.channel);
        } catch (RuntimeException e) {
            CyrilixSpeedrun.LOGGER.debug("Could not read the update channel", e);
        }
    }

    /** Whether the settings offer the automatic-updates switch. */
    public static boolean hasUpdateSwitch() {
        Said s = said;
        return s != null && Boolean.TRUE.equals(s.updates);
    }
}
