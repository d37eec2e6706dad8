// Stand-in for Minecraft's ClientboundOpenScreenPacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.world.inventory.MenuType;

public record ClientboundOpenScreenPacket(int getContainerId, MenuType<?> getType, Component getTitle) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundOpenScreenPacket> type() { return GamePacketTypes.CLIENTBOUND_OPEN_SCREEN; }

    /**
     * Minecraft calls a packet-specific listener method here, not an overloaded apply.
     */
    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
