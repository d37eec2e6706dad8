// Stand-in for Minecraft's net.minecraft.world.entity.animal.nautilus.AbstractNautilus: a rideable animal with a chest.
package net.minecraft.world.entity.animal.nautilus;

import java.util.UUID;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class AbstractNautilus extends LivingEntity {
    protected AbstractNautilus(Level level, UUID uuid) { super(level, uuid); }
}
