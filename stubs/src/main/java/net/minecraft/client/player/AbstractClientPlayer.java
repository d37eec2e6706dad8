// Stand-in for Minecraft's AbstractClientPlayer: a player as the client sees it, with its player-list entry.
// Implements the mod's accessor, as the mixin would at run time.
package net.minecraft.client.player;

import com.cyrilix.speedrun.mixin.AbstractClientPlayerAccessor;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.GameType;

public abstract class AbstractClientPlayer extends Player implements AbstractClientPlayerAccessor {
    private final GameProfile profile;
    private PlayerInfo playerInfo;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile.id(), profile.name());
        this.profile = profile;
    }

    public GameProfile getGameProfile() { return profile; }

    // The entry the connection's player list has for this player, once known.
    protected PlayerInfo getPlayerInfo() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (playerInfo == null && connection != null) playerInfo = connection.getPlayerInfo(getUUID());
        return playerInfo;
    }

    @Override
    public void cyrilix$setPlayerInfo(PlayerInfo info) { playerInfo = info; }

    public PlayerSkin getSkin() {
        PlayerInfo info = getPlayerInfo();
        return info == null ? DefaultPlayerSkin.get(profile) : info.getSkin();
    }

    public boolean isSpectator() {
        PlayerInfo info = getPlayerInfo();
        return info != null && info.getGameMode() == GameType.SPECTATOR;
    }
}
