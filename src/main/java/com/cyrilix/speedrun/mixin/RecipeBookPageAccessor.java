/*
 * exposes the recipe book page's paging state, its buttons, its overlay and its filtering flag,
 * and lets the page's button update be called from outside.
 */
package com.cyrilix.speedrun.mixin;

import java.util.List;

import net.minecraft.client.gui.screens.recipebook.OverlayRecipeComponent;
import net.minecraft.client.gui.screens.recipebook.RecipeBookPage;
import net.minecraft.client.gui.screens.recipebook.RecipeButton;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RecipeBookPage.class)
public interface RecipeBookPageAccessor {
    @Accessor("currentPage")
    int cyrilix$currentPage();

    /**
     * writes the same field the getter above reads, with no call into the page, so any refresh has
     * to be asked for separately, for example through cyrilix$updateButtonsForPage.
     */
    @Accessor("currentPage")
    void cyrilix$setCurrentPage(int page);

    @Accessor("totalPages")
    int cyrilix$totalPages();

    @Invoker("updateButtonsForPage")
    void cyrilix$updateButtonsForPage();

    @Accessor("buttons")
    List<RecipeButton> cyrilix$buttons();

    @Accessor("overlay")
    OverlayRecipeComponent cyrilix$overlay();

    @Accessor("isFiltering")
    boolean cyrilix$filtering();
}
