// Stand-in for Minecraft's ClientboundPlayerPositionPacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.world.entity.PositionMoveRotation;

public record ClientboundPlayerPositionPacket(int id, PositionMoveRotation change) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundPlayerPositionPacket> type() { return GamePacketTypes.CLIENTBOUND_PLAYER_POSITION; }

    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
