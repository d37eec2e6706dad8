// Stand-in for Minecraft's net.minecraft.world.item.alchemy.Potions: the potions the mod's code and data name.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class Potions {
    public static final Holder<Potion> WATER = register("water");
    public static final Holder<Potion> AWKWARD = register("awkward");

    static {
        for (String name : new String[] {"swiftness", "long_swiftness", "fire_resistance", "long_fire_resistance"}) register(name);
    }

    private static Holder<Potion> register(String name) {
        // Potions here carry no effects, unlike Minecraft's, which hold their effect instances.
        return BuiltInRegistries.POTION.wrapAsHolder(
                BuiltInRegistries.POTION.register(Identifier.withDefaultNamespace(name), new Potion()));
    }
}
