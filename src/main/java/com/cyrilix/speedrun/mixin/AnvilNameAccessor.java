/*
 * Casting an AnvilScreen to this interface exposes its private name edit box, where the item's new
 * name is typed.
 */
package com.cyrilix.speedrun.mixin;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AnvilScreen.class)
public interface AnvilNameAccessor {
    @Accessor("name")
    EditBox cyrilix$name();
}
