// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractMountInventoryScreen: a ridden animal's chest.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractMountInventoryMenu;

public abstract class AbstractMountInventoryScreen<T extends AbstractMountInventoryMenu> extends AbstractContainerScreen<T> {
    protected AbstractMountInventoryScreen(T menu, Inventory inventory, Component title) { super(menu, inventory, title, "horse"); }
}
