// Stand-in for Minecraft's ClientCommonPacketListenerImpl: what the configuration and play listeners share.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public abstract class ClientCommonPacketListenerImpl {
    protected final Minecraft minecraft;
    protected final Connection connection;
    protected final ServerData serverData;
    protected final Screen postDisconnectScreen;

    protected ClientCommonPacketListenerImpl(Minecraft minecraft, Connection connection, CommonListenerCookie cookie) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.serverData = cookie.serverData();
        this.postDisconnectScreen = cookie.postDisconnectScreen();
    }

    // The screen shown when this connection is lost.
    public Screen createDisconnectScreen(DisconnectionDetails details) {
        // Falls back to the title screen alone; the real listener returns to the server list when
        // there is server data.
        Screen back = postDisconnectScreen != null ? postDisconnectScreen : new TitleScreen();
        return new DisconnectedScreen(back, Component.translatable("disconnect.lost"), details, CommonComponents.GUI_BACK);
    }
}
