// Stand-in for Minecraft's SimpleUnboundProtocol: a packet table (ids in list order) with the wire codec of each packet
// that has one, bound later to a buffer kind. A frame is a varint id then the packet's body; a packet without a codec is refused.
package net.minecraft.network.protocol;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.network.PacketListener;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record SimpleUnboundProtocol<T extends PacketListener>(List<PacketType<?>> types, Map<PacketType<?>, StreamCodec<ByteBuf, ?>> codecs)
        implements ProtocolInfo<T> {
    public SimpleUnboundProtocol(List<PacketType<?>> types) {
        this(types, Map.of());
    }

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
    @SuppressWarnings({"unchecked", "rawtypes"})
    public StreamCodec<ByteBuf, Packet<? super T>> codec() {
        return StreamCodec.of((buf, packet) -> {
            int id = types.indexOf(packet.type());
            StreamCodec codec = codecs.get(packet.type());
            if (id < 0 || codec == null) throw new EncoderException("No wire codec for " + packet.type());
            ByteBufCodecs.VAR_INT.encode(buf, id);
            codec.encode(buf, packet);
        }, buf -> {
            int id = ByteBufCodecs.VAR_INT.decode(buf);
            PacketType<?> type = id >= 0 && id < types.size() ? types.get(id) : null;
            StreamCodec<ByteBuf, ?> codec = type == null ? null : codecs.get(type);
            if (codec == null) throw new DecoderException("No wire codec for " + (type != null ? type : "packet " + id));
            Packet<? super T> packet = (Packet<? super T>) codec.decode(buf);
            if (buf.isReadable()) throw new DecoderException(buf.readableBytes() + " bytes left after " + type);
            return packet;
        });
    }
}
