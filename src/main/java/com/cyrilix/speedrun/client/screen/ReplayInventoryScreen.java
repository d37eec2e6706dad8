/*
 * Opens the standard inventory screen for a replayed player and keeps that player so doll() can
 * ask ReplayPlayback.dollFor which entity to draw.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.replay.ReplayPlayback;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The viewed player's inventory inside a replay. Its doll comes from {@link ReplayPlayback#dollFor} for the
 * holder rather than from the local player.
 */
public class ReplayInventoryScreen extends InventoryScreen {

    /**
     * The holder is kept so it can be passed to dollFor whenever the doll is requested.
     */
    private final Player holder;

    public ReplayInventoryScreen(Player player) {
        super(player);
        this.holder = player;
    }

    /** The entity to draw as the inventory doll. */
    public LivingEntity doll() {
        return ReplayPlayback.dollFor(this.holder);
    }
}
