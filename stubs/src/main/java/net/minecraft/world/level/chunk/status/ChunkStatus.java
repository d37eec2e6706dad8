// Stand-in for Minecraft's ChunkStatus: how far a chunk is generated; the stand-in levels only hold full chunks.
package net.minecraft.world.level.chunk.status;

public enum ChunkStatus {
    FULL
}
