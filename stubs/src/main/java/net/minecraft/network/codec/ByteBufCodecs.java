// Stand-in for Minecraft's net.minecraft.network.codec.ByteBufCodecs: codecs over netty buffers.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.function.IntFunction;

public final class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    public static final StreamCodec<ByteBuf, Short> SHORT = StreamCodec.of((b, v) -> b.writeShort(v), ByteBuf::readShort);
    public static final StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    public static final StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    public static final StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    private ByteBufCodecs() {}

    private static void writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    private static int readVarInt(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new DecoderException("VarInt too big");
    }

    private static int readLength(ByteBuf buf, int max) {
        int length = readVarInt(buf);
        if (length < 0 || length > max) throw new DecoderException("Length " + length + " exceeds " + max);
        if (length > buf.readableBytes()) throw new DecoderException("Length " + length + " exceeds the buffer");
        return length;
    }

    public static StreamCodec<ByteBuf, String> stringUtf8(int maxChars) {
        return StreamCodec.of((buf, s) -> {
            if (s.length() > maxChars) throw new EncoderException("String too long: " + s.length() + " > " + maxChars);
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            String s = buf.readCharSequence(readLength(buf, maxChars * 3), StandardCharsets.UTF_8).toString();
            if (s.length() > maxChars) throw new DecoderException("String too long: " + s.length() + " > " + maxChars);
            return s;
        });
    }

    public static StreamCodec<ByteBuf, byte[]> byteArray(int maxBytes) {
        return StreamCodec.of((buf, bytes) -> {
            if (bytes.length > maxBytes) throw new EncoderException("Array too long: " + bytes.length + " > " + maxBytes);
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            // A length beyond the readable bytes fails here with a DecoderException, whereas
            // Minecraft allocates the array first and the read then fails in netty.
            byte[] bytes = new byte[readLength(buf, maxBytes)];
            buf.readBytes(bytes);
            return bytes;
        });
    }

    public static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            IntFunction<C> factory, StreamCodec<? super B, V> element) {
        return collection(factory, element, Integer.MAX_VALUE);
    }

    private static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            IntFunction<C> factory, StreamCodec<? super B, V> element, int max) {
        return StreamCodec.of((buf, all) -> {
            if (all.size() > max) throw new EncoderException("Too many elements: " + all.size() + " > " + max);
            writeVarInt(buf, all.size());
            for (V v : all) element.encode(buf, v);
        }, buf -> {
            int count = readVarInt(buf);
            if (count < 0 || count > max) throw new DecoderException("Too many elements: " + count + " > " + max);
            C all = factory.apply(Math.min(count, 65536));
            for (int i = 0; i < count; i++) all.add(element.decode(buf));
            return all;
        });
    }

    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int max) {
        return element -> collection(java.util.ArrayList::new, element, max);
    }
}
