// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSource: only what the mod calls.
// Biomes come in square regions of 16x16 quarts (64 blocks); each region's biome is a hash of the seed and region.
package net.minecraft.world.level.biome;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;

public class BiomeSource {
    private static final int REGION_QUARTS = 16;
    private final List<Holder<Biome>> biomes;

    public BiomeSource() {
        biomes = Biomes.SURFACE.stream().<Holder<Biome>>map(key -> new Holder.Reference<>(key, new Biome())).toList();
    }

    public BiomeResolver createCachingResolver(RandomState state) {
        return (x, y, z) -> {
            long h = state.seed() + Math.floorDiv(x, REGION_QUARTS) * 0x9E3779B97F4A7C15L
                    + Math.floorDiv(z, REGION_QUARTS) * 0xC2B2AE3D27D4EB4FL;
            h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
            h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
            return biomes.get((int) Math.floorMod(h ^ (h >>> 31), (long) biomes.size()));
        };
    }
}
