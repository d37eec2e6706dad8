/*
 * Caches other players' profile cards by normalised UUID and fetches them from the relay in the
 * background, answering from the cache in the meantime. Both of and again go through fetch. fetch
 * allows one request per key through FETCHING, backs off failures through RETRY_AFTER and records
 * refusals in REFUSED. Our own card comes from MojangAuth instead: it is refreshed through
 * RankedApi and replaced whole by save. Every visible change bumps stamp so a screen can rebuild.
 */
package com.cyrilix.speedrun.p2p;

import com.google.gson.Gson;
import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.config.ConfigManager;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Profile cards, fetched from the relay on demand and held for a while
 * rather than forever.
 */
public final class Profiles {

    private static final Gson GSON = new Gson();
    private static final Duration TIMEOUT = Duration.ofSeconds(15);

    // Cards are held for five minutes before they are fetched again.
    private static final long TTL_MS = 5 * 60 * 1000L;

    /**
     * Pairs a card with the wall-clock time it was stored. A time of zero marks the card stale at
     * once.
     */
    private record Held(MojangAuth.Profile profile, long at) {}
    private static final Map<String, Held> CARDS = new ConcurrentHashMap<>();
    private static final Set<String> FETCHING = ConcurrentHashMap.newKeySet();

    /**
     * When a card that failed to load may be asked for again, so a failing
     * card is not requested on every repaint.
     */
    private static final Map<String, Long> RETRY_AFTER = new ConcurrentHashMap<>();
    /**
     * Holds profiles the relay answered with an error. An entry stays until a later fetch of the
     * same key succeeds.
     */
    private static final Set<String> REFUSED = ConcurrentHashMap.newKeySet();

    /** How long a failed card is left alone before it is tried again. */
    private static final long RETRY_MS = 30_000L;

    /**
     * At most this many cards are remembered at a time. When the cap is
     * reached the cache is reset.
     */
    private static final int MAX_REMEMBERED = 64;

    /** Bumped when anything shown on a card changes - the screen rebuilds on it. */
    private static volatile long stamp;

    /**
     * The card as last seen, or null while it is loading. A stale or missing
     * card is fetched in the background.
     */
    public static MojangAuth.Profile of(String uuid) {
        String key = normalise(uuid);
        if (key == null) return null;

        // Our own card is answered from MojangAuth and is never fetched or cached here.
        var mine = mine();
        if (mine != null && key.equals(normalise(mine.uuid))) return mine;

        Held held = CARDS.get(key);
        // A stale card is still returned while the new one loads, so the screen keeps old data
        // rather than nothing. Example: a card stored at 0 and asked for at 300001 ms is older
        // than 300000, so a fetch starts.
        if (held == null || System.currentTimeMillis() - held.at() > TTL_MS) fetch(key);
        return held == null ? null : held.profile();
    }

    /** Whether the relay refused this profile. */
    public static boolean refused(String uuid) {
        String key = normalise(uuid);
        return key != null && REFUSED.contains(key);
    }

    /** Marks the card as stale, drops its back-off and fetches it again. */
    public static void again(String uuid) {
        String key = normalise(uuid);
        if (key == null) return;
        var held = CARDS.get(key);
        // Storing the old data with time zero makes later of calls treat the card as stale while
        // still showing it.
        if (held != null) CARDS.put(key, new Held(held.profile(), 0));
        RETRY_AFTER.remove(key);
        fetch(key);
    }

    private static void fetch(final String uuid) {
        Long later = RETRY_AFTER.get(uuid);
        // Inside the back-off window the fetch is skipped. Once that time passes, the entry no
        // longer blocks.
        if (later != null && System.currentTimeMillis() < later) return;
        // add returns false when a request for this key is already running. The key is removed
        // only when the request completes, so each key has at most one request in flight.
        if (!FETCHING.add(uuid)) return;

        // The token is sent along when the player is signed in.
        String token = MojangAuth.token();
        String url = MojangAuth.httpBase(ConfigManager.get().relayUrl)
                + "/profile?uuid=" + uuid
                + (token == null ? "" : "&t=" + URLEncoder.encode(token, StandardCharsets.UTF_8));

        MojangAuth.get(url)
                .thenApply(body -> GSON.fromJson(body, MojangAuth.Profile.class))
                .whenComplete((profile, err) -> {
                    // A JSON parse failure arrives here as err and takes the back-off branch.
                    if (err == null && profile != null && profile.uuid != null) {
                        // Any store made while 64 cards are held empties the whole cache rather
                        // than evicting one card.
                        if (CARDS.size() >= MAX_REMEMBERED) CARDS.clear();
                        CARDS.put(uuid, new Held(profile, System.currentTimeMillis()));
                        REFUSED.remove(uuid);
                        RankedApi.noteProfile(profile);
                        stamp = System.currentTimeMillis();
                    } else if (err == null && profile != null && profile.error != null) {
                        // The relay refused this profile: remember that and back off.
                        CARDS.remove(uuid);
                        REFUSED.add(uuid);
                        RETRY_AFTER.put(uuid, System.currentTimeMillis() + RETRY_MS);
                        stamp = System.currentTimeMillis();
                    } else {
                        // Failed or empty answer - back off and try again later.
                        RETRY_AFTER.put(uuid, System.currentTimeMillis() + RETRY_MS);
                        CyrilixSpeedrun.LOGGER.debug("Could not load profile: {}",
                                err == null ? "empty response" : err.toString());
                    }
                    // The key is removed last, on every outcome, so it can be fetched again.
                    FETCHING.remove(uuid);
                });
    }

    // ── Our own account ─────────────────────────────────────

    /** Guards the refresh of our own card; one in flight at a time. */
    private static final AtomicBoolean REFRESHING = new AtomicBoolean();
    /**
     * Records when our own card was last refreshed or saved. It starts at zero, so the first
     * signed-in refreshMine goes ahead.
     */
    private static volatile long mineAt;

    /** Our own card, as MojangAuth holds it. */
    public static MojangAuth.Profile mine() {
        return MojangAuth.knownProfile();
    }

    /**
     * Reloads our own card from the relay, at most once every five minutes
     * and only when signed in.
     */
    public static void refreshMine() {
        if (MojangAuth.token() == null) return;
        long now = System.currentTimeMillis();
        if (now - mineAt < TTL_MS) return;
        // Only one refresh runs at a time. Both callbacks record the time and release the flag, so
        // after a failure the next try also waits five minutes.
        if (!REFRESHING.compareAndSet(false, true)) return;

        RankedApi.loadProfile(p -> {
            mineAt = System.currentTimeMillis();
            stamp = mineAt;
            REFRESHING.set(false);
        }, e -> {
            mineAt = System.currentTimeMillis();
            REFRESHING.set(false);
        });
    }

    /**
     * Send the edits. The accepted profile comes back whole and replaces what
     * is held here, so the screen needs no second fetch.
     */
    public static void save(Map<String, Object> edits) {
        String token = MojangAuth.token();
        if (token == null) return;

        // The edits are copied so the token can be added without changing the caller's map.
        var body = new HashMap<String, Object>(edits);
        body.put("token", token);

        String url = MojangAuth.httpBase(ConfigManager.get().relayUrl) + "/profile/save";
        var request = MojangAuth.request(url)
                .timeout(TIMEOUT)
                .header("content-type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();

        MojangAuth.http().sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(HttpResponse::body)
                .whenComplete((response, err) -> {
                    if (err != null || response == null) {
                        CyrilixSpeedrun.LOGGER.debug("Could not save a profile", err);
                        return;
                    }
                    try {
                        var profile = GSON.fromJson(response, MojangAuth.Profile.class);
                        // Only an answer carrying a uuid counts as the accepted profile. Anything
                        // else leaves the held card and the refresh time untouched.
                        if (profile != null && profile.uuid != null) {
                            MojangAuth.updateProfile(profile);
                            mineAt = System.currentTimeMillis();
                            stamp = mineAt;
                        }
                    } catch (Exception e) {
                        // An unreadable answer is ignored.
                    }
                });
    }

    // ── Limits read from the relay config ───────────────────

    public static int bioMax() {
        var c = RankedApi.cachedConfig();
        // A missing config or a non-positive limit falls back to 180.
        return c != null && c.bioMax > 0 ? c.bioMax : 180;
    }

    public static MojangAuth.Shows showsOf(MojangAuth.Profile p) {
        // With no profile, or no shows settings, a shared default Shows instance is returned.
        return (p != null && p.shows != null) ? p.shows : ALL;
    }
    private static final MojangAuth.Shows ALL = new MojangAuth.Shows();

    public static String normalise(String uuid) {
        if (uuid == null) return null;
        // Trims, lower-cases and strips dashes, then accepts only 32 hex digits. A dashed
        // 36-character UUID becomes its 32-digit form, and anything else gives null.
        String s = uuid.trim().toLowerCase(Locale.ROOT).replace("-", "");
        return s.matches("[0-9a-f]{32}") ? s : null;
    }

    private Profiles() {}
}
