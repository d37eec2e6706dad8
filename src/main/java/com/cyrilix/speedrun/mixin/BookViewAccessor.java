/*
 * Casting a BookViewScreen to this interface reads its private book contents and page index. Both
 * are getters only, so nothing here can turn pages.
 */
package com.cyrilix.speedrun.mixin;

import net.minecraft.client.gui.screens.inventory.BookViewScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the book being viewed and the current page. */
@Mixin(BookViewScreen.class)
public interface BookViewAccessor {

    @Accessor("bookAccess")
    BookViewScreen.BookAccess cyrilix$book();

    @Accessor("currentPage")
    int cyrilix$currentPage();
}
