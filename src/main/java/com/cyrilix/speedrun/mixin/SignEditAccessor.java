/*
 * exposes the sign edit screen's sign, its line text array, the current line index and the text
 * slot being edited. the line index can be both read and written.
 */
package com.cyrilix.speedrun.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignTextSlot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractSignEditScreen.class)
public interface SignEditAccessor {
    @Accessor("sign")
    SignBlockEntity cyrilix$sign();

    @Accessor("messages")
    String[] cyrilix$messages();

    @Accessor("line")
    int cyrilix$line();

    /**
     * writes the index directly, with no range check against the messages array.
     */
    @Accessor("line")
    void cyrilix$setLine(int line);

    @Accessor("slot")
    SignTextSlot cyrilix$slot();
}
