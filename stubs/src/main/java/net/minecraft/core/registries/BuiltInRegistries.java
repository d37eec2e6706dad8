// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: the static registries the mod reads.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentInitializers;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.Potions;

/**
 * Only four registries, filled as their holder classes load instead of by the game's bootstrap,
 * and never frozen afterwards.
 */
public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = create("item");
    public static final Registry<Potion> POTION = create("potion");
    public static final Registry<MobEffect> MOB_EFFECT = create("mob_effect");
    public static final Registry<EntityType<?>> ENTITY_TYPE = create("entity_type");
    public static final DataComponentInitializers DATA_COMPONENT_INITIALIZERS = new DataComponentInitializers();

    static {
        // Loading the holder classes registers their constants, so the registries are full when first read.
        Object[] loaded = {Items.AIR, Potions.WATER, MobEffects.SPEED, EntityType.PLAYER};
    }

    private BuiltInRegistries() {}

    private static <T> Registry<T> create(String name) {
        return new Registry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace(name)));
    }
}
