package com.cyrilix.speedrun;

import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.game.DimensionPool;
import com.cyrilix.speedrun.game.RunHistory;
import com.cyrilix.speedrun.game.RunManager;
import com.cyrilix.speedrun.game.RunMode;
import com.cyrilix.speedrun.game.RunRecord;
import com.cyrilix.speedrun.game.WorldRule;
import com.cyrilix.speedrun.net.Payloads;
import com.cyrilix.speedrun.session.Session;
import host.IntegratedServer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import relay.Relay;

import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ServerJobsTest {

    private IntegratedServer server;

    @AfterEach
    void closeWorld() {
        // JUnit makes a new instance for each test, so server is null when a test never opened a
        // world.
        if (server != null) server.close();
        // Reset because the nether test sets the pool on the shared config.
        ConfigManager.get().dimensionPool = DimensionPool.ANY;
    }

    private void startRun() {
        // TOGGLE_RUN starts a run here, and the seed test delivers it again to stop one. tickUntil
        // fails after 2000 ticks.
        ServerPlayNetworking.deliver(server.player(), new Payloads.RunAction(Payloads.Action.TOGGLE_RUN));
        TestHost.tickUntil(server, RunManager::isRunning);
    }

    private String lastMessage() {
        var messages = server.player().messages;
        // The newest message the player received.
        return messages.get(messages.size() - 1).text().getString();
    }

    @Test
    void runStartedByPayloadIsWonWhenTheTargetIsGathered() {
        server = TestHost.open("won", 42L);
        startRun();
        ServerPlayer player = server.player();
        assertTrue(player.received.stream().anyMatch(p -> p instanceof Payloads.Reveal));
        // Giving the player the target item should end the run as a win.
        server.runCommand("/give " + RunManager.target().id());
        TestHost.tickUntil(server, () -> !RunManager.isRunning());

        assertEquals(RunRecord.Outcome.WON, RunHistory.newest().outcome);
        // "Racer" is the player name TestHost opens every world with.
        assertTrue(player.received.stream().anyMatch(p -> p instanceof Payloads.RunFinished f
                && f.outcome() == RunRecord.Outcome.WON && f.winnerName().equals("Racer")));
    }

    @Test
    void seedIsHiddenDuringARunAndShownOutsideOne() {
        server = TestHost.open("seeded", 777L);
        startRun();
        server.runCommand("/seed");
        // One tick runs between the command and reading its reply.
        server.tick();
        assertEquals("The seed is hidden.", lastMessage());

        ServerPlayNetworking.deliver(server.player(), new Payloads.RunAction(Payloads.Action.TOGGLE_RUN));
        TestHost.tickUntil(server, () -> !RunManager.isRunning());
        server.runCommand("/seed");
        server.tick();
        assertTrue(lastMessage().contains("777"), lastMessage());
    }

    @Test
    void historyIsSavedWithTheWorldAndSentToAJoiningPlayer() {
        server = TestHost.open("history", 5L);
        startRun();
        ServerPlayNetworking.deliver(server.player(), new Payloads.RunAction(Payloads.Action.FORFEIT));
        TestHost.tickUntil(server, () -> !RunManager.isRunning());
        String item = RunHistory.newest().itemId;
        // Closing the world writes the history file into the world's root folder.
        server.close();
        assertTrue(Files.exists(server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                .resolve("cyrilix_speedrun_history.json")));

        // Reopening the same world makes the player join again, and the History payload sent then
        // must start with the forfeited run.
        server = TestHost.open("history", 5L);
        Payloads.History sent = (Payloads.History) server.player().received.stream()
                .filter(p -> p instanceof Payloads.History).findFirst().orElseThrow();
        assertEquals(item, sent.entries().get(0).itemId());
        assertEquals(RunRecord.Outcome.LOST, sent.entries().get(0).outcome());
    }

    @Test
    void aRunQuitMidwayKeepsItsCentisInTheWorldsHistory() {
        server = TestHost.open("quit", 6L);
        startRun();
        // Past the start's clock hold, at a time between whole seconds.
        TestHost.tickUntil(server, () -> RunManager.elapsedCentis() % 100 >= 10 && RunManager.elapsedCentis() % 100 <= 80);
        server.close();
        // Read after closing, so it is the time RunManager holds once the world is shut.
        int kept = RunManager.elapsedCentis();

        server = TestHost.open("quit", 6L);
        assertEquals("quit the run", RunHistory.newest().detail);
        assertEquals(kept, RunHistory.newest().centis);
    }

    @Test
    void netherOnlyRunSendsAPlayerWhoReachesTheOverworldBack() {
        // Set before the world opens so the run starts under the nether pool.
        ConfigManager.get().dimensionPool = DimensionPool.NETHER;
        server = TestHost.open("nether", 9L);
        startRun();
        ServerPlayer player = server.player();
        assertEquals(Level.NETHER, player.level().dimension());

        // The teleport reaches the overworld directly, and a single tick is expected to send the
        // player back to the nether.
        player.teleportTo(server.overworld(), 0, 70, 0, Set.of(), 0, 0, false);
        assertEquals(Level.OVERWORLD, player.level().dimension());
        server.tick();
        assertEquals(Level.NETHER, player.level().dimension());
        // && binds tighter than ||, so this matches an overlay containing no_way_back, or any
        // message containing "back you go".
        assertTrue(player.messages.stream().anyMatch(m -> m.overlay()
                && m.text().getString().contains("no_way_back") || m.text().getString().contains("back you go")));
    }

    @Test
    void hardcoreDeathInAPrivateLobbyLosesTheRun() throws Exception {
        // Port 0 lets the relay take a free port, which relay.port() then reports.
        Relay relay = Relay.start(0);
        String url = ConfigManager.get().relayUrl;
        Map<String, Boolean> rules = ConfigManager.get().worldRules;
        // put returns the previous value, or null if there was none, so the finally block can
        // restore the map exactly.
        Boolean was = rules.put(WorldRule.HARDCORE.key(), true);
        try {
            ConfigManager.get().relayUrl = "http://127.0.0.1:" + relay.port();
            CompletableFuture<String> room = new CompletableFuture<>();
            // The room code or the failure completes the future, and get waits at most 10 seconds
            // for it.
            Session.startHosting(room::complete, e -> room.completeExceptionally(new AssertionError(e)));
            room.get(10, TimeUnit.SECONDS);
            assertEquals(RunMode.PRIVATE, RunMode.current());

            server = TestHost.open("hardcore", 3L);
            startRun();
            // With hardcore on in a private lobby, death must end the run as lost with the detail
            // "died".
            server.player().kill();
            TestHost.tickUntil(server, () -> !RunManager.isRunning());
            assertEquals(RunRecord.Outcome.LOST, RunHistory.newest().outcome);
            assertEquals("died", RunHistory.newest().detail);
        } finally {
            // The session is stopped before the relay URL is restored and the relay shut down.
            Session.stop();
            if (was == null) rules.remove(WorldRule.HARDCORE.key()); else rules.put(WorldRule.HARDCORE.key(), was);
            ConfigManager.get().relayUrl = url;
            relay.stop();
        }
    }
}
