// Stand-in for Minecraft's net.minecraft.world.item.Items: the items the mod's code and data name.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class Items {
    /**
     * Only these items and the names in the loop below are registered, unlike Minecraft, which
     * registers every vanilla item.
     */
    public static final Item AIR = register("air", 64);
    public static final Item STONE = register("stone", 64);
    public static final Item OAK_LOG = register("oak_log", 64);
    public static final Item TORCH = register("torch", 64);
    public static final Item BARRIER = register("barrier", 64);
    public static final Item STONE_SWORD = register("stone_sword", 1);
    public static final Item STONE_PICKAXE = register("stone_pickaxe", 1);
    public static final Item STONE_AXE = register("stone_axe", 1);
    public static final Item STONE_SHOVEL = register("stone_shovel", 1);
    public static final Item COOKED_BEEF = register("cooked_beef", 64);
    public static final Item EGG = register("egg", 16);
    public static final Item BLUE_EGG = register("blue_egg", 16);
    public static final Item BROWN_EGG = register("brown_egg", 16);
    public static final Item BUCKET = register("bucket", 16);
    public static final Item IRON_PICKAXE = register("iron_pickaxe", 1);
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", 1);
    public static final Item SHIELD = register("shield", 1);
    public static final Item BOW = register("bow", 1);
    public static final Item WRITABLE_BOOK = register("writable_book", 1);
    public static final Item OBSIDIAN = register("obsidian", 64);
    public static final Item DIAMOND = register("diamond", 64);
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", 1);
    public static final Item CROSSBOW = register("crossbow", 1);
    public static final Item GOLDEN_APPLE = register("golden_apple", 64);
    public static final Item ENDER_PEARL = register("ender_pearl", 16);
    public static final Item BLAZE_ROD = register("blaze_rod", 64);
    public static final Item FIRE_CHARGE = register("fire_charge", 64);
    public static final Item ENDER_EYE = register("ender_eye", 64);
    public static final Item ANCIENT_DEBRIS = register("ancient_debris", 64);
    public static final Item NETHERITE_INGOT = register("netherite_ingot", 64);
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", 1);
    public static final Item ELYTRA = register("elytra", 1);
    public static final Item NETHER_STAR = register("nether_star", 64);
    public static final Item POTION = register("potion", 1);
    public static final Item SPLASH_POTION = register("splash_potion", 1);
    public static final Item LINGERING_POTION = register("lingering_potion", 1);

    static {
        // Items only the mod's data files name.
        for (String name : new String[] {"oak_planks", "stick", "crafting_table", "cobblestone", "coal", "wheat",
                "bread", "flint", "iron_ingot", "gold_ingot", "book"}) register(name, 64);
    }

    /**
     * Each item gets only a stack size, while Minecraft's items also carry default components such
     * as tool durability.
     */
    private static Item register(String name, int maxStackSize) {
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(name), new Item(maxStackSize));
    }
}
