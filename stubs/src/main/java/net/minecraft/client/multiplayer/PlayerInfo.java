// Stand-in for Minecraft's PlayerInfo: a player-list entry (profile, game mode, latency, skin).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.GameType;

public class PlayerInfo {
    private final GameProfile profile;
    private GameType gameMode = GameType.SURVIVAL;

    public PlayerInfo(GameProfile profile, boolean enforcesSecureChat) {
        this.profile = profile;
    }

    public GameProfile getProfile() { return profile; }
    public GameType getGameMode() { return gameMode; }
    public void setGameMode(GameType mode) { gameMode = mode; }
    // The connection is in-process: no round trip to measure.
    public int getLatency() { return 0; }
    public PlayerSkin getSkin() { return DefaultPlayerSkin.get(profile); }
}
