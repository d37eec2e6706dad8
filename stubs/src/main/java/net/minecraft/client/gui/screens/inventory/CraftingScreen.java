// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.CraftingScreen: a crafting table.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.CraftingMenu;

public class CraftingScreen extends AbstractRecipeBookScreen<CraftingMenu> {
    public CraftingScreen(CraftingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, "crafting_table", 5, 34);
        titleLabelX = 29;
    }
}
