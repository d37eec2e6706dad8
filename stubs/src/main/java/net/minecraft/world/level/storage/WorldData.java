// Stand-in for Minecraft's net.minecraft.world.level.storage.WorldData: only what the mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;

/**
 * A plain class holding its own fields. In Minecraft, WorldData is an interface implemented by the
 * saved level data.
 */
public class WorldData {
    private Difficulty difficulty = Difficulty.NORMAL;
    private boolean difficultyLocked, allowCommands;
    private GameType gameType = GameType.SURVIVAL;

    public WorldData(boolean allowCommands) { this.allowCommands = allowCommands; }

    public Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    public boolean isDifficultyLocked() { return difficultyLocked; }
    public void setDifficultyLocked(boolean locked) { difficultyLocked = locked; }
    public boolean isAllowCommands() { return allowCommands; }
    public void setAllowCommands(boolean allow) { allowCommands = allow; }
    public GameType getGameType() { return gameType; }
    public void setGameType(GameType type) { gameType = type; }
}
