/*
 * Drives one started game client against the mod's host side to check what the client start wires
 * up: the title-screen swap, run state reaching the HUD and the result screen, the ready-check
 * layout, the after-run setting in a private lobby, and hub lines raising notices. restore runs
 * after each test: it leaves any world, clears the screen and, only if the test called online(),
 * stops the session and takes the relay offline. Online tests call online() and then
 * OnlineJobsTest.as, so the hub link is up before a room is made. Config, match logs and notices
 * are global, so each test puts back what it changed in a finally block.
 */
package com.cyrilix.speedrun;

import com.cyrilix.speedrun.client.ClientState;
import com.cyrilix.speedrun.client.LoadingTakeover;
import com.cyrilix.speedrun.client.Network;
import com.cyrilix.speedrun.client.hud.ItemRoll;
import com.cyrilix.speedrun.client.hud.Notices;
import com.cyrilix.speedrun.client.screen.CyrilixTitleScreen;
import com.cyrilix.speedrun.client.screen.ReadyScreen;
import com.cyrilix.speedrun.client.screen.SessionScreen;
import com.cyrilix.speedrun.client.screen.SpeedrunScreen;
import com.cyrilix.speedrun.client.screen.VictoryScreen;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.config.ModConfig;
import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.game.ItemTiers;
import com.cyrilix.speedrun.game.MatchLogs;
import com.cyrilix.speedrun.game.Time;
import com.cyrilix.speedrun.session.Session;
import com.cyrilix.speedrun.session.SessionGuest;
import com.cyrilix.speedrun.session.SessionMessage;
import host.ClientWorlds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.sounds.SoundEvents;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import relay.Relay;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import static com.cyrilix.speedrun.TestHost.await;
import static org.junit.jupiter.api.Assertions.*;

/** What the client start joins to the host: receivers, keys, session and hub sinks, the title-screen swap. */
class ClientStartTest {

    /**
     * Taken from TestHost.startClient when each test instance is built; every test drives it
     * through screens, key presses, ticks and rendered frames.
     */
    private final Minecraft mc = TestHost.startClient();
    /**
     * Set only by online(); while it is null, restore skips the session and relay teardown.
     */
    private Relay relay;
    /**
     * Wall-clock millis of the last START sent by winPrivateRace; under JUnit's default per-method
     * lifecycle it is 0 in each test, so the first cooldown wait passes at once.
     */
    private long lastStart;

    @AfterEach
    void restore() {
        // Leaving the world here keeps a test's loaded world from reaching the next test.
        if (mc.level != null) mc.disconnect(null, false);
        mc.gui.setScreen(null);
        // Offline tests end here, with no session or relay to tear down.
        if (relay == null) return;
        Session.stop();
        TestHost.offline(relay);
    }

    private void online() {
        // The result of TestHost.online is kept so restore can hand this relay back to
        // TestHost.offline.
        relay = TestHost.online(Relay.start(0));
    }

    @Test
    void titleScreenReplacesTheVanillaOneUnlessThePlayerPicksVanillaAndComesBack() {
        // The plain vanilla screen is set, and the next line expects the client to have shown
        // CyrilixTitleScreen instead.
        mc.gui.setScreen(new TitleScreen());
        assertInstanceOf(CyrilixTitleScreen.class, mc.gui.screen());
        // The finally block restores the mod's menu even if an assertion fails, so later tests
        // that open a TitleScreen get CyrilixTitleScreen again.
        try {
            assertTrue(mc.clickText("Minecraft Menu"));
            // The exact class is compared rather than using assertInstanceOf, so only the plain
            // vanilla screen passes.
            assertEquals(TitleScreen.class, mc.gui.screen().getClass());
            assertTrue(mc.clickText("Cyrilix Menu"), "the vanilla menu's way back");
            assertInstanceOf(CyrilixTitleScreen.class, mc.gui.screen());
        } finally {
            CyrilixTitleScreen.showCyrilix(mc);
        }
    }

    @Test
    void runStateFromTheServerReachesTheHudAndItsFinishTheResultScreen() {
        // Ids of the match logs that exist before the run, so the finally block removes only the
        // logs this test added.
        List<String> logged = MatchLogs.all().stream().map(l -> l.id).toList();
        ClientWorlds.open(mc, "Client Start", null, null);
        try {
            // The key is read on a tick, so runTick must run before the screen is checked.
            mc.pressKey(GLFW.GLFW_KEY_G);
            mc.runTick();
            assertInstanceOf(SpeedrunScreen.class, mc.gui.screen());
            mc.pressKey(GLFW.GLFW_KEY_ESCAPE);
            // The toggle goes to the integrated server, and the await waits for its state to come
            // back: running, the item roll no longer hiding the target, and a clock past zero so
            // its text can be found.
            Network.toggleRun();
            await(() -> ClientState.isRunning() && !ItemRoll.isConcealing() && ClientState.elapsedCentis() > 0, "the run's state");
            // The target name and the formatted clock are both looked up in the text of this one
            // recorded frame.
            GuiGraphicsExtractor hud = mc.renderFrame();
            assertNotNull(hud.find(ItemTiers.byId(ClientState.targetId()).displayName().getString()), "the HUD names the target");
            assertNotNull(hud.find(Time.formatPrecise(ClientState.elapsedCentis())), "the HUD shows the clock");

            ((host.IntegratedServer) mc.singleplayerServer).runCommand("/give " + ClientState.targetId());
            // Giving the target item by a server command must end the run and open VictoryScreen.
            await(() -> mc.gui.screen() instanceof VictoryScreen, "the result screen");
            assertFalse(ClientState.isRunning());
            assertNotNull(mc.renderFrame().find("Found It!"));
        } finally {
            // Keeps only ids absent from the earlier snapshot, so older logs survive.
            MatchLogs.all().stream().map(l -> l.id).filter(id -> !logged.contains(id)).forEach(MatchLogs::remove);
        }
    }

    @Test
    void readyCheckFromTheHostOpensTheReadyScreenAndMakesRoomForARacerWhoJoinsDuringIt() {
        online();
        OnlineJobsTest.as("Ann");
        // Opening the create screen makes the room, and the await holds until its code is known.
        mc.gui.setScreen(SessionScreen.creating(null));
        await(() -> !Session.roomCode().isEmpty(), "the room");
        SessionGuest guest = new SessionGuest(m -> {}, () -> {});
        SessionGuest third = new SessionGuest(m -> {}, () -> {});
        try {
            guest.connect(Session.roomCode(), "Guest", () -> {}, e -> fail(e));
            // Two seats means the host plus this guest.
            await(() -> Session.racers().size() == 2, "the guest to be seated");
            // Start Race begins the ready check, and the host then shows ReadyScreen.
            assertTrue(mc.clickText("Start Race"));
            await(() -> mc.gui.screen() instanceof ReadyScreen, "the ready screen");
            third.connect(Session.roomCode(), "Third", () -> {}, e -> fail(e));
            // The third racer joins while the ready check is open, so the screen must make room
            // for a row it did not start with.
            await(() -> Session.racers().size() == 3, "the third racer to be seated");
            // One tick lets the screen take in the new roster before the frame is drawn.
            mc.runTick();
            GuiGraphicsExtractor frame = mc.renderFrame();
            // The status line sits at least one row step below the last racer's row.
            int row = frame.find("Third").y() - frame.find("Guest").y();
            // For example, with Guest drawn at y 40 and Third at y 52, the row step is 12, so
            // "Waiting for" must be drawn at y 64 or lower.
            assertTrue(frame.find("Waiting for").y() - frame.find("Third").y() >= row, "the new row clears the status line");
        } finally {
            // Both guests are stopped even after a failure; restore then stops the session.
            guest.stop();
            third.stop();
        }
    }

    @Test
    void afterARunInAPrivateLobbyFollowsTheHostsSetting() {
        online();
        OnlineJobsTest.as("Ann");
        // The host's setting is saved and restored in finally, since ConfigManager.get() is shared
        // by later tests.
        ModConfig.AfterRun was = ConfigManager.get().afterRun;
        // A concurrent queue, since the test thread polls it while the guest's handler adds
        // messages to it.
        Queue<SessionMessage> heard = new ConcurrentLinkedQueue<>();
        SessionGuest guest = new SessionGuest(heard::add, () -> {});
        try {
            mc.gui.setScreen(SessionScreen.creating(null));
            await(() -> !Session.roomCode().isEmpty(), "the room");
            guest.connect(Session.roomCode(), "Guest", () -> {}, e -> fail(e));
            await(() -> Session.racers().size() == 2, "the guest to be seated");

            // Auto Reset: the host's win is followed by its ready check, on both games.
            ConfigManager.get().afterRun = ModConfig.AfterRun.AUTO_RESET;
            winPrivateRace(guest, heard);
            // Auto Reset must show both the host's ReadyScreen and a READY_CHECK heard by the
            // guest; heard was cleared at the start of winPrivateRace, so an older READY_CHECK
            // cannot count.
            await(() -> mc.gui.screen() instanceof ReadyScreen
                    && heard.stream().anyMatch(m -> m.type == SessionMessage.Type.READY_CHECK), "the ready check");

            // Do Nothing: the win's cue plays, but the host stays in the world with no result screen.
            ConfigManager.get().afterRun = ModConfig.AfterRun.NOTHING;
            // Sounds played so far; the check below skips them, so only sounds from the second win
            // count.
            int played = mc.getSoundManager().played().size();
            winPrivateRace(guest, heard);
            // Twenty ticks give a result screen time to open, and none must appear.
            for (int i = 0; i < 20; i++) mc.runTick();
            assertNull(mc.gui.screen());
            assertTrue(mc.getSoundManager().played().stream().skip(played)
                    .anyMatch(s -> s.getIdentifier().equals(SoundEvents.PLAYER_LEVELUP.location())), "the win's cue");
        } finally {
            ConfigManager.get().afterRun = was;
            guest.stop();
        }
    }

    /** The host starts a race with the guest (no intro), wins it by /give and waits for the match's end. */
    private void winPrivateRace(SessionGuest guest, Queue<SessionMessage> heard) {
        // The host acts on one START in 5 s.
        await(() -> System.currentTimeMillis() > lastStart + 5_000, "the start cooldown");
        // Stamped right after the wait passes; for example, a second race 2 s after the first
        // waits about 3 s more.
        lastStart = System.currentTimeMillis();
        // Cleared so that a START or READY_CHECK from an earlier round cannot satisfy this round's
        // waits.
        heard.clear();
        // Made before broadcastStart, so it is already in place when the race begins.
        LoadingTakeover.suppressNext();
        Session.broadcastStart(1L, 2L, Difficulty.EASY, false);
        await(() -> heard.stream().anyMatch(m -> m.type == SessionMessage.Type.START), "the guest's START");
        // The guest's READY is what lets the host's race run, which the next await waits for.
        guest.send(SessionMessage.of(SessionMessage.Type.READY, "Guest"));
        await(() -> ClientState.isRunning() && !ItemRoll.isConcealing(), "the race");
        ((host.IntegratedServer) mc.singleplayerServer).runCommand("/give " + ClientState.targetId());
        // The win by /give is not enough on its own; the test waits until the session has decided
        // the match.
        await(Session::isMatchDecided, "the match's end");
    }

    @Test
    void chatAndInboxLinesFromTheHubRaiseNotices() throws Exception {
        online();
        // The uuid returned is the address the peer's chat line and friend request are sent to.
        String ann = OnlineJobsTest.as("Ann");
        // Over a vanilla screen no card is drawn, so none queued by earlier tests takes its turn while we wait.
        mc.gui.setScreen(new OptionsScreen(null, mc.options));
        // Any later change of the stamp shows that a notice was raised.
        long before = Notices.stamp();
        // Bob, another player, signs in to the relay and writes to Ann; the hub pushes the line to her.
        OnlineJobsTest.Peer bob = new OnlineJobsTest.Peer("Bob");
        try {
            // The line is sent with the peer's token to the signed-in uuid; the hub then pushes it
            // to the mod.
            bob.post("/chat/send", "{\"token\":\"" + bob.token + "\",\"uuid\":\"" + ann + "\",\"body\":\"race me at noon\"}");
            await(() -> Notices.stamp() != before, "the notice to be raised");
            // A friend request lands in Ann's inbox, which the hub pushes: a new unread line raises a card too.
            await(com.cyrilix.speedrun.p2p.Inbox::known, "the inbox to be known");
            // Taken after the chat notice and after the inbox is known, so only the friend
            // request's notice can change it.
            long seen = Notices.stamp();
            bob.post("/social/act", "{\"token\":\"" + bob.token + "\",\"action\":\"add\",\"uuid\":\"" + ann + "\"}");
            await(() -> Notices.stamp() != seen, "the inbox notice to be raised");
        } finally {
            // Dismisses the notices from the peer's uuid so their cards do not show in later
            // tests.
            Notices.dismiss(bob.uuid);
        }
    }
}
