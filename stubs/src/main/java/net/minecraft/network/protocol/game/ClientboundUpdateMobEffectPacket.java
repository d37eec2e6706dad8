// Stand-in for Minecraft's ClientboundUpdateMobEffectPacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.world.effect.MobEffect;

public record ClientboundUpdateMobEffectPacket(int getEntityId, Holder<MobEffect> getEffect, int getEffectAmplifier, int getEffectDurationTicks, boolean isEffectAmbient, boolean isEffectVisible, boolean effectShowsIcon, boolean shouldBlend) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundUpdateMobEffectPacket> type() { return GamePacketTypes.CLIENTBOUND_UPDATE_MOB_EFFECT; }

    /**
     * Minecraft calls a packet-specific listener method here, not an overloaded apply, and packs
     * the boolean flags into one byte.
     */
    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
