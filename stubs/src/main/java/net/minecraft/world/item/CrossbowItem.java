// Stand-in for Minecraft's CrossbowItem: the crossbow's charge facts.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.ChargedProjectiles;

public final class CrossbowItem {
    // Ticks to load: a fixed draw time (the stand-in items carry no enchantments that change it).
    public static int getChargeDuration(ItemStack stack, LivingEntity shooter) { return 25; }

    public static boolean isCharged(ItemStack stack) {
        ChargedProjectiles charged = stack.get(DataComponents.CHARGED_PROJECTILES);
        return charged != null && !charged.items().isEmpty();
    }
}
