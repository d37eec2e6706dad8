/*
 * Drives the loading phase of a hosted race through a per-frame tick. begin opens the loading
 * takeover, keeps hold of the connect screen it covers and resets the ready state. tick then
 * handles due join retries and ticks the hidden connect screen until a connection exists. It sends
 * ready once the ground in the race world has stayed loaded. When the takeover releases, after go
 * from the server, the registered callback starts the race. tick stops doing anything once the
 * takeover is no longer armed.
 */
package com.cyrilix.speedrun.client;

import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.client.screen.MatchLoadingScreen;
import com.cyrilix.speedrun.session.Session;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Keeps the loading screen up while a hosted race world loads, tells
 * the server once the ground around the player is loaded, and starts
 * the race when the server says go. */
public final class HostedLoading {

    /** Largest chunk radius around the player that must be loaded. */
    private static final int READY_RADIUS = 6;
    private static final long SETTLE_MS = 500; // ground must stay loaded this long
    /** Dimension path prefix of race worlds. */
    private static final String RACE_WORLD_PREFIX = "race_";
    /**
     * True from begin until tick finds the takeover disarmed.
     */
    private static boolean active = false;
    /** The connect screen ticked behind the loading screen, if any. */
    private static ConnectScreen connecting = null;
    /** Whether ready was sent to the server. */
    private static boolean readySent = false;
    /**
     * Epoch milliseconds since which the ground has been seen loaded; zero means not yet or lost
     * again.
     */
    private static long allHereSince = 0L;

    private HostedLoading() {}

    /** Opens the solo loading screen. */
    public static void begin(Minecraft minecraft, Screen menu) {
        begin(minecraft, menu, LoadingTakeover.Kind.SOLO);
    }

    public static void begin(Minecraft minecraft, Screen menu, LoadingTakeover.Kind kind) {
        Screen current = minecraft.gui.screen();
        // If join has just opened a connect screen, it is kept here so tick can keep it ticking
        // once the loading screen covers it.
        connecting = current instanceof ConnectScreen
            ? (ConnectScreen) current : null;
        active = true;
        // Reset on every begin, so each match sends ready again.
        readySent = false;
        allHereSince = 0L;
        LoadingTakeover.open(kind, menu);
        // Only race kinds show a roster of racers; the solo screen has none.
        if (kind != LoadingTakeover.Kind.SOLO) LoadingTakeover.setRoster(Session.racers());
        // The race starts once the loading screen lets go.
        LoadingTakeover.whenReleased(() -> {
            Session.hostedRacing();
            Network.started();
        });
    }

    /** Stops ticking the current connect screen. */
    static void forgetConnection() {
        connecting = null;
    }

    public static boolean isActive() {
        return active;
    }

    /** The race server started the race. */
    public static void go() {
        // A go that arrives when no hosted load is running is ignored.
        if (!active) return;
        CyrilixSpeedrun.LOGGER.info("Race server started the race");
        LoadingTakeover.go();
    }

    public static void tick(Minecraft minecraft) {
        if (!active) return;
        // Once the takeover has let go or closed, the loading state ends and no more ticking
        // happens.
        if (!LoadingTakeover.isArmed()) {
            active = false;
            connecting = null;
            return;
        }
        // A scheduled join retry: connect again, tick its connect screen
        // and keep the loading screen on top.
        if (HostedConnect.retryDue(System.currentTimeMillis())) {
            // reconnect opens a new connect screen, which is kept and then covered again by the
            // loading screen.
            HostedConnect.reconnect(minecraft);
            Screen opened = minecraft.gui.screen();
            connecting = opened instanceof ConnectScreen
                ? (ConnectScreen) opened : null;
            minecraft.gui.setScreen(new MatchLoadingScreen());
        }
        // The connect screen is hidden, so it is ticked here until connected.
        if (connecting != null) {
            // Once the client has a connection, the connect screen is no longer ticked.
            if (minecraft.getConnection() != null) connecting = null;
            else connecting.tick();
        }
        // Ready is sent once the ground around the player in the race
        // world has stayed loaded for SETTLE_MS.
        if (!readySent && inRaceWorld(minecraft)) {
            // Any missing chunk restarts the settle wait from zero.
            if (!groundAround(minecraft)) {
                allHereSince = 0;
            } else {
                long now = System.currentTimeMillis();
                // Example: if the ground is first seen loaded at 1000, ready is sent on the first
                // tick at or after 1500 during which it is still loaded.
                if (allHereSince == 0L) allHereSince = now;
                else if (now - allHereSince >= SETTLE_MS) {
                    // Set before sending, so ready is sent only once per begin.
                    readySent = true;
                    Network.ready();
                    CyrilixSpeedrun.LOGGER.info("Race world loaded");
                }
            }
        }
    }

    /** Whether the player is in a race world. */
    public static boolean inRaceWorld(Minecraft minecraft) {
        ClientLevel level = minecraft.level;
        return level != null && minecraft.player != null
            && level.dimension().identifier().getPath().startsWith(RACE_WORLD_PREFIX);
    }

    /** Whether every chunk in the square around the player is fully loaded. */
    private static boolean groundAround(Minecraft minecraft) {
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        if (level == null || player == null) return false;
        // Render distance minus one, kept between 1 and READY_RADIUS.
        int radius = Math.max(
            1, Math.min(READY_RADIUS, minecraft.options.getEffectiveRenderDistance() - 1));
        ChunkPos centre = player.chunkPosition();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // With the last argument false, getChunk does not load the chunk; null means it is
                // not present at full status.
                if (level.getChunkSource()
                        .getChunk(centre.x() + dx, centre.z() + dz, ChunkStatus.FULL, false) == null) {
                    return false;
                }
            }
        }
        return true;
    }
}
