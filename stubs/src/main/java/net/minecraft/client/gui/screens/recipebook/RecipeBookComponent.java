// Stand-in for Minecraft's net.minecraft.client.gui.screens.recipebook.RecipeBookComponent: the recipe book panel
// beside a crafting screen, with tabs, a search box, a craftable-only toggle, pages and ghost recipes.
package net.minecraft.client.gui.screens.recipebook;

import com.cyrilix.speedrun.mixin.RecipeBookComponentAccessor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.crafting.display.RecipeDisplay;

public class RecipeBookComponent<T extends RecipeBookMenu> implements RecipeBookComponentAccessor {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/gui/recipe_book.png");
    protected final T menu;
    private Minecraft minecraft;
    private int width, height;
    private boolean visible, widthTooNarrow;
    private final List<RecipeBookTabButton> tabButtons = new ArrayList<>();
    private RecipeBookTabButton selectedTab;
    private EditBox searchBox;
    private String lastSearch = "";
    private final RecipeBookPage recipeBookPage = new RecipeBookPage();
    private final GhostSlots ghostSlots = new GhostSlots();

    public RecipeBookComponent(T menu) { this.menu = menu; }

    public void init(int width, int height, Minecraft minecraft, boolean widthTooNarrow) {
        this.minecraft = minecraft;
        this.width = width;
        this.height = height;
        this.widthTooNarrow = widthTooNarrow;
        visible = book().isOpen(menu.getRecipeBookType());
        int x = getXOrigin(), y = getYOrigin();
        String search = searchBox == null ? "" : searchBox.getValue();
        searchBox = new EditBox(minecraft.font, x + 25, y + 13, 81, 14, Component.translatable("itemGroup.search"));
        searchBox.setMaxLength(50);
        searchBox.setValue(search);
        searchBox.setResponder(text -> {
            if (text.equals(lastSearch)) return;
            lastSearch = text;
            updateCollections(true, filtering());
        });
        int selected = selectedTab == null ? 0 : selectedTab.tab;
        tabButtons.clear();
        // Five tabs are always made, whatever the menu, unlike Minecraft, whose tabs depend on the
        // menu's recipe book type.
        for (int i = 0; i < 5; i++) tabButtons.add(new RecipeBookTabButton(i, x - 30, y + 3 + 27 * i));
        replaceSelected(tabButtons.get(selected));
        recipeBookPage.init(minecraft.player.getInventory(), x, y);
        updateCollections(false, filtering());
    }

    private ClientRecipeBook book() { return minecraft.player.getRecipeBook(); }
    private boolean filtering() { return book().isFiltering(menu.getRecipeBookType()); }

    public boolean isVisible() { return visible; }

    public void toggleVisibility() {
        visible = !visible;
        book().setOpen(menu.getRecipeBookType(), visible);
    }

    // Where the container's panel goes: moved right of the book while the book is open and there is room.
    public int updateScreenPosition(int width, int imageWidth) {
        return (width - imageWidth) / 2 + (visible && !widthTooNarrow ? 77 : 0);
    }

    private void replaceSelected(RecipeBookTabButton tab) {
        if (selectedTab != null) selectedTab.selected = false;
        selectedTab = tab;
        tab.selected = true;
    }

    private void updateCollections(boolean resetPage, boolean filtering) {
        String search = searchBox.getValue().toLowerCase(Locale.ROOT);
        List<RecipeCollection> shown = new ArrayList<>();
        for (RecipeCollection collection : book().getCollections()) {
            if (selectedTab.tab != 0 && collection.tab() != selectedTab.tab) continue;
            List<RecipeDisplay> recipes = collection.shown(filtering, minecraft.player.getInventory());
            if (recipes.isEmpty()) continue;
            if (search.isEmpty() || recipes.stream().anyMatch(r -> r.result().getHoverName().getString().toLowerCase(Locale.ROOT).contains(search)))
                shown.add(collection);
        }
        recipeBookPage.updateCollections(shown, resetPage, filtering);
    }

    private boolean isCraftingSlot(Slot slot) { return menu.craftSlots.contains(slot); }
    private int getXOrigin() { return (width - 147) / 2 - (widthTooNarrow ? 0 : 86); }
    private int getYOrigin() { return (height - 166) / 2; }

    // Shows a recipe faded over the crafting slots: the result over the first, the grid cells over the rest.
    public void fillGhostRecipe(RecipeDisplay recipe) {
        ghostSlots.clear();
        List<Slot> slots = menu.craftSlots;
        ghostSlots.set(slots.getFirst(), recipe.result());
        for (int i = 0; i < recipe.grid().size() && i + 1 < slots.size(); i++) ghostSlots.set(slots.get(i + 1), recipe.grid().get(i));
    }

    public boolean mouseClicked(MouseButtonEvent event) {
        if (!visible) return false;
        double mx = event.x(), my = event.y();
        int x = getXOrigin(), y = getYOrigin();
        if (!(mx >= x - 30 && mx < x + 147 && my >= y && my < y + 166)) {
            searchBox.setFocused(false);
            return false;
        }
        searchBox.setFocused(searchBox.mouseClicked(event, false));
        RecipeDisplay picked = recipeBookPage.mouseClicked(mx, my, event.button());
        // A picked recipe is only shown as ghost items and no items move, unlike Minecraft, which
        // asks the server to place the recipe into the grid.
        if (picked != null) fillGhostRecipe(picked);
        if (mx >= x + 110 && mx < x + 136 && my >= y + 12 && my < y + 28) {
            boolean on = !filtering();
            // The setting changes only in the client's book, unlike Minecraft, which also sends
            // the new setting to the server.
            book().setFiltering(menu.getRecipeBookType(), on);
            updateCollections(false, on);
        }
        for (RecipeBookTabButton tab : tabButtons) {
            if (tab != selectedTab && tab.isMouseOver(mx, my)) {
                replaceSelected(tab);
                updateCollections(true, filtering());
            }
        }
        return true;
    }

    public boolean keyPressed(KeyEvent event) { return visible && searchBox.keyPressed(event); }

    public boolean charTyped(CharacterEvent event) { return visible && searchBox.charTyped(event); }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        int x = getXOrigin(), y = getYOrigin();
        graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, x, y, 1, 1, 147, 166, 256, 256);
        for (RecipeBookTabButton tab : tabButtons) tab.extractRenderState(graphics, mouseX, mouseY, partialTick);
        searchBox.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.fill(x + 110, y + 12, x + 136, y + 28, filtering() ? 0xFF55AA55 : 0xFF8B8B8B);
        recipeBookPage.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    // Drawn after the container: the ghost recipe over its slots, then any open overlay.
    public void extractGhostsAndOverlay(GuiGraphicsExtractor graphics, int leftPos, int topPos) {
        ghostSlots.extractRenderState(graphics, leftPos, topPos);
        if (visible) recipeBookPage.extractOverlay(graphics);
    }

    @Override public List<RecipeBookTabButton> cyrilix$tabs() { return tabButtons; }
    @Override public RecipeBookTabButton cyrilix$selectedTab() { return selectedTab; }
    @Override public EditBox cyrilix$searchBox() { return searchBox; }
    @Override public void cyrilix$setLastSearch(String search) { lastSearch = search; }
    @Override public RecipeBookPage cyrilix$page() { return recipeBookPage; }
    @Override public void cyrilix$select(RecipeBookTabButton tab) { replaceSelected(tab); }
    @Override public void cyrilix$updateCollections(boolean resetPage, boolean filtering) { updateCollections(resetPage, filtering); }
    @Override public GhostSlots cyrilix$ghostSlots() { return ghostSlots; }
    @Override public boolean cyrilix$isCraftingSlot(Slot slot) { return isCraftingSlot(slot); }
    @Override public int cyrilix$xOrigin() { return getXOrigin(); }
    @Override public int cyrilix$yOrigin() { return getYOrigin(); }
}
