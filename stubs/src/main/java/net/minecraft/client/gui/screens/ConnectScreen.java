// Stand-in for Minecraft's net.minecraft.client.gui.screens.ConnectScreen: "Connecting to the server..." while a
// background thread tries the address. This stand-in client cannot speak the game protocol to a remote server, so
// every attempt ends on a DisconnectedScreen saying why; tick() applies the outcome.
package net.minecraft.client.gui.screens;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    private final Screen parent;
    private volatile Component failure;
    private volatile boolean aborted;

    private ConnectScreen(Screen parent) {
        super(Component.translatable("connect.connecting"));
        this.parent = parent;
    }

    /**
     * quickPlay and transfer are ignored in this stub.
     */
    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data, boolean quickPlay, Object transfer) {
        ConnectScreen screen = new ConnectScreen(parent);
        minecraft.currentServer = data;
        minecraft.gui.setScreen(screen);
        Thread thread = new Thread(() -> {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address.getHost(), address.getPort()), 5000);
                screen.failure = Component.literal("This stand-in client cannot join a multiplayer server");
            } catch (IOException e) {
                screen.failure = Component.literal(String.valueOf(e.getMessage()));
            }
        }, "Server Connector");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void tick() {
        if (failure == null || aborted) return;
        aborted = true;
        minecraft.currentServer = null;
        minecraft.gui.setScreen(new DisconnectedScreen(parent, Component.literal("Failed to connect to the server"),
                new DisconnectionDetails(failure), CommonComponents.GUI_BACK));
    }

    @Override
    protected void init() {
        addRenderableWidget(new Button(width / 2 - 100, height / 4 + 132, 200, 20, Component.literal("Cancel"), this::onClose));
    }

    @Override
    public void onClose() {
        aborted = true;
        minecraft.currentServer = null;
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean shouldCloseOnEsc() { return false; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.centeredText(font, title, width / 2, height / 2 - 50, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
