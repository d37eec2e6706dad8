// Stand-in for Minecraft's ClientboundEntityPositionSyncPacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.world.entity.PositionMoveRotation;

public record ClientboundEntityPositionSyncPacket(int id, PositionMoveRotation position, boolean onGround) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundEntityPositionSyncPacket> type() { return GamePacketTypes.CLIENTBOUND_ENTITY_POSITION_SYNC; }

    /**
     * Minecraft calls a packet-specific listener method here, not an overloaded apply.
     */
    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
