// Stand-in for Minecraft's net.minecraft.world.inventory.RecipeBookType: which recipe book a menu shows.
package net.minecraft.world.inventory;

public enum RecipeBookType { CRAFTING }
