// Stand-in for Minecraft's ClientboundMountScreenOpenPacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public record ClientboundMountScreenOpenPacket(int getContainerId, int getInventoryColumns, int getEntityId) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundMountScreenOpenPacket> type() { return GamePacketTypes.CLIENTBOUND_MOUNT_SCREEN_OPEN; }

    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
