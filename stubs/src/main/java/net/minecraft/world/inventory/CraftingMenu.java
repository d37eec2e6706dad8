// Stand-in for Minecraft's net.minecraft.world.inventory.CraftingMenu: a crafting table's result 0, grid 1-9, then the inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class CraftingMenu extends RecipeBookMenu {
    public CraftingMenu(int containerId, Inventory inventory) {
        super(MenuType.CRAFTING, containerId);
        // Nothing matches recipes, so the result slot never fills from the grid.
        SimpleContainer grid = new SimpleContainer(10);
        addCraftSlot(new Slot(grid, 0, 124, 35));
        for (int i = 0; i < 9; i++) addCraftSlot(new Slot(grid, 1 + i, 30 + i % 3 * 18, 17 + i / 3 * 18));
        addInventorySlots(inventory, 8, 84);
    }
}
