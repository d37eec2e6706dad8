// Stand-in for Minecraft's ClientboundBundlePacket: packets applied together, in order.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public record ClientboundBundlePacket(Iterable<Packet<? super ClientGamePacketListener>> subPackets) implements Packet<ClientGamePacketListener> {
    @Override
    public PacketType<ClientboundBundlePacket> type() { return GamePacketTypes.CLIENTBOUND_BUNDLE; }

    @Override
    public void handle(ClientGamePacketListener listener) {
        // Runs each sub-packet itself, whereas Minecraft passes the whole bundle to the listener.
        for (Packet<? super ClientGamePacketListener> packet : subPackets) packet.handle(listener);
    }
}
