// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: how far into the current tick a frame is.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
