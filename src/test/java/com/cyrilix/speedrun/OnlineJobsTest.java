/*
 * Runs the mod's online jobs against a Relay that a fresh test instance starts before each test
 * and takes offline after it: sign-in, friends, chat, search, hub invites, private lobbies and
 * races, votes, seating, matchmaking, the shop, profiles, reports, invite codes and hub redial.
 * Every wait polls with a 15 s limit. Waits on the host side call Session.drain inside the
 * condition, so the relay messages the host has received are acted on while polling. SessionGuest
 * objects play the other racers in a room and collect what they hear in concurrent queues. Peer
 * talks to the relay's HTTP and WebSocket API directly as a second live player.
 */
package com.cyrilix.speedrun;

import com.cyrilix.speedrun.client.LoadingTakeover;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.p2p.Chat;
import com.cyrilix.speedrun.p2p.Hub;
import com.cyrilix.speedrun.p2p.InviteCode;
import com.cyrilix.speedrun.p2p.Matchmaker;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.Profiles;
import com.cyrilix.speedrun.p2p.RankedApi;
import com.cyrilix.speedrun.p2p.Reports;
import com.cyrilix.speedrun.p2p.Social;
import com.cyrilix.speedrun.p2p.Wardrobe;
import com.cyrilix.speedrun.session.Racer;
import com.cyrilix.speedrun.session.Session;
import com.cyrilix.speedrun.session.SessionGuest;
import com.cyrilix.speedrun.session.SessionMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import relay.Relay;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import static com.cyrilix.speedrun.TestHost.get;
import static com.cyrilix.speedrun.TestHost.signIn;
import static org.junit.jupiter.api.Assertions.*;

/** The mod's online jobs against the relay stand-in; the mod holds one account at a time, switched by signing in again. */
class OnlineJobsTest {

    /**
     * A new relay for each test, so accounts, rooms and queues never carry over.
     */
    private Relay relay;

    @BeforeEach
    void startRelay() {
        relay = TestHost.online(Relay.start(0));
    }

    @AfterEach
    void stopRelay() {
        // The session is stopped while the relay is still up, and only then is the relay taken
        // offline.
        Session.stop();
        TestHost.offline(relay);
    }

    private static void await(BooleanSupplier done, String what) {
        // Fails after 15 s with the given description, so a stuck wait names what never happened.
        TestHost.poll(15_000, () -> {}, done, what);
    }

    /** Signs in as name and waits for its hub link; returns the uuid. */
    static String as(String name) {
        // Read before signing in; a changed stamp shows that the hub link greeted the newly
        // signed-in account.
        long before = Hub.stamp();
        String uuid = TestHost.signedIn(name);
        await(() -> Hub.stamp() != before, "the hub to greet " + name);
        return uuid;
    }

    /** Re-reads the friend lists until the chosen one holds uuid (a refresh may land after an action's answer). */
    private static void awaitListed(Supplier<List<Social.Person>> list, String uuid, String what) {
        // Each round marks the lists stale and refreshes them, so every check reads the relay's
        // current answer rather than an earlier one.
        await(() -> {
            Social.stale();
            Social.refresh();
            return list.get().stream().anyMatch(p -> uuid.equals(Profiles.normalise(p.uuid)));
        }, what);
    }

    private static List<String> names(List<Racer> racers) {
        return racers.stream().map(r -> r.name).toList();
    }

    /** Opens a room through the mod's Session and waits for its code. */
    private static String host() {
        // The future is completed from Session's callbacks, and a hosting error becomes an
        // AssertionError that fails get.
        CompletableFuture<String> code = new CompletableFuture<>();
        Session.startHosting(code::complete, e -> code.completeExceptionally(new AssertionError(e)));
        return get(code);
    }

    @Test
    void signInYieldsATokenAndProfile() {
        // On success signIn yields an Identity; the refusal test shows that it yields a message
        // string instead.
        MojangAuth.Identity id = (MojangAuth.Identity) get(signIn("Ann"));
        assertFalse(id.token.isBlank());
        assertEquals(id.token, MojangAuth.token());
        assertEquals("Ann", id.name);
        assertEquals(id.uuid, id.profile.uuid);
        assertNotNull(MojangAuth.coins(), "the profile carries the coin balance");
    }

    @Test
    void friendRequestIsListedForTheOtherAndAcceptedOnBothSides() {
        // The peer signs in first so its uuid is known; signing in as Ann then makes Ann the
        // account that sends the request.
        String bob = as("Bob");
        String ann = as("Ann");
        Social.act("add", bob);
        awaitListed(Social::outgoing, bob, "the request to be out");

        // Switching accounts is just signing in again; the request must now show as incoming to
        // the other side.
        as("Bob");
        awaitListed(Social::incoming, ann, "Bob to see it");
        Social.act("accept", ann);
        awaitListed(Social::friends, ann, "Bob's friend list");

        as("Ann");
        awaitListed(Social::friends, bob, "Ann's friend list");
        // Once accepted, the request no longer shows as outgoing on the sender's side.
        assertTrue(Social.outgoing().isEmpty());
    }

    @Test
    void chatLineIsInTheOthersThread() {
        String bob = as("Bob");
        String ann = as("Ann");
        Chat.say(bob, "see you at the portal");
        // The sender waits for its own line to come back before switching accounts, so the line is
        // stored on the relay first.
        await(() -> !Chat.messagesWith(bob).isEmpty(), "the sent line to come back");

        as("Bob");
        // Opening the thread loads its lines; the sender is compared after Profiles.normalise,
        // since the two uuid forms may differ.
        Chat.open(ann);
        await(() -> Chat.messagesWith(ann).stream()
                .anyMatch(m -> m.body.equals("see you at the portal") && ann.equals(Profiles.normalise(m.from))), "Bob's thread");
    }

    @Test
    void searchFindsThePlayerAgainAfterALetterIsTypedAndDeleted() {
        String bob = as("Bob");
        as("Ann");
        // Typing "bo", then "bob", then back to "bo" checks that the same word is asked again
        // rather than left without results.
        Social.typed("");
        Social.typed("bo");
        awaitFound(bob, "the first answer");
        Social.typed("bob");
        Social.typed("bo");
        awaitFound(bob, "the word to be asked again");
    }

    private static void awaitFound(String uuid, String what) {
        // Each round pumps the search so an answer that has arrived is applied before the results
        // are read.
        await(() -> { Social.pump(); return Social.results().stream().anyMatch(p -> uuid.equals(Profiles.normalise(p.uuid))); }, what);
    }

    @Test
    void hubInvitesReachTheOtherPlayerBothWays() throws Exception {
        Peer bob = new Peer("Bob");
        // The peer's hub socket is opened before Ann signs in, so it is already listening when the
        // invite is sent.
        bob.open("/hub");
        String ann = as("Ann");
        String room = host();

        Hub.invite(bob.uuid, room);
        // The invite from the mod must reach the peer's socket carrying Ann's uuid and the room
        // code.
        JsonObject invited = bob.next("invited");
        assertEquals(ann, invited.get("uuid").getAsString());
        assertEquals(room, invited.get("room").getAsString());

        // The reverse direction: the peer's raw invite must appear in Ann's Hub.invites with the
        // peer's uuid, name and room.
        bob.send("{\"op\":\"invite\",\"uuid\":\"" + ann + "\",\"room\":\"" + room + "\"}");
        await(() -> Hub.invites().stream().anyMatch(i -> i.uuid().equals(bob.uuid) && i.name().equals("Bob")
                && i.room().equals(room)), "Ann's invite list");
        bob.close();
    }

    @Test
    void privateLobbyGuestJoinsByCodeAndBothSeeTheRoster() {
        String room = host();
        Queue<SessionMessage> heard = new ConcurrentLinkedQueue<>();
        SessionGuest guest = new SessionGuest(heard::add, () -> {});
        try {
            guest.connect(room, "Guest", () -> {}, e -> {});
            // The host is listed first and the guest after it, on both sides.
            List<String> roster = List.of(Session.localName(), "Guest");
            await(() -> { Session.drain(); return names(Session.racers()).equals(roster); }, "the host's roster");
            await(() -> heard.stream().anyMatch(m -> m.type == SessionMessage.Type.ROSTER
                    && List.of(m.players).equals(roster)), "the guest's roster");
        } finally {
            guest.stop();
        }
    }

    @Test
    void privateRaceEndsOnTheRelaysVerdict() {
        // No drop: the guest's FINISH at 75 s makes it the winner.
        race(false, false);
        assertEquals("Guest", Session.lastWinner());
        assertEquals(75, Session.lastWinnerSeconds());
        // Sets the relay's rejoin window before a second race in which the guest drops and never
        // returns, leaving the host as winner.
        relay.rejoinWindow(100);
        race(true, false);
        assertTrue(Session.lastWinnerWasLocal(), "the host wins by walkover");
    }

    @Test
    void guestWhoDropsMidRaceIsAwayThenBackAndItsFinishDecides() {
        // The guest drops, is shown away, rejoins and then finishes, so its 75 s still decides the
        // race.
        Queue<SessionMessage> heard = race(true, true);
        assertEquals("Guest", Session.lastWinner());
        assertEquals(75, Session.lastWinnerSeconds());
        assertTrue(heard.stream().anyMatch(m -> m.type == SessionMessage.Type.END && "Guest".equals(m.name)), "the guest's END");
    }

    /**
     * Hosts a room with "Guest" in it and starts the race; the guest finishes in 75 s, or its link drops and, if it
     * rejoins, it finishes then. Waits for the END; returns what the guest heard.
     */
    private static Queue<SessionMessage> race(boolean drops, boolean rejoins) {
        String room = host();
        Queue<SessionMessage> heard = new ConcurrentLinkedQueue<>();
        SessionGuest guest = new SessionGuest(heard::add, () -> {});
        try {
            guest.connect(room, "Guest", () -> {}, e -> {});
            await(() -> { Session.drain(); return Session.racers().size() == 2; }, "the guest to be seated");
            Session.broadcastStart(1L, 2L, Difficulty.EASY, false);
            await(() -> heard.stream().anyMatch(m -> m.type == SessionMessage.Type.START), "the guest's START");
            // The FINISH is built before any drop, so it can be sent from the rejoined link.
            SessionMessage finish = SessionMessage.of(SessionMessage.Type.FINISH, "Guest");
            finish.seconds = 75;
            if (drops) guest.stop();
            if (rejoins) {
                // Waits until the host shows the guest away with time left, so the rejoin happens
                // inside the window.
                await(() -> { Session.drain(); return Session.awayName().equals("Guest") && Session.awaySecondsLeft() > 0; },
                        "the host to show the guest away");
                // The rejoined guest feeds the same heard queue, so messages from both links end
                // up together.
                guest = new SessionGuest(heard::add, () -> {});
                guest.connect(room, "Guest", () -> {}, e -> {});
                await(() -> { Session.drain(); return Session.awayName().isEmpty(); }, "the guest to be back");
            }
            // The FINISH is sent only when a link is live: (false, false) and (true, true) send
            // it, while (true, false) does not.
            if (!drops || rejoins) guest.send(finish);
            // The race must reach FINISHED, and the guest must have heard END unless it dropped
            // and never came back, in which case nobody was left to hear it.
            await(() -> { Session.drain(); return Session.phase() == Session.Phase.FINISHED
                    && (drops && !rejoins || heard.stream().anyMatch(m -> m.type == SessionMessage.Type.END)); }, "both ENDs");
            return heard;
        } finally {
            // Stops whichever guest object is current, which after a rejoin is the second one.
            guest.stop();
            putAwayRaceWorld();
        }
    }

    /** A started client opened the race world on START: put it away. */
    private static void putAwayRaceWorld() {
        Minecraft mc = Minecraft.getInstance();
        // Only a test whose race opened a client world has anything to put away.
        if (mc.level != null) {
            LoadingTakeover.whenReleased(null);
            mc.runTick();
            LoadingTakeover.abort();
            mc.disconnect(null, false);
            mc.gui.setScreen(null);
        }
    }

    /** Waits until the host has drained and heard holds a message of the type; returns the first. */
    private static SessionMessage first(Queue<SessionMessage> heard, SessionMessage.Type type) {
        await(() -> { Session.drain(); return heard.stream().anyMatch(m -> m.type == type); }, "a " + type);
        // The first message of that type, in arrival order.
        return heard.stream().filter(m -> m.type == type).findFirst().orElseThrow();
    }

    @Test
    void drawVoteWaitsForEveryoneStillRacing() {
        String room = host();
        Queue<SessionMessage> finHeard = new ConcurrentLinkedQueue<>(), boHeard = new ConcurrentLinkedQueue<>();
        SessionGuest fin = new SessionGuest(finHeard::add, () -> {}), bo = new SessionGuest(boHeard::add, () -> {});
        try {
            fin.connect(room, "Fin", () -> {}, e -> {});
            bo.connect(room, "Bo", () -> {}, e -> {});
            await(() -> { Session.drain(); return Session.racers().size() == 3; }, "both guests to be seated");
            Session.broadcastStart(1L, 2L, Difficulty.EASY, true);
            // Waiting for the START lets the race get under way before anyone finishes.
            first(boHeard, SessionMessage.Type.START);
            SessionMessage finish = SessionMessage.of(SessionMessage.Type.FINISH, "Fin");
            finish.seconds = 75;
            fin.send(finish);
            // The host must record Fin as done before the vote, so Bo is the only racer still
            // running.
            await(() -> { Session.drain(); return Session.racers().stream().anyMatch(r -> r.name.equals("Fin") && r.isDone()); },
                    "Fin to finish");
            Session.proposeVote(SessionMessage.VoteKind.DRAW);
            // The vote id comes from Fin's VOTE_OPEN and is carried by both casts so the host
            // counts them for this vote.
            long id = first(finHeard, SessionMessage.Type.VOTE_OPEN).voteId;
            for (SessionGuest g : List.of(fin, bo)) { // the finished Fin says yes, then Bo, still racing, says no
                SessionMessage cast = SessionMessage.of(SessionMessage.Type.VOTE_CAST, g == fin ? "Fin" : "Bo");
                cast.vote = SessionMessage.VoteKind.DRAW;
                cast.agree = g == fin;
                cast.voteId = id;
                g.send(cast);
                // Each cast is awaited before the next; the vote may also already be closed, which
                // ends the wait too.
                await(() -> { Session.drain(); return Session.openVote() == null
                        || Session.openVote().responses.containsKey(cast.name); }, "the host to count " + cast.name);
            }
            // The draw fails because Bo, still racing, said no, and the race stays unfinished.
            assertEquals(Boolean.FALSE, first(boHeard, SessionMessage.Type.VOTE_RESULT).agree, "Bo's no decides");
            assertNotEquals(Session.Phase.FINISHED, Session.phase());
        } finally {
            fin.stop();
            bo.stop();
            putAwayRaceWorld();
        }
    }

    @Test
    void seatedNameIsRefusedToASecondGuestButTakenBackByItsRacer() {
        String room = host();
        Queue<SessionMessage> heard = new ConcurrentLinkedQueue<>(), twinHeard = new ConcurrentLinkedQueue<>(),
                backHeard = new ConcurrentLinkedQueue<>();
        SessionGuest guest = new SessionGuest(heard::add, () -> {}), twin = new SessionGuest(twinHeard::add, () -> {}),
                back = new SessionGuest(backHeard::add, () -> {});
        try {
            guest.connect(room, "Guest", () -> {}, e -> {});
            await(() -> { Session.drain(); return Session.racers().size() == 2; }, "the guest to be seated");
            // A second link asking for the seated name gets REJECT.
            twin.connect(room, "Guest", () -> {}, e -> {});
            first(twinHeard, SessionMessage.Type.REJECT);
            twin.stop();
            Session.broadcastStart(1L, 2L, Difficulty.EASY, false);
            first(heard, SessionMessage.Type.START);
            // The seated racer drops after START, so its seat is held while it is shown away.
            guest.stop();
            await(() -> { Session.drain(); return Session.awayName().equals("Guest"); }, "the host to show the guest away");
            // A new link with the held name gets WELCOME and no REJECT, taking the seat back.
            back.connect(room, "Guest", () -> {}, e -> {});
            first(backHeard, SessionMessage.Type.WELCOME);
            assertTrue(backHeard.stream().noneMatch(m -> m.type == SessionMessage.Type.REJECT), "the racer takes the seat back");
        } finally {
            guest.stop();
            twin.stop();
            back.stop();
            putAwayRaceWorld();
        }
    }

    /** A lobby listener keeping what the matchmaker said. */
    private static final class Queued implements Matchmaker.Listener {
        /**
         * Completed by a match, or completed exceptionally by a refusal or failure, so get fails
         * the test with the reason.
         */
        final CompletableFuture<RankedApi.HostedTicket> matched = new CompletableFuture<>();
        /**
         * Volatile, since listener callbacks set these while the test thread polls them.
         */
        volatile boolean counted;
        volatile int line;

        @Override public void onCounts(Map<String, Integer> casual, Map<String, Integer> ranked) { counted = true; }
        @Override public void onHostedMatched(Difficulty band, RankedApi.HostedTicket ticket) { matched.complete(ticket); }
        @Override public void onLine(int position) { line = position; }
        @Override public void onRefused(String reason) { matched.completeExceptionally(new AssertionError(reason)); }
        @Override public void onFailed(String reason) { matched.completeExceptionally(new AssertionError(reason)); }
    }

    @Test
    void matchmakerPairsTwoQueuedPlayers() {
        Queued annSide = new Queued(), bobSide = new Queued();
        String ann = as("Ann");
        Matchmaker annLobby = new Matchmaker(annSide);
        annLobby.connect(); // the lobby link keeps the token it opened with
        // Ann's lobby link is already open, so signing in as Bob does not change the account it
        // queues as.
        String bob = as("Bob");
        Matchmaker bobLobby = new Matchmaker(bobSide);
        bobLobby.connect();
        try {
            // Counts arriving on both links show that both lobby connections are up.
            await(() -> annSide.counted && bobSide.counted, "both lobby links");
            annLobby.queue(Difficulty.EASY);
            // Ann must be in line, at position 1, before Bob queues in the same band.
            await(() -> annSide.line == 1, "Ann in line");
            bobLobby.queue(Difficulty.EASY);
            // Both tickets must name the same match and each other's uuid as the opponent.
            RankedApi.HostedTicket a = get(annSide.matched), b = get(bobSide.matched);
            assertEquals(a.match, b.match);
            assertEquals("public", a.kind);
            assertTrue(a.port > 0);
            assertEquals(bob, a.opponentUuid);
            assertEquals(ann, b.opponentUuid);
        } finally {
            annLobby.close();
            bobLobby.close();
        }
    }

    @Test
    void shopRefusesTooFewCoinsAndSellsWithEnough() {
        as("Ann");
        // Refreshes until the catalogue has arrived.
        await(() -> { Wardrobe.refresh(); return !Wardrobe.forSale().isEmpty(); }, "the catalogue");
        int coins = MojangAuth.coins();
        // Sorting by price puts the cheapest item first and the dearest last.
        List<Wardrobe.Item> sale = Wardrobe.forSale().stream().sorted(Comparator.comparingInt(i -> i.price)).toList();
        String cheap = sale.getFirst().id, dear = sale.getLast().id;
        // The test needs one item the balance can pay for and one it cannot.
        assertTrue(sale.getFirst().price <= coins && sale.getLast().price > coins, "the stand-in's prices");

        assertTrue(Wardrobe.buy(dear));
        // Waits until the purchase request has been answered.
        await(() -> Wardrobe.buying() == null, "the refusal");
        assertNotNull(Wardrobe.refusalFor(dear));
        assertFalse(Wardrobe.owns(dear));
        // A refused purchase leaves the balance unchanged.
        assertEquals(coins, MojangAuth.coins());

        assertTrue(Wardrobe.buy(cheap));
        await(() -> Wardrobe.buying() == null, "the purchase");
        assertNull(Wardrobe.refusalFor(cheap));
        // Only a drop in coins is required, since a quest may pay some back.
        assertTrue(MojangAuth.coins() < coins, "charged (a quest may pay some back)");
        // The locker is refreshed after marking it stale, until it lists the bought item.
        await(() -> { Wardrobe.stale(); Wardrobe.refresh(); return Wardrobe.owns(cheap); }, "the locker to hold it");
    }

    @Test
    void savedProfileIsReadBack() {
        as("Ann");
        Profiles.save(Map.of("bio", "Diamonds first, questions later."));
        // The saved bio must first show in the signed-in account's own profile.
        await(() -> "Diamonds first, questions later.".equals(MojangAuth.knownProfile().bio), "the saved profile");
        CompletableFuture<MojangAuth.Profile> read = new CompletableFuture<>();
        // Then the profile is read back by name through RankedApi, the way another player would
        // load it.
        RankedApi.loadProfileOf("Ann", read::complete, e -> read.completeExceptionally(new AssertionError(e)));
        assertEquals("Diamonds first, questions later.", get(read).bio);
    }

    @Test
    void playerReportIsAccepted() {
        String bob = as("Bob");
        as("Ann");
        CompletableFuture<String> done = new CompletableFuture<>();
        Reports.reportPlayer(bob, 1, "spam in chat", done::complete);
        String answer = get(done);
        // A null or empty answer means the report was accepted; any other answer is shown as the
        // failure message.
        assertTrue(answer == null || answer.isEmpty(), answer);
    }

    @Test
    void badInviteCodesAreRefused() {
        // Both malformed codes normalize to null.
        assertNull(InviteCode.normalize("CYRILIX-ABCDE-FGH"));
        assertNull(InviteCode.normalize("not a code!"));
        CompletableFuture<String> error = new CompletableFuture<>();
        // Joining must fail with no success callback, because no room has this code.
        Session.join(InviteCode.normalize("aaaaa-bbbbb"), () -> fail("joined a room that does not exist"), error::complete);
        await(() -> { Session.drain(); return error.isDone(); }, "the join to fail");
        assertEquals("That code didn't work.", error.join());
        assertFalse(Session.isActive());
    }

    @Test
    void signInTheRelayRefusesIsReported() {
        // The relay is told to refuse this name, so signIn yields a message string instead of an
        // Identity.
        relay.refuse("Mallory");
        assertEquals("This account can't play online.", get(signIn("Mallory")));
        assertFalse(MojangAuth.isSignedIn());
    }

    @Test
    void droppedHubLinkIsRedialled() {
        as("Ann");
        // The relay drops every hub link; the first wait sees the drop and the second sees the mod
        // dial back in.
        relay.dropHubs();
        await(() -> !relay.linked("Ann"), "the drop to be noticed");
        await(() -> relay.linked("Ann"), "the hub to come back");
    }

    /** A second live player beside the mod: signs in and speaks the relay's protocol directly. */
    static final class Peer implements WebSocket.Listener {
        private final HttpClient http = HttpClient.newHttpClient();
        /**
         * Complete messages, parsed into JSON objects by onText and taken by next.
         */
        private final BlockingQueue<JsonObject> frames = new LinkedBlockingQueue<>();
        /**
         * Collects the text fragments of one message until its last fragment arrives.
         */
        private final StringBuilder partial = new StringBuilder();
        final String uuid, token;
        private WebSocket ws;

        Peer(String name) throws Exception {
            // Gets a nonce from the challenge endpoint, then posts it with the name to the verify
            // endpoint, which returns the uuid and token.
            String nonce = call(HttpRequest.newBuilder(URI.create(ConfigManager.get().relayUrl + "/auth/challenge")))
                    .get("nonce").getAsString();
            JsonObject id = post("/auth/verify", "{\"nonce\":\"" + nonce + "\",\"name\":\"" + name + "\"}");
            uuid = id.get("uuid").getAsString();
            token = id.get("token").getAsString();
        }

        private JsonObject call(HttpRequest.Builder request) throws Exception {
            // The response body must be a JSON object; anything else throws from getAsJsonObject.
            return JsonParser.parseString(http.send(request.build(), HttpResponse.BodyHandlers.ofString()).body())
                    .getAsJsonObject();
        }

        JsonObject post(String path, String body) throws Exception {
            return call(HttpRequest.newBuilder(URI.create(ConfigManager.get().relayUrl + path)).POST(HttpRequest.BodyPublishers.ofString(body)));
        }

        void open(String path) {
            // The relay address is turned into a WebSocket address by replacing "http" with "ws"
            // (so "https" becomes "wss"), and the token goes in as a bearer header.
            ws = http.newWebSocketBuilder().header("Authorization", "Bearer " + token)
                    .buildAsync(URI.create(ConfigManager.get().relayUrl.replace("http", "ws") + path), this).join();
        }

        void send(String json) {
            // Sends the whole message as one final fragment and waits until it has gone.
            ws.sendText(json, true).join();
        }

        JsonObject next(String op) throws InterruptedException {
            // One 15 s deadline covers all frames; frames of other ops are dropped while
            // searching.
            long end = System.currentTimeMillis() + 15_000;
            for (JsonObject f; (f = frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
                if (op.equals(f.get("op").getAsString())) return f;
            // fail throws, and its generic return type lets it stand as the method's result.
            return fail("no " + op + " frame");
        }

        void close() {
            // abort closes the socket at once, with no close handshake.
            ws.abort();
        }

        @Override public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
            partial.append(data);
            if (last) {
                frames.add(JsonParser.parseString(partial.toString()).getAsJsonObject());
                partial.setLength(0);
            }
            // The WebSocket API delivers one more message only after request is called, so without
            // this line onText would stop after the first one.
            socket.request(1);
            return null;
        }
    }
}
