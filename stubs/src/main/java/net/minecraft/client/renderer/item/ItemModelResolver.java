// Stand-in for Minecraft's ItemModelResolver: no item models here, so every item takes the plain defaults.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemModelResolver {
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, Level level,
                                 LivingEntity entity, int seed) {
        state.item = stack;
        state.displayContext = context;
        state.seed = seed;
    }

    public float swapAnimationScale(ItemStack stack) { return 1.0F; }

    public boolean shouldPlaySwapAnimation(ItemStack stack) { return true; }
}
