// Stand-in for Minecraft's ClientboundAddEntityPacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public record ClientboundAddEntityPacket(int getId, UUID getUUID, double getX, double getY, double getZ, float getYRot, float getXRot) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundAddEntityPacket> type() { return GamePacketTypes.CLIENTBOUND_ADD_ENTITY; }

    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
