// Stand-in for Minecraft's ClientboundBlockDestructionPacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public record ClientboundBlockDestructionPacket(int getId, BlockPos getPos, int getProgress) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundBlockDestructionPacket> type() { return GamePacketTypes.CLIENTBOUND_BLOCK_DESTRUCTION; }

    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
