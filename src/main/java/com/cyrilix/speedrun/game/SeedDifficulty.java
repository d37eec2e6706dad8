/*
 * Measures how far each set of biomes lies from a world's spawn, and uses those distances to
 * decide which items are allowed in that world. Static tables are built once at class load. They
 * map item ids and material families to gates, where each gate is a biome group plus a radius.
 * measureAsync samples the biome source on a background thread and records the nearest sizeable
 * patch of every group. It publishes the result into volatile fields guarded by an epoch counter,
 * and allows, isHome, gateFor and explain read that shared snapshot.
 */
package com.cyrilix.speedrun.game;

import com.cyrilix.speedrun.CyrilixSpeedrun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;

public final class SeedDifficulty {

    /**
     * Half-width in blocks of the square sampled around spawn. The grid's corner cells lie up to
     * about 362 blocks away, so a measured distance can exceed this value.
     */
    public static final int RADIUS = 256;

    /**
     * The tighter gate radius, used mostly for flowers and dyes. A gate passes when the group's
     * patch distance is at most this many blocks.
     */
    public static final int NEAR = 100;

    /**
     * The wider gate radius, used for wood families, food and most block sources, and reported as
     * the walk column in the scan log.
     */
    public static final int WALK = 200;

    /**
     * Block spacing between sampled columns. It is 2 in quart units, so the grid has one sample
     * every 8 blocks along each axis.
     */
    private static final int HORIZONTAL_STEP = 8;
    /**
     * Block spacing between sampled heights. Each column's mask is the union over all heights, so
     * underground groups such as lush caves mark the same cell as the surface does.
     */
    private static final int VERTICAL_STEP = 32;

    /**
     * Minimum number of cells carrying a group inside the window around a cell for that cell to
     * count as part of a patch.
     */
    private static final int PATCH = 5;
    /**
     * Half-width of the patch window in cells. A value of 2 gives a 5 by 5 window, about 40 blocks
     * across at the 8-block step.
     */
    private static final int WINDOW = 2;

    private static final int SWEEP = 3;

    /**
     * Distance for a group that was never sampled. As Integer.MAX_VALUE it fails every radius
     * check and loses every minimum comparison.
     */
    private static final int NOT_FOUND = Integer.MAX_VALUE;

    static final Difficulty GATED_UP_TO = Difficulty.MEDIUM;

    /**
     * Named sets of biomes that gates refer to. One biome can sit in many groups; forest, for
     * example, is in OAK, BIRCH, GRASSY and several flower groups. That is why a scanned cell
     * records its groups as a bitmask indexed by ordinal rather than as one group.
     */
    public enum Group {

        OAK("oak",
                Biomes.FOREST, Biomes.FLOWER_FOREST,
                Biomes.PLAINS, Biomes.SUNFLOWER_PLAINS,
                Biomes.SWAMP,
                Biomes.DARK_FOREST,
                Biomes.OLD_GROWTH_BIRCH_FOREST,
                Biomes.WINDSWEPT_FOREST, Biomes.WINDSWEPT_HILLS,
                Biomes.WINDSWEPT_GRAVELLY_HILLS,
                Biomes.MEADOW,
                Biomes.WOODED_BADLANDS),
        BIRCH("birch",
                Biomes.BIRCH_FOREST,
                Biomes.OLD_GROWTH_BIRCH_FOREST,
                Biomes.FOREST, Biomes.FLOWER_FOREST),
        TAIGA("taiga (spruce)",
                Biomes.TAIGA, Biomes.SNOWY_TAIGA,
                Biomes.OLD_GROWTH_PINE_TAIGA,
                Biomes.OLD_GROWTH_SPRUCE_TAIGA,
                Biomes.GROVE),
        BERRY_TAIGA("taiga (berries)",
                Biomes.TAIGA, Biomes.SNOWY_TAIGA,
                Biomes.OLD_GROWTH_PINE_TAIGA,
                Biomes.OLD_GROWTH_SPRUCE_TAIGA),
        JUNGLE("jungle",
                Biomes.JUNGLE, Biomes.SPARSE_JUNGLE, Biomes.BAMBOO_JUNGLE),
        BAMBOO("bamboo jungle",
                Biomes.BAMBOO_JUNGLE, Biomes.JUNGLE),
        SAVANNA("savanna",
                Biomes.SAVANNA, Biomes.SAVANNA_PLATEAU, Biomes.WINDSWEPT_SAVANNA),
        DARK_FOREST("dark forest",
                Biomes.DARK_FOREST),
        MANGROVE("mangrove swamp",
                Biomes.MANGROVE_SWAMP),
        CHERRY("cherry grove",
                Biomes.CHERRY_GROVE),
        PALE_GARDEN("pale garden",
                Biomes.PALE_GARDEN),

        GRASSY("grassy",
                Biomes.PLAINS, Biomes.SUNFLOWER_PLAINS,
                Biomes.MEADOW,
                Biomes.FOREST, Biomes.FLOWER_FOREST,
                Biomes.BIRCH_FOREST, Biomes.OLD_GROWTH_BIRCH_FOREST,
                Biomes.DARK_FOREST,
                Biomes.TAIGA, Biomes.SNOWY_TAIGA,
                Biomes.OLD_GROWTH_PINE_TAIGA, Biomes.OLD_GROWTH_SPRUCE_TAIGA,
                Biomes.SAVANNA, Biomes.SAVANNA_PLATEAU, Biomes.WINDSWEPT_SAVANNA,
                Biomes.WINDSWEPT_HILLS, Biomes.WINDSWEPT_FOREST,
                Biomes.WINDSWEPT_GRAVELLY_HILLS,
                Biomes.SWAMP,
                Biomes.JUNGLE, Biomes.SPARSE_JUNGLE, Biomes.BAMBOO_JUNGLE),
        FLOWER_FOREST("flower forest",
                Biomes.FLOWER_FOREST),
        PLAINS_FLOWERS("plains / flower forest",
                Biomes.PLAINS, Biomes.SUNFLOWER_PLAINS,
                Biomes.FLOWER_FOREST, Biomes.MEADOW),
        FOREST_FLOWERS("forest / flower forest",
                Biomes.FOREST, Biomes.FLOWER_FOREST,
                Biomes.BIRCH_FOREST, Biomes.OLD_GROWTH_BIRCH_FOREST),
        PINK_SOURCES("forest / cherry grove / desert",
                Biomes.FOREST, Biomes.FLOWER_FOREST,
                Biomes.BIRCH_FOREST, Biomes.OLD_GROWTH_BIRCH_FOREST,
                Biomes.CHERRY_GROVE,
                Biomes.DESERT, Biomes.BADLANDS, Biomes.ERODED_BADLANDS,
                Biomes.WOODED_BADLANDS),
        ALLIUM("flower forest / meadow",
                Biomes.FLOWER_FOREST, Biomes.MEADOW),
        LEAF_LITTER("forest / dark forest / wooded badlands",
                Biomes.FOREST, Biomes.DARK_FOREST, Biomes.WOODED_BADLANDS),
        WHITE_SOURCES("flower forest / meadow / leaf litter",
                Biomes.FLOWER_FOREST, Biomes.MEADOW,
                Biomes.FOREST, Biomes.DARK_FOREST, Biomes.WOODED_BADLANDS),
        SUNFLOWER_PLAINS("sunflower plains",
                Biomes.SUNFLOWER_PLAINS),
        WILDFLOWERS("birch forest / meadow",
                Biomes.BIRCH_FOREST,
                Biomes.MEADOW,
                Biomes.OLD_GROWTH_BIRCH_FOREST),
        SWAMP("swamp",
                Biomes.SWAMP),
        LUSH_CAVES("lush caves",
                Biomes.LUSH_CAVES),
        WETLAND("swamps",
                Biomes.SWAMP, Biomes.MANGROVE_SWAMP),
        MUSHROOMS("dark forest / mushroom fields",
                Biomes.DARK_FOREST, Biomes.MUSHROOM_FIELDS),
        MUSHROOM_FIELDS("mushroom fields",
                Biomes.MUSHROOM_FIELDS),
        CACTUS("desert / badlands",
                Biomes.DESERT,
                Biomes.BADLANDS, Biomes.ERODED_BADLANDS,
                Biomes.WOODED_BADLANDS),
        RED_SAND("badlands",
                Biomes.BADLANDS, Biomes.ERODED_BADLANDS,
                Biomes.WOODED_BADLANDS),
        SNOWY("snowy / ice",
                Biomes.SNOWY_PLAINS, Biomes.SNOWY_TAIGA, Biomes.SNOWY_SLOPES,
                Biomes.SNOWY_BEACH, Biomes.FROZEN_PEAKS, Biomes.JAGGED_PEAKS,
                Biomes.GROVE, Biomes.ICE_SPIKES, Biomes.FROZEN_RIVER,
                Biomes.FROZEN_OCEAN, Biomes.DEEP_FROZEN_OCEAN),
        LIVESTOCK("livestock",
                Biomes.PLAINS, Biomes.SUNFLOWER_PLAINS, Biomes.MEADOW,
                Biomes.FOREST, Biomes.FLOWER_FOREST,
                Biomes.BIRCH_FOREST, Biomes.OLD_GROWTH_BIRCH_FOREST,
                Biomes.DARK_FOREST,
                Biomes.SAVANNA, Biomes.SAVANNA_PLATEAU, Biomes.WINDSWEPT_SAVANNA,
                Biomes.SWAMP,
                Biomes.WINDSWEPT_HILLS, Biomes.WINDSWEPT_FOREST,
                Biomes.WINDSWEPT_GRAVELLY_HILLS),
        BROWN_SHEEP("savanna / jungle",
                Biomes.SAVANNA, Biomes.SAVANNA_PLATEAU, Biomes.WINDSWEPT_SAVANNA,
                Biomes.JUNGLE, Biomes.SPARSE_JUNGLE, Biomes.BAMBOO_JUNGLE),
        CHICKEN("chickens",
                Biomes.PLAINS, Biomes.SUNFLOWER_PLAINS, Biomes.MEADOW,
                Biomes.FOREST, Biomes.FLOWER_FOREST,
                Biomes.BIRCH_FOREST, Biomes.OLD_GROWTH_BIRCH_FOREST,
                Biomes.DARK_FOREST, Biomes.SAVANNA, Biomes.SAVANNA_PLATEAU,
                Biomes.WINDSWEPT_SAVANNA, Biomes.SWAMP,
                Biomes.JUNGLE, Biomes.SPARSE_JUNGLE, Biomes.BAMBOO_JUNGLE),
        OCEAN("ocean",
                Biomes.OCEAN, Biomes.DEEP_OCEAN,
                Biomes.WARM_OCEAN, Biomes.LUKEWARM_OCEAN, Biomes.DEEP_LUKEWARM_OCEAN,
                Biomes.COLD_OCEAN, Biomes.DEEP_COLD_OCEAN,
                Biomes.FROZEN_OCEAN, Biomes.DEEP_FROZEN_OCEAN),
        SQUID("ocean / river",
                Biomes.OCEAN, Biomes.DEEP_OCEAN,
                Biomes.WARM_OCEAN, Biomes.LUKEWARM_OCEAN, Biomes.DEEP_LUKEWARM_OCEAN,
                Biomes.COLD_OCEAN, Biomes.DEEP_COLD_OCEAN,
                Biomes.FROZEN_OCEAN, Biomes.DEEP_FROZEN_OCEAN,
                Biomes.RIVER, Biomes.FROZEN_RIVER),
        VINES("jungle / swamp",
                Biomes.JUNGLE, Biomes.SPARSE_JUNGLE, Biomes.BAMBOO_JUNGLE,
                Biomes.SWAMP, Biomes.MANGROVE_SWAMP),
        DAPPLED_FOREST("dappled forest",
                Biomes.DAPPLED_FOREST),
        WARM_OCEAN("warm ocean",
                Biomes.WARM_OCEAN),
        RABBITS("rabbits",
                Biomes.DESERT,
                Biomes.SNOWY_PLAINS, Biomes.ICE_SPIKES,
                Biomes.SNOWY_SLOPES, Biomes.SNOWY_TAIGA, Biomes.GROVE,
                Biomes.TAIGA, Biomes.OLD_GROWTH_PINE_TAIGA,
                Biomes.OLD_GROWTH_SPRUCE_TAIGA,
                Biomes.MEADOW, Biomes.FLOWER_FOREST, Biomes.CHERRY_GROVE,
                Biomes.DAPPLED_FOREST),
        MOSSY("jungle / old growth taiga",
                Biomes.JUNGLE, Biomes.SPARSE_JUNGLE, Biomes.BAMBOO_JUNGLE,
                Biomes.OLD_GROWTH_SPRUCE_TAIGA, Biomes.OLD_GROWTH_PINE_TAIGA);

        private final String label;
        /**
         * Immutable biome keys. Their order matters only for the fingerprint text.
         */
        private final List<ResourceKey<Biome>> biomes;

        @SafeVarargs
        Group(String label, ResourceKey<Biome>... biomes) {
            this.label = label;
            this.biomes = List.of(biomes);
        }

        public String label() {
            return label;
        }

        /**
         * Scans the keys linearly. measure avoids repeating this work by memoising groupsOf per
         * holder.
         */
        boolean matches(Holder<Biome> holder) {
            for (ResourceKey<Biome> key : this.biomes) {
                if (holder.is(key)) return true;
            }
            return false;
        }
    }

    /**
     * A requirement that the group's nearest patch lies within radius blocks of spawn. As a
     * record, two gates with the same group and radius are equal, and give and gatesFor rely on
     * that to skip duplicates.
     */
    public record Gate(Group group, int radius) {
    }

    /**
     * One gate per material family, such as a wood type. A later family call for the same name
     * replaces the earlier gate.
     */
    private static final Map<String, Gate> BY_FAMILY = new LinkedHashMap<>();
    /**
     * Maps an item id to gates that must all pass. Repeated item calls for one id append rather
     * than replace, so purple_dye ends up needing both GRASSY and PLAINS_FLOWERS within NEAR.
     */
    private static final Map<String, List<Gate>> BY_ITEM = new LinkedHashMap<>();

    private static void family(String family, Group group, int radius) {
        BY_FAMILY.put(family, new Gate(group, radius));
    }

    /**
     * Adds the same gate to each id without checking for duplicates, unlike give.
     */
    private static void item(Group group, int radius, String... ids) {
        for (String id : ids) {
            BY_ITEM.computeIfAbsent(id, k -> new ArrayList<>()).add(new Gate(group, radius));
        }
    }

    /**
     * Maps an item id to alternative recipes. Each recipe is a list of gates that must all pass,
     * and the item needs any one recipe to pass on top of its plain and family gates.
     */
    private static final Map<String, List<List<Gate>>> EITHER = new LinkedHashMap<>();

    @SafeVarargs
    private static void either(String id, List<Gate>... recipes) {
        EITHER.computeIfAbsent(id, k -> new ArrayList<>()).addAll(List.of(recipes));
    }

    /**
     * Colours whose wool-type items take their dye's gates. White and brown are absent, so white
     * wool keeps only its family gate, and brown wool is handled by brownWoolFollowsTheSheep.
     */
    private static final String[] DYED_ONLY_COLOURS = {
            "red", "orange", "yellow", "lime", "green", "cyan", "light_blue",
            "blue", "purple", "magenta", "pink", "gray", "light_gray", "black"
    };

    /**
     * All sixteen colours. Non-wool dyed items such as concrete and glass take their dye's gates
     * for every one of them.
     */
    private static final String[] EVERY_COLOUR = {
            "white", "orange", "magenta", "light_blue", "yellow", "lime",
            "pink", "gray", "light_gray", "cyan", "purple", "blue",
            "brown", "green", "red", "black"
    };

    private static final String[] DYED_SUFFIXES = {
            "_concrete", "_concrete_powder", "_stained_glass", "_stained_glass_pane",
            "_glazed_terracotta", "_candle", "_bundle", "_harness",
            "_concrete_stairs", "_concrete_slab"
    };

    /**
     * These items also belong to the wool family, so whether the family gate applies matters for
     * them.
     */
    private static final String[] WOOL_SUFFIXES = {
            "_wool", "_carpet", "_bed", "_banner", "_wool_stairs", "_wool_slab", "_cushion"
    };

    /**
     * Wool items of these colours drop the wool family's livestock gate and keep only their dye's
     * gates.
     */
    private static final Set<String> FAR_DYED_COLOURS = Set.of("green", "lime", "cyan");

    /**
     * Item ids for which gatesFor ignores the family gate. The set is filled only during class
     * initialisation.
     */
    private static final Set<String> NO_FAMILY_GATE = new HashSet<>();

    static {
        family("oak", Group.OAK, WALK);
        family("birch", Group.BIRCH, WALK);
        family("spruce", Group.TAIGA, WALK);
        family("jungle", Group.JUNGLE, WALK);
        family("acacia", Group.SAVANNA, WALK);
        family("dark_oak", Group.DARK_FOREST, WALK);
        family("mangrove", Group.MANGROVE, WALK);
        family("cherry", Group.CHERRY, WALK);
        family("pale_oak", Group.PALE_GARDEN, WALK);
        family("bamboo", Group.BAMBOO, WALK);
        family("poplar", Group.DAPPLED_FOREST, WALK);

        item(Group.DAPPLED_FOREST, WALK, "red_shrub", "shelf_mushroom");

        item(Group.GRASSY, NEAR, "dandelion", "poppy");
        item(Group.PLAINS_FLOWERS, NEAR, "cornflower", "azure_bluet", "oxeye_daisy");
        item(Group.FLOWER_FOREST, NEAR,
                "red_tulip", "orange_tulip", "white_tulip", "pink_tulip", "lily_of_the_valley");
        item(Group.ALLIUM, NEAR, "allium");
        item(Group.FOREST_FLOWERS, NEAR, "lilac", "rose_bush", "peony");
        item(Group.SWAMP, NEAR, "blue_orchid");
        item(Group.SUNFLOWER_PLAINS, NEAR, "sunflower");
        item(Group.WILDFLOWERS, NEAR, "wildflowers");
        item(Group.CHERRY, NEAR, "pink_petals");
        item(Group.PALE_GARDEN, NEAR, "closed_eyeblossom", "open_eyeblossom");
        item(Group.LUSH_CAVES, NEAR, "spore_blossom", "flowering_azalea", "flowering_azalea_leaves");
        item(Group.CACTUS, NEAR, "cactus_flower");

        item(Group.GRASSY, NEAR, "yellow_dye", "red_dye", "purple_dye");
        item(Group.GRASSY, NEAR, "orange_dye");
        item(Group.PLAINS_FLOWERS, NEAR, "light_gray_dye");
        item(Group.FOREST_FLOWERS, NEAR, "magenta_dye");
        item(Group.PINK_SOURCES, NEAR, "pink_dye");
        // Light blue dye needs either a swamp, or plains flowers together with a white source, all
        // within NEAR. It has no plain gates, so only these recipes decide.
        either("light_blue_dye",
                List.of(new Gate(Group.SWAMP, NEAR)),
                List.of(new Gate(Group.PLAINS_FLOWERS, NEAR), new Gate(Group.WHITE_SOURCES, NEAR)));
        item(Group.CACTUS, WALK, "green_dye", "lime_dye", "cyan_dye");
        item(Group.JUNGLE, WALK, "brown_dye");
        item(Group.PLAINS_FLOWERS, NEAR, "purple_dye", "cyan_dye");
        item(Group.MUSHROOMS, NEAR,
                "brown_mushroom", "red_mushroom", "mushroom_stew",
                "brown_mushroom_block", "red_mushroom_block", "mushroom_stem");

        item(Group.CACTUS, NEAR, "short_dry_grass", "tall_dry_grass");
        // This line and the next fill the same list, so sea_pickle needs a warm ocean and a desert
        // or badlands group, each within NEAR.
        item(Group.WARM_OCEAN, NEAR, "sea_pickle");
        item(Group.CACTUS, NEAR, "sea_pickle");

        item(Group.JUNGLE, WALK, "melon", "melon_slice", "melon_seeds", "cocoa_beans");
        item(Group.BERRY_TAIGA, WALK, "sweet_berries");
        item(Group.RED_SAND, WALK, "red_sand");
        item(Group.SNOWY, WALK,
                "snow", "snow_block", "snowball",
                "ice", "packed_ice", "blue_ice");
        item(Group.MUSHROOM_FIELDS, WALK, "mycelium");

        item(Group.LEAF_LITTER, WALK, "leaf_litter");
        item(Group.PALE_GARDEN, WALK,
                "pale_moss_block", "pale_moss_carpet", "pale_hanging_moss",
                "creaking_heart");
        item(Group.CACTUS, WALK, "cactus");
        item(Group.MANGROVE, WALK, "mud", "muddy_mangrove_roots");
        item(Group.MANGROVE, WALK, "moss_carpet");
        item(Group.MOSSY, WALK,
                "mossy_cobblestone", "mossy_cobblestone_slab", "mossy_cobblestone_stairs",
                "mossy_cobblestone_wall",
                "mossy_stone_bricks", "mossy_stone_brick_slab", "mossy_stone_brick_stairs",
                "mossy_stone_brick_wall");
        item(Group.WETLAND, WALK, "lily_pad", "firefly_bush");

        item(Group.OAK, WALK, "apple");
        item(Group.OCEAN, WALK,
                "kelp", "cod", "cooked_cod", "salmon", "cooked_salmon",
                "ink_sac", "seagrass");

        // The red_sandstone family shares the red sand group, so every item passed with that
        // family needs badlands within WALK.
        family("red_sandstone", Group.RED_SAND, WALK);
        item(Group.PLAINS_FLOWERS, NEAR, "flower_banner_pattern");
        item(Group.VINES, WALK, "bordure_indented_banner_pattern");

        item(Group.LIVESTOCK, WALK,
                "beef", "cooked_beef", "porkchop", "cooked_porkchop",
                "mutton", "cooked_mutton", "leather");
        item(Group.CHICKEN, WALK, "chicken", "cooked_chicken", "feather", "egg");
        item(Group.CHICKEN, WALK, "arrow");
        item(Group.RABBITS, WALK, "rabbit", "rabbit_hide", "rabbit_foot");
        // Applies to every item passed with the wool family unless its id is in NO_FAMILY_GATE.
        // Coloured variants also receive their dye's gates.
        family("wool", Group.LIVESTOCK, WALK);

        item(Group.SQUID, NEAR, "black_dye");
        item(Group.SQUID, NEAR, "gray_dye");
        item(Group.PLAINS_FLOWERS, NEAR, "blue_dye");
        item(Group.WHITE_SOURCES, NEAR, "white_dye");
        item(Group.GRASSY, NEAR, "pumpkin", "pumpkin_seeds");
        item(Group.RED_SAND, WALK, "terracotta");
        item(Group.LIVESTOCK, NEAR, "item_frame", "painting");

        // This call must stay last. It copies each dye's gates as they stand at this point, so a
        // dye gate registered after it would not reach the dyed items.
        dyedItemsInheritTheirDye();
    }

    /**
     * Items whose home check uses a fixed group instead of their first gate. The sand items here
     * have no plain gates, so allows treats them as ungated unless a family adds one.
     */
    private static final Map<String, Group> AT_HOME;

    static {
        AT_HOME = new LinkedHashMap<>();
        for (String id : new String[]{
                "sand", "sandstone", "sandstone_slab", "sandstone_stairs",
                "sandstone_wall", "cut_sandstone", "smooth_sandstone"}) {
            AT_HOME.put(id, Group.CACTUS);
        }
        // Groups are stored as bits of a long per scanned cell.
        if (Group.values().length > 64) {
            // Failing class initialisation here surfaces the problem on first use. Beyond 64
            // groups, 1L << ordinal would wrap around to a low bit and corrupt the masks.
            throw new IllegalStateException("SeedDifficulty.Group has outgrown its bitmask: " + Group.values().length
                    + " groups, 64 bits. See groupsOf.");
        }
    }

    /**
     * Copies each dye's gates and recipes onto the items made from it, then logs the total. For
     * example, red_dye has GRASSY within NEAR, so red_concrete, red_candle and the rest gain that
     * gate. red_wool also gains it while keeping the wool family gate.
     */
    private static void dyedItemsInheritTheirDye() {
        int given = 0;
        for (String colour : EVERY_COLOUR) {
            List<Gate> dye = BY_ITEM.getOrDefault(colour + "_dye", List.of());
            List<List<Gate>> recipes = EITHER.get(colour + "_dye");
            // A colour whose dye has neither gates nor recipes is skipped, so its items stay free
            // of colour-based gates.
            if (dye.isEmpty() && recipes == null) continue;
            for (String suffix : DYED_SUFFIXES) {
                // give counts gates added and giveEither counts recipe sets copied, so given mixes
                // the two counts.
                given += give(colour + suffix, dye);
                given += giveEither(colour + suffix, recipes);
            }
        }
        for (String colour : DYED_ONLY_COLOURS) {
            List<Gate> dye = BY_ITEM.getOrDefault(colour + "_dye", List.of());
            List<List<Gate>> recipes = EITHER.get(colour + "_dye");
            if (dye.isEmpty() && recipes == null) continue;
            boolean far = FAR_DYED_COLOURS.contains(colour);
            for (String suffix : WOOL_SUFFIXES) {
                given += give(colour + suffix, dye);
                given += giveEither(colour + suffix, recipes);
                if (far) NO_FAMILY_GATE.add(colour + suffix);
            }
        }
        // Brown is not in DYED_ONLY_COLOURS, so its wool items take no dye gates. This call gives
        // them the sheep gate instead.
        given += brownWoolFollowsTheSheep();
        CyrilixSpeedrun.LOGGER.info("{} dyed items use their dye's biome rules", given);
    }

    /**
     * Brown wool items get the savanna and jungle sheep group within WALK, and the wool family
     * gate is switched off for them.
     */
    private static int brownWoolFollowsTheSheep() {
        List<Gate> sheep = List.of(new Gate(Group.BROWN_SHEEP, WALK));
        int given = 0;
        for (String suffix : WOOL_SUFFIXES) {
            String id = "brown" + suffix;
            given += give(id, sheep);
            NO_FAMILY_GATE.add(id);
        }
        return given;
    }

    /**
     * Copies recipes only when the id has none yet, so recipes registered directly with either are
     * never overwritten. It returns 1 when it copied and 0 otherwise. The outer list is copied,
     * but the inner recipe lists are shared with the dye's entry.
     */
    private static int giveEither(String id, List<List<Gate>> recipes) {
        if (recipes == null || recipes.isEmpty() || EITHER.containsKey(id)) return 0;
        EITHER.put(id, new ArrayList<>(recipes));
        return 1;
    }

    /**
     * Appends only gates the item lacks, using record equality, and returns how many were added.
     * An empty input returns 0 without creating a BY_ITEM entry.
     */
    private static int give(String id, List<Gate> gates) {
        if (gates.isEmpty()) return 0;
        List<Gate> mine = BY_ITEM.computeIfAbsent(id, k -> new ArrayList<>());
        int added = 0;
        for (Gate gate : gates) {
            if (!mine.contains(gate)) {
                mine.add(gate);
                added++;
            }
        }
        return added;
    }

    private SeedDifficulty() {
    }

    /**
     * Patch distance per group from the last published scan, or null while none is published.
     * allows and isHome treat null as not measured.
     */
    private static volatile Map<Group, Integer> distances;

    /**
     * Distance to the nearest single sampled cell per group, whether or not it forms a patch.
     * explain uses it to mention specks closer than the counted patch.
     */
    private static volatile Map<Group, Integer> slivers;

    private static volatile BlockPos origin;

    /**
     * Generation counter that each measureAsync and clear increments. A scan that sees a changed
     * value stops or discards its result, so a superseded scan does not publish.
     */
    private static final AtomicLong epoch = new AtomicLong();

    public static void measureAsync(ServerLevel level) {
        measureAsync(level, level.getRespawnData().pos());
    }

    /**
     * Drops the published tables at once, so isReady is false until the new scan finishes. It then
     * starts a daemon worker one priority step below normal and returns immediately. The daemon
     * flag means the worker does not keep the JVM alive.
     */
    public static synchronized void measureAsync(ServerLevel level, BlockPos spawn) {
        long mine = epoch.incrementAndGet();
        distances = null;
        slivers = null;
        origin = null;

        Thread worker = new Thread(
                () -> measure(level, spawn, mine),
                "cyrilix-seed-difficulty");
        worker.setDaemon(true);
        worker.setPriority(Thread.NORM_PRIORITY - 1);
        worker.start();
    }

    /**
     * Cancels any running scan and drops the tables. Every gated item is then refused until the
     * next measureAsync completes.
     */
    public static synchronized void clear() {
        epoch.incrementAndGet();
        distances = null;
        slivers = null;
        origin = null;
    }

    /**
     * distances is written last in measure, so a reader that sees it non-null also sees slivers
     * and origin from the same scan.
     */
    public static boolean isReady() {
        return distances != null;
    }

    /**
     * Samples a square grid of biome columns around spawn and folds each column's groups into a
     * bitmask. It then reduces the grid to two distances per group: the nearest cell at all, and
     * the nearest cell inside a patch.
     */
    private static void measure(ServerLevel level, BlockPos spawn, long mine) {
        long started = System.currentTimeMillis();
        Group[] all = Group.values();
        int[] best = new int[all.length];
        int[] anywhere = new int[all.length];
        Arrays.fill(best, NOT_FOUND);
        Arrays.fill(anywhere, NOT_FOUND);

        // RADIUS 256 is 64 quarts and the 8-block step is 2 quarts. So span is 128 / 2 + 1 = 65
        // cells per side, and cells holds 4225 masks covering offsets from -256 to +256 blocks.
        int quartRadius = QuartPos.fromBlock(RADIUS);
        int quartStep = Math.max(1, QuartPos.fromBlock(HORIZONTAL_STEP));
        int span = (2 * quartRadius / quartStep) + 1;

        long[] cells = new long[span * span];

        try {
            BiomeSource source = level.getChunkSource().getGenerator().getBiomeSource();
            BiomeResolver resolver = source.createCachingResolver(level.getChunkSource().randomState());

            // Keyed by identity, so each distinct holder instance pays for groupsOf once. A holder
            // that is equal but not identical is simply computed again.
            Map<Holder<Biome>, Long> memo = new IdentityHashMap<>();

            int originX = QuartPos.fromBlock(spawn.getX());
            int originZ = QuartPos.fromBlock(spawn.getZ());

            // In a world spanning -64 to 320, y takes -63, -31 and so on up to 289, which is
            // twelve layers. Cancellation is checked once per layer, not per cell.
            for (int y = level.getMinY() + 1; y < level.getMaxY(); y += VERTICAL_STEP) {
                if (epoch.get() != mine) {
                    CyrilixSpeedrun.LOGGER.info("Seed scan cancelled, world closed");
                    return;
                }
                int quartY = QuartPos.fromBlock(y);
                for (int col = 0; col < span; col++) {
                    int dx = (col * quartStep) - quartRadius;
                    for (int row = 0; row < span; row++) {
                        int dz = (row * quartStep) - quartRadius;
                        // The cell index is col * span + row, with col stepping x and row stepping
                        // z, both offset from spawn in quarts.
                        Holder<Biome> holder = resolver.getNoiseBiome(originX + dx, quartY, originZ + dz);
                        Long groups = memo.get(holder);
                        if (groups == null) {
                            groups = groupsOf(holder);
                            memo.put(holder, groups);
                        }
                        cells[(col * span) + row] |= groups;
                    }
                }
            }
        } catch (Throwable t) {
            CyrilixSpeedrun.LOGGER.warn("Could not scan the seed", t);
        }

        for (int col = 0; col < span; col++) {
            for (int row = 0; row < span; row++) {
                long mask = cells[(col * span) + row];
                if (mask == 0) continue;

                // Converts the cell's offset to blocks; for col 0 that is -256. The distance is
                // truncated Euclidean, so the corner cell at (-256, -256) gets 362.
                int blockX = QuartPos.toBlock((col * quartStep) - quartRadius);
                int blockZ = QuartPos.toBlock((row * quartStep) - quartRadius);
                int distance = (int) Math.sqrt(blockX * blockX + blockZ * blockZ);

                // Visits each set bit once. rest & (rest - 1) clears the lowest set bit, and
                // numberOfTrailingZeros gives its index, which is the group's ordinal.
                for (long rest = mask; rest != 0; rest &= rest - 1) {
                    int group = Long.numberOfTrailingZeros(rest);
                    if (distance < anywhere[group]) anywhere[group] = distance;
                    // isPatch runs only when this cell would improve the best distance, which
                    // keeps the window check off most cells.
                    if (distance < best[group]
                            && isPatch(cells, span, col, row, group)) {
                        best[group] = distance;
                    }
                }
            }
        }

        Map<Group, Integer> found = new EnumMap<>(Group.class);
        Map<Group, Integer> seen = new EnumMap<>(Group.class);
        for (Group group : all) {
            found.put(group, best[group.ordinal()]);
            seen.put(group, anywhere[group.ordinal()]);
        }
        // The epoch re-check inside the lock stops a scan superseded by measureAsync or clear from
        // publishing. distances is set last because isReady tests it.
        synchronized (SeedDifficulty.class) {
            if (epoch.get() != mine) return;
            origin = spawn;
            slivers = Collections.unmodifiableMap(seen);
            distances = Collections.unmodifiableMap(found);
        }
        log(level, spawn, found, seen, System.currentTimeMillis() - started);
    }

    /**
     * True when at least PATCH cells carry the group inside the window of side 2 * WINDOW + 1
     * around (col, row), counting the cell itself. The window is clipped at the grid edge. A lone
     * cell with one matching neighbour scores 2 and stays a speck. The method returns as soon as
     * the fifth hit is found.
     */
    private static boolean isPatch(long[] cells, int span, int col, int row, int group) {
        long bit = 1L << group;
        int hits = 0;
        for (int dc = -WINDOW; dc <= WINDOW; dc++) {
            int c = col + dc;
            if (c < 0 || c >= span) continue;
            for (int dr = -WINDOW; dr <= WINDOW; dr++) {
                int r = row + dr;
                if (r < 0 || r >= span) continue;
                if ((cells[(c * span) + r] & bit) != 0 && ++hits >= PATCH) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets bit i when the group with ordinal i contains the biome. The 64-group check at class
     * load keeps the shift in range.
     */
    private static long groupsOf(Holder<Biome> holder) {
        long mask = 0;
        for (Group group : Group.values()) {
            if (group.matches(holder)) mask |= 1L << group.ordinal();
        }
        return mask;
    }

    /**
     * Items with no gates and no recipes are always allowed. Otherwise the item needs a published
     * table, all plain gates passing, and, if it has recipes, at least one recipe whose gates all
     * pass. For example, red_wool with family wool needs grassy within 100 and livestock within
     * 200.
     */
    public static boolean allows(String ratingKey, String family) {
        List<Gate> gates = gatesFor(ratingKey, family);
        List<List<Gate>> recipes = EITHER.get(ratingKey);
        if (gates.isEmpty() && recipes == null) return true;

        Map<Group, Integer> table = distances;
        if (table == null) return false;

        if (!allPass(gates, table)) return false;
        if (recipes == null) return true;
        for (List<Gate> recipe : recipes) {
            if (allPass(recipe, table)) return true;
        }
        return false;
    }

    /**
     * A missing group or a NOT_FOUND distance fails. An empty list passes.
     */
    private static boolean allPass(List<Gate> gates, Map<Group, Integer> table) {
        for (Gate gate : gates) {
            Integer distance = table.get(gate.group());
            if (distance == null || distance > gate.radius()) return false;
        }
        return true;
    }

    /**
     * Combines the item's own gates with its family gate. The family gate is dropped for ids in
     * NO_FAMILY_GATE, or when it is already among the own gates. Without an added gate the live
     * BY_ITEM list is returned, so callers must not modify it. For example, gatesFor("oak_planks",
     * "oak") yields just the oak gate within 200.
     */
    public static List<Gate> gatesFor(String ratingKey, String family) {
        List<Gate> own = BY_ITEM.get(ratingKey);
        Gate familyGate = family == null || NO_FAMILY_GATE.contains(ratingKey)
                ? null
                : BY_FAMILY.get(family);

        if (own == null) return familyGate == null ? List.of() : List.of(familyGate);
        if (familyGate == null || own.contains(familyGate)) return own;

        List<Gate> both = new ArrayList<>(own);
        both.add(familyGate);
        return both;
    }

    /**
     * Picks one representative gate: the first plain gate, else the first gate of the first
     * recipe, else null. With no family, light_blue_dye yields its swamp gate.
     */
    public static Gate gateFor(String ratingKey, String family) {
        List<Gate> gates = gatesFor(ratingKey, family);
        if (!gates.isEmpty()) return gates.get(0);

        List<List<Gate>> recipes = EITHER.get(ratingKey);
        if (recipes == null || recipes.isEmpty() || recipes.get(0).isEmpty()) return null;
        return recipes.get(0).get(0);
    }

    /**
     * Radius for isHome, tighter than NEAR: an item counts as home only when its group's patch is
     * within 32 blocks of spawn.
     */
    private static final int HOME = 32;

    /**
     * Sand items use their fixed AT_HOME group. Items ruled only by recipes are home when any
     * recipe's first group is near. Everything else uses gateFor's group. The result is false
     * before any scan publishes and for ungated items.
     */
    public static boolean isHome(String ratingKey, String family) {
        Map<Group, Integer> table = distances;
        if (table == null) return false;

        Group group = AT_HOME.get(ratingKey);
        if (group == null) {
            List<List<Gate>> recipes = EITHER.get(ratingKey);
            // Reached only for items with recipes but no plain gates. Only each recipe's first
            // gate is checked, not the whole recipe.
            if (gatesFor(ratingKey, family).isEmpty() && recipes != null) {
                for (List<Gate> recipe : recipes) {
                    if (recipe.isEmpty()) continue;
                    if (near(table, recipe.get(0).group())) return true;
                }
                return false;
            }
            Gate gate = gateFor(ratingKey, family);
            if (gate == null) return false;
            group = gate.group();
        }
        return near(table, group);
    }

    private static boolean near(Map<Group, Integer> table, Group group) {
        Integer distance = table.get(group);
        return distance != null && distance <= HOME;
    }

    private static final char NEWLINE = '\n';

    /**
     * Renders every scan constant and rule table as text. Map and set entries are sorted by key,
     * so hash and insertion order do not affect the result. Groups follow ordinal order, with
     * biome keys in declared order. Any change to a constant, gate, recipe, family or biome list
     * changes the string.
     */
    static String tableFingerprint() {
        StringBuilder out = new StringBuilder(2048);
        out.append(NEAR).append(':').append(WALK).append(':').append(HOME).append(NEWLINE);
        out.append("sweep ").append(SWEEP)
                .append(' ').append(RADIUS).append(' ').append(HORIZONTAL_STEP).append(' ').append(VERTICAL_STEP)
                .append(' ').append(PATCH).append(' ').append(WINDOW).append(NEWLINE);
        BY_ITEM.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
            out.append("i ").append(e.getKey());
            for (Gate gate : e.getValue()) {
                out.append(' ').append(gate.group().name()).append(' ').append(gate.radius());
            }
            out.append(NEWLINE);
        });
        NO_FAMILY_GATE.stream().sorted().forEach(id -> out.append("n ").append(id).append(NEWLINE));
        // Each recipe starts with " |", so "e light_blue_dye | SWAMP 100 | PLAINS_FLOWERS 100
        // WHITE_SOURCES 100" reads as two alternatives.
        EITHER.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
            out.append("e ").append(e.getKey());
            for (List<Gate> recipe : e.getValue()) {
                out.append(" |");
                for (Gate gate : recipe) {
                    out.append(' ').append(gate.group().name()).append(' ').append(gate.radius());
                }
            }
            out.append(NEWLINE);
        });
        BY_FAMILY.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e ->
                out.append("f ").append(e.getKey())
                        .append(' ').append(e.getValue().group().name())
                        .append(' ').append(e.getValue().radius()).append(NEWLINE));
        AT_HOME.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e ->
                out.append("h ").append(e.getKey()).append(' ').append(e.getValue().name()).append(NEWLINE));
        for (Group group : Group.values()) {
            out.append("g ").append(group.name());
            for (ResourceKey<Biome> key : group.biomes) {
                out.append(' ').append(key.identifier());
            }
            out.append(NEWLINE);
        }
        return out.toString();
    }

    /**
     * Builds a one-line reason for the item's gating. Plain gates are joined by "; " and recipes
     * follow as "either (...) or (...)", for example "oak within 200, nearest 143 blocks". Ungated
     * and unmeasured items get fixed phrases instead.
     */
    public static String explain(String ratingKey, String family) {
        List<Gate> gates = gatesFor(ratingKey, family);
        List<List<Gate>> recipes = EITHER.get(ratingKey);
        if (gates.isEmpty() && recipes == null) return "ungated";
        Map<Group, Integer> table = distances;
        if (table == null) return "gated, and this world was never measured";
        // Read separately and may be null; describe handles that case.
        Map<Group, Integer> raw = slivers;

        StringBuilder out = new StringBuilder(96);
        for (Gate gate : gates) {
            if (out.length() > 0) out.append("; ");
            describe(out, gate, table, raw);
        }
        if (recipes != null) {
            for (int i = 0; i < recipes.size(); i++) {
                // The first recipe opens with "either (", prefixed by "; and " when plain gates
                // were already written. Later recipes open with " or (".
                out.append(i == 0 ? (out.length() > 0 ? "; and either (" : "either (") : " or (");
                List<Gate> recipe = recipes.get(i);
                for (int j = 0; j < recipe.size(); j++) {
                    if (j > 0) out.append(" and ");
                    describe(out, recipe.get(j), table, raw);
                }
                out.append(')');
            }
        }
        return out.toString();
    }

    /**
     * When the nearest single cell is closer than the patch distance, a note is added. A group
     * seen at 40 blocks but patched first at 150 prints "nearest 150 blocks (specks from 40, too
     * small to count)". With no patch at all it prints "none inside 256" before the note.
     */
    private static void describe(StringBuilder out, Gate gate, Map<Group, Integer> table, Map<Group, Integer> raw) {
        Integer distance = table.get(gate.group());
        out.append(gate.group().label())
                .append(" within ").append(gate.radius())
                .append(", nearest ")
                .append(distance == null || distance == NOT_FOUND
                        ? "none inside " + RADIUS
                        : distance + " blocks");

        Integer speck = raw == null ? null : raw.get(gate.group());
        if (speck != null && speck != NOT_FOUND && !speck.equals(distance)) {
            out.append(" (specks from ").append(speck).append(", too small to count)");
        }
    }

    /**
     * Writes the elapsed time at info level and a per-group table at debug level. Each row shows
     * the patch distance or "> 256", whether it is within NEAR and WALK, and any closer specks.
     * NOT_FOUND exceeds both radii, so unfound groups read no and no.
     */
    private static void log(ServerLevel level, BlockPos spawn,
                            Map<Group, Integer> found, Map<Group, Integer> seen, long millis) {
        StringBuilder out = new StringBuilder(1024);
        out.append("Seed scan for ").append(level.getSeed())
                .append(" from spawn ").append(spawn.getX()).append(", ").append(spawn.getZ())
                .append(" (").append(millis).append(" ms):");
        for (Group group : Group.values()) {
            int distance = found.get(group);
            int raw = seen.get(group);
            out.append(String.format("%n  %-32s %12s   near %-3s walk %-3s %s",
                    group.label(),
                    distance == NOT_FOUND ? "> " + RADIUS : distance + " blocks",
                    distance <= NEAR ? "yes" : "no",
                    distance <= WALK ? "yes" : "no",
                    raw == distance ? "" : raw == NOT_FOUND ? "" : "(too small at " + raw + " blocks)"));
        }
        CyrilixSpeedrun.LOGGER.info("Scanned the seed in {} ms", millis);
        CyrilixSpeedrun.LOGGER.debug("{}", out);
    }
}
