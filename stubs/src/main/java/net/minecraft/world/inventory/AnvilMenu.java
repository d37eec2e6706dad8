// Stand-in for Minecraft's net.minecraft.world.inventory.AnvilMenu: two inputs, the result, the new name.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class AnvilMenu extends AbstractContainerMenu {
    private String itemName = "";

    public AnvilMenu(int containerId, Inventory inventory) {
        super(MenuType.ANVIL, containerId);
        SimpleContainer slots = new SimpleContainer(3);
        addSlot(new Slot(slots, 0, 27, 47));
        addSlot(new Slot(slots, 1, 76, 47));
        addSlot(new Slot(slots, 2, 134, 47));
        addInventorySlots(inventory, 8, 84);
    }

    /**
     * Only stores the name; Minecraft's anvil also recomputes the result and cost.
     */
    public void setItemName(String name) { itemName = name; }
}
