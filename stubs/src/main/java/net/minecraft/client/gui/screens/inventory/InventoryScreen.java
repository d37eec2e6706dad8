// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.InventoryScreen: a player's own inventory and 2x2 grid.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class InventoryScreen extends AbstractRecipeBookScreen<InventoryMenu> {
    public InventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.translatable("container.crafting"), "inventory", 104, 61);
        titleLabelX = 97;
        playerInventoryTitle = null;
    }
}
