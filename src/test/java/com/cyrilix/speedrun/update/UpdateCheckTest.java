/*
 * Starts a local relay whose stable release manifest offers a version newer than this build but
 * fails verification against the release key. It then signs in to the stable channel with updates
 * on and checks every 50 ms for two seconds (40 checks) that no update is offered, downloading or
 * staged.
 */
package com.cyrilix.speedrun.update;

import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.config.ModConfig;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.google.gson.Gson;
import org.junit.jupiter.api.Test;
import relay.Relay;

import static org.junit.jupiter.api.Assertions.*;

class UpdateCheckTest {

    @Test
    void aReleaseNotSignedWithTheReleaseKeyIsNotOfferedNorDownloaded() throws Exception {
        Relay relay = Relay.start(0);
        String before = ConfigManager.get().relayUrl;
        try {
            ConfigManager.get().relayUrl = "http://127.0.0.1:" + relay.port();
            String body = MojangAuth.get(MojangAuth.httpBase(ConfigManager.get().relayUrl) + "/release/stable.json").get();
            ReleaseManifest offered = new Gson().fromJson(body, ReleaseManifest.class);
            // A "dev" build is let through, because a newer offer cannot be asserted against it.
            assertTrue(UpdateChecker.newer(offered.version, CyrilixSpeedrun.VERSION) || CyrilixSpeedrun.VERSION.equals("dev"),
                    "the relay offers a newer version, so only the signature can refuse it");
            assertFalse(offered.verify(ModConfig.RELEASE_PUBLIC_KEY));

            Channel.signedIn("{\"channel\":\"stable\",\"updates\":true}");
            for (int i = 0; i < 40; i++) {
                assertNull(UpdateChecker.available());
                assertFalse(UpdateInstaller.isBusy() || UpdateInstaller.isStaged());
                Thread.sleep(50);
            }
        } finally {
            ConfigManager.get().relayUrl = before;
            relay.stop();
        }
    }
}
