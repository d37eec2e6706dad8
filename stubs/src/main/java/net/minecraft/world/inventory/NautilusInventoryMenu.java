// Stand-in for Minecraft's net.minecraft.world.inventory.NautilusInventoryMenu: a nautilus's chest.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.animal.nautilus.AbstractNautilus;
import net.minecraft.world.entity.player.Inventory;

public class NautilusInventoryMenu extends AbstractMountInventoryMenu {
    public NautilusInventoryMenu(int containerId, Inventory inventory, Container chest, AbstractNautilus nautilus, int columns) {
        super(containerId, inventory, chest, nautilus, columns);
    }
}
