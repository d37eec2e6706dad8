// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkSource: only what the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;

public record ChunkSource(ChunkGenerator getGenerator, RandomState randomState) {
    // The stand-in levels generate any block on demand, so every chunk counts as present at full status.
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        return new LevelChunk(new ChunkPos(x, z));
    }
}
