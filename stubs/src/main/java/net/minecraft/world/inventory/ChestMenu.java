// Stand-in for Minecraft's net.minecraft.world.inventory.ChestMenu: three rows of a chest, then the inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
    public ChestMenu(int containerId, Inventory inventory, Container chest) {
        super(MenuType.GENERIC_9x3, containerId);
        for (int i = 0; i < 27; i++) addSlot(new Slot(chest, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        addInventorySlots(inventory, 8, 84);
    }
}
