// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.NautilusInventoryScreen: a nautilus's chest beside the rider's inventory.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.animal.nautilus.AbstractNautilus;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.NautilusInventoryMenu;

public class NautilusInventoryScreen extends AbstractMountInventoryScreen<NautilusInventoryMenu> {
    /**
     * The nautilus and column count are ignored here; the real screen uses them to draw the mount
     * and its chest slots.
     */
    public NautilusInventoryScreen(NautilusInventoryMenu menu, Inventory inventory, AbstractNautilus nautilus, int columns) {
        super(menu, inventory, Component.translatable("entity.minecraft.nautilus"));
    }
}
