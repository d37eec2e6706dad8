/*
 * Casting any container screen to this interface reads its private leftPos and topPos. Both are
 * getters only; slot positions within the panel are offsets from this corner.
 */
package com.cyrilix.speedrun.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The top-left corner of a container screen's panel. */
@Mixin(AbstractContainerScreen.class)
public interface ContainerScreenAccessor {

    @Accessor("leftPos")
    int cyrilix$leftPos();

    @Accessor("topPos")
    int cyrilix$topPos();
}
