// Stand-in for Minecraft's ItemStackRenderState: the item to draw and how, as a plain holder.
package net.minecraft.client.renderer.item;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemStackRenderState {
    public ItemStack item = ItemStack.EMPTY;
    public ItemDisplayContext displayContext;
    public int seed;

    public void clear() {
        item = ItemStack.EMPTY;
        displayContext = null;
        seed = 0;
    }
}
