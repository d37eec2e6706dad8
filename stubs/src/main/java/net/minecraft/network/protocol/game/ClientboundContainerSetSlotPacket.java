// Stand-in for Minecraft's ClientboundContainerSetSlotPacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetSlotPacket(int getContainerId, int getStateId, int getSlot, ItemStack getItem) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundContainerSetSlotPacket> type() { return GamePacketTypes.CLIENTBOUND_CONTAINER_SET_SLOT; }

    /**
     * Minecraft calls a packet-specific listener method here, not an overloaded apply.
     */
    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
