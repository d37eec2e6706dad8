// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: 0-8 the hotbar, 9-35 the rest, 36-39 armour (feet to head), 40 the offhand.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int SLOT_OFFHAND = 40;
    private final ItemStack[] items = new ItemStack[41];

    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < 9; }
    private int selected;

    public Inventory() { Arrays.fill(items, ItemStack.EMPTY); }

    public int getContainerSize() { return items.length; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack stack) { items[slot] = stack; }
    public int getSelectedSlot() { return selected; }
    public void setSelectedSlot(int slot) { selected = slot; }

    public boolean contains(Predicate<ItemStack> test) {
        for (ItemStack stack : items) if (!stack.isEmpty() && test.test(stack)) return true;
        return false;
    }

    // Tops up matching stacks, then fills empty slots; the given stack keeps what did not fit.
    public boolean add(ItemStack stack) {
        // Only slots 0 to 35 are scanned in order, while the game's Inventory first tops up the
        // selected hotbar slot and the offhand.
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < 36 && !stack.isEmpty(); i++) {
                ItemStack here = items[i];
                if (pass == 0 ? here.isEmpty() || !here.sameItemAndComponents(stack) : !here.isEmpty()) continue;
                int room = stack.getMaxStackSize() - (pass == 0 ? here.getCount() : 0);
                int moved = Math.min(room, stack.getCount());
                if (moved <= 0) continue;
                if (pass == 0) here.setCount(here.getCount() + moved);
                else items[i] = stack.copyWithCount(moved);
                stack.setCount(stack.getCount() - moved);
            }
        }
        return stack.isEmpty();
    }
}
