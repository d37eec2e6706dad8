/*
 * Casting a BookEditScreen to this interface gives its page list, its current page index with a
 * setter, and two refresh methods. Setting the index only writes the field, so callers that change
 * pages then call updatePageContent and updateButtonVisibility to bring the screen in line.
 */
package com.cyrilix.speedrun.mixin;

import java.util.List;

import net.minecraft.client.gui.screens.inventory.BookEditScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Reads and drives a book editor's pages. */
@Mixin(BookEditScreen.class)
public interface BookEditAccessor {

    @Accessor("pages")
    List<String> cyrilix$pages();

    @Accessor("currentPage")
    int cyrilix$currentPage();

    @Accessor("currentPage")
    void cyrilix$setCurrentPage(int page);

    /** Reloads the current page from the pages list into the edit field. */
    @Invoker("updatePageContent")
    void cyrilix$updatePageContent();

    /** Recomputes page-turn button visibility. */
    @Invoker("updateButtonVisibility")
    void cyrilix$updateButtonVisibility();
}
