/*
 * Reaches the vanilla menu-screen registry's private static lookup, so a replayed container menu
 * can be given the same screen the game would open for its type. The body below only stands until
 * Mixin replaces it with the real call; it throws a RuntimeException, which ReplayScreens.forMenu
 * catches and treats as "no screen known".
 */
package com.cyrilix.speedrun.mixin;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.world.inventory.MenuType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** The screen constructor registered for a menu type. */
@Mixin(MenuScreens.class)
public interface MenuScreensAccessor {

    /** The constructor registered for {@code type}, or null when there is none. */
    @Invoker("getConstructor")
    @SuppressWarnings("rawtypes")
    static MenuScreens.ScreenConstructor cyrilix$constructor(MenuType<?> type) {
        throw new UnsupportedOperationException("MenuScreensAccessor was not applied");
    }
}
