// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu: result 0, grid 1-4, armour 5-8, main 9-35, hotbar 36-44, offhand 45.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends RecipeBookMenu {
    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        SimpleContainer grid = new SimpleContainer(5);
        addCraftSlot(new Slot(grid, 0, 154, 28));
        for (int i = 0; i < 4; i++) addCraftSlot(new Slot(grid, 1 + i, 98 + i % 2 * 18, 18 + i / 2 * 18));
        // Unlike Minecraft's armour slots, which only take items that fit that body part, these
        // plain slots accept any stack.
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        addInventorySlots(inventory, 8, 84);
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    public static boolean isHotbarSlot(int slot) { return slot >= 36 && slot <= 45; }
}
