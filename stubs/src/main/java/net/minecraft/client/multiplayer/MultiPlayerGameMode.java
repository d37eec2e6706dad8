// Stand-in for Minecraft's MultiPlayerGameMode: the local player's game mode as the client knows it.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private GameType localPlayerMode = GameType.SURVIVAL;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public GameType getPlayerMode() { return localPlayerMode; }

    public void setLocalMode(GameType mode, GameType previous) {
        localPlayerMode = mode;
    }

    // A spectator asks to look through another entity's eyes.
    public void spectate(Entity entity) {
        if (localPlayerMode == GameType.SPECTATOR) minecraft.setCameraEntity(entity);
    }
}
