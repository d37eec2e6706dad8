// Stand-in for Minecraft's ConfigurationProtocols: the configuration packet tables (common kinds, then configuration ones).
package net.minecraft.network.protocol.configuration;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.network.PacketListener;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.SimpleUnboundProtocol;
import net.minecraft.network.protocol.common.CommonPacketTypes;

public final class ConfigurationProtocols {
    public static final ProtocolInfo<ClientConfigurationPacketListener> CLIENTBOUND = new SimpleUnboundProtocol<>(Stream.concat(
            CommonPacketTypes.CLIENTBOUND.stream(), Stream.of(ConfigurationPacketTypes.CLIENTBOUND_FINISH_CONFIGURATION,
                    ConfigurationPacketTypes.CLIENTBOUND_REGISTRY_DATA, ConfigurationPacketTypes.CLIENTBOUND_SELECT_KNOWN_PACKS,
                    ConfigurationPacketTypes.CLIENTBOUND_UPDATE_ENABLED_FEATURES)).toList());
    public static final ProtocolInfo<PacketListener> SERVERBOUND = new SimpleUnboundProtocol<>(List.of());
}
