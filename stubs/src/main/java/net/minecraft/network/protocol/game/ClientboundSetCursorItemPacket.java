// Stand-in for Minecraft's ClientboundSetCursorItemPacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.world.item.ItemStack;

public record ClientboundSetCursorItemPacket(ItemStack contents) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundSetCursorItemPacket> type() { return GamePacketTypes.CLIENTBOUND_SET_CURSOR_ITEM; }

    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
