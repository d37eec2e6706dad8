// Stand-in for Minecraft's ConfigurationProtocols: the configuration packet tables (common kinds, then configuration ones).
// Of the configuration packets only the finish has a wire form (no body): it moves the client on to play.
package net.minecraft.network.protocol.configuration;

import io.netty.buffer.ByteBuf;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.network.PacketListener;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.network.protocol.SimpleUnboundProtocol;
import net.minecraft.network.protocol.common.CommonPacketTypes;

public final class ConfigurationProtocols {
    public static final ProtocolInfo<ClientConfigurationPacketListener> CLIENTBOUND = new SimpleUnboundProtocol<>(Stream.concat(
            CommonPacketTypes.CLIENTBOUND.stream(), Stream.of(ConfigurationPacketTypes.CLIENTBOUND_FINISH_CONFIGURATION,
                    ConfigurationPacketTypes.CLIENTBOUND_REGISTRY_DATA, ConfigurationPacketTypes.CLIENTBOUND_SELECT_KNOWN_PACKS,
                    ConfigurationPacketTypes.CLIENTBOUND_UPDATE_ENABLED_FEATURES)).toList(),
            Map.<PacketType<?>, StreamCodec<ByteBuf, ?>>of(ConfigurationPacketTypes.CLIENTBOUND_FINISH_CONFIGURATION,
                    StreamCodec.<ByteBuf, Finish>unit(new Finish())));
    public static final ProtocolInfo<PacketListener> SERVERBOUND = new SimpleUnboundProtocol<>(List.of());

    /** The server is done configuring: the client moves on to play. */
    public record Finish() implements Packet<ClientConfigurationPacketListener> {
        @Override
        @SuppressWarnings("unchecked")
        public PacketType<Finish> type() { return (PacketType<Finish>) ConfigurationPacketTypes.CLIENTBOUND_FINISH_CONFIGURATION; }

        @Override
        public void handle(ClientConfigurationPacketListener listener) { listener.handleConfigurationFinished(); }
    }
}
