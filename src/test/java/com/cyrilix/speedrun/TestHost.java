package com.cyrilix.speedrun;

import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.p2p.Hub;
import com.cyrilix.speedrun.p2p.MojangAuth;
import host.IntegratedServer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import relay.Relay;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/** Starts the mod once per test JVM, as the launcher does, and opens worlds on the integrated-server stand-in. */
final class TestHost {

    static final UUID PLAYER_ID = UUID.nameUUIDFromBytes("Racer".getBytes());
    private static boolean started;
    private static boolean clientStarted;
    private static String savedUrl;
    private static User savedUser;

    private TestHost() {}

    static synchronized void start() {
        if (started) return;
        started = true;
        new CyrilixSpeedrun().onInitialize();
        try {
            host.Launcher.loadLanguage("cyrilix_speedrun");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the client once per JVM as the launcher does, up to the title screen (signed in as Racer; offline: the relay URL refuses). */
    static synchronized Minecraft startClient() {
        var mc = Minecraft.getInstance();
        if (clientStarted) return mc;
        clientStarted = true;
        if (mc.user == null) mc.user = new User("Racer", PLAYER_ID, "token-Racer");
        start();
        ConfigManager.get().relayUrl = "http://127.0.0.1:1";
        new com.cyrilix.speedrun.client.CyrilixSpeedrunClient().onInitializeClient();
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(mc);
        mc.gui.setScreen(null);
        return mc;
    }

    static IntegratedServer open(String world, long seed) {
        start();
        return IntegratedServer.open(Path.of("saves", world), seed, "Racer", PLAYER_ID);
    }

    static void tickUntil(IntegratedServer server, BooleanSupplier done) {
        for (int i = 0; i < 2000; i++) {
            server.tick();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached in 2000 ticks");
    }

    /** Points the mod at relay (a stand-in started on loopback) until offline(relay); returns it. */
    static Relay online(Relay relay) {
        savedUrl = ConfigManager.get().relayUrl;
        savedUser = Minecraft.getInstance().user;
        ConfigManager.get().relayUrl = "http://127.0.0.1:" + relay.port();
        return relay;
    }

    /** Signs out, puts back the relay URL and user that online(relay) found, and stops relay. */
    static void offline(Relay relay) {
        signOut();
        Minecraft.getInstance().user = savedUser;
        ConfigManager.get().relayUrl = savedUrl;
        relay.stop();
    }

    static void signOut() {
        Hub.close();
        MojangAuth.forget();
        MojangAuth.retryNow();
    }

    /** Signs the mod in as a Minecraft user; completes with the Identity, or with the failure sentence. */
    static CompletableFuture<Object> signIn(String name) {
        signOut();
        Minecraft.getInstance().user = new User(name, UUID.nameUUIDFromBytes(name.getBytes()), "access-" + name);
        CompletableFuture<Object> done = new CompletableFuture<>();
        MojangAuth.signIn(done::complete, done::complete);
        return done;
    }

    /** Signs in as name; returns the uuid the relay gave. */
    static String signedIn(String name) {
        Object result = get(signIn(name));
        if (!(result instanceof MojangAuth.Identity id)) return fail("sign-in failed: " + result);
        return id.uuid;
    }

    static <T> T get(CompletableFuture<T> future) {
        try {
            return future.get(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            return fail(e.getCause() != null ? e.getCause() : e);
        }
    }

    /** Ticks and draws the client until done holds (at most 10 s). */
    static void await(BooleanSupplier done, String what) {
        Minecraft mc = Minecraft.getInstance();
        poll(10_000, () -> {
            mc.runTick();
            mc.renderFrame();
        }, done, what);
    }

    /** Runs step every 20 ms until done holds; fails after ms. */
    static void poll(long ms, Runnable step, BooleanSupplier done, String what) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            step.run();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
