// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.ContainerScreen: a chest.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;

public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    public ContainerScreen(ChestMenu menu, Inventory inventory, Component title) { super(menu, inventory, title, "generic_54"); }
}
