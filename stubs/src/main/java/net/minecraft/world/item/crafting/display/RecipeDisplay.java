// Stand-in for Minecraft's net.minecraft.world.item.crafting.display.RecipeDisplay: what a recipe shows, its grid
// cells left to right and top to bottom (EMPTY for a gap) and its result.
package net.minecraft.world.item.crafting.display;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public record RecipeDisplay(List<ItemStack> grid, ItemStack result) {}
