// Stand-in for Minecraft's TickRateManager: a level's tick rate and frozen flag.
package net.minecraft.world;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class TickRateManager {
    private float tickrate = 20f;
    private boolean frozen;

    public float tickrate() { return tickrate; }
    public void setTickRate(float rate) { tickrate = Math.max(rate, 1f); }
    public void setFrozen(boolean frozen) { this.frozen = frozen; }
    public boolean runsNormally() { return !frozen; }

    // While frozen, everything but players stands still.
    public boolean isEntityFrozen(Entity entity) { return !runsNormally() && !(entity instanceof Player); }
}
