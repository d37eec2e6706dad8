// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: levels, rules, world data, players, commands and a task queue.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final GameRules gameRules = new GameRules();
    private final WorldData worldData = new WorldData(true);
    private final PlayerList playerList = new PlayerList(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Commands commands = new Commands(Commands.CommandSelection.INTEGRATED, new CommandBuildContext());
    private volatile boolean paused;
    private volatile int tickCount;

    public MinecraftServer(Path worldDir, long seed) {
        this.worldDir = worldDir.toAbsolutePath().normalize();
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(dimension, new ServerLevel(this, dimension, seed));
        }
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), null);
    }

    public void setDifficulty(Difficulty difficulty, boolean forced) {
        // The difficulty is stored as given; the game forces hard in hardcore worlds and sends the
        // new difficulty to every player.
        if (forced || !worldData.isDifficultyLocked()) worldData.setDifficulty(difficulty);
    }

    public void setDifficultyLocked(boolean locked) {
        worldData.setDifficultyLocked(locked);
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public int getTickCount() {
        return tickCount;
    }

    // Queues a task for the server thread; it runs at the start of the next tick.
    public void execute(Runnable task) {
        // This always queues, even on the server thread; the game runs the task at once when it is
        // called from its own thread.
        tasks.add(task);
    }

    // One server tick: queued tasks, then (unless paused) the world and the end-of-tick listeners.
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (paused) return;
        tickCount++;
        boolean clock = gameRules.get(GameRules.ADVANCE_TIME);
        for (ServerLevel level : levels.values()) {
            if (clock) level.setDayTime(level.getDayTime() + 1);
        }
        for (ServerPlayer player : playerList.getPlayers()) player.checkDeath();
        // Only END_SERVER_TICK fires here; with Fabric the game also fires START_SERVER_TICK
        // before the tick.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }
}
