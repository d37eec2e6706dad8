// Stand-in for Minecraft's net.minecraft.world.inventory.RecipeBookMenu: a menu with a crafting grid and a recipe book.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

public abstract class RecipeBookMenu extends AbstractContainerMenu {
    // The grid and result slots, which a ghost recipe covers.
    public final List<Slot> craftSlots = new ArrayList<>();

    protected RecipeBookMenu(MenuType<?> menuType, int containerId) { super(menuType, containerId); }

    public RecipeBookType getRecipeBookType() { return RecipeBookType.CRAFTING; }

    protected void addCraftSlot(Slot slot) { craftSlots.add(addSlot(slot)); }
}
