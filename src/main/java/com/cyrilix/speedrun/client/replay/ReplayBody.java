/*
 * A remote-player body for replay playback that adds its own movement sounds and can copy state
 * from another player. Each tick it measures horizontal movement since the last tick and plays
 * swim or footstep sounds once the scaled distance passes a threshold, but only while
 * ReplayPlayback.audible() allows it. The vanilla pose update can be switched off once a recording
 * supplies poses. copyFrom copies position, yaw, several vitals, armor and max-health base values
 * and, optionally, active effects.
 */
package com.cyrilix.speedrun.client.replay;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public final class ReplayBody extends RemotePlayer {
    /**
     * Horizontal position from the last tick; placed stays false until the first tick, which only
     * records the position.
     */
    private double lastX;
    private double lastZ;
    private boolean placed;

    /**
     * Scaled distance walked so far and the value it must pass before the next sound; after a
     * sound the threshold becomes the whole part plus one, e.g. 1.2 makes it 2.
     */
    private float stepDistance;
    private float nextStepAt = 1f;
    /**
     * Once set it is never cleared here, so the vanilla pose update stays off for the life of this
     * body.
     */
    private boolean posedByRecording;

    public ReplayBody(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    static int poseDataId() {
        return DATA_POSE.id();
    }

    void posedByRecording() {
        posedByRecording = true;
    }

    @Override
    protected void updatePlayerPose() {
        if (!posedByRecording) super.updatePlayerPose();
    }

    /**
     * Left empty, so this class computes no swimming state of its own.
     */
    public void updateSwimming() {}

    @Override
    public void tick() {
        super.tick();
        if (!placed) {
            lastX = getX();
            lastZ = getZ();
            placed = true;
            return;
        }
        double dx = getX() - lastX;
        double dz = getZ() - lastZ;
        lastX = getX();
        lastZ = getZ();
        double moved = Math.sqrt(dx * dx + dz * dz);
        // A large jump is a teleport, not walking.
        if (moved > 8.0) {
            stepDistance = 0f;
            nextStepAt = 1f;
            return;
        }

        // Walking 0.5 blocks a tick adds 0.3, so a step sound plays about every four ticks.
        stepDistance += (float) (moved * 0.6);
        if (stepDistance <= nextStepAt) return;
        // In water a swim sound plays whether or not the body is on the ground.
        if (isInWater()) {
            nextStepAt = (int) stepDistance + 1f;
            if (ReplayPlayback.audible()) waterSwimSound();
            return;
        }
        // The threshold is not advanced while airborne, gliding or riding, so a step sounds as
        // soon as the body lands.
        if (!onGround() || isFallFlying() || isPassenger()) return;
        BlockPos under = getOnPos();
        BlockState state = level().getBlockState(under);
        if (state.isAir()) return;
        nextStepAt = (int) stepDistance + 1f;
        // A discreet (sneaking) body still advances the threshold but stays silent.
        if (!isDiscrete() && ReplayPlayback.audible()) playStepSound(under, state);
    }

    void moveInto(ClientLevel level) {
        setLevel(level);
    }

    void copyFrom(ReplayBody body) {
        copyFrom(body, true);
    }

    void copyFrom(Player body, boolean effects) {
        setPos(body.getX(), body.getY(), body.getZ());
        setYRot(body.getYRot());
        internalSetAbsorptionAmount(body.getAbsorptionAmount());
        setAirSupply(body.getAirSupply());
        setTicksFrozen(body.getTicksFrozen());
        setMainArm(body.getMainArm());
        setInvulnerableTime(body.getInvulnerableTime());

        // Each base value is set from the other player's final attribute value, modifiers
        // included.
        for (Holder<Attribute> attribute : List.of(Attributes.ARMOR, Attributes.MAX_HEALTH)) {
            AttributeInstance own = getAttribute(attribute);
            if (own != null) own.setBaseValue(body.getAttributeValue(attribute));
        }
        if (!effects) return;

        Map<Holder<MobEffect>, MobEffectInstance> theirs = body.getActiveEffectsMap();
        Map<Holder<MobEffect>, MobEffectInstance> mine = getActiveEffectsMap();
        // Copying runs only when the effect maps differ: effects the source lacks are removed,
        // iterating over a copied key set so the map is not changed while it is read, and every
        // source effect is force-added as a new instance.
        if (!theirs.equals(mine)) {
            for (Holder<MobEffect> effect : List.copyOf(mine.keySet())) {
                if (!theirs.containsKey(effect)) removeEffectNoUpdate(effect);
            }
            for (MobEffectInstance instance : theirs.values()) {
                forceAddEffect(new MobEffectInstance(instance), null);
            }
        }
    }

    /**
     * Sounds go only through the local level, and only when the body is not silent and playback is
     * audible.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent() && ReplayPlayback.audible()) {
            level().playLocalSound(getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch, false);
        }
    }
}
