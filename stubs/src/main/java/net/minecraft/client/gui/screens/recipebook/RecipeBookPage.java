// Stand-in for Minecraft's net.minecraft.client.gui.screens.recipebook.RecipeBookPage: 20 recipe buttons a page,
// page arrows, and the overlay a right click opens.
package net.minecraft.client.gui.screens.recipebook;

import com.cyrilix.speedrun.mixin.RecipeBookPageAccessor;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;

/**
 * Implements the mod's accessor interface directly, where the real class gains it through a mixin.
 */
public class RecipeBookPage implements RecipeBookPageAccessor {
    private final List<RecipeButton> buttons = new ArrayList<>();
    private final OverlayRecipeComponent overlay = new OverlayRecipeComponent();
    private List<RecipeCollection> collections = List.of();
    private Inventory inventory;
    private int currentPage, totalPages, x, y;
    private boolean isFiltering;

    RecipeBookPage() { for (int i = 0; i < 20; i++) buttons.add(new RecipeButton()); }

    void init(Inventory inventory, int x, int y) {
        this.inventory = inventory;
        this.x = x;
        this.y = y;
        for (int i = 0; i < 20; i++) {
            buttons.get(i).setX(x + 11 + 25 * (i % 5));
            buttons.get(i).setY(y + 31 + 25 * (i / 5));
        }
        overlay.setVisible(false);
    }

    void updateCollections(List<RecipeCollection> collections, boolean resetPage, boolean filtering) {
        this.collections = collections;
        isFiltering = filtering;
        totalPages = (collections.size() + 19) / 20;
        if (resetPage || currentPage >= totalPages) currentPage = 0;
        updateButtonsForPage();
    }

    private void updateButtonsForPage() {
        for (int i = 0; i < buttons.size(); i++) {
            int at = currentPage * 20 + i;
            RecipeButton button = buttons.get(i);
            button.visible = at < collections.size();
            if (button.visible) button.init(collections.get(at), collections.get(at).shown(isFiltering, inventory));
        }
    }

    // Handles a click inside the book; returns the recipe it picked to lay out, or null.
    RecipeDisplay mouseClicked(double mx, double my, int mouseButton) {
        if (overlay.isVisible()) {
            overlay.setVisible(false);
            return overlay.recipeAt(mx, my);
        }
        boolean arrows = my >= y + 137 && my < y + 154;
        if (arrows && mx >= x + 93 && mx < x + 105 && currentPage < totalPages - 1 || arrows && mx >= x + 38 && mx < x + 50 && currentPage > 0) {
            currentPage += mx >= x + 93 ? 1 : -1;
            updateButtonsForPage();
            return null;
        }
        for (RecipeButton button : buttons) {
            if (!button.isMouseOver(mx, my)) continue;
            if (mouseButton == 0) return button.first();
            // Any button but the left opens the overlay here, even for a single recipe; the real
            // page opens it only on a right click with more than one option.
            overlay.init(button.getCollection(), SlotDisplayContext.fromLevel(Minecraft.getInstance().level), isFiltering,
                    button.getX(), button.getY(), x + 73, y + 96, button.getWidth());
        }
        return null;
    }

    void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (RecipeButton button : buttons) button.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (totalPages > 1) {
            var font = Minecraft.getInstance().font;
            graphics.centeredText(font, (currentPage + 1) + "/" + totalPages, x + 73, y + 141, -1);
            if (currentPage > 0) graphics.text(font, "<", x + 41, y + 141, -1);
            if (currentPage < totalPages - 1) graphics.text(font, ">", x + 96, y + 141, -1);
        }
    }

    void extractOverlay(GuiGraphicsExtractor graphics) { overlay.extractRenderState(graphics); }

    @Override public int cyrilix$currentPage() { return currentPage; }
    @Override public void cyrilix$setCurrentPage(int page) { currentPage = page; }
    @Override public int cyrilix$totalPages() { return totalPages; }
    @Override public void cyrilix$updateButtonsForPage() { updateButtonsForPage(); }
    @Override public List<RecipeButton> cyrilix$buttons() { return buttons; }
    @Override public OverlayRecipeComponent cyrilix$overlay() { return overlay; }
    @Override public boolean cyrilix$filtering() { return isFiltering; }
}
