// Stand-in for Minecraft's ClientboundRespawnPacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public record ClientboundRespawnPacket(CommonPlayerSpawnInfo commonPlayerSpawnInfo, byte dataToKeep) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundRespawnPacket> type() { return GamePacketTypes.CLIENTBOUND_RESPAWN; }

    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
