// Stand-in for Minecraft's ClientPacketListener: the client side of play. Applies the clientbound play packets the
// stand-in world sends (login, respawn, position, health, death, inventory, chat, game mode) and entity moves, swings and
// maps to the client's level and player; other packets change nothing here.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundMapItemDataPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket;
import net.minecraft.network.protocol.game.ClientboundSwingAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.CommonPlayerSpawnInfo;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class ClientPacketListener extends ClientCommonPacketListenerImpl implements ClientGamePacketListener {
    private final GameProfile localGameProfile;
    private final RegistryAccess registryAccess;
    /**
     * Only the local player's entry is ever added here, in enter; the real listener fills this map
     * from player-info update packets.
     */
    private final Map<UUID, PlayerInfo> playerInfoMap = new ConcurrentHashMap<>();

    public ClientPacketListener(Minecraft minecraft, Connection connection, CommonListenerCookie cookie) {
        super(minecraft, connection, cookie);
        this.localGameProfile = cookie.localGameProfile();
        this.registryAccess = cookie.receivedRegistries();
    }

    public RegistryAccess registryAccess() { return registryAccess; }

    public GameProfile getLocalGameProfile() { return localGameProfile; }

    public Collection<PlayerInfo> getListedOnlinePlayers() { return playerInfoMap.values(); }

    public PlayerInfo getPlayerInfo(UUID id) { return playerInfoMap.get(id); }

    @Override
    public void apply(Packet<ClientGamePacketListener> packet) {
        LocalPlayer player = minecraft.player;
        switch (packet) {
            case ClientboundLoginPacket login -> { // joining puts the player in the world, in front of any screen
                enter(login.playerId(), login.commonPlayerSpawnInfo());
                minecraft.gui.setScreen(null);
            }
            case ClientboundRespawnPacket respawn -> enter(player == null ? 0 : player.getId(), respawn.commonPlayerSpawnInfo());
            // This always opens a non-hardcore death screen, whereas the real listener reads
            // hardcore from the level data and can skip the screen for an immediate respawn.
            case ClientboundPlayerCombatKillPacket kill when player != null && kill.playerId() == player.getId() -> {
                player.setHealth(0F);
                minecraft.gui.setScreen(new DeathScreen(kill.message(), false));
            }
            // Overlay messages fall to the default branch and are dropped; the real listener shows
            // them above the hotbar.
            case ClientboundSystemChatPacket chat when !chat.overlay() -> minecraft.gui.hud.getChat().addClientSystemMessage(chat.content());
            case ClientboundRemoveEntitiesPacket remove when minecraft.level != null ->
                    remove.getEntityIds().forEach(id -> minecraft.level.removeEntity(id, Entity.RemovalReason.DISCARDED));
            case ClientboundEntityPositionSyncPacket sync when minecraft.level != null && minecraft.level.getEntity(sync.id()) != null -> {
                Entity entity = minecraft.level.getEntity(sync.id());
                var to = sync.position();
                entity.snapTo(to.endPosition().x, to.endPosition().y, to.endPosition().z, to.yRot(), to.xRot());
                entity.setDeltaMovement(to.deltaMovement());
                entity.setOnGround(sync.onGround());
            }
            case ClientboundSwingAnimationPacket swing when minecraft.level != null
                    && minecraft.level.getEntity(swing.id()) instanceof LivingEntity living -> living.swing(swing.hand());
            // Creates empty data once per id and never applies the packet's colour patch, unlike
            // the real listener.
            case ClientboundMapItemDataPacket map when minecraft.level != null && minecraft.level.getMapData(map.mapId()) == null ->
                    minecraft.level.setMapData(map.mapId(), new MapItemSavedData());
            case ClientboundGameEventPacket event when event.getEvent() == ClientboundGameEventPacket.CHANGE_GAME_MODE && minecraft.gameMode != null -> {
                GameType mode = GameType.values()[(int) event.getParam()];
                minecraft.gameMode.setLocalMode(mode, minecraft.gameMode.getPlayerMode());
                PlayerInfo info = playerInfoMap.get(localGameProfile.id());
                if (info != null) info.setGameMode(mode);
            }
            default -> {
                if (player != null) applyToPlayer(player, packet);
            }
        }
    }

    private static void applyToPlayer(LocalPlayer player, Packet<ClientGamePacketListener> packet) {
        switch (packet) {
            // Taken as absolute with no teleport acknowledgement sent; the real listener resolves
            // relative flags and confirms the teleport.
            case ClientboundPlayerPositionPacket position -> {
                var to = position.change();
                player.snapTo(to.endPosition().x, to.endPosition().y, to.endPosition().z, to.yRot(), to.xRot());
                player.setDeltaMovement(to.deltaMovement());
            }
            case ClientboundSetHealthPacket health -> {
                player.setHealth(health.getHealth());
                player.getFoodData().setFoodLevel(health.getFood());
                player.getFoodData().setSaturation(health.getSaturation());
            }
            case ClientboundSetPlayerInventoryPacket slot -> player.getInventory().setItem(slot.slot(), slot.contents());
            case ClientboundSetHeldSlotPacket held -> player.getInventory().setSelectedSlot(held.slot());
            case ClientboundSetExperiencePacket xp -> {
                player.experienceProgress = xp.getExperienceProgress();
                player.totalExperience = xp.getTotalExperience();
                player.experienceLevel = xp.getExperienceLevel();
            }
            default -> {
            }
        }
    }

    // Enters the level the spawn info names: a fresh client level, with the local player (kept across respawns) in it.
    private void enter(int playerId, CommonPlayerSpawnInfo spawn) {
        ClientLevel level = new ClientLevel(spawn.dimension(), spawn.dimensionType(), spawn.seed());
        LocalPlayer player = minecraft.player;
        // The player is reused across respawns; the real listener builds a new one each respawn.
        if (player == null) {
            player = new LocalPlayer(minecraft, level, localGameProfile);
            player.input = new KeyboardInput(minecraft.options);
        }
        player.setId(playerId);
        level.addEntity(player);
        minecraft.level = level;
        minecraft.player = player;
        minecraft.connection = this;
        minecraft.setCameraEntity(player);
        if (minecraft.gameMode == null) minecraft.gameMode = new MultiPlayerGameMode(minecraft);
        minecraft.gameMode.setLocalMode(spawn.gameType(), spawn.previousGameType().orElse(null));
        playerInfoMap.computeIfAbsent(localGameProfile.id(), id -> new PlayerInfo(localGameProfile, false)).setGameMode(spawn.gameType());
    }
}
