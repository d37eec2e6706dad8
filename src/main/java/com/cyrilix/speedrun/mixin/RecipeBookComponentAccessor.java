/*
 * exposes private fields and methods of the recipe book component through mixin-generated
 * accessors and invokers. other code casts a component to this interface to read its tabs, search
 * box, page and ghost slots, and to call its own tab selection, collection update and origin
 * methods.
 */
package com.cyrilix.speedrun.mixin;

import java.util.List;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.recipebook.GhostSlots;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.client.gui.screens.recipebook.RecipeBookPage;
import net.minecraft.client.gui.screens.recipebook.RecipeBookTabButton;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** reaches inside the vanilla recipe book panel. */
@Mixin(RecipeBookComponent.class)
public interface RecipeBookComponentAccessor {
    @Accessor("tabButtons")
    List<RecipeBookTabButton> cyrilix$tabs();

    @Accessor("selectedTab")
    RecipeBookTabButton cyrilix$selectedTab();

    @Accessor("searchBox")
    EditBox cyrilix$searchBox();

    /**
     * a void accessor that takes one argument is generated as a setter, so this writes lastSearch
     * rather than reading it.
     */
    @Accessor("lastSearch")
    void cyrilix$setLastSearch(String search);

    @Accessor("recipeBookPage")
    RecipeBookPage cyrilix$page();

    @Invoker("replaceSelected")
    void cyrilix$select(RecipeBookTabButton tab);

    /**
     * calls the component's own private method with both flags passed through as given.
     */
    @Invoker("updateCollections")
    void cyrilix$updateCollections(boolean resetPage, boolean resetFilters);

    @Accessor("ghostSlots")
    GhostSlots cyrilix$ghostSlots();

    @Invoker("isCraftingSlot")
    boolean cyrilix$isCraftingSlot(Slot slot);

    @Invoker("getXOrigin")
    int cyrilix$xOrigin();

    @Invoker("getYOrigin")
    int cyrilix$yOrigin();
}
