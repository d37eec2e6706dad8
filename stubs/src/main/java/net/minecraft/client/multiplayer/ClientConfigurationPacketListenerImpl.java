// Stand-in for Minecraft's ClientConfigurationPacketListenerImpl: the client side of the configuration phase; when it
// finishes, the connection reads play packets and hands them to a new play listener with the same cookie.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;
import net.minecraft.network.protocol.game.GameProtocols;

public class ClientConfigurationPacketListenerImpl extends ClientCommonPacketListenerImpl implements ClientConfigurationPacketListener {
    private final CommonListenerCookie cookie;

    public ClientConfigurationPacketListenerImpl(Minecraft minecraft, Connection connection, CommonListenerCookie cookie) {
        super(minecraft, connection, cookie);
        this.cookie = cookie;
    }

    @Override
    public void handleConfigurationFinished() {
        connection.setupInboundProtocol(GameProtocols.CLIENTBOUND_TEMPLATE.bind(RegistryFriendlyByteBuf.decorator(cookie.receivedRegistries())),
                new ClientPacketListener(minecraft, connection, cookie));
    }
}
