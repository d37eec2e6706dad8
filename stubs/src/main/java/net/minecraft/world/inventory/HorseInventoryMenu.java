// Stand-in for Minecraft's net.minecraft.world.inventory.HorseInventoryMenu: a horse's chest.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.player.Inventory;

public class HorseInventoryMenu extends AbstractMountInventoryMenu {
    public HorseInventoryMenu(int containerId, Inventory inventory, Container chest, AbstractHorse horse, int columns) {
        super(containerId, inventory, chest, horse, columns);
    }
}
