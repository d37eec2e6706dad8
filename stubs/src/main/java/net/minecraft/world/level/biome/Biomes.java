// Stand-in for Minecraft's net.minecraft.world.level.biome.Biomes: the biome keys the mod names.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Only some vanilla biome keys exist here, and none for the Nether or the End. The SURFACE list
 * has no counterpart in Minecraft's class, which only declares keys.
 */
public class Biomes {
    // The surface biomes the stand-in biome source spreads over the overworld.
    static final List<ResourceKey<Biome>> SURFACE = new ArrayList<>();

    public static final ResourceKey<Biome> BADLANDS = surface("badlands");
    public static final ResourceKey<Biome> BAMBOO_JUNGLE = surface("bamboo_jungle");
    public static final ResourceKey<Biome> BIRCH_FOREST = surface("birch_forest");
    public static final ResourceKey<Biome> CHERRY_GROVE = surface("cherry_grove");
    public static final ResourceKey<Biome> COLD_OCEAN = surface("cold_ocean");
    public static final ResourceKey<Biome> DAPPLED_FOREST = surface("dappled_forest");
    public static final ResourceKey<Biome> DARK_FOREST = surface("dark_forest");
    public static final ResourceKey<Biome> DEEP_COLD_OCEAN = surface("deep_cold_ocean");
    public static final ResourceKey<Biome> DEEP_FROZEN_OCEAN = surface("deep_frozen_ocean");
    public static final ResourceKey<Biome> DEEP_LUKEWARM_OCEAN = surface("deep_lukewarm_ocean");
    public static final ResourceKey<Biome> DEEP_OCEAN = surface("deep_ocean");
    public static final ResourceKey<Biome> DESERT = surface("desert");
    public static final ResourceKey<Biome> ERODED_BADLANDS = surface("eroded_badlands");
    public static final ResourceKey<Biome> FLOWER_FOREST = surface("flower_forest");
    public static final ResourceKey<Biome> FOREST = surface("forest");
    public static final ResourceKey<Biome> FROZEN_OCEAN = surface("frozen_ocean");
    public static final ResourceKey<Biome> FROZEN_PEAKS = surface("frozen_peaks");
    public static final ResourceKey<Biome> FROZEN_RIVER = surface("frozen_river");
    public static final ResourceKey<Biome> GROVE = surface("grove");
    public static final ResourceKey<Biome> ICE_SPIKES = surface("ice_spikes");
    public static final ResourceKey<Biome> JAGGED_PEAKS = surface("jagged_peaks");
    public static final ResourceKey<Biome> JUNGLE = surface("jungle");
    public static final ResourceKey<Biome> LUKEWARM_OCEAN = surface("lukewarm_ocean");
    public static final ResourceKey<Biome> MANGROVE_SWAMP = surface("mangrove_swamp");
    public static final ResourceKey<Biome> MEADOW = surface("meadow");
    public static final ResourceKey<Biome> MUSHROOM_FIELDS = surface("mushroom_fields");
    public static final ResourceKey<Biome> OCEAN = surface("ocean");
    public static final ResourceKey<Biome> OLD_GROWTH_BIRCH_FOREST = surface("old_growth_birch_forest");
    public static final ResourceKey<Biome> OLD_GROWTH_PINE_TAIGA = surface("old_growth_pine_taiga");
    public static final ResourceKey<Biome> OLD_GROWTH_SPRUCE_TAIGA = surface("old_growth_spruce_taiga");
    public static final ResourceKey<Biome> PALE_GARDEN = surface("pale_garden");
    public static final ResourceKey<Biome> PLAINS = surface("plains");
    public static final ResourceKey<Biome> RIVER = surface("river");
    public static final ResourceKey<Biome> SAVANNA = surface("savanna");
    public static final ResourceKey<Biome> SAVANNA_PLATEAU = surface("savanna_plateau");
    public static final ResourceKey<Biome> SNOWY_BEACH = surface("snowy_beach");
    public static final ResourceKey<Biome> SNOWY_PLAINS = surface("snowy_plains");
    public static final ResourceKey<Biome> SNOWY_SLOPES = surface("snowy_slopes");
    public static final ResourceKey<Biome> SNOWY_TAIGA = surface("snowy_taiga");
    public static final ResourceKey<Biome> SPARSE_JUNGLE = surface("sparse_jungle");
    public static final ResourceKey<Biome> SUNFLOWER_PLAINS = surface("sunflower_plains");
    public static final ResourceKey<Biome> SWAMP = surface("swamp");
    public static final ResourceKey<Biome> TAIGA = surface("taiga");
    public static final ResourceKey<Biome> WARM_OCEAN = surface("warm_ocean");
    public static final ResourceKey<Biome> WINDSWEPT_FOREST = surface("windswept_forest");
    public static final ResourceKey<Biome> WINDSWEPT_GRAVELLY_HILLS = surface("windswept_gravelly_hills");
    public static final ResourceKey<Biome> WINDSWEPT_HILLS = surface("windswept_hills");
    public static final ResourceKey<Biome> WINDSWEPT_SAVANNA = surface("windswept_savanna");
    public static final ResourceKey<Biome> WOODED_BADLANDS = surface("wooded_badlands");
    public static final ResourceKey<Biome> LUSH_CAVES = key("lush_caves");

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name));
    }

    private static ResourceKey<Biome> surface(String name) {
        ResourceKey<Biome> key = key(name);
        SURFACE.add(key);
        return key;
    }
}
