// Stand-in for Minecraft's ClientboundSetPassengersPacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public record ClientboundSetPassengersPacket(int getVehicle, int[] getPassengers) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundSetPassengersPacket> type() { return GamePacketTypes.CLIENTBOUND_SET_PASSENGERS; }

    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
