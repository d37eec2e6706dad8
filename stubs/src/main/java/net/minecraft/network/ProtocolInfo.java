// Stand-in for Minecraft's net.minecraft.network.ProtocolInfo: a protocol's packet table and its frame codec.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public interface ProtocolInfo<T extends PacketListener> {
    Details details();

    StreamCodec<ByteBuf, Packet<? super T>> codec();

    interface Details {
        void listPackets(PacketVisitor visitor);
    }

    interface PacketVisitor {
        void accept(PacketType<?> type, int id);
    }
}
