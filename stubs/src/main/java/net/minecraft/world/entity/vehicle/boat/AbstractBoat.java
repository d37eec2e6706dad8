// Stand-in for Minecraft's AbstractBoat: a boat or raft.
package net.minecraft.world.entity.vehicle.boat;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public abstract class AbstractBoat extends Entity {
    protected AbstractBoat(Level level, UUID uuid) { super(level, uuid); }
}
