// Stand-in for Minecraft's net.minecraft.client.gui.screens.recipebook.OverlayRecipeComponent: the pop-up listing
// every recipe of one collection, four to a row, kept inside the book.
package net.minecraft.client.gui.screens.recipebook;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;

public class OverlayRecipeComponent {
    private boolean isVisible;
    private RecipeCollection collection;
    private List<RecipeDisplay> recipes = List.of();
    private int x, y;

    /**
     * The display context is not used here; the real overlay resolves its slot displays through
     * it.
     */
    public void init(RecipeCollection collection, SlotDisplayContext context, boolean filtering, int buttonX, int buttonY,
                     int centerX, int centerY, int buttonWidth) {
        this.collection = collection;
        this.recipes = collection.shown(filtering, Minecraft.getInstance().player.getInventory());
        // This is always four columns; the real overlay switches to five once more than sixteen
        // recipes are listed.
        int cols = Math.min(4, recipes.size()), rows = (recipes.size() + 3) / 4;
        x = Math.max(centerX - 73, Math.min(centerX + 73 - cols * 25, buttonX + buttonWidth / 2 - cols * 25 / 2));
        y = Math.max(centerY - 83, Math.min(centerY + 83 - rows * 25, buttonY));
        isVisible = true;
    }

    public boolean isVisible() { return isVisible; }
    public void setVisible(boolean visible) { isVisible = visible; }
    public RecipeCollection getRecipeCollection() { return collection; }

    // The recipe under the pointer, or null.
    RecipeDisplay recipeAt(double mx, double my) {
        int i = mx < x || my < y ? -1 : (int) (my - y) / 25 * 4 + (int) (mx - x) / 25;
        return mx < x + 100 && i >= 0 && i < recipes.size() ? recipes.get(i) : null;
    }

    void extractRenderState(GuiGraphicsExtractor graphics) {
        if (!isVisible) return;
        graphics.nextStratum();
        graphics.fill(x - 2, y - 2, x + Math.min(4, recipes.size()) * 25 + 2, y + (recipes.size() + 3) / 4 * 25 + 2, 0xFF555555);
        for (int i = 0; i < recipes.size(); i++) graphics.item(recipes.get(i).result(), x + i % 4 * 25 + 4, y + i / 4 * 25 + 4);
    }
}
