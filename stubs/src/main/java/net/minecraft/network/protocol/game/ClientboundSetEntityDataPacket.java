// Stand-in for Minecraft's ClientboundSetEntityDataPacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.network.syncher.SynchedEntityData;

public record ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundSetEntityDataPacket> type() { return GamePacketTypes.CLIENTBOUND_SET_ENTITY_DATA; }

    /**
     * Minecraft calls a packet-specific listener method here, not an overloaded apply.
     */
    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
