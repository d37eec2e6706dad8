// Stand-in for Minecraft's SimpleUnboundProtocol: a packet table (ids in list order) bound later to a buffer kind.
// The stand-in carries no per-packet wire codecs: decoding a frame names its packet and refuses it.
package net.minecraft.network.protocol;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.util.List;
import java.util.function.Function;
import net.minecraft.network.PacketListener;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record SimpleUnboundProtocol<T extends PacketListener>(List<PacketType<?>> types) implements ProtocolInfo<T> {
    public ProtocolInfo<T> bind(Function<ByteBuf, ?> decorator) {
        return this;
    }

    @Override
    public Details details() {
        return visitor -> {
            for (int i = 0; i < types.size(); i++) visitor.accept(types.get(i), i);
        };
    }

    @Override
    public StreamCodec<ByteBuf, Packet<? super T>> codec() {
        return StreamCodec.of((buf, packet) -> {
            throw new EncoderException("No wire codec for " + packet.type());
        }, buf -> {
            int id = ByteBufCodecs.VAR_INT.decode(buf);
            throw new DecoderException("No wire codec for " + (id >= 0 && id < types.size() ? types.get(id) : "packet " + id));
        });
    }
}
