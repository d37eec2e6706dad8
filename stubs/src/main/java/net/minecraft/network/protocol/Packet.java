// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: a message with its type, applied to a listener.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    PacketType<? extends Packet<T>> type();

    void handle(T handler);
}
