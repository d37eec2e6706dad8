// Stand-in for Minecraft's ClientboundSetHealthPacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public record ClientboundSetHealthPacket(float getHealth, int getFood, float getSaturation) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundSetHealthPacket> type() { return GamePacketTypes.CLIENTBOUND_SET_HEALTH; }

    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
