// Stand-in for Minecraft's net.minecraft.client.gui.screens.recipebook.RecipeBookTabButton: a tab on the book's side.
package net.minecraft.client.gui.screens.recipebook;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class RecipeBookTabButton extends AbstractWidget {
    // 0 shows every recipe; 1-4 the collections sorted under that tab.
    final int tab;
    boolean selected;

    RecipeBookTabButton(int tab, int x, int y) {
        super(x, y, 35, 27, Component.translatable("recipe_book.tab." + tab));
        this.tab = tab;
    }

    /**
     * Draws a flat rectangle with no icon, unlike the real tab, which shows its category's item
     * icons.
     */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, selected ? 0xFFC6C6C6 : 0xFF8B8B8B);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
}
