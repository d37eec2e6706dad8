// Stand-in for Minecraft's net.minecraft.client.gui.screens.recipebook.RecipeCollection: recipes shown on one
// button, and the book tab (1-4) they sort under.
package net.minecraft.client.gui.screens.recipebook;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplay;

public record RecipeCollection(int tab, List<RecipeDisplay> recipes) {
    // Whether the inventory holds every ingredient the recipe needs, counted.
    private static boolean canCraft(RecipeDisplay recipe, Inventory inventory) {
        Map<Item, Integer> need = new HashMap<>();
        for (ItemStack stack : recipe.grid()) if (!stack.isEmpty()) need.merge(stack.getItem(), 1, Integer::sum);
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack have = inventory.getItem(i);
            need.computeIfPresent(have.getItem(), (item, n) -> n > have.getCount() ? n - have.getCount() : null);
        }
        return need.isEmpty();
    }

    public List<RecipeDisplay> shown(boolean filtering, Inventory inventory) {
        return filtering ? recipes.stream().filter(r -> canCraft(r, inventory)).toList() : recipes;
    }
}
