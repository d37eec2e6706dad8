// Stand-in for Minecraft's PlayerList: the players online; joins and respawns fire their events.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.storage.LevelData;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) return player;
        }
        return null;
    }

    // The player joins the game: JOIN fires.
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(player),
                payload -> ServerPlayNetworking.send(player, payload), server);
    }

    // Brings a dead player back at their respawn point (else the world spawn); the same player object lives on.
    public ServerPlayer respawn(ServerPlayer player) {
        ServerPlayer.RespawnConfig config = player.getRespawnConfig();
        LevelData.RespawnData at = config != null ? config.respawnData() : server.overworld().getRespawnData();
        ServerLevel level = server.getLevel(at.dimension());
        if (level == null) level = server.overworld();
        BlockPos pos = at.pos();
        player.revive();
        player.moveTo(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, at.yaw(), at.pitch());
        // The old and new player are one object here; the game builds a new ServerPlayer on
        // respawn, so its listeners get two.
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(player, player, false);
        return player;
    }
}
