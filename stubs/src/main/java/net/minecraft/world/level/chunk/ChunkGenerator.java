// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator: only what the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.biome.BiomeSource;

public record ChunkGenerator(BiomeSource getBiomeSource) {}
