// Stand-in for Minecraft's LevelLoadTracker: follows a joining level's loading; the stand-in levels are ready at once.
package net.minecraft.client.multiplayer;

public class LevelLoadTracker {
}
