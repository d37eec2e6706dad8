/*
 * Captures and replays the recipe book beside a recipe book screen. `read` and `readPick` turn the
 * live screen into a `Payloads.Book` and a button index. `show`, `showPick` and `ghost` apply
 * recorded values to the followed screen during replay. The static fields link calls across
 * frames: `laidOut` with its flags stops the same layout being requested twice for one screen, and
 * `ghostOn` with `ghostUnder` let `showPick` clear a placed ghost recipe once the crafting slots
 * change. `show` must make the book visible before `showPick` can open an overlay on it.
 */
package com.cyrilix.speedrun.client.replay;

import com.cyrilix.speedrun.mixin.RecipeBookComponentAccessor;
import com.cyrilix.speedrun.mixin.RecipeBookPageAccessor;
import com.cyrilix.speedrun.mixin.RecipeBookScreenAccessor;
import com.cyrilix.speedrun.net.Payloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractRecipeBookScreen;
import net.minecraft.client.gui.screens.recipebook.OverlayRecipeComponent;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.client.gui.screens.recipebook.RecipeBookTabButton;
import net.minecraft.client.gui.screens.recipebook.RecipeButton;
import net.minecraft.network.protocol.game.ClientboundPlaceGhostRecipePacket;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.inventory.RecipeBookType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;

/**
 * The recipe book beside a recipe book screen: read from the open screen as a
 * {@link Payloads.Book}, and shown again on the followed screen during replay, together with
 * the open recipe overlay and recorded ghost recipes.
 */
public final class CraftingBook {

    private CraftingBook() {}

    /**
     * Any screen without a visible recipe book, or no player, reads as SHUT; otherwise tab, page,
     * filter and search are read through the accessors and packed into an open Book.
     */
    public static Payloads.Book read(Minecraft client) {
        if (!(client.gui.screen() instanceof AbstractRecipeBookScreen<?> screen) || client.player == null) {
            return Payloads.Book.SHUT;
        }
        RecipeBookComponent<?> book = ((RecipeBookScreenAccessor) screen).cyrilix$book();
        if (book == null || !book.isVisible()) {
            return Payloads.Book.SHUT;
        }

        RecipeBookComponentAccessor state = (RecipeBookComponentAccessor) book;
        // A selected tab missing from the tab list gives indexOf -1, which is clamped to tab 0.
        int tab = Math.max(0, state.cyrilix$tabs().indexOf(state.cyrilix$selectedTab()));
        // With no page component the page reads as 0.
        int page = state.cyrilix$page() == null ? 0 : ((RecipeBookPageAccessor) state.cyrilix$page()).cyrilix$currentPage();

        // the search text is cut to 50 characters
        boolean craftable = client.player.getRecipeBook().isFiltering(((RecipeBookMenu) screen.getMenu()).getRecipeBookType());
        EditBox search = state.cyrilix$searchBox();
        String query = search == null ? "" : search.getValue();
        // For example, a 72-character query keeps its first 50 characters and drops the other 22.
        if (query.length() > 50) query = query.substring(0, 50);

        return new Payloads.Book(true, tab, page, craftable, query);
    }

    /**
     * The index of the visible recipe button whose overlay is open, or -1 when no overlay is open.
     */
    public static int readPick(Minecraft client) {
        // Each missing or hidden layer (screen, book, page, overlay) yields -1.
        if (!(client.gui.screen() instanceof AbstractRecipeBookScreen<?> screen)) return -1;
        RecipeBookComponent<?> book = ((RecipeBookScreenAccessor) screen).cyrilix$book();
        if (book == null || !book.isVisible()) return -1;
        if (!(((RecipeBookComponentAccessor) book).cyrilix$page() instanceof RecipeBookPageAccessor page)) return -1;
        OverlayRecipeComponent overlay = page.cyrilix$overlay();
        if (overlay == null || !overlay.isVisible()) return -1;
        List<RecipeButton> buttons = page.cyrilix$buttons();
        // Buttons are matched by reference to the overlay's collection, and the first visible
        // match wins; the index counts hidden buttons too, so it indexes the whole button list as
        // `showPick` expects.
        for (int i = 0; i < buttons.size(); i++) {
            if (buttons.get(i).visible && buttons.get(i).getCollection() == overlay.getRecipeCollection()) return i;
        }
        return -1;
    }

    // The crafting slot contents at the time the recorded ghost recipe was placed.
    private static List<ItemStack> ghostUnder = List.of();

    /**
     * These two sizes are used only to centre the overlay in `showPick`.
     */
    private static final int BOOK_WIDTH = 147;
    private static final int BOOK_HEIGHT = 166;

    /**
     * Places a recorded ghost recipe on the open screen, if that screen shows the replay menu
     * the packet is for.
     */
    static void ghost(Minecraft client, ClientboundPlaceGhostRecipePacket packet) {
        // The packet is applied only when the open screen shows a replay menu whose container id
        // equals the packet's; any other screen ignores it.
        if (!(client.gui.screen() instanceof AbstractRecipeBookScreen<?> screen)) return;
        if (!ReplayPlayback.isReplayMenu(screen.getMenu())) return;
        if (((RecipeBookMenu) screen.getMenu()).containerId != packet.containerId()) return;
        screen.fillGhostRecipe(packet.recipeDisplay());
        // The screen and a snapshot of its crafting slots are kept so that `wipeGhost` can tell
        // later whether those slots have changed.
        ghostOn = screen;
        ghostUnder = craftingSlots(screen);
    }

    /**
     * Clears the recorded ghost recipe once the crafting slots no longer hold what they held
     * when it was placed.
     */
    private static void wipeGhost(AbstractRecipeBookScreen<?> screen, RecipeBookComponent<?> book) {
        if (ghostOn != screen) return; // no recorded ghost on this screen
        // Unchanged slot contents keep the ghost in place.
        List<ItemStack> now = craftingSlots(screen);
        if (sameStacks(now, ghostUnder)) return;
        ((RecipeBookComponentAccessor) book).cyrilix$ghostSlots().clear();
        // Resetting both fields makes later calls stop at the first check until `ghost` records a
        // new one.
        ghostOn = null;
        ghostUnder = List.of();
    }

    /**
     * Each crafting slot's stack is copied, so later changes in the menu cannot alter the
     * snapshot; order follows the menu's slot list, and a screen without a book gives an empty
     * list.
     */
    private static List<ItemStack> craftingSlots(AbstractRecipeBookScreen<?> screen) {
        RecipeBookComponent<?> book = ((RecipeBookScreenAccessor) screen).cyrilix$book();
        if (book == null) return List.of();
        RecipeBookComponentAccessor access = (RecipeBookComponentAccessor) book;
        List<ItemStack> out = new ArrayList<>();
        for (Slot slot : ((RecipeBookMenu) screen.getMenu()).slots) {
            if (access.cyrilix$isCraftingSlot(slot)) out.add(slot.getItem().copy());
        }
        return out;
    }

    /**
     * The lists are equal only when they have the same size and each pair at the same index passes
     * `ItemStack.matches`; two empty lists are equal.
     */
    private static boolean sameStacks(List<ItemStack> a, List<ItemStack> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!ItemStack.matches(a.get(i), b.get(i))) return false;
        }
        return true;
    }

    /**
     * Opens the recipe overlay over the picked button on the followed screen, or hides it when
     * the pick is not a visible button. The overlay is placed at the middle of the book.
     */
    static void showPick(Minecraft client, Screen screen, int pick) {
        // A level is required because the overlay's slot display context is built from it.
        if (!(screen instanceof AbstractRecipeBookScreen<?> followed) || client.level == null) return;
        RecipeBookComponent<?> book = ((RecipeBookScreenAccessor) followed).cyrilix$book();
        if (book == null) return;
        // a stale ghost is cleared even while the book is hidden
        wipeGhost(followed, book);
        if (!book.isVisible()) return;
        RecipeBookComponentAccessor parts = (RecipeBookComponentAccessor) book;
        if (!(parts.cyrilix$page() instanceof RecipeBookPageAccessor page)) return;
        OverlayRecipeComponent overlay = page.cyrilix$overlay();
        if (overlay == null) return;

        List<RecipeButton> buttons = page.cyrilix$buttons();
        // A pick of -1, an index past the end, or a hidden button closes any open overlay and
        // stops.
        if (pick < 0 || pick >= buttons.size() || !buttons.get(pick).visible) {
            if (overlay.isVisible()) overlay.setVisible(false);
            return;
        }
        RecipeButton button = buttons.get(pick);
        // already open for this button
        if (overlay.isVisible() && overlay.getRecipeCollection() == button.getCollection()) return;

        // With the book's origin at left, top, the overlay is centred at left + 73 and top + 13 +
        // 83 = top + 96, by integer halves of 147 and 166.
        int left = parts.cyrilix$xOrigin();
        int top = parts.cyrilix$yOrigin();
        overlay.init(button.getCollection(), SlotDisplayContext.fromLevel(client.level), page.cyrilix$filtering(),
            button.getX(), button.getY(), left + BOOK_WIDTH / 2, top + 13 + BOOK_HEIGHT / 2, button.getWidth());
    }

    /**
     * Brings the recipe book of the followed screen to the wanted state: open or shut, filter,
     * tab, search and page. A null state counts as shut.
     */
    static void show(Minecraft client, Screen screen, Payloads.Book wanted) {
        // `show` works in two stages. It first changes visibility and filter through the client
        // recipe book and a re-layout, then sets tab, search and page directly on the component.
        if (!(screen instanceof AbstractRecipeBookScreen<?> followed) || client.player == null) return;
        RecipeBookComponent<?> book = ((RecipeBookScreenAccessor) followed).cyrilix$book();
        if (book == null) return;
        Payloads.Book shown = wanted == null ? Payloads.Book.SHUT : wanted;

        // the filter only counts while the book should be open
        RecipeBookType type = ((RecipeBookMenu) followed.getMenu()).getRecipeBookType();
        ClientRecipeBook own = client.player.getRecipeBook();
        // The filter is compared only when the book should be open, so a shut request never
        // triggers a re-layout for the filter.
        boolean filterChanged = shown.open() && own.isFiltering(type) != shown.craftable();

        // A re-layout is needed when visibility differs from the wanted state, or when the filter
        // differs while the book is open.
        if (book.isVisible() != shown.open() || filterChanged) {
            // the same layout is asked of a screen only once
            if (laidOut == followed && shown.open() == laidOutOpen && shown.craftable() == laidOutCraftable) return;
            // The request is recorded before resizing. A later call for the same screen with the
            // same open and craftable values returns at the guard above, which also skips the tab,
            // search and page steps on that call.
            laidOut = followed;
            laidOutOpen = shown.open();
            laidOutCraftable = shown.craftable();
            // set through the client recipe book, then re-laid out by resizing the screen
            own.setOpen(type, shown.open());
            // The filter is written only when opening; shutting leaves the stored filter as it
            // was.
            if (shown.open()) own.setFiltering(type, shown.craftable());
            // Resizing at the current width and height re-runs the screen's layout, so the
            // component picks up the new open and filter settings.
            followed.resize(followed.width, followed.height);
        }
        // Even after a re-layout the book may still be hidden; the remaining steps need it
        // visible.
        if (!shown.open() || !book.isVisible()) return;

        RecipeBookComponentAccessor parts = (RecipeBookComponentAccessor) book;
        boolean changed = false;

        List<RecipeBookTabButton> tabs = parts.cyrilix$tabs();
        // A recorded tab index outside the current tab list is ignored and the selection stays.
        if (shown.tab() >= 0 && shown.tab() < tabs.size()) {
            RecipeBookTabButton tab = tabs.get(shown.tab());
            if (tab != parts.cyrilix$selectedTab()) { parts.cyrilix$select(tab); changed = true; }
        }

        EditBox search = parts.cyrilix$searchBox();
        if (search != null && !search.getValue().equals(shown.search())) {
            search.setValue(shown.search());
            // The last-search value is set to the same text as the box.
            parts.cyrilix$setLastSearch(shown.search());
            changed = true;
        }

        // Tab and search changes share a single collection update, which runs before the page step
        // reads the page count.
        if (changed) parts.cyrilix$updateCollections(false, shown.craftable());

        if (parts.cyrilix$page() instanceof RecipeBookPageAccessor page) {
            // The wanted page is clamped into range. With 3 pages, page 7 becomes 2; with 0 pages,
            // last is 0; a negative page becomes 0. Buttons are refreshed only when the page
            // actually moves.
            int last = Math.max(0, page.cyrilix$totalPages() - 1);
            int at = Math.max(0, Math.min(shown.page(), last));
            if (page.cyrilix$currentPage() != at) {
                page.cyrilix$setCurrentPage(at);
                page.cyrilix$updateButtonsForPage();
            }
        }
    }
    /**
     * The screen, open state and filter for which a layout was last requested by `show`.
     */
    private static Screen laidOut;
    private static boolean laidOutOpen;
    private static boolean laidOutCraftable;

    /** The screen the recorded ghost recipe was last placed on. */
    private static Screen ghostOn;
}
