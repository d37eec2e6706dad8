// Stand-in for Minecraft's EntityType: a kind of entity, named by its registry id. Registered: the player and the
// creatures a run commonly meets (what replay traces name as killers).
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class EntityType<T extends Entity> {
    public static final EntityType<?> PLAYER = register("player");

    static {
        for (String id : ("zombie husk drowned zombie_villager skeleton stray wither_skeleton creeper spider cave_spider enderman endermite "
                + "silverfish slime magma_cube blaze ghast piglin piglin_brute zombified_piglin hoglin zoglin witch pillager vindicator "
                + "evoker ravager phantom guardian elder_guardian shulker bee wolf iron_golem llama polar_bear goat ender_dragon wither "
                + "warden breeze bogged vex").split(" ")) {
            register(id);
        }
    }

    private static EntityType<?> register(String id) {
        return BuiltInRegistries.ENTITY_TYPE.register(Identifier.withDefaultNamespace(id), new EntityType<>());
    }

    public Component getDescription() {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return Component.translatable("entity." + id.getNamespace() + "." + id.getPath());
    }
}
