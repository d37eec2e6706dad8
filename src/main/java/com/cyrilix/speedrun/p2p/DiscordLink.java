/*
 * Tracks whether the player's account is linked to Discord and gets a short-lived link code from
 * the relay. generate POSTs the token, and its async callback ends in one of three states: linked,
 * a code with a local deadline, or failed. ASKING keeps one request in flight. accept applies
 * linked flags that arrive as frames, keeps the cached profile in step, and tells the bound
 * listener when a link newly completes. Each of these moves stamp so a screen knows to redraw.
 */
package com.cyrilix.speedrun.p2p;

import com.google.gson.Gson;
import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.config.ConfigManager;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;

/** The player's Discord link: whether they have one, the code that gets one, and the support
 * invite. The code expires, so it is dropped when it runs out and asked for again. */
public final class DiscordLink {

    /** Invite to the support server. */
    public static final String INVITE = "https://discord.gg/example";

    private static final Gson GSON = new Gson();
    private static final Duration TIMEOUT = Duration.ofSeconds(15);

    /** null until the relay or the bot has said which. */
    private static volatile Boolean linked;

    /**
     * code and expiresAt are written separately, so code() checks the deadline at read time rather
     * than trusting code alone.
     */
    private static volatile String code;
    private static volatile long expiresAt;

    /** The last request failed, so the UI can offer trying again rather than spin forever. */
    private static volatile boolean failed;
    private static volatile long stamp;

    private static final AtomicBoolean ASKING = new AtomicBoolean();

    /** Told how much an answer was worth, when a link completes. */
    private static volatile IntConsumer LINKED = gained -> {};

    public static void bindLinked(IntConsumer sink) {
        if (sink != null) LINKED = sink;
    }

    private DiscordLink() {}

    /** A linked acknowledgement. A frame without a linked flag says nothing either way and must
     * not be read as "not linked". */
    public static final class Frame {
        public Boolean linked;
        public Integer gained;
    }

    /**
     * Shape of the /discord/code reply; expiresAt is only checked for presence.
     */
    private static final class Answer {
        String code;
        Long expiresAt;
        Boolean linked;
        String error;
    }

    public static Boolean linked() {
        Boolean known = linked;
        // Once the relay or a frame has said, that answer wins over the profile, even when it is
        // false.
        if (known != null) return known;
        // Fall back to what the profile knows until the relay has said.
        MojangAuth.Profile profile = MojangAuth.knownProfile();
        // Still null when neither source has said either way.
        return profile == null ? null : profile.discordLinked;
    }

    public static boolean isLinked() {
        return Boolean.TRUE.equals(linked());
    }

    /** The current code, dropped at the moment it runs out so what reads it never has to care. */
    public static String code() {
        return code != null && System.currentTimeMillis() < expiresAt ? code : null;
    }

    public static boolean expired() {
        // False when no code is held, so "expired" means only a held code past its deadline.
        return code != null && System.currentTimeMillis() >= expiresAt;
    }

    /** Whole seconds left, rounded up, for a countdown. */
    public static int secondsLeft() {
        // Adding 999 rounds up: 1,001 ms left gives 2,000 / 1000 = 2. Past the deadline, e.g.
        // -5,000 ms, gives -4 and is clamped to 0.
        return (int) Math.max(0, (expiresAt - System.currentTimeMillis() + 999) / 1000);
    }

    public static boolean asking() {
        return ASKING.get();
    }

    public static boolean failed() {
        return failed;
    }

    public static long stamp() {
        return stamp;
    }

    /** Ask for a code; only one request is in flight at a time. */
    public static void generate() {
        String token = MojangAuth.token();
        if (token == null) {
            // A missing token marks failure at once, so the UI can offer a retry; no request is
            // sent.
            failed = true;
            stamp = System.currentTimeMillis();
            return;
        }
        // A second call while one is pending returns without touching failed or stamp.
        if (!ASKING.compareAndSet(false, true)) return;
        failed = false;
        stamp = System.currentTimeMillis();

        String url = MojangAuth.httpBase(ConfigManager.get().relayUrl) + "/discord/code";
        HttpRequest request = MojangAuth.request(url)
                .timeout(TIMEOUT)
                .header("content-type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(Map.of("token", token))))
                .build();
        MojangAuth.http().sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .whenComplete((response, error) -> {
                    try {
                        // A Gson parse error is a RuntimeException and lands in the catch below.
                        Answer answer = error == null ? GSON.fromJson(response.body(), Answer.class) : null;
                        // A linked answer wins over any code it also carries.
                        if (answer != null && Boolean.TRUE.equals(answer.linked)) {
                            linked = true;
                            code = null;
                        } else if (answer == null || answer.code == null || answer.expiresAt == null) {
                            failed = true;
                        } else {
                            code = answer.code;
                            // A little early on our side, so a code is not shown after it has died.
                            expiresAt = System.currentTimeMillis() + 298_000;
                        }
                    } catch (RuntimeException e) {
                        CyrilixSpeedrun.LOGGER.debug("Bad link code response", e);
                        failed = true;
                    } finally {
                        // Cleared whatever happened, so a bad reply cannot leave generate blocked.
                        ASKING.set(false);
                        stamp = System.currentTimeMillis();
                    }
                });
    }

    /** Drops a code that has run out, so a screen waiting on one stops offering it. */
    public static void forgetExpired() {
        if (expired()) code = null;
    }

    static void accept(Frame frame, boolean hello) {
        // A frame without a flag changes nothing, not even stamp.
        if (frame == null || frame.linked == null) return;
        // Read before linked is overwritten, so it is the previous state, including the profile
        // fallback.
        boolean was = isLinked();
        linked = frame.linked;
        // Keep the profile in step.
        MojangAuth.Profile profile = MojangAuth.knownProfile();
        if (profile != null) profile.discordLinked = frame.linked;
        // Linking drops any pending code; unlinking keeps it.
        if (frame.linked) code = null;
        stamp = System.currentTimeMillis();
        // Told a link just completed, not merely that one is known: re-connecting to an
        // already-linked account stays quiet.
        if (!hello && frame.linked && !was) {
            // A missing gained is reported as 0.
            LINKED.accept(frame.gained == null ? 0 : frame.gained);
        }
    }
}
