// Stand-in for Minecraft's ClientboundSetHeldSlotPacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public record ClientboundSetHeldSlotPacket(int slot) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundSetHeldSlotPacket> type() { return GamePacketTypes.CLIENTBOUND_SET_HELD_SLOT; }

    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
