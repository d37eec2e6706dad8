// Stand-in for Minecraft's ClientboundContainerSetDataPacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public record ClientboundContainerSetDataPacket(int getContainerId, int getId, int getValue) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundContainerSetDataPacket> type() { return GamePacketTypes.CLIENTBOUND_CONTAINER_SET_DATA; }

    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
