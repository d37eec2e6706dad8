// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractRecipeBookScreen: a container screen
// with a recipe book beside it, opened and shut by a button on the panel.
package net.minecraft.client.gui.screens.inventory;

import com.cyrilix.speedrun.mixin.RecipeBookScreenAccessor;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.item.crafting.display.RecipeDisplay;

public abstract class AbstractRecipeBookScreen<T extends RecipeBookMenu> extends AbstractContainerScreen<T> implements RecipeBookScreenAccessor {
    private final RecipeBookComponent<T> recipeBookComponent;
    // The book button's corner on the panel.
    private final int bookX, bookY;

    protected AbstractRecipeBookScreen(T menu, Inventory inventory, Component title, String texture, int bookX, int bookY) {
        super(menu, inventory, title, texture);
        recipeBookComponent = new RecipeBookComponent<>(menu);
        this.bookX = bookX;
        this.bookY = bookY;
    }

    @Override
    protected void init() {
        super.init();
        recipeBookComponent.init(width, height, minecraft, width < 379);
        leftPos = recipeBookComponent.updateScreenPosition(width, imageWidth);
    }

    public void fillGhostRecipe(RecipeDisplay recipe) { recipeBookComponent.fillGhostRecipe(recipe); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // The book button is a flat green box, hit-tested by hand in mouseClicked; Minecraft's
        // screen uses an image button widget for it.
        graphics.fill(leftPos + bookX, topPos + bookY, leftPos + bookX + 20, topPos + bookY + 18, 0xFF55AA55);
        recipeBookComponent.extractRenderState(graphics, mouseX, mouseY, partialTick);
        recipeBookComponent.extractGhostsAndOverlay(graphics, leftPos, topPos);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (recipeBookComponent.mouseClicked(event)) return true;
        double x = event.x() - leftPos - bookX, y = event.y() - topPos - bookY;
        if (x >= 0 && x < 20 && y >= 0 && y < 18) {
            recipeBookComponent.toggleVisibility();
            resize(width, height);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) { return recipeBookComponent.keyPressed(event) || super.keyPressed(event); }

    @Override
    public boolean charTyped(CharacterEvent event) { return recipeBookComponent.charTyped(event) || super.charTyped(event); }

    @Override public RecipeBookComponent<?> cyrilix$book() { return recipeBookComponent; }
}
