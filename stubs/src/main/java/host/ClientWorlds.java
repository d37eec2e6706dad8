// Stand-in host: opens and leaves single-player worlds on the client. A world runs on host.IntegratedServer in its
// own "Server thread" (20 ticks a second); the client joins it through an in-process play connection: clientbound
// payloads reach ClientPlayNetworking's receivers, and each client tick the server player's state comes over as the
// play packets a server would send (position, dimension, health, death, inventory, game mode).
package host;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.CommonListenerCookie;
import net.minecraft.client.multiplayer.LevelLoadTracker;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.telemetry.TelemetryEventSender;
import net.minecraft.client.telemetry.WorldSessionTelemetryManager;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket;
import net.minecraft.network.protocol.game.CommonPlayerSpawnInfo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.ServerLinks;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.WorldOptions;

public final class ClientWorlds {
    private static final String LEVEL_DAT = "level.dat";
    private static volatile IntegratedServer server;
    private static ScheduledExecutorService serverThread;

    private ClientWorlds() {}

    // The server side of the user's player while a world is open, else null.
    public static ServerPlayer serverPlayer() {
        IntegratedServer running = server;
        return running == null ? null : running.player();
    }

    // Opens the world folder levelId under the saves folder: a new world (settings and options given) writes its
    // level.dat first; an existing one reads it back. Leaves any world that is open.
    public static void open(Minecraft mc, String levelId, LevelSettings settings, WorldOptions options) {
        close(mc);
        Path dir = mc.getLevelSource().getBaseDir().resolve(levelId);
        if (settings == null && !Files.exists(dir.resolve(LEVEL_DAT))) {
            settings = new LevelSettings(levelId, GameType.SURVIVAL, new LevelSettings.DifficultySettings(Difficulty.NORMAL, false, false), true, null);
        }
        // Unlike the game's NBT level.dat, this stub's level.dat is a plain Java properties text
        // file holding only seed, game type, difficulty, lock and allowCommands.
        Properties saved = settings != null ? save(dir, settings, options) : load(dir);
        long seed = Long.parseLong(saved.getProperty("seed"));
        User user = mc.getUser();
        // Clientbound payloads are handed straight to the client's receivers in the same process;
        // no network channel is involved, unlike Fabric's real networking.
        ServerPlayNetworking.clientSink = ClientPlayNetworking::receive;
        serverThread = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
        IntegratedServer started;
        try {
            started = serverThread.submit(() -> IntegratedServer.open(dir, seed, user.getName(), user.getProfileId(), s -> {
                s.setDifficulty(Difficulty.byName(saved.getProperty("difficulty")), true);
                s.setDifficultyLocked(Boolean.parseBoolean(saved.getProperty("locked")));
                s.getWorldData().setAllowCommands(Boolean.parseBoolean(saved.getProperty("allowCommands")));
                GameType mode = GameType.valueOf(saved.getProperty("gameType"));
                s.getWorldData().setGameType(mode);
                s.player().setGameMode(mode);
            })).get();
        } catch (InterruptedException | ExecutionException e) {
            serverThread.shutdownNow();
            ServerPlayNetworking.clientSink = null;
            throw new IllegalStateException("Could not open world " + levelId, e);
        }
        server = started;
        // scheduleAtFixedRate suppresses all later runs once a task throws, so the catch keeps the
        // server ticking; the real server instead crashes on a failed tick.
        serverThread.scheduleAtFixedRate(() -> {
            try {
                started.tick();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
        mc.singleplayerServer = started;
        GameProfile profile = new GameProfile(user.getProfileId(), user.getName());
        ClientPacketListener connection = new ClientPacketListener(mc, new Connection(PacketFlow.CLIENTBOUND), new CommonListenerCookie(
                new LevelLoadTracker(), profile, new WorldSessionTelemetryManager(TelemetryEventSender.DISABLED, settings != null, null, null, UUID.randomUUID()),
                new RegistryAccess(), FeatureFlags.DEFAULT_FLAGS, "vanilla", null, null, new HashMap<>(), null, Map.of(), ServerLinks.EMPTY,
                new HashMap<>(), false));
        ServerPlayer player = started.player();
        connection.apply(new ClientboundLoginPacket(player.getId(), false, Set.of(Level.OVERWORLD, Level.NETHER, Level.END), 1,
                mc.options.getEffectiveRenderDistance(), mc.options.getEffectiveRenderDistance(), false, true, false, spawnInfo(player), false, false));
        tick(mc);
        mc.gui.setScreen(null);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, ClientPlayNetworking::send, mc);
    }

    // Each client tick: the level's entities tick; while a world is open, the server player's state reaches the
    // client as play packets, and the keys held reach the local player.
    public static void tick(Minecraft mc) {
        if (mc.level != null) mc.level.tickEntities();
        ServerPlayer from = serverPlayer();
        ClientPacketListener connection = mc.getConnection();
        LocalPlayer to = mc.player;
        if (from == null || connection == null || to == null) return;
        if (!from.level().dimension().equals(mc.level.dimension())) connection.apply(new ClientboundRespawnPacket(spawnInfo(from), (byte) 0));
        if (mc.gameMode.getPlayerMode() != from.gameMode()) {
            connection.apply(new ClientboundGameEventPacket(ClientboundGameEventPacket.CHANGE_GAME_MODE, from.gameMode().ordinal()));
        }
        // A position packet goes every tick whether or not the player moved, while a real server
        // sends one only to correct or teleport the player.
        connection.apply(new ClientboundPlayerPositionPacket(from.getId(),
                new PositionMoveRotation(from.position(), from.getDeltaMovement(), from.getYRot(), from.getXRot())));
        boolean wasAlive = to.isAlive();
        connection.apply(new ClientboundSetHealthPacket(from.getHealth(), from.getFoodData().getFoodLevel(), from.getFoodData().getSaturationLevel()));
        if (wasAlive && from.isDeadOrDying()) {
            connection.apply(new ClientboundPlayerCombatKillPacket(to.getId(), Component.literal(from.getName().getString() + " died")));
        }
        Inventory theirs = from.getInventory(), mine = to.getInventory();
        for (int slot = 0; slot < theirs.getContainerSize(); slot++) {
            ItemStack stack = theirs.getItem(slot);
            if (!ItemStack.matches(stack, mine.getItem(slot))) connection.apply(new ClientboundSetPlayerInventoryPacket(slot, stack.copy()));
        }
        if (theirs.getSelectedSlot() != mine.getSelectedSlot()) connection.apply(new ClientboundSetHeldSlotPacket(theirs.getSelectedSlot()));
        to.input.tick();
        to.setShiftKeyDown(to.input.keyPresses.shift());
    }

    // The client asks to respawn: the server brings the dead player back at its next tick.
    public static void respawn() {
        IntegratedServer running = server;
        if (running != null) running.execute(() -> {
            // The real client asks through a client command packet; here the server's task queue
            // is called directly.
            if (running.player().isDeadOrDying()) running.getPlayerList().respawn(running.player());
        });
    }

    // Leaves the level the client is in: DISCONNECT fires; a single-player world's server stops (its STOPPING event on
    // its own thread); the client forgets the level, player and connection.
    public static void close(Minecraft mc) {
        if (mc.connection != null) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.connection, mc);
        IntegratedServer running = server;
        if (running != null) {
            try {
                serverThread.submit(running::close).get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
            serverThread.shutdownNow();
            ServerPlayNetworking.clientSink = null;
            server = null;
        }
        mc.singleplayerServer = null;
        mc.connection = null;
        mc.level = null;
        mc.player = null;
        mc.gameMode = null;
        mc.setCameraEntity(null);
    }

    private static CommonPlayerSpawnInfo spawnInfo(ServerPlayer player) {
        ResourceKey<Level> dimension = player.level().dimension();
        ResourceKey<DimensionType> type = dimension.equals(Level.NETHER) ? BuiltinDimensionTypes.NETHER
                : dimension.equals(Level.END) ? BuiltinDimensionTypes.END : BuiltinDimensionTypes.OVERWORLD;
        return new CommonPlayerSpawnInfo(new Holder.Reference<>(type, new DimensionType()), dimension, player.level().getSeed(),
                player.gameMode(), Optional.empty(), false, false, Optional.empty(), 0, 63);
    }

    private static Properties save(Path dir, LevelSettings settings, WorldOptions options) {
        Properties saved = new Properties();
        saved.setProperty("seed", Long.toString((options != null ? options : WorldOptions.defaultWithRandomSeed()).seed()));
        saved.setProperty("gameType", settings.gameType().name());
        saved.setProperty("difficulty", settings.difficultySettings().difficulty().getSerializedName());
        saved.setProperty("locked", Boolean.toString(settings.difficultySettings().locked()));
        saved.setProperty("allowCommands", Boolean.toString(settings.allowCommands()));
        try {
            Files.createDirectories(dir);
            try (Writer out = Files.newBufferedWriter(dir.resolve(LEVEL_DAT))) {
                saved.store(out, settings.levelName());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return saved;
    }

    private static Properties load(Path dir) {
        Properties saved = new Properties();
        try (Reader in = Files.newBufferedReader(dir.resolve(LEVEL_DAT))) {
            saved.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return saved;
    }
}
