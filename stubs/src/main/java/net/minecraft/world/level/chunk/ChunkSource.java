// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkSource: only what the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.levelgen.RandomState;

public record ChunkSource(ChunkGenerator getGenerator, RandomState randomState) {}
