// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: health and status effects.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;

/**
 * Health, effects and attributes are plain maps and fields, with no damage, death handling or
 * effect ticking.
 */
public class LivingEntity extends Entity {
    private float health = getMaxHealth();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private float absorption;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    private InteractionHand swingingArm;
    public int deathTime;
    public float yHeadRot, yHeadRotO, yBodyRot;

    public record SwingDescription(InteractionHand hand) {}

    protected LivingEntity(Level level, UUID uuid) { super(level, uuid); }

    /**
     * Fixed at 20 here, where the game reads the MAX_HEALTH attribute.
     */
    public float getMaxHealth() { return 20F; }
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0F, Math.min(getMaxHealth(), health)); }
    public void kill() { setHealth(0F); }
    public boolean isDeadOrDying() { return health <= 0F; }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect.value()); }

    /**
     * Always replaces any instance of the same effect and returns true, where the game merges with
     * the existing instance and can refuse.
     */
    public boolean addEffect(MobEffectInstance instance) {
        effects.put(instance.getEffect().value(), instance);
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) { return effects.remove(effect.value()) != null; }

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() {
        Map<Holder<MobEffect>, MobEffectInstance> map = new LinkedHashMap<>();
        for (MobEffectInstance instance : effects.values()) map.put(instance.getEffect(), instance);
        return map;
    }

    public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) { return effects.remove(effect.value()); }

    public void forceAddEffect(MobEffectInstance instance, Entity source) { effects.put(instance.getEffect().value(), instance); }

    @Override
    public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }

    @Override
    public void tick() {
        super.tick();
        yHeadRotO = yHeadRot;
        if (isDeadOrDying()) deathTime++;
    }

    public float getYHeadRot() { return yHeadRot; }
    public void setYHeadRot(float rot) { yHeadRot = rot; }
    public void setYBodyRot(float rot) { yBodyRot = rot; }
    public float getAbsorptionAmount() { return absorption; }
    public void internalSetAbsorptionAmount(float amount) { absorption = amount; }
    public HumanoidArm getMainArm() { return mainArm; }
    public void setMainArm(HumanoidArm arm) { mainArm = arm; }
    public boolean isFallFlying() { return getPose() == Pose.FALL_FLYING; }

    /**
     * Creates an instance on first use for any attribute, where the game gives null for one the
     * entity lacks.
     */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.computeIfAbsent(attribute, AttributeInstance::new); }
    public double getAttributeValue(Holder<Attribute> attribute) { return getAttribute(attribute).getValue(); }

    public void swing(InteractionHand hand) { swingingArm = hand; }
    public SwingDescription getCurrentSwing() { return swingingArm == null ? null : new SwingDescription(swingingArm); }

    public float getViewXRot(float partialTick) { return xRotO + (xRot - xRotO) * partialTick; }
    public float getViewYRot(float partialTick) { return yRotO + (yRot - yRotO) * partialTick; }
}
