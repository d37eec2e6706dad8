// Stand-in for Minecraft's ClientboundCooldownPacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public record ClientboundCooldownPacket(Identifier cooldownGroup, int duration) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundCooldownPacket> type() { return GamePacketTypes.CLIENTBOUND_COOLDOWN; }

    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
