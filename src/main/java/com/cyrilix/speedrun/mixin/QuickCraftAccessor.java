/*
 * Casting any container screen to this interface reads and writes the fields vanilla uses while a
 * stack is dragged across slots. Getter and setter for each field name the same field. After
 * changing the drag state, cyrilix$recalculate runs vanilla's recalculateQuickCraftRemaining so the
 * remaining count matches.
 */
package com.cyrilix.speedrun.mixin;

import java.util.Set;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Reads and sets a container screen's drag-to-split state. */
@Mixin(AbstractContainerScreen.class)
public interface QuickCraftAccessor {

    @Accessor("isQuickCrafting")
    boolean cyrilix$dragging();

    @Accessor("quickCraftingType")
    int cyrilix$dragType();

    @Accessor("quickCraftSlots")
    Set<Slot> cyrilix$dragSlots();

    @Accessor("isQuickCrafting")
    void cyrilix$setDragging(boolean dragging);

    @Accessor("quickCraftingType")
    void cyrilix$setDragType(int type);

    @Invoker("recalculateQuickCraftRemaining")
    void cyrilix$recalculate();
}
