// Stand-in for Minecraft's GameProtocols: the clientbound play packet table (common kinds, then play ones).
package net.minecraft.network.protocol.game;

import java.util.stream.Stream;
import net.minecraft.network.protocol.SimpleUnboundProtocol;
import net.minecraft.network.protocol.common.CommonPacketTypes;

public final class GameProtocols {
    public static final SimpleUnboundProtocol<ClientGamePacketListener> CLIENTBOUND_TEMPLATE = new SimpleUnboundProtocol<>(
            Stream.concat(CommonPacketTypes.CLIENTBOUND.stream(), GamePacketTypes.CLIENTBOUND.stream()).toList());
}
