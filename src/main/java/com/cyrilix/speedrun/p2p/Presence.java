/*
 * Posts an online or offline state, with the sign-in token, to the relay's presence endpoint.
 * hello and goodbye share the announced flag, so each state is sent once per change. The online
 * post is asynchronous, while the offline post waits for the relay. The reply to the online post
 * carries the online count and speed titles, which are passed on to Online and RankedApi.
 */
package com.cyrilix.speedrun.p2p;

import com.google.gson.Gson;
import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.config.ConfigManager;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

/**
 * Tells the relay that this client is online or offline. Nothing is sent
 * when the player is not signed in.
 */
public final class Presence {

    /** Kept short, since the goodbye request blocks. */
    private static final Duration GOODBYE_TIMEOUT = Duration.ofMillis(1500);

    /**
     * hello sets this and goodbye clears it before sending, so it flips even when there is no
     * token and no request goes out. A second hello without a goodbye in between sends nothing.
     */
    private static volatile boolean announced;

    private static final Gson GSON = new Gson();

    public static void hello() {
        if (announced) return;
        announced = true;
        send("online", false);
    }

    public static void goodbye() {
        if (!announced) return;
        announced = false;
        send("offline", true);
    }

    private static void send(String state, boolean blocking) {
        String token = MojangAuth.token();
        if (token == null || token.isBlank()) return;

        String url = MojangAuth.httpBase(ConfigManager.get().relayUrl) + "/presence";
        String body = "{\"state\":" + GSON.toJson(state) + ",\"token\":" + GSON.toJson(token) + "}";

        // Both states use the same short timeout.
        var request = MojangAuth.request(url)
                .timeout(GOODBYE_TIMEOUT)
                .header("content-type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();

        try {
            // The offline post waits but discards the reply. Any failure from the blocking send is
            // caught below and only logged at debug level.
            if (blocking) {
                MojangAuth.http().send(request, HttpResponse.BodyHandlers.discarding());
                return;
            }
            // The answer carries the online count and the speed titles.
            MojangAuth.http().sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenAccept(resp -> {
                        var got = GSON.fromJson(resp.body(), Counted.class);
                        // A body that parses to null, or one that carries an error, leaves the
                        // online count and titles as they were.
                        if (got == null || got.error != null) return;
                        Online.seed(got.online);
                        // A titles map takes precedence, and the single speed king is passed on
                        // only when the map is absent.
                        if (got.speedTitles != null) RankedApi.noteSpeedTitles(got.speedTitles);
                        else RankedApi.noteSpeedKing(got.speedKing);
                    })
                    .exceptionally(e -> null);
        } catch (Exception e) {
            CyrilixSpeedrun.LOGGER.debug("Presence update {} failed", state, e);
        }
    }

    private Presence() {}

    private static final class Counted {
        int online;
        String speedKing;
        Map<String, String> speedTitles;
        String error;
    }
}
