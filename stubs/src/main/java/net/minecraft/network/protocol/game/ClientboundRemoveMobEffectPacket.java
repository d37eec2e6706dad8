// Stand-in for Minecraft's ClientboundRemoveMobEffectPacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.world.effect.MobEffect;

public record ClientboundRemoveMobEffectPacket(int entityId, Holder<MobEffect> effect) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundRemoveMobEffectPacket> type() { return GamePacketTypes.CLIENTBOUND_REMOVE_MOB_EFFECT; }

    /**
     * Minecraft calls a packet-specific listener method here, not an overloaded apply.
     */
    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
