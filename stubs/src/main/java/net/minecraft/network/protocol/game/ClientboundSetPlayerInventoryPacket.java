// Stand-in for Minecraft's ClientboundSetPlayerInventoryPacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.world.item.ItemStack;

public record ClientboundSetPlayerInventoryPacket(int slot, ItemStack contents) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundSetPlayerInventoryPacket> type() { return GamePacketTypes.CLIENTBOUND_SET_PLAYER_INVENTORY; }

    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
