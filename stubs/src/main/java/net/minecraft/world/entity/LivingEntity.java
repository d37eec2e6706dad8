// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: health and status effects.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private float health = getMaxHealth();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();

    protected LivingEntity(Level level, UUID uuid) { super(level, uuid); }

    public float getMaxHealth() { return 20F; }
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0F, Math.min(getMaxHealth(), health)); }
    public void kill() { setHealth(0F); }
    public boolean isDeadOrDying() { return health <= 0F; }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect.value()); }

    public boolean addEffect(MobEffectInstance instance) {
        effects.put(instance.getEffect().value(), instance);
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) { return effects.remove(effect.value()) != null; }
}
