/*
 * Sends a player's report to the relay, about a match or about a player. The answer goes to one
 * callback: null when the relay took the report, otherwise the sentence to show.
 */
package com.cyrilix.speedrun.p2p;

import com.google.gson.Gson;
import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.config.ConfigManager;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class Reports {
    private Reports() {}

    private static final Gson GSON = new Gson();
    private static final Duration TIMEOUT = Duration.ofSeconds(15);

    /** The reasons by the index the report screen passes. */
    private static final String[] REASONS = {"cheating", "chat", "other", "boosting"};

    private static final class Answer {
        Boolean ok;
        String error;
    }

    /** Reports what happened in one match. */
    public static void report(String matchId, int reason, String note, Consumer<String> done) {
        if (matchId == null || matchId.isBlank()) {
            done.accept("There is no match to report.");
            return;
        }
        Map<String, Object> body = new HashMap<>();
        body.put("match", matchId);
        send("/report", body, reason, note, done);
    }

    /** Reports a player, apart from any match. */
    public static void reportPlayer(String uuid, int reason, String note, Consumer<String> done) {
        String id = Profiles.normalise(uuid);
        if (id == null) {
            done.accept("There is no player to report.");
            return;
        }
        Map<String, Object> body = new HashMap<>();
        body.put("uuid", id);
        send("/report/player", body, reason, note, done);
    }

    private static void send(String path, Map<String, Object> body, int reason, String note, Consumer<String> done) {
        String token = MojangAuth.token();
        if (token == null) {
            done.accept("Sign in first.");
            return;
        }
        body.put("token", token);
        // An index out of range is sent as "other".
        body.put("reason", reason >= 0 && reason < REASONS.length ? REASONS[reason] : "other");
        body.put("note", note == null ? "" : note.trim());
        HttpRequest request = MojangAuth.request(MojangAuth.httpBase(ConfigManager.get().relayUrl) + path)
                .timeout(TIMEOUT)
                .header("content-type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        MojangAuth.http().sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> GSON.fromJson(response.body(), Answer.class))
                .whenComplete((answer, err) -> {
                    if (err != null || answer == null) {
                        CyrilixSpeedrun.LOGGER.info("Could not send a report: {}", err == null ? "empty response" : err.toString());
                        done.accept("Couldn't send the report. Try again.");
                    } else if (answer.error != null) {
                        done.accept(answer.error);
                    } else {
                        done.accept(null);
                    }
                });
    }
}
