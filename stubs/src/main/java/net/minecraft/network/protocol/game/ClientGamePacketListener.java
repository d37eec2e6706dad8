// Stand-in for Minecraft's ClientGamePacketListener: the client side of play; each clientbound play packet applies itself through apply.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

public interface ClientGamePacketListener extends PacketListener {
    void apply(Packet<ClientGamePacketListener> packet);
}
