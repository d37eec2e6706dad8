// Stand-in for Minecraft's net.minecraft.client.gui.screens.recipebook.RecipeButton: one recipe collection on a book page.
package net.minecraft.client.gui.screens.recipebook;

import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.crafting.display.RecipeDisplay;

public class RecipeButton extends AbstractWidget {
    private RecipeCollection collection;
    private List<RecipeDisplay> shown = List.of();

    public RecipeButton() { super(0, 0, 25, 25, Component.empty()); }

    void init(RecipeCollection collection, List<RecipeDisplay> shown) {
        this.collection = collection;
        this.shown = shown;
        setMessage(shown.getFirst().result().getHoverName());
    }

    public RecipeCollection getCollection() { return collection; }

    RecipeDisplay first() { return shown.getFirst(); }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, shown.size() > 1 ? 0xFF8B8B8B : 0xFFC6C6C6);
        // Only the first shown recipe's result is drawn, unlike Minecraft, which cycles through a
        // collection's recipes over time.
        graphics.item(first().result(), getX() + 4, getY() + 4);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
}
