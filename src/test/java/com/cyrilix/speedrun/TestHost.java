package com.cyrilix.speedrun;

import host.IntegratedServer;

import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/** Starts the mod once per test JVM, as the launcher does, and opens worlds on the integrated-server stand-in. */
final class TestHost {

    static final UUID PLAYER_ID = UUID.nameUUIDFromBytes("Racer".getBytes());
    private static boolean started;
    private static boolean clientStarted;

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
    static synchronized net.minecraft.client.Minecraft startClient() {
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (clientStarted) return mc;
        clientStarted = true;
        if (mc.user == null) mc.user = new net.minecraft.client.User("Racer", PLAYER_ID, "token-Racer");
        start();
        com.cyrilix.speedrun.config.ConfigManager.get().relayUrl = "http://127.0.0.1:1";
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
}
