/*
 * Reports whether the game window has focus and chooses between a watched and a background polling
 * interval on that basis.
 */
package com.cyrilix.speedrun.p2p;

import net.minecraft.client.Minecraft;

/**
 * Whether a player is looking at the game, so background loops can poll less often when nobody is.
 */
public final class Attention {
    private Attention() {}

    /**
     * True when the game window is active, or when there is no client instance.
     */
    public static boolean somebodyIsLooking() {
        Minecraft mc = Minecraft.getInstance();
        // With no client instance the answer is true, so interval returns the watched value.
        return mc == null || mc.isWindowActive();
    }

    /**
     * The watched interval while somebody is looking, the background interval otherwise.
     */
    public static long interval(long watchedMs, long backgroundMs) {
        return somebodyIsLooking() ? watchedMs : backgroundMs;
    }
}
