// Stand-in for Minecraft's ClientboundContainerSetContentPacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetContentPacket(int containerId, int stateId, List<ItemStack> items, ItemStack carriedItem) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundContainerSetContentPacket> type() { return GamePacketTypes.CLIENTBOUND_CONTAINER_SET_CONTENT; }

    /**
     * Minecraft calls a packet-specific listener method here, not an overloaded apply.
     */
    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
