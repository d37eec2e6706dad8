// Stand-in for Minecraft's ClientboundContainerClosePacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public record ClientboundContainerClosePacket(int getContainerId) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundContainerClosePacket> type() { return GamePacketTypes.CLIENTBOUND_CONTAINER_CLOSE; }

    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
