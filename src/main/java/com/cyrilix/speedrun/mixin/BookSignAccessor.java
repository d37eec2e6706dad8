/*
 * Casting a BookSignScreen to this interface exposes its private titleBox, the edit box that holds
 * the title typed before signing.
 */
package com.cyrilix.speedrun.mixin;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.BookSignScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BookSignScreen.class)
public interface BookSignAccessor {
    @Accessor("titleBox")
    EditBox cyrilix$title();
}
