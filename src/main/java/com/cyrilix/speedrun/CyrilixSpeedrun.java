/*
 * Runs a Fabric server-side speedrun mod. Initialization loads the config, registers the network
 * payload types and receivers, and binds the run-ended and target-chosen callbacks into
 * RunManager. It then hooks server lifecycle, end-of-tick, dimension-change, block-use, respawn,
 * death and join events. The server reference is held only between SERVER_STARTED and
 * SERVER_STOPPING. During a Nether-only run, players found outside the Nether are queued in a
 * shared set and sent back on a later tick.
 */
package com.cyrilix.speedrun;

import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.game.ActivityTracker;
import com.cyrilix.speedrun.game.DimensionPool;
import com.cyrilix.speedrun.game.MatchRules;
import com.cyrilix.speedrun.game.MilestoneTracker;
import com.cyrilix.speedrun.game.NetherStart;
import com.cyrilix.speedrun.game.RunHistory;
import com.cyrilix.speedrun.game.RunManager;
import com.cyrilix.speedrun.game.RunRecord;
import com.cyrilix.speedrun.game.SeedDifficulty;
import com.cyrilix.speedrun.game.WorldRuleApplier;
import com.cyrilix.speedrun.net.Payloads;
import com.cyrilix.speedrun.session.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CyrilixSpeedrun implements ModInitializer {

    /**
     * Also used to look up this mod's container when computing VERSION.
     */
    public static final String MOD_ID = "cyrilix_speedrun";

    /**
     * This mod's version as Fabric reports it, or "dev" when the container is missing.
     */
    public static final String VERSION = FabricLoader.getInstance()
            .getModContainer(MOD_ID)
            .map(container -> container.getMetadata().getVersion().getFriendlyString())
            .orElse("dev");

    /**
     * Cuts build metadata (anything from '+' on) off a version string.
     */
    public static String shownVersion(String version) {
        // An index of -1 covers both a null version and a version with no '+'. For example,
        // "1.4.0+build.7" finds '+' at index 5 and yields "1.4.0". A string without '+' comes back
        // unchanged, and null comes back as null.
        int build = version == null ? -1 : version.indexOf('+');
        return build < 0 ? version : version.substring(0, build);
    }

    public static final int PROTOCOL = 21;

    public static final Logger LOGGER = LoggerFactory.getLogger("Cyrilix Speedrun");

    /**
     * Set when the server starts and cleared when it stops; onRunEnded, onTargetChosen and
     * reportMilestone return early while it is null.
     */
    private MinecraftServer server;

    // Players to be sent back to the Nether on the next tick.
    private final Set<UUID> owedTheNether = ConcurrentHashMap.newKeySet();

    @Override
    public void onInitialize() {
        ConfigManager.load();

        // Fabric requires a payload type to be registered before a receiver for it is registered
        // or the payload is sent, so this call comes before registerReceivers.
        registerPayloads();
        registerReceivers();

        // RunManager calls onRunEnded with the finished RunRecord, and onTargetChosen with the
        // item id and whether it came from a reroll.
        RunManager.bind(this::onRunEnded, this::onTargetChosen);

        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            this.server = server;
            // The history is opened for this world's folder before resumeFromHistory runs, so the
            // resume can read it.
            RunHistory.openWorld(server.getWorldPath(LevelResource.ROOT));
            SeedDifficulty.measureAsync(server.overworld());
            RunManager.resumeFromHistory(server);
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Run state is persisted before the history is closed and the server reference is
            // dropped.
            RunManager.persist();
            RunManager.cancelPendingStart();
            RunHistory.closeWorld();
            SeedDifficulty.clear();
            this.server = null;
        });

        // The order is fixed: match rules first, then queued Nether returns, then the run
        // manager's tick, then tracking. The state broadcast comes last, so clients get this
        // tick's values.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            MatchRules.enforce(server);
            returnAnybodyOwedTheNether(server);
            RunManager.tick(server);
            trackMilestones(server);
            trackActivity(server);
            broadcastState(server);
        });

        disableSeedCommand();

        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, from, to) -> {
            // Level changes outside a run are ignored entirely.
            if (!RunManager.isRunning()) return;

            // A Nether-only run has no way back to the Overworld.
            if (isNetherOnly() && to.dimension() == Level.OVERWORLD) {
                // The player is only queued here; returnAnybodyOwedTheNether does the teleport on
                // the end-of-tick pass. Returning early also keeps an Overworld entry from
                // reaching MilestoneTracker.
                owedTheNether.add(player.getUUID());
                player.sendSystemMessage(
                        Component.translatable("cyrilix.nether.no_way_back"), true);
                return;
            }

            // The dimension is passed as its identifier string, for example
            // "minecraft:the_nether".
            MilestoneTracker.dimensionChanged(
                    to.dimension().identifier().toString(), this::reportMilestone);
        });

        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Returning PASS lets vanilla handling go on. The client side and runs that are not
            // Nether-only never block anything.
            if (level.isClientSide() || !isNetherOnly()) return InteractionResult.PASS;

            if (!NetherStart.wouldLightPortal(level, hit.getBlockPos())) return InteractionResult.PASS;

            Item held = player.getItemInHand(hand).getItem();
            // Only flint and steel and fire charges are blocked; any other item in hand passes
            // even at a portal frame.
            if (held != Items.FLINT_AND_STEEL && held != Items.FIRE_CHARGE) return InteractionResult.PASS;

            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.sendSystemMessage(Component.translatable("cyrilix.nether.no_portal"), true);
            }
            // FAIL stops the interaction, so the portal is not lit. The message only goes to
            // server-side players.
            return InteractionResult.FAIL;
        });

        // A player who respawns outside the Nether during a Nether run is sent back there.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            if (!RunManager.isRunning()) return;
            if (Session.activeDimension() != DimensionPool.NETHER) return;
            // newPlayer is the respawned entity, so its level is where the player has just
            // appeared.
            if (newPlayer.level().dimension() == Level.NETHER) return;
            owedTheNether.add(newPlayer.getUUID());
        });

        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (!RunManager.isRunning() || !(entity instanceof ServerPlayer)) return;
            // Only player deaths count, and only while a run is going.
            MilestoneTracker.died(this::reportMilestone);
        });

        // Joining players get the run history.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // History is sent on every join, whether or not a run is active.
            sendHistory(handler.player);
        });

        LOGGER.info("Loaded");
    }

    /** Sends everybody owed a Nether return back there — see returnToNether. */
    private void returnAnybodyOwedTheNether(MinecraftServer server) {
        if (owedTheNether.isEmpty()) return;
        // The queue is copied and cleared before the Nether-only check, so it is emptied even if
        // the run has ended. Anything added while the loop runs waits for the next tick.
        List<UUID> owed = new ArrayList<>(owedTheNether);
        owedTheNether.clear();
        if (!isNetherOnly()) return;

        for (UUID uuid : owed) {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            // Players who went offline, or who are already back in the Nether, are skipped.
            if (player == null || player.level().dimension() == Level.NETHER) continue;
            NetherStart.returnToNether(player);
        }
    }

    /**
     * Both conditions are needed, since activeDimension may still read NETHER after a run has
     * stopped.
     */
    private static boolean isNetherOnly() {
        return RunManager.isRunning()
                && Session.activeDimension() == DimensionPool.NETHER;
    }

    /**
     * Replaces /seed so the seed stays hidden during a run and in race worlds.
     */
    private void disableSeedCommand() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) ->
                dispatcher.register(Commands.literal("seed").executes(context -> {
                    CommandSourceStack source = context.getSource();
                    if (seedIsSecret(source.getServer())) {
                        source.sendFailure(Component.literal("The seed is hidden."));
                        return 0;
                    }
                    // The caller's own level gives the seed shown when it is not secret.
                    long seed = source.getLevel().getSeed();
                    Component shown = ComponentUtils.copyOnClickText(String.valueOf(seed));
                    source.sendSuccess(() -> Component.translatable("commands.seed.success", shown), false);
                    // The command result is the seed cast to int, so only its low 32 bits survive.
                    return (int) seed;
                })));
    }

    private static boolean seedIsSecret(MinecraftServer server) {
        if (RunManager.isRunning()) return true;
        if (server == null) return true;
        // The world path is resolved from the root level resource, which can leave a trailing "."
        // segment. Normalizing removes it, so getFileName yields the world folder. For example,
        // "saves/Cyrilix Race 2/." becomes "Cyrilix Race 2", which counts as secret.
        String levelId = server.getWorldPath(LevelResource.ROOT).normalize().getFileName().toString();
        return levelId.startsWith("Cyrilix Race");
    }

    private void registerPayloads() {
        // Serverbound types are the ones clients send. Line, Book, BookPick, OwnScreen, RideJump
        // and Drag are registered in both directions, so the same codec carries them either way.
        PayloadTypeRegistry.serverboundPlay().register(Payloads.RunAction.TYPE, Payloads.RunAction.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Payloads.StartShared.TYPE, Payloads.StartShared.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Payloads.SetTarget.TYPE, Payloads.SetTarget.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Payloads.Pointer.TYPE, Payloads.Pointer.CODEC);

        PayloadTypeRegistry.clientboundPlay().register(Payloads.RunState.TYPE, Payloads.RunState.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Payloads.History.TYPE, Payloads.History.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Payloads.RunFinished.TYPE, Payloads.RunFinished.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Payloads.Reveal.TYPE, Payloads.Reveal.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Payloads.Milestone.TYPE, Payloads.Milestone.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Payloads.Go.TYPE, Payloads.Go.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Payloads.Line.TYPE, Payloads.Line.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Payloads.Line.TYPE, Payloads.Line.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Payloads.Watch.TYPE, Payloads.Watch.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Payloads.WatchEnd.TYPE, Payloads.WatchEnd.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Payloads.Eyes.TYPE, Payloads.Eyes.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Payloads.Book.TYPE, Payloads.Book.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Payloads.Book.TYPE, Payloads.Book.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Payloads.BookPick.TYPE, Payloads.BookPick.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Payloads.BookPick.TYPE, Payloads.BookPick.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Payloads.OwnScreen.TYPE, Payloads.OwnScreen.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Payloads.OwnScreen.TYPE, Payloads.OwnScreen.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Payloads.RideJump.TYPE, Payloads.RideJump.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Payloads.RideJump.TYPE, Payloads.RideJump.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Payloads.Drag.TYPE, Payloads.Drag.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Payloads.Drag.TYPE, Payloads.Drag.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Payloads.RaceOver.TYPE, Payloads.RaceOver.CODEC);
    }

    private void registerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(Payloads.RunAction.TYPE, (payload, context) -> {
            // Each receiver hands its work to the server's executor through execute, rather than
            // acting inside the handler.
            context.server().execute(() -> handleAction(context.server(), payload));
        });

        ServerPlayNetworking.registerGlobalReceiver(Payloads.StartShared.TYPE, (payload, context) -> {
            context.server().execute(() -> {
                // Any current run is dropped quietly before the shared run starts, using the
                // sender's item id and difficulty.
                RunManager.abandonQuietly();
                RunManager.startWith(context.server(), payload.itemId(), payload.difficulty());
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(Payloads.SetTarget.TYPE, (payload, context) -> {
            // Rerolls straight to the requested item; the REROLL action passes null instead.
            context.server().execute(() -> RunManager.reroll(context.server(), payload.itemId()));
        });
    }

    private void handleAction(MinecraftServer server, Payloads.RunAction payload) {
        // Actions not listed fall to the empty default and do nothing.
        switch (payload.action()) {
            case TOGGLE_RUN -> RunManager.toggle(server);
            case REROLL -> RunManager.reroll(server, null);
            case FORFEIT -> RunManager.forfeit(server);
            case SPECTATE -> RunManager.spectate(server);
            case DRAW -> RunManager.draw(server);
            // PLAY_AGAIN starts a fresh run through start, without a chosen item or difficulty.
            case PLAY_AGAIN -> RunManager.start(server);
            case APPLY_MODIFIERS -> WorldRuleApplier.applyAll(server);
            case WIN_BY_DEFAULT -> RunManager.winByDefault(server);
            case LOSE_RACE -> RunManager.loseRace(server);
            // REVEAL_DONE only releases the clock; it sends nothing back.
            case REVEAL_DONE -> RunManager.releaseClock();
            default -> {
            }
        }
    }

    private void onRunEnded(RunRecord record) {
        if (server == null) return;
        Payloads.RunFinished payload = new Payloads.RunFinished(
                record.itemId, record.winnerName, record.outcome, record.seconds, record.centis, record.detail);
        // Each player gets the RunFinished payload first and then a full history list.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ServerPlayNetworking.send(player, payload);
            // Re-sent so the history includes the run that just ended.
            sendHistory(player);
        }
    }

    private void onTargetChosen(String itemId, boolean reroll) {
        if (server == null) return;
        // The Reveal carries RunManager's current difficulty along with the chosen item.
        broadcast(server, new Payloads.Reveal(itemId, reroll, RunManager.difficulty()));
    }

    private void trackActivity(MinecraftServer server) {
        // Outside a run the tracker is reset on every tick, so each run starts from a fresh count.
        if (!RunManager.isRunning()) {
            ActivityTracker.reset();
            return;
        }

        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        if (players.isEmpty()) return;

        // Only the first player in the server's list is tracked; other players have no effect on
        // the counter.
        ActivityTracker.tick(players.get(0));
    }

    private void trackMilestones(MinecraftServer server) {
        if (!RunManager.isRunning()) return;

        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        if (players.isEmpty()) return;

        // As with activity, milestones come from the first listed player only, apart from the
        // death and dimension-change events.
        MilestoneTracker.tick(players.get(0), this::reportMilestone);
    }

    private void reportMilestone(String text) {
        if (server == null) return;
        broadcast(server, new Payloads.Milestone(text));
    }

    private void broadcastState(MinecraftServer server) {
        // The target is read only while a run is going; otherwise "air" is sent as the item id.
        Payloads.RunState state = new Payloads.RunState(
                RunManager.isRunning(),
                RunManager.isRunning() ? RunManager.target().id() : "air",
                RunManager.elapsedCentis(),
                RunManager.difficulty(),
                RunManager.rerollsUsed(),
                ActivityTracker.counter()
        );
        // State is broadcast on every tick, including when no run is active.
        broadcast(server, state);
    }

    /** Sends a payload to every player online. */
    private void broadcast(MinecraftServer server, CustomPacketPayload payload) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    private void sendHistory(ServerPlayer player) {
        // Entries are built in the order RunHistory.all() returns them; an empty history still
        // sends an empty History payload.
        List<Payloads.HistoryEntry> entries = new ArrayList<>();
        for (RunRecord record : RunHistory.all()) {
            entries.add(Payloads.HistoryEntry.from(record));
        }
        ServerPlayNetworking.send(player, new Payloads.History(entries));
    }
}
