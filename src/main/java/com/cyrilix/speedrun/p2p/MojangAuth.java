/*
 * Signs the player in to the relay for ranked play and caches the result. handshake() fetches a
 * nonce, records a Mojang join with it on a pool thread, posts it to /auth/verify, and stores the
 * returned token with a twelve-hour lifetime set on this client. signIn and keepAlive both go
 * through attempt(), which shares one in-flight handshake. On failure, attempt() sets a doubling
 * retry cooldown and a refused flag that halts background renewal. All state sits in static
 * volatile fields read without locks, and the class also supplies the shared HttpClient and URL
 * helpers other relay callers use.
 */
package com.cyrilix.speedrun.p2p;

import com.google.gson.Gson;
import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.exceptions.AuthenticationUnavailableException;
import com.mojang.authlib.exceptions.ForcedUsernameChangeException;
import com.mojang.authlib.exceptions.InsufficientPrivilegesException;
import com.mojang.authlib.exceptions.InvalidCredentialsException;
import com.mojang.authlib.exceptions.UserBannedException;
import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.update.Channel;

import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

/**
 * Identity for ranked play, proved through Mojang.
 *
 * <p>The handshake: ask the relay for a fresh nonce, record the join with
 * Mojang's session servers using the client's own access token, and trade
 * that for a short-lived token from the relay.</p>
 */
public final class MojangAuth {

    private static final Gson GSON = new Gson();
    private static final Duration TIMEOUT = Duration.ofSeconds(15);

    /**
     * Built lazily by http() under the class lock; volatile so the unlocked first read sees a
     * fully built client.
     */
    private static volatile HttpClient client;
    /**
     * Read through identity(), which hides it once expiresAt has passed; expiresAt starts at 0, so
     * nothing counts as signed in before the first handshake.
     */
    private static volatile Identity identity;
    private static volatile long expiresAt;
    /**
     * The handshake now running, or null; attempt() sets it and clears it when the run completes,
     * and keepAlive does nothing while it is set.
     */
    private static volatile CompletableFuture<Identity> inFlight;
    /**
     * Player-facing reason of the latest failed attempt, replayed by signIn during the cooldown
     * and cleared on success.
     */
    private static volatile String lastFailure;
    private static volatile long retryNotBefore;

    /**
     * Current backoff, 0 after a success or retryNow; each failure doubles it from 2 s up to the
     * cap, so consecutive failures wait 2, 4, 8, 16, 32, 64, then 120 s.
     */
    private static volatile long cooldownMs;
    private static final long FIRST_COOLDOWN_MS = 2_000L;
    private static final long MAX_COOLDOWN_MS = 120_000L;
    /**
     * A 429 or 503 from the relay, or an authlib error mentioning 429, lifts the cooldown to at
     * least this, so a first such failure waits 5 s instead of 2 s.
     */
    private static final long SLOW_DOWN_MS = 5_000L;
    /**
     * keepAlive renews once less than this remains; with the twelve-hour lifetime that is 11.5
     * hours after sign-in.
     */
    private static final long RENEW_BEFORE_MS = 30 * 60_000L;

    /**
     * Set when a failure is an account refusal and by forget(); keepAlive does nothing while it
     * holds, but signIn ignores it, so only a successful explicit sign-in clears it.
     */
    private static volatile boolean refused;

    /** How often to try the Mojang join, and the base delay between tries. */
    private static final int JOIN_ATTEMPTS = 3;
    /**
     * With the multiplier in joinWithRetry the pauses are 400, 800 and 1200 ms, the last one taken
     * even after the final try.
     */
    private static final long JOIN_RETRY_MS = 400L;

    private MojangAuth() {}

    /** A signed-in identity as the relay confirmed it via Mojang. */
    public static final class Identity {
        /** The relay-signed token. */
        public String token;
        /** The Mojang UUID. */
        public String uuid;
        /** The Mojang name behind the account at sign-in time. */
        public String name;
        /** This player's ranked standing, when the relay knows them. */
        public Profile profile;
    }

    /** One player's public ranked face, as the relay holds it. */
    public static final class Profile {
        /**
         * Gson fills these by field name; boxed fields such as rating or coins stay null when the
         * reply leaves them out, while primitive ones read as 0 or false.
         */
        public String uuid;
        public String name;
        /** The current rating, or null when this value is not known here. */
        public Integer rating;
        public Integer peak;
        /** The division id, or null. */
        public String rank;
        public String rankName;
        public Integer position;
        public Integer[] ladder;
        public boolean placed;
        public int placementGames;
        public int placementMatches;
        public int wins;
        public int losses;
        public int draws;
        public int streak;
        public int bestStreak;
        public Long joined;
        /** When the ban ends. */
        public long bannedUntil;
        public boolean banned;
        /** Unrevived quits racked up this stretch. */
        public int abandonStreak;
        /** Times this player has been banned before. */
        public int banLevel;
        /** The player's seasonal awards. */
        public Badge[] badges;
        /** An admin-given title, or null. */
        public String label;
        /** Whether this player holds the current Speed King crown. */
        public boolean speedKing;

        public String speedTitle;
        /** The short bio a player wrote, or null when none. */
        public String bio;
        /** The banner they picked, or null when none is chosen. */
        public String background;
        public String emblem;
        public String emblemMode;
        public int followers;
        public int level;
        public int xp;
        /** The player's coin total, or null when unknown. */
        public Integer coins;
        /** Whether this account is linked to Discord, or null when unknown. */
        public Boolean discordLinked;
        /** XP earned into the current level, and how much reaches the next. */
        public int xpInto;
        public int xpNext;
        public Integer hours;
        public Integer matches;
        public Shows shows;
        /**
         * Whether this player lets others send them match requests, true when
         * we have not heard otherwise.
         */
        public boolean allowsRequests = true;

        /**
         * Like allowsRequests it starts true and keeps that value when the reply omits it, since
         * Gson runs the no-argument constructor and its field initializers.
         */
        public boolean allowsWatching = true;


        public boolean watchable;
        /** This viewer's relationship to the player, or null. */
        public Relation relation;
        /** Why the relay refused a lookup, present only when it refused. */
        public String error;
    }

    /** The viewer's relationship to one player. */
    public static final class Relation {
        /** A two-way accepted friendship. */
        public boolean friend;
        /** This player has asked to be friends and still waits on an answer. */
        public boolean incoming;
        /** The viewer has asked and this player has not answered yet. */
        public boolean outgoing;
        public boolean following;
        public boolean followsYou;
        public boolean blocked;
        public boolean blockedBy;
    }

    /**
     * What one player has chosen to make visible. Absent fields leave the
     * stats shown.
     */
    public static final class Shows {
        /**
         * Every flag starts true, so a reply that omits one leaves that stat shown.
         */
        public boolean hours = true, matches = true, record = true, streak = true;
        public boolean bestStreak = true, locker = true, collection = true;
    }

    /** One award a player has won. */
    public static final class Badge {
        public String month;
        public String rank;
        public int points;
        public int place;
        public String source;
        public Long awardedAt;
    }


    /**
     * Reply to GET /auth/challenge: a nonce is required to go on, and error, when present, becomes
     * the message the player sees.
     */
    private static final class Challenge {
        String nonce;
        String error;
    }

    /**
     * Serialized by Gson as the /auth/verify body, so these field names are the JSON keys.
     */
    private static final class VerifyRequest {
        final String nonce;
        final String name;
        final String hwid;
        final Integrity.Report integrity;
        final String mc;

        /**
         * Machine id, integrity report and game version are collected when the request is built,
         * so each handshake sends current values.
         */
        VerifyRequest(String nonce, String name) {
            this.nonce = nonce;
            this.name = name;
            this.hwid = MachineId.get();
            this.integrity = Integrity.get();
            this.mc = minecraftVersion();
        }

        static String minecraftVersion() {
            return SharedConstants.getCurrentVersion().name();
        }
    }

    /**
     * A reply without a token means the relay declined; handshake then turns error into the
     * player-facing message.
     */
    private static final class VerifyResponse {
        String token;
        String uuid;
        String name;
        Profile profile;
        String error;
    }

    /** The current identity, or null when signed out or it has expired. */
    public static Identity identity() {
        // Compares against the wall clock on every call, so an identity turns null at expiry
        // without any field being cleared.
        return System.currentTimeMillis() < expiresAt ? identity : null;
    }

    public static boolean isSignedIn() {
        return identity() != null;
    }

    public static String token() {
        Identity id = identity();
        return id == null ? null : id.token;
    }

    /**
     * The profile last returned by the relay, without a network call. Null
     * when signed out or not yet looked up.
     */
    public static Profile knownProfile() {
        Identity id = identity();
        return id == null ? null : id.profile;
    }

    /**
     * Replaces the cached profile. When the new profile has no coin total or
     * Discord link state, the known values are carried forward instead of
     * turning unknown.
     */
    public static void updateProfile(Profile profile) {
        // Reads the field directly rather than identity(), so a profile still lands on an identity
        // whose time has run out; a null profile changes nothing.
        Identity id = identity;
        if (id == null || profile == null) {
            return;
        }
        // For example, a reply with coins null while the cached profile holds 120 keeps 120 on the
        // new profile.
        if (profile.coins == null && id.profile != null) {
            profile.coins = id.profile.coins;
        }
        if (profile.discordLinked == null && id.profile != null) {
            profile.discordLinked = id.profile.discordLinked;
        }


        // The caller's object is stored as is, after the two fields above may have been written
        // into it.
        id.profile = profile;
    }

    /** The known coin balance, or null when unknown. */
    public static Integer coins() {
        Profile profile = knownProfile();
        return profile == null ? null : profile.coins;
    }

    public static void noteCoins(Integer balance) {
        Profile profile = knownProfile();

        // A null balance is ignored so a reply without one does not wipe the known total; with no
        // cached profile the value is dropped.
        if (profile != null && balance != null) {
            profile.coins = balance;
        }
    }

    /**
     * Drops the cached sign-in and stops background renewal until a sign-in
     * succeeds again.
     */
    public static void forget() {
        // Zeroing expiresAt is enough to make identity() return null even for a thread that still
        // holds the old reference.
        identity = null;
        expiresAt = 0L;
        refused = true;
    }

    /** Clears the retry cooldown. */
    public static void retryNow() {
        // Also resets the backoff, so the next failure starts again at 2 s.
        retryNotBefore = 0L;
        cooldownMs = 0L;
    }

    /**
     * Signs in unless already signed in. During the retry cooldown the last
     * failure is reported instead. The consumers may fire on a background
     * thread.
     */
    public static void signIn(Consumer<Identity> onSuccess, Consumer<String> onFailed) {
        // These fast paths call the consumers on the caller's thread; only the attempt path runs
        // them where the handshake completes.
        Identity known = identity();
        if (known != null) {
            onSuccess.accept(known);
            return;
        }
        long now = System.currentTimeMillis();
        if (now < retryNotBefore) {
            String remembered = lastFailure;
            // The fallback text covers a cooldown whose reason has not been written yet.
            onFailed.accept(remembered == null ? "Couldn't sign in." : remembered);
            return;
        }
        attempt(onSuccess, onFailed);
    }

    /**
     * Keeps the relay token warm in the background, renewing it when missing
     * or close to expiry. Failures only move the retry timer.
     */
    public static void keepAlive() {
        // No run after a refusal or while one is in flight, none during cooldown, and none while
        // an identity exists with more than 30 minutes left.
        if (refused || inFlight != null) return;
        long now = System.currentTimeMillis();
        if (now < retryNotBefore) return;
        if (identity != null && now < expiresAt - RENEW_BEFORE_MS) return;
        // Both consumers are no-ops because the outcome already lands in the static fields.
        attempt(ignored -> {}, ignored -> {});
    }

    /**
     * One handshake run, shared by signIn and keepAlive: a second caller
     * rides the first one's result.
     */
    private static void attempt(Consumer<Identity> onSuccess, Consumer<String> onFailed) {
        // A caller that finds a run in progress attaches to it, so both receive the same identity
        // or error.
        CompletableFuture<Identity> run = inFlight;
        boolean owner = run == null;
        if (run == null) {
            run = handshake();
            inFlight = run;
        }
        run.whenComplete((result, err) -> {
            // A caller that joined a running handshake only hears its outcome; the caller that
            // started it updates the shared state.
            if (!owner) {
                if (err == null && result != null) onSuccess.accept(result);
                else onFailed.accept(err == null ? "Couldn't sign in." : describe(err));
                return;
            }
            // Cleared first so that the next attempt builds a new handshake instead of reattaching
            // to this finished one.
            inFlight = null;
            if (err == null && result != null) {
                lastFailure = null;
                retryNotBefore = 0L;
                cooldownMs = 0L;
                refused = false;

                // These follow-ups run only after identity holds the new token.
                Presence.hello();
                Hub.open();
                Wardrobe.refresh();
                onSuccess.accept(result);
                return;
            }
            // err may be the failure itself or a CompletionException around it, which is why both
            // helpers walk the cause chain.
            refused = refusedByRelay(err);
            // A run that completed with a null identity and no error still counts as a failure and
            // gets the generic message.
            String reason = err == null ? "Couldn't sign in." : describe(err);
            cooldownMs = cooldownMs == 0
                    ? FIRST_COOLDOWN_MS
                    : Math.min(MAX_COOLDOWN_MS, cooldownMs * 2L);
            if (slowDown(err)) {
                cooldownMs = Math.max(cooldownMs, SLOW_DOWN_MS);
            }
            // The deadline counts from when the failure is handled, not from when the run started.
            retryNotBefore = System.currentTimeMillis() + cooldownMs;
            lastFailure = reason;
            CyrilixSpeedrun.LOGGER.warn("Sign in failed ({}), retrying in {}s", reason, cooldownMs / 1000L, err);
            onFailed.accept(reason);
        });
    }

    private static CompletableFuture<Identity> handshake() {
        // A missing Minecraft user fails at once without a network call; it is not a refusal, so
        // keepAlive retries it after each cooldown.
        User user = Minecraft.getInstance().getUser();
        if (user == null) {
            return CompletableFuture
                    .failedFuture(new IllegalStateException("You're not signed in to Minecraft."));
        }
        // The relay url is read from config on every handshake, so a changed url takes effect on
        // the next sign-in.
        String base = httpBase(ConfigManager.get().relayUrl);
        String name = user.getName();
        CyrilixSpeedrun.LOGGER.info("Signing in as {} ({})", name, base);

        return get(base + "/auth/challenge").thenCompose(body -> {
            Challenge challenge = GSON.fromJson(body, Challenge.class);
            if (challenge == null || challenge.nonce == null) {
                CyrilixSpeedrun.LOGGER.warn("Sign in failed, no challenge: {}", body);
                return CompletableFuture.failedFuture(new IllegalStateException(
                        challenge != null && challenge.error != null ? challenge.error
                                : "Ranked is unavailable right now."));
            }

            CyrilixSpeedrun.LOGGER.info("Verifying with Mojang");
            // joinServer blocks and joinWithRetry sleeps between tries, so this runs on the common
            // pool rather than the HTTP completion thread; the nonce goes to Mojang as the server
            // id of the join.
            return CompletableFuture.supplyAsync(() -> {
                joinWithRetry(user, challenge.nonce);
                return challenge.nonce;
            });
        }).thenCompose(nonce -> {
            CyrilixSpeedrun.LOGGER.info("Mojang verified, confirming sign in");
            CyrilixSpeedrun.LOGGER.info("Install info: {}", Integrity.describe());

            // Sends the name Minecraft reports; the relay's reply supplies the uuid and the name
            // that get stored.
            String payload = GSON.toJson(new VerifyRequest(nonce, name));

            return post(base + "/auth/verify", payload);
        }).thenApply(response -> {
            String replyBody = response.body();
            VerifyResponse reply = GSON.fromJson(replyBody, VerifyResponse.class);
            // Any reply without a token is treated as declined, whatever its status, a 200
            // included.
            if (reply == null || reply.token == null) {
                CyrilixSpeedrun.LOGGER.warn("Sign in refused ({}): {}", response.statusCode(), replyBody);

                // A 403 is the relay refusing the account; anything else is the
                // relay not answering, which may clear up.
                String sentenceForPlayer = reply != null && reply.error != null ? reply.error
                        : "Couldn't verify your account.";
                // Wrapped so the future fails with Refused or NotNow as its cause, which
                // refusedByRelay and slowDown look for.
                throw new CompletionException(
                        response.statusCode() == 403 ? new Refused(sentenceForPlayer)
                                : new NotNow(sentenceForPlayer, response.statusCode()));
            }
            Identity fresh = new Identity();
            fresh.token = reply.token;
            fresh.uuid = reply.uuid;
            fresh.name = reply.name;
            fresh.profile = reply.profile;
            identity = fresh;
            // The lifetime is fixed at 12 hours (43,200,000 ms) on the client clock, not read from
            // the reply.
            expiresAt = System.currentTimeMillis() + 12L * 60L * 60L * 1000L;
            // The raw reply body is passed on whole, so fields this class does not parse still
            // reach Channel.
            Channel.signedIn(replyBody);

            CyrilixSpeedrun.LOGGER.info("Signed in as {}", fresh.name);
            return fresh;
        });
    }

    /** A short sentence for the player about why signing in failed. */
    private static String describe(Throwable err) {
        for (Throwable t = err; t != null; t = t.getCause()) {
            if (t instanceof InvalidCredentialsException)
                return "Your Minecraft session has expired. Restart the game and try again.";
            if (t instanceof UserBannedException)
                return "Your Minecraft account is banned from online play.";
            if (t instanceof InsufficientPrivilegesException)
                return "Your account isn't allowed to play online. Check its multiplayer settings.";
            if (t instanceof ForcedUsernameChangeException)
                return "Mojang needs you to change your name first.";
            if (t instanceof AuthenticationUnavailableException)
                return "Mojang's servers aren't answering. Try again soon.";
            if (t instanceof AuthenticationException)
                return "Mojang couldn't verify your account.";
            // Refused, NotNow and the handshake's own failures carry a sentence meant for the player.
            if (t instanceof IllegalStateException && t.getMessage() != null)
                return t.getMessage();
            if (t instanceof java.io.IOException)
                return "Couldn't reach the server.";
            if (t instanceof com.google.gson.JsonParseException)
                return "The server sent an answer we couldn't read.";
            if (t.getCause() == t)
                break;
        }
        return "Couldn't sign in.";
    }

    /** Whether the failure asks for a longer pause before the next try. */
    private static boolean slowDown(Throwable err) {
        // For example, a CompletionException around NotNow with status 503 returns true; one
        // around status 500 returns false.
        for (Throwable t = err; t != null; t = t.getCause()) {
            if (t instanceof NotNow notNow && (notNow.status == 429 || notNow.status == 503))
                return true;

            // String.valueOf turns a null message into "null", so the contains check cannot throw.
            if (t instanceof AuthenticationException && String.valueOf(t.getMessage()).contains("429"))
                return true;
            // Stops on a self-referencing cause instead of looping.
            if (t.getCause() == t)
                return false;
        }
        return false;
    }

    /**
     * Decides whether a failure should stop keepAlive: a 403 from /auth/verify, or an authlib
     * account error from the join.
     */
    private static boolean refusedByRelay(Throwable err) {
        for (Throwable t = err; t != null; t = t.getCause()) {
            if (t instanceof Refused)
                return true;

            // Account problems that retrying the handshake cannot fix.
            if (t instanceof InvalidCredentialsException || t instanceof InsufficientPrivilegesException
                    || t instanceof UserBannedException || t instanceof ForcedUsernameChangeException)
                return true;

            // Any other AuthenticationException, including the unavailable one joinWithRetry
            // rethrows after its tries, ends the walk as retryable.
            if (t instanceof AuthenticationException)
                return false;
            if (t.getCause() == t)
                return false;
        }
        return false;
    }

    /**
     * Marks a 403 from the relay; refusedByRelay treats it as permanent.
     */
    private static final class Refused extends IllegalStateException {
        Refused(String message) {
            super(message);
        }
    }

    /**
     * Any other reply without a token, carrying the HTTP status so slowDown can react to 429 and
     * 503.
     */
    private static final class NotNow extends IllegalStateException {
        final int status;

        NotNow(String message, int status) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Records the server join with Mojang, retrying only while the session
     * servers are unavailable.
     */
    private static void joinWithRetry(User user, String serverId) {
        // Always set before the loop can end without returning, because every failed pass either
        // throws or assigns it.
        RuntimeException last = null;
        for (int attempt = 1; attempt <= JOIN_ATTEMPTS; attempt++) {
            try {
                Minecraft.getInstance().services().sessionService()
                        .joinServer(user.getProfileId(), user.getAccessToken(), serverId);
                return;
            } catch (AuthenticationUnavailableException e) {
                CyrilixSpeedrun.LOGGER.warn("Mojang's session servers are down (try {}/{})", attempt, JOIN_ATTEMPTS);
                last = new CompletionException(e);
                try {
                    // An interrupt stops retrying, restores the interrupt flag and rethrows the
                    // last unavailable error.
                    Thread.sleep(JOIN_RETRY_MS * attempt);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            } catch (Exception e) {
                // Any other refusal will not change on retry.
                CyrilixSpeedrun.LOGGER.warn("Mojang refused the sign in: {}: {}", e.getClass().getSimpleName(),
                        e.getMessage());
                // Wrapped so the async stage fails with the authlib exception as its cause, which
                // refusedByRelay inspects.
                throw new CompletionException(e);
            }
        }
        throw last;
    }

    /** The shared HTTP client. */
    public static HttpClient http() {
        // Double-checked: the volatile read skips the lock once the client exists.
        HttpClient local = client;
        if (local != null)
            return local;
        synchronized (MojangAuth.class) {
            if (client == null) {
                // Redirects are never followed, so a redirecting reply comes back as it is; the
                // connect timeout matches the 15 s request timeout.
                client = HttpClient.newBuilder().connectTimeout(TIMEOUT)
                        .followRedirects(HttpClient.Redirect.NEVER).build();
            }
            return client;
        }
    }

    /** A JSON GET; a {@code t=} query token is sent as a bearer token instead. */
    public static CompletableFuture<String> get(String url) {
        Lifted lifted = liftToken(url);
        HttpRequest.Builder builder = HttpRequest.newBuilder(lifted.uri()).timeout(TIMEOUT)
                .header("accept", "application/json").GET();
        if (lifted.token() != null) {
            builder.header("Authorization", "Bearer " + lifted.token());
        }
        HttpRequest request = builder.build();
        // Only the body is returned and the status is not checked, so error replies reach the
        // caller as their JSON body.
        return http().sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(HttpResponse::body);
    }

    /** A request builder with any {@code t=} query token moved into {@code Authorization}. */
    public static HttpRequest.Builder request(String url) {
        // Method, timeout and content headers are left to the caller; post adds them.
        Lifted lifted = liftToken(url);
        HttpRequest.Builder builder = HttpRequest.newBuilder(lifted.uri());
        if (lifted.token() != null) {
            builder.header("Authorization", "Bearer " + lifted.token());
        }
        return builder;
    }

    /** A URI with its lifted token, or a null token when there was none. */
    public record Lifted(URI uri, String token) {
    }

    /** Pulls a {@code t=} token out of the URL's query. */
    public static Lifted liftToken(String url) {
        // For a url ending ?a=1&t=abc&b=2#f the result ends ?a=1&b=2#f with token abc; if t=
        // appears more than once, the last one wins.
        URI uri = URI.create(url);
        String query = uri.getRawQuery();
        if (query == null || query.isEmpty())
            return new Lifted(uri, null);
        String token = null;
        StringBuilder kept = new StringBuilder();
        for (String pair : query.split("&")) {
            if (pair.startsWith("t="))
                token = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
            else {
                if (kept.length() > 0)
                    kept.append('&');
                kept.append(pair);
            }
        }
        // An absent or blank token returns the original URI untouched, t= pair included.
        if (token == null || token.isBlank())
            return new Lifted(uri, null);
        // A non-empty raw query guarantees a '?' in the string, so this cut is safe to take at the
        // first one.
        String base = url.substring(0, url.indexOf('?'));
        String frag = uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment();
        return new Lifted(
                URI.create(base + (kept.length() > 0 ? "?" + kept : "") + frag),
                token);
    }

    /**
     * Returns the whole response so handshake can read the status code as well as the body.
     */
    private static CompletableFuture<HttpResponse<String>> post(String url, String body) {
        HttpRequest request = request(url).timeout(TIMEOUT).header("content-type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return http().sendAsync(request, HttpResponse.BodyHandlers.ofString());
    }

    /** Derives the relay's HTTP base from the configured WebSocket url. */
    public static String httpBase(String relayUrl) {
        String base = relayUrl == null ? "" : relayUrl.trim();
        while (base.endsWith("/"))
            base = base.substring(0, base.length() - 1);
        if (base.startsWith("wss://"))
            return "https://" + base.substring("wss://".length());
        if (base.startsWith("ws://"))
            return "http://" + base.substring("ws://".length());
        return base.startsWith("http://") || base.startsWith("https://") ? base : "https://" + base;
    }
}
