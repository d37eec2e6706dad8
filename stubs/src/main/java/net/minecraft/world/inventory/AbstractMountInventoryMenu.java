// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractMountInventoryMenu: a mount's chest, then the rider's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;

public abstract class AbstractMountInventoryMenu extends AbstractContainerMenu {
    /**
     * The mount is not kept here and plays no part in the slots.
     */
    protected AbstractMountInventoryMenu(int containerId, Inventory inventory, Container chest, Entity mount, int columns) {
        super(null, containerId);
        for (int i = 0; i < chest.getContainerSize(); i++) addSlot(new Slot(chest, i, 80 + i % columns * 18, 18 + i / columns * 18));
        addInventorySlots(inventory, 8, 84);
    }

    public static int getInventorySize(int columns) { return columns * 3; }
}
