// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.HorseInventoryScreen: a horse's chest beside the rider's inventory.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.HorseInventoryMenu;

public class HorseInventoryScreen extends AbstractMountInventoryScreen<HorseInventoryMenu> {
    public HorseInventoryScreen(HorseInventoryMenu menu, Inventory inventory, AbstractHorse horse, int columns) {
        // The title is fixed and the horse is ignored, unlike Minecraft, which titles the screen
        // with the horse's display name.
        super(menu, inventory, Component.translatable("entity.minecraft.horse"));
    }
}
