/*
 * Keeps the signed-in player's social lists from the relay and runs the player search in the
 * Friends window. refresh() fetches the whole list set at most once per wait, and take() swaps it
 * in; act() posts one change and takes the lists the relay sends back. The readers, counts and
 * standingWith() all read the one current list set through listOf(), so they never see null. The
 * search side is polled: typed() records the text, and pump(), called repeatedly, sends one
 * request once typing pauses, with results() and resultsFor() telling the drawer which word an
 * answer belongs to.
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Everything in the Friends window that talks to the relay - the friend lists,
 * the requests both ways, the actions a player can take, and player search -
 * and the shape of those answers.
 */
public final class Social {

    /**
     * One Gson instance parses every answer here and writes the body that act() sends.
     */
    private static final Gson GSON = new Gson();
    /** How long before the lists are asked for again. */
    private static final long TTL_MS = 60_000;
    /** How long to wait before asking again while nothing has been heard, or after a failed search. */
    private static final long RETRY_MS = 15_000;
    /**
     * Only act's POST sets this timeout; the GET requests go through MojangAuth.get.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);

    /** How long typing has to pause before a search goes out. */
    private static final long TYPING_GAP_MS = 250;

    /** One person in a list. */
    public static final class Person {
        /** Their account identifier, as the relay lists it. */
        public String uuid;
        /** Their name. */
        public String name;
        /**
         * Gson fills these fields from the relay's JSON by name. The boxed ones stay null when a
         * key is absent, and placed stays false.
         */
        public String label;
        public Integer rating;
        public String rank;
        public boolean placed;
        public Integer level;
        public String background;
        public Integer place;
        public Long since;
    }

    /** Everything a player is answered about, in one go. */
    public static final class Book {
        /**
         * Any of these lists is null when the relay left its key out, which is why every reader
         * goes through listOf.
         */
        public String uuid;
        public List<Person> friends;
        public List<Person> incoming;
        public List<Person> outgoing;
        public List<Person> following;
        public List<Person> blocked;
        public Integer followerCount;
        /** Set when the relay refused the request. */
        public String error;
    }

    /** What the relay said when asked who matches what has been typed. */
    public static final class Found {
        public List<Person> players;
        /** Set when the relay refused the search. */
        public String error;
    }

    /**
     * The current list set, replaced whole by take() and never changed in place. Readers copy it
     * to a local first, so one call sees one list set even if a fetch lands in between.
     */
    private static volatile Book book;
    /**
     * Turns true with the first accepted answer and is never set back to false in this class.
     */
    private static volatile boolean known;
    /**
     * The time of the last attempt, successful or not. stale() sets it to 0 so the next refresh
     * goes out.
     */
    private static volatile long at;
    /**
     * Moves only when a list set is taken, so a screen can compare it with the value it last drew
     * to know when to redraw.
     */
    private static volatile long stamp;

    /**
     * Allows one refresh in flight. act() does not use it, so an action's answer and a refresh can
     * both reach take(); whichever lands last is kept.
     */
    private static final AtomicBoolean FETCHING = new AtomicBoolean();

    private Social() {
    }

    /** Whether anything has been heard yet. */
    public static boolean known() {
        return known;
    }

    /** When the lists last changed hands, to the millisecond. */
    public static long stamp() {
        return stamp;
    }

    /**
     * Turns a missing list into an empty immutable one, so callers can loop without null checks.
     */
    private static List<Person> listOf(List<Person> list) {
        return list == null ? List.of() : list;
    }

    /** The player's friends. */
    public static List<Person> friends() {
        // The field is read once, so the null check and the list come from the same list set.
        Book held = book;
        return held == null ? List.of() : listOf(held.friends);
    }

    /** People waiting on an answer from a player. */
    public static List<Person> incoming() {
        Book held = book;
        return held == null ? List.of() : listOf(held.incoming);
    }

    /** People a player is waiting on. */
    public static List<Person> outgoing() {
        Book held = book;
        return held == null ? List.of() : listOf(held.outgoing);
    }

    /** People the player follows. */
    public static List<Person> following() {
        Book held = book;
        return held == null ? List.of() : listOf(held.following);
    }

    /** People the player has blocked. */
    public static List<Person> blocked() {
        Book held = book;
        return held == null ? List.of() : listOf(held.blocked);
    }

    /**
     * Whether the named player is a friend.
     *
     * <p>Compares names ignoring case.</p>
     */
    public static boolean isFriendNamed(String name) {
        // Returns false for a null or blank name without looking through the list.
        if (name == null || name.isBlank()) {
            return false;
        }
        for (Person person : friends()) {
            // Matching ignores case, so "steve" finds a friend listed as "Steve".
            if (person != null && name.equalsIgnoreCase(person.name)) {
                return true;
            }
        }
        return false;
    }

    /** A count for the heading; zero until there is something to show. */
    public static int friendCount() {
        // With nothing heard yet friends() is empty, so this is 0.
        return friends().size();
    }

    /** How many are waiting on the player. */
    public static int waitingCount() {
        return incoming().size();
    }

    private static boolean holds(List<Person> list, String uuid) {
        // The asked id and each listed id both pass through Profiles.normalise before comparing;
        // an id that normalises to null matches nothing.
        String id = Profiles.normalise(uuid);
        if (id == null) {
            return false;
        }
        for (Person person : list) {
            if (person != null && id.equals(Profiles.normalise(person.uuid))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The relations the player stands in with another one.
     *
     * <p>{@code blockedBy} can only come from the profile, as the relay
     * reports it.</p>
     */
    public record Standing(boolean friend, boolean incoming, boolean outgoing,
            boolean following, boolean blocked, boolean blockedBy) {
    }

    /**
     * The relations a player stands in with the profile's owner.
     *
     * <p>Before the lists have been heard, only what the profile carried with
     * it is known.</p>
     */
    public static Standing standingWith(MojangAuth.Profile profile) {
        // With no profile, every relation is false.
        if (profile == null) {
            return new Standing(false, false, false, false, false, false);
        }
        MojangAuth.Relation told = profile.relation;
        // No list holds who has blocked the player, so blockedBy always comes from the profile's
        // own relation.
        boolean blockedBy = told != null && told.blockedBy;
        // Before any list set has been heard, the profile's relation is used as it stands, or
        // everything is false if it has none.
        if (!known) {
            return told == null
                    ? new Standing(false, false, false, false, false, false)
                    : new Standing(told.friend, told.incoming, told.outgoing,
                            told.following, told.blocked, told.blockedBy);
        }
        // Once the lists are known, they decide every flag except blockedBy, even where the
        // profile says otherwise.
        String uuid = profile.uuid;
        return new Standing(
                holds(friends(), uuid), holds(incoming(), uuid),
                holds(outgoing(), uuid), holds(following(), uuid),
                holds(blocked(), uuid), blockedBy);
    }

    /** The relations a player stands in with the one given. */
    public static Standing standingWith(String uuid) {
        // There is no profile here, so blockedBy is always false, and nothing is reported until
        // the lists are known.
        String id = Profiles.normalise(uuid);
        if (id == null || !known) {
            return new Standing(false, false, false, false, false, false);
        }
        return new Standing(
                holds(friends(), id), holds(incoming(), id),
                holds(outgoing(), id), holds(following(), id),
                holds(blocked(), id), false);
    }

    /** Forgets when the lists were heard, so the next refresh goes out. */
    public static void stale() {
        // With at at 0, now - at exceeds any wait, so the next refresh() call fetches.
        at = 0;
    }

    /**
     * Asks the relay for the lists, unless they were fetched recently.
     *
     * <p>Cheap to call every frame. A failed fetch keeps the lists already
     * held.</p>
     */
    public static void refresh() {
        long now = System.currentTimeMillis();
        // Before anything is heard, a fetch is tried every 15 seconds. After that, the wait comes
        // from Attention.interval with 60 seconds and 300 seconds as its arguments.
        long wait = known ? Attention.interval(TTL_MS, 300_000L) : RETRY_MS;
        if (now - at < wait) {
            return;
        }
        // Without a token it returns before touching at, so it tries again on the next call once a
        // token exists.
        String token = MojangAuth.token();
        if (token == null) {
            return;
        }
        // compareAndSet lets only one caller start a fetch. The rest return until the callback
        // clears the flag.
        if (!FETCHING.compareAndSet(false, true)) {
            return;
        }
        String url = MojangAuth.httpBase(ConfigManager.get().relayUrl)
                + "/social?t=" + encode(token);
        // The parse runs in thenApply, so unreadable JSON arrives in whenComplete as the error.
        MojangAuth.get(url)
                .thenApply(body -> GSON.fromJson(body, Book.class))
                .whenComplete((answer, error) -> {
                    // A failed or refused answer leaves book, known and stamp as they were.
                    if (error != null || answer == null || answer.error != null) {
                        CyrilixSpeedrun.LOGGER.debug("Could not load friends: {}",
                                error == null ? "empty response" : error.toString());
                    } else {
                        take(answer);
                    }
                    // at is set after success and after failure alike, so a failure also waits out
                    // the full interval. It is set before the flag is cleared, so the next fetcher
                    // sees the new time.
                    at = System.currentTimeMillis();
                    FETCHING.set(false);
                });
    }

    /** Takes the book exactly as it came. */
    static void take(Book answer) {
        // stamp takes the same instant as at, so both name the moment these lists arrived.
        book = answer;
        known = true;
        at = System.currentTimeMillis();
        stamp = at;
    }

    /**
     * Sends a friend action about the given player to the relay.
     *
     * <p>The relay answers with the updated lists, which are taken when it
     * accepted the action.</p>
     */
    public static void act(String action, String uuid) {
        // A missing token or an id that normalises to null drops the action silently.
        String token = MojangAuth.token();
        String id = Profiles.normalise(uuid);
        if (token == null || id == null) {
            return;
        }
        Map<String, Object> body = new HashMap<>();
        body.put("token", token);
        // The action string goes to the relay unchecked; this class does not limit which actions
        // exist.
        body.put("action", action);
        body.put("uuid", id);
        String url = MojangAuth.httpBase(ConfigManager.get().relayUrl) + "/social/act";
        HttpRequest request = MojangAuth.request(url)
                .timeout(TIMEOUT)
                .header("content-type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        // Any body is tried as a list set whatever its HTTP status, and it is taken only if it
        // parses to a non-null answer with no error.
        MojangAuth.http().sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(HttpResponse::body)
                .whenComplete((answer, error) -> {
                    // On this path Profiles.again is called whether the body was taken or not.
                    if (error == null && answer != null) {
                        try {
                            Book fresh = GSON.fromJson(answer, Book.class);
                            if (fresh != null && fresh.error == null) {
                                take(fresh);
                            }
                        } catch (Exception ignored) {
                            // An unreadable answer keeps the lists already held.
                        }
                        // The player's profile is asked for again.
                        Profiles.again(id);
                        return;
                    }
                    // Reached when the request failed or the body was null; the profile is not
                    // asked for again then.
                    CyrilixSpeedrun.LOGGER.debug("Could not update friend", error);
                });
    }

    /*
     * ---------------------------------------------------------------------
     * Finding the people a player is looking for.
     * ---------------------------------------------------------------------
     */

    /** What is typed into the find box now. */
    private static volatile String typing = "";
    /** When it was typed last. */
    private static volatile long typedAt;
    /** What there is an answer for, or one is on its way. */
    private static volatile String asked = "";
    /**
     * Replaced whole and never null: it is either an empty list or the relay's list.
     */
    private static volatile java.util.List<Person> results = java.util.List.of();
    /** What the answer is for, so it is not drawn under the wrong word. */
    private static volatile String resultsFor = "";
    /** When the answer last changed, so it is known to have arrived. */
    private static volatile long searchStamp;
    /** No asking goes out before this; the last one failed. */
    private static volatile long retryAfter;

    /**
     * Allows one search in flight; searching() reports it.
     */
    private static final AtomicBoolean SEARCHING = new AtomicBoolean();

    /**
     * Notes what is typed into the find box.
     *
     * <p>A new word empties what was shown, so an old answer is not drawn
     * under a new query. Nothing goes out from here.</p>
     */
    public static void typed(String query) {
        // The text is trimmed and null becomes empty, so " ab " and "ab" count as the same query.
        String wanted = query == null ? "" : query.trim();
        // Repeating the same text returns early, so typedAt is not reset and the pause is not
        // stretched out.
        if (wanted.equals(typing)) {
            return;
        }
        typing = wanted;
        typedAt = System.currentTimeMillis();
        // If the new text is the word the results already answer, for example when they landed
        // after a letter was typed and that letter is deleted, they are kept.
        if (!wanted.equals(resultsFor)) {
            results = java.util.List.of();
            // The emptied list answers no word, so any word typed next is asked for again.
            resultsFor = "";
            asked = "";
            // The stamp moves with the emptied list so a screen redraws without the old names.
            searchStamp = System.currentTimeMillis();
        }
    }

    /**
     * Asks the relay for matching players, once typing has paused and the
     * query has at least two characters and has not been asked yet.
     */
    public static void pump() {
        String wanted = typing;
        long now = System.currentTimeMillis();
        // Queries under two characters, such as "a", are never sent.
        if (wanted.length() < 2) {
            return;
        }
        // asked holds the last query sent, so the same word is not sent twice.
        if (wanted.equals(asked)) {
            return;
        }
        // Example: text typed at 1000 ms is not sent at 1200 ms but is sent from 1250 ms on.
        if (now - typedAt < TYPING_GAP_MS) {
            return;
        }
        // After a failure, no query of any kind goes out for 15 seconds.
        if (now < retryAfter) {
            return;
        }
        String token = MojangAuth.token();
        if (token == null) {
            return;
        }
        if (!SEARCHING.compareAndSet(false, true)) {
            return;
        }
        // asked is set before sending, so later pumps do not send the same word while this one is
        // in flight.
        asked = wanted;
        String url = MojangAuth.httpBase(ConfigManager.get().relayUrl)
                + "/social/search?t=" + encode(token) + "&q=" + encode(wanted);
        MojangAuth.get(url)
                .thenApply(body -> GSON.fromJson(body, Found.class))
                .whenComplete((answer, error) -> {
                    // A failure keeps the results already shown and clears asked, so the same word
                    // is sent again after the wait.
                    if (error != null || answer == null || answer.error != null) {
                        // Forget the query so it is asked again once the
                        // retry wait has passed.
                        asked = "";
                        retryAfter = System.currentTimeMillis() + RETRY_MS;
                    } else {
                        // The answer is stored under the word that was sent, even if the typing
                        // has changed since; resultsFor lets the drawer tell.
                        results = answer.players == null ? java.util.List.of() : answer.players;
                        resultsFor = wanted;
                        searchStamp = System.currentTimeMillis();
                    }
                    SEARCHING.set(false);
                });
    }

    /** What was found for the last answered query. */
    public static java.util.List<Person> results() {
        return results;
    }

    /** What the found names are for, so they are not drawn under new words. */
    public static String resultsFor() {
        return resultsFor;
    }

    /** Whether an answer is on its way now. */
    public static boolean searching() {
        return SEARCHING.get();
    }

    /** When what was found last changed hands, to the millisecond. */
    public static long searchStamp() {
        return searchStamp;
    }

    /** Starts the search over. */
    public static void clearSearch() {
        // retryAfter and typedAt are left as they are, and a search already in flight can still
        // land and fill results afterwards.
        typing = "";
        asked = "";
        results = java.util.List.of();
        resultsFor = "";
        searchStamp = System.currentTimeMillis();
    }

    private static String encode(String value) {
        // Form-style UTF-8 encoding, so a space becomes "+".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
