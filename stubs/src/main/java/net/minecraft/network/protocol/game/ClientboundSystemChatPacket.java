// Stand-in for Minecraft's ClientboundSystemChatPacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundSystemChatPacket> type() { return GamePacketTypes.CLIENTBOUND_SYSTEM_CHAT; }

    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
