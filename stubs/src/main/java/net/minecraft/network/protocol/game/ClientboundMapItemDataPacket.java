// Stand-in for Minecraft's ClientboundMapItemDataPacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.world.level.saveddata.maps.MapId;

public record ClientboundMapItemDataPacket(MapId mapId, byte scale, boolean locked) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundMapItemDataPacket> type() { return GamePacketTypes.CLIENTBOUND_MAP_ITEM_DATA; }

    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
