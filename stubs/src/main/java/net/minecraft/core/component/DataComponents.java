// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: only what the mod calls.
package net.minecraft.core.component;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.alchemy.PotionContents;

public final class DataComponents {
    public static final DataComponentType<PotionContents> POTION_CONTENTS =
            new DataComponentType<>(Identifier.withDefaultNamespace("potion_contents"));

    private DataComponents() {}
}
