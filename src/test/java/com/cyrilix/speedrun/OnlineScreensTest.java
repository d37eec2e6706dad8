/*
 * Drives the online screens end to end against a relay started fresh for each job. A job signs
 * players in through OnlineJobsTest.as, opens a screen with open, then acts through the client's
 * simulated mouse and keyboard and waits either on drawn text or on the p2p caches the relay's
 * answers fill. The helpers read the screen by rendering a frame: lines groups the drawn texts
 * into rows, shows and waitFor search those rows, and click, clickTip and hold find their targets
 * the same way before sending pointer input. Relay replies arrive asynchronously, so checks go
 * through TestHost.await rather than being asserted once. Teardown closes the screen, stops the
 * session and takes the relay offline, in that order.
 */
package com.cyrilix.speedrun;

import com.cyrilix.speedrun.client.screen.*;
import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.game.ItemTiers;
import com.cyrilix.speedrun.p2p.Achievements;
import com.cyrilix.speedrun.p2p.Chat;
import com.cyrilix.speedrun.p2p.CollectionBook;
import com.cyrilix.speedrun.p2p.Inbox;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.PostMatch;
import com.cyrilix.speedrun.p2p.Profiles;
import com.cyrilix.speedrun.p2p.Social;
import com.cyrilix.speedrun.p2p.Wardrobe;
import com.cyrilix.speedrun.session.Session;
import com.cyrilix.speedrun.session.SessionGuest;
import com.cyrilix.speedrun.session.SessionHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import relay.Relay;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import static com.cyrilix.speedrun.TestHost.await;
import static org.junit.jupiter.api.Assertions.*;

/** The online screens against the relay stand-in, driven through the stand-in Minecraft's input as a person would. */
class OnlineScreensTest {

    /**
     * Taken from TestHost.startClient when the instance is built, while the relay is started anew
     * before each job in startRelay.
     */
    private final Minecraft mc = TestHost.startClient();
    private Relay relay;

    @BeforeEach
    void startRelay() {
        // The value TestHost.online returns is kept so stopRelay can hand the same relay to
        // TestHost.offline.
        relay = TestHost.online(Relay.start(0));
    }

    @AfterEach
    void stopRelay() {
        // The screen is closed while the relay still answers, so a screen that acts on leaving, as
        // FindMatchScreen leaving the line, can still reach it; Session.stop then ends any room a
        // job left open.
        mc.gui.setScreen(null);
        Session.stop();
        TestHost.offline(relay);
    }

    private void open(Screen screen) {
        mc.gui.setScreen(screen);
        // One tick after setScreen lets the new screen run before the job draws it or sends input.
        mc.runTick();
    }

    /** The drawn lines: texts at one height, left to right. */
    private List<String> lines() {
        // TreeMap keys rows by y, so rows come out top to bottom, and texts are sorted by x before
        // appending: "#1" at x 10 and " in line" at x 30, both at y 50, read as "#1 in line".
        Map<Integer, StringBuilder> rows = new TreeMap<>();
        mc.renderFrame().texts.stream().sorted(Comparator.comparingInt(GuiGraphicsExtractor.Text::x))
                .forEach(t -> rows.computeIfAbsent(t.y(), y -> new StringBuilder()).append(t.text()));
        return rows.values().stream().map(StringBuilder::toString).toList();
    }

    private boolean shows(String part) {
        // Matches part of a whole row, so text drawn in several pieces at one height still
        // matches.
        return lines().stream().anyMatch(line -> line.contains(part));
    }

    private void waitFor(String part) {
        try {
            await(() -> shows(part), "\"" + part + "\"");
        } catch (AssertionError e) {
            // Turns a timed-out wait into a failure that names the current screen class and every
            // drawn row.
            fail(e.getMessage() + " on " + mc.gui.screen().getClass().getSimpleName() + ", which shows " + lines());
        }
    }

    /** Clicks the drawn text that reads exactly label. */
    private void click(String label) {
        // A one-element array lets the lambda keep the text it found; the await renders again
        // until a text equal to label exists, since labels may appear only after the relay
        // answers.
        GuiGraphicsExtractor.Text[] t = new GuiGraphicsExtractor.Text[1];
        await(() -> (t[0] = mc.renderFrame().texts.stream().filter(x -> x.text().equals(label)).findFirst().orElse(null)) != null,
                "\"" + label + "\" on " + mc.gui.screen());
        // The small offsets put the pointer just inside the text rather than on its top-left
        // corner.
        mc.click(t[0].x() + 1, t[0].y() + 2);
    }

    /** Clicks the icon whose tooltip reads tip: the pointer rests on each drawn icon in turn. */
    private void clickTip(String tip) {
        GuiGraphicsExtractor base = mc.renderFrame();
        // Counts the tip texts already drawn, so an icon qualifies only if hovering it raises that
        // count; a heading with the same words is not mistaken for the tooltip.
        long before = base.texts.stream().filter(t -> t.text().equals(tip)).count();
        Set<String> tried = new HashSet<>();
        for (GuiGraphicsExtractor.Image icon : base.images) {
            // Icons drawn at the same top-left corner are tried once, keyed by "x,y".
            if (!tried.add(icon.x0() + "," + icon.y0())) continue;
            // Hovers the centre of the icon's box: an icon from x0 10 to x1 26 is hovered at x 18.
            double x = (icon.x0() + icon.x1()) / 2.0, y = (icon.y0() + icon.y1()) / 2.0;
            mc.moveMouse(x, y);
            if (mc.renderFrame().texts.stream().filter(t -> t.text().equals(tip)).count() > before) {
                mc.click(x, y);
                return;
            }
        }
        fail("no icon tipped \"" + tip + "\" on " + mc.gui.screen());
    }

    /** Presses the left button on the drawn label and lets go after 1.2 s of ticks. */
    private void hold(String label) {
        waitFor(label);
        double[] at = mc.pointOf(label);
        mc.leftButton(at[0], at[1], GLFW.GLFW_PRESS);
        // The button stays down until 1200 ms of wall-clock time have passed, which a hold-to-act
        // control such as "Hold to buy" needs before the release.
        long end = System.currentTimeMillis() + 1200;
        await(() -> System.currentTimeMillis() > end, "the hold");
        mc.leftButton(at[0], at[1], GLFW.GLFW_RELEASE);
    }

    private static boolean holds(List<Social.Person> people, String uuid) {
        // Each person's uuid is normalised before comparing, while uuid is used as given, so
        // callers pass the id OnlineJobsTest.as returned.
        return people.stream().anyMatch(p -> uuid.equals(Profiles.normalise(p.uuid)));
    }

    @Test
    void socialSearchSendsARequestTheOtherSeesAndAccepts() {
        // Bob signs in first so the relay knows him; Ann, signed in last, is the one who searches.
        String bob = OnlineJobsTest.as("Bob");
        String ann = OnlineJobsTest.as("Ann");
        open(new SocialScreen(null));
        clickTip("Find players");
        mc.typeText("Bo");
        waitFor("Bob");
        clickTip("Add friend");
        // Checks the client's Social cache rather than the screen, since the relay's acceptance is
        // what counts.
        await(() -> holds(Social.outgoing(), bob), "the relay to hold the request");

        // Signing back in as Bob shows the request on his side, where he accepts it.
        OnlineJobsTest.as("Bob");
        open(new SocialScreen(null));
        clickTip("Friend requests");
        waitFor("Ann");
        clickTip("Accept");
        await(() -> holds(Social.friends(), ann), "the relay to make them friends");
    }

    @Test
    void chatReplyBoxSendsIntoTheOthersThreadUntilTheyBlock() {
        String cyd = OnlineJobsTest.as("Cyd");
        String cal = OnlineJobsTest.as("Cal");
        // The list object is kept so the await can spot, by reference, when the relay's fetch has
        // replaced it.
        List<Chat.Message> none = Chat.messagesWith(cyd);
        open(new ChatScreen(null, cyd));
        await(() -> Chat.messagesWith(cyd) != none, "the relay's empty thread"); // fetched before the line is sent
        waitFor("Say hi!");
        mc.typeText("see you at the portal");
        mc.pressKey(GLFW.GLFW_KEY_ENTER);
        waitFor("see you at the portal");

        OnlineJobsTest.as("Cyd");
        open(new ChatScreen(null, cal));
        waitFor("see you at the portal");
        // Cyd blocks Cal from the chat screen's icon; Cal's later reply is then refused.
        clickTip("Block");
        await(() -> holds(Social.blocked(), cal), "the relay to hold the block");

        OnlineJobsTest.as("Cal");
        open(new ChatScreen(null, cyd));
        mc.typeText("hello?");
        mc.pressKey(GLFW.GLFW_KEY_ENTER);
        waitFor("You can't message this player"); // the relay's refusal locks the reply box
    }

    @Test
    void inboxShowsTheWelcomeAndReadsAndClearsLines() {
        String ida = OnlineJobsTest.as("Ida");
        OnlineJobsTest.as("Ivo");
        // Ivo's friend request is sent through Social.act directly, which puts a friend_request
        // line into Ida's inbox.
        Social.act("add", ida);
        OnlineJobsTest.as("Ida");
        open(new InboxScreen(null));
        waitFor("Let's Go"); // the welcome card
        waitFor("Ivo sent you a friend request");

        // Skip answers the welcome card; relayInbox then confirms the relay marked it read.
        click("Skip");
        relayInbox(lines -> lines.stream().anyMatch(l -> "welcome".equals(l.kind) && !l.unread()), "the welcome read");
        assertFalse(shows("Let's Go"), "the answered welcome card is hidden");
        click("Mark All Read");
        relayInbox(lines -> lines.stream().noneMatch(Inbox.Line::unread), "every line read");
        // Clear All only arms itself: the first click changes the button to "Click again to
        // clear", and the second click clears.
        click("Clear All");
        click("Click again to clear");
        waitFor("No notices. You're all caught up.");
        relayInbox(lines -> lines.stream().noneMatch(l -> "friend_request".equals(l.kind)), "the request dropped");
    }

    /** Asks the relay for the inbox until it reads as done (an answer to an older change can land last here). */
    private void relayInbox(Predicate<List<Inbox.Line>> done, String what) {
        await(() -> {
            // Each poll marks the inbox stale and refreshes it before testing the resulting lines.
            Inbox.stale();
            Inbox.refresh();
            return done.test(Inbox.lines());
        }, "the relay's inbox with " + what);
    }

    @Test
    void bioSavedInSettingsIsShownOnTheProfile() {
        String pia = OnlineJobsTest.as("Pia");
        open(new ProfileSettingsScreen(null));
        // The Bio field is found by its widget label and clicked 4 px inside its corner to focus
        // it before typing.
        GuiGraphicsExtractor.WidgetDraw bio = mc.renderFrame().widgets.stream()
                .filter(w -> w.label().equals("Bio")).findFirst().orElseThrow();
        mc.click(bio.x0() + 4, bio.y0() + 4);
        mc.typeText("Diamonds first.");
        click("Done");
        // Confirms the relay's copy through MojangAuth.knownProfile before another player, Pat,
        // views Pia's profile.
        await(() -> "Diamonds first.".equals(MojangAuth.knownProfile().bio), "the relay to save the bio");

        OnlineJobsTest.as("Pat");
        open(new ProfileScreen(null, pia));
        waitFor("Diamonds first.");
    }

    @Test
    void shopSellsForCoinsAndTheLockerWearsIt() {
        String sam = OnlineJobsTest.as("Sam");
        Wardrobe.stale();
        await(() -> { // this player's locker, not one kept from an earlier sign-in
            Wardrobe.refresh();
            return Wardrobe.known() && sam.equals(Profiles.normalise(Wardrobe.mine().locker().uuid));
        }, "the relay's locker");
        // The balance is read before buying; afterwards it only has to be lower, so no price is
        // assumed.
        int coins = MojangAuth.coins();
        open(new ShopScreen(null));
        click("Lorem Ipsum");
        hold("Hold to buy");
        waitFor("Owned");
        assertTrue(Wardrobe.owns("label.lorem_ipsum"));
        assertTrue(MojangAuth.coins() < coins, "the relay took the coins");

        open(new LockerScreen(null));
        // Opens the name label slot, then picks the bought label from it.
        click("Name Label");
        click("[LOREM IPSUM]");
        await(() -> "label.lorem_ipsum".equals(Wardrobe.inSlot("name_label")), "the relay to dress the name label");
    }

    @Test
    void achievementsAndBountiesShowTheRelaysEntries() {
        String abe = OnlineJobsTest.as("Abe");
        OnlineJobsTest.as("Ace");
        // Ace, signed in last, sends the first chat line to Abe.
        Chat.say(abe, "hello"); // the relay counts the first chat line as an achievement
        await(() -> Achievements.unclaimed() > 0, "the achievement");
        // The claim must add exactly 50 to this reading.
        int coins = MojangAuth.coins();
        await(() -> { // the relay's book for this player, not one kept from another
            Achievements.refresh();
            return Achievements.book() != null && Arrays.stream(Achievements.book().achievements)
                    .allMatch(a -> a.id.equals("chat") == Boolean.TRUE.equals(a.nodes[0].done));
        }, "the relay's book");
        open(new AchievementsScreen(null));
        waitFor("Chatter I");
        click("Claim");
        await(() -> MojangAuth.coins() == coins + 50, "the relay to pay the claim");

        open(new BountiesScreen(null));
        click("Secrets");
        waitFor("Easy Secrets");
        await(() -> shows("0/3 found") && !shows("0/6 found"), "the relay's three per tier, not the placeholder's six");
    }

    @Test
    void rankedResultTakesTheStandingThatComesAfterTheXp() {
        OnlineJobsTest.as("Eve");
        MojangAuth.Profile before = new MojangAuth.Profile(), after = new MojangAuth.Profile();
        // Both profiles share placement and rank and differ by 15 rating, matching the 15 later
        // passed to PostMatch.accept.
        before.placed = after.placed = true;
        before.rank = after.rank = "gold";
        before.rating = 1000;
        after.rating = 1015;
        Session.rememberMissedMatch("Eve", Difficulty.MEDIUM, true, "Rival", null, "Eve", 90, "", false, false, false, "late-standing");
        PostMatch.clear();
        try {
            PostMatch.acceptXp(500, 3, 40, 100, 40); // the XP is in before the screen starts; the standing is not
            open(new EndgameScreen("", true, false, before));
            waitFor("+40 XP");
            // With only the XP in, the standing change reads 0 until the relay's standing arrives.
            waitFor("0 Elo");
            PostMatch.accept(after, 15); // the relay's standing, late
            waitFor("+15 Elo");
        } finally {
            // Clearing PostMatch and the remembered match keeps this result from reaching later
            // jobs.
            PostMatch.clear();
            Session.forgetLastMatch();
        }
    }

    @Test
    void leaderboardListsTheRelaysRatingRows() {
        OnlineJobsTest.as("Leo");
        // Two sign-ins give the relay two rating rows; at least one must read 1000 points.
        OnlineJobsTest.as("Lea");
        open(new LeaderboardScreen(null));
        waitFor("Leo");
        waitFor("Lea");
        waitFor("1000 points");
    }

    @Test
    void queueScreensShowTheRelaysCountsAndLine() {
        OnlineJobsTest.as("Quin");
        open(new FindMatchScreen(null));
        waitFor("0 players searching");
        // clickText returns whether a matching text was clicked, so a missing button fails here.
        assertTrue(mc.clickText("Play"));
        waitFor("#1 in line");
        waitFor("1 player searching");
        open(new FindMatchScreen(null)); // leaving the screen leaves the line
        waitFor("0 players searching");

        open(new RankedScreen(null));
        waitFor("0 in queue");
        assertTrue(mc.clickText("Play")); // the versus card's
        waitFor("#1 in line");
        waitFor("1 in queue");
    }

    @Test
    void sessionScreenHostsARoomAndJoinsOneByCode() {
        OnlineJobsTest.as("Sid");
        // creating hosts a room; its code is drawn once the relay has assigned it.
        open(SessionScreen.creating(null));
        await(() -> !Session.roomCode().isEmpty(), "the room");
        waitFor(Session.roomCode());
        // A separate guest with no-op callbacks joins by the code, and the host screen then lists
        // it and shows 2 of 16 seats taken.
        SessionGuest guest = new SessionGuest(m -> {}, () -> {});
        try {
            guest.connect(Session.roomCode(), "Guest", () -> {}, e -> fail(e));
            waitFor("Guest");
            waitFor("2 / 16");
        } finally {
            guest.stop();
        }
        // Closing the screen and stopping the session frees the client before the roles are
        // reversed.
        mc.gui.setScreen(null);
        Session.stop();

        SessionHost host = new SessionHost(m -> {}, () -> {});
        try {
            CompletableFuture<String> code = new CompletableFuture<>();
            // The callbacks complete the future with the room code or with an AssertionError, and
            // TestHost.get waits on it.
            host.start(code::complete, e -> code.completeExceptionally(new AssertionError(e)));
            String room = TestHost.get(code);
            open(new FindMatchScreen(null));
            assertTrue(mc.clickText("Room code"));
            mc.typeText(room);
            assertTrue(mc.clickText("Join"));
            // Join replaces the screen at once, so this is asserted without waiting.
            assertInstanceOf(SessionScreen.class, mc.gui.screen());
            waitFor(room);
            await(() -> host.guestNames().contains(Session.localName()), "the host to seat us");
        } finally {
            host.stop();
        }
    }

    @Test
    void reportScreenSendsAPlayerReportAndShowsARefusal() {
        // Rae is signed in last, so reporting Rae is reporting oneself.
        String rex = OnlineJobsTest.as("Rex");
        String rae = OnlineJobsTest.as("Rae");
        open(ReportScreen.aboutPlayer(null, rae, "Rae"));
        click("Chat abuse");
        click("Send Report");
        waitFor("You can't report yourself."); // the relay's refusal

        open(ReportScreen.aboutPlayer(null, rex, "Rex"));
        click("Chat abuse");
        click("Send Report");
        waitFor("Report sent. Thank you.");
        // A successful report leaves a "report" line in the reporter's inbox.
        await(() -> Inbox.lines().stream().anyMatch(l -> "report".equals(l.kind)), "the relay's receipt");
    }

    @Test
    void collectionShowsOwnEntriesAndAPrivateOne() {
        String cob = OnlineJobsTest.as("Cob");
        // Cob's profile is saved with the collection hidden, and the await confirms the relay kept
        // it.
        Profiles.save(Map.of("shows", Map.of("collection", false)));
        await(() -> !Profiles.showsOf(MojangAuth.knownProfile()).collection, "Cob's collection to go private");
        OnlineJobsTest.as("Col");
        CollectionBook.stale(); // a fetch that failed as an earlier test's relay stopped holds retries back 30 s
        open(new CollectionScreen(null));
        waitFor("0/" + ItemTiers.collection().size() + " found"); // no finished run reaches the relay stand-in
        // Col opens Cob's collection, which must show the private notice instead of entries.
        open(new CollectionScreen(null, cob, "Cob"));
        waitFor("Cob keeps their collection private.");
    }
}
