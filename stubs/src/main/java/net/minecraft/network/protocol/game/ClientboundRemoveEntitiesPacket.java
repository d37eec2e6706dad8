// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public record ClientboundRemoveEntitiesPacket(List<Integer> getEntityIds) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundRemoveEntitiesPacket> type() { return GamePacketTypes.CLIENTBOUND_REMOVE_ENTITIES; }

    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
