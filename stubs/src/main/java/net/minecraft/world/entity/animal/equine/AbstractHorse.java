// Stand-in for Minecraft's net.minecraft.world.entity.animal.equine.AbstractHorse: a rideable animal with a chest.
package net.minecraft.world.entity.animal.equine;

import java.util.UUID;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends LivingEntity {
    protected AbstractHorse(Level level, UUID uuid) { super(level, uuid); }
}
