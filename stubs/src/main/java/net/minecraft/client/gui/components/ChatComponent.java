// Stand-in for Minecraft's net.minecraft.client.gui.components.ChatComponent: the chat lines the HUD shows.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    public final List<Component> messages = new CopyOnWriteArrayList<>();

    public void addClientSystemMessage(Component message) { messages.add(message); }

    public void clearMessages(boolean clearSentHistory) { messages.clear(); }
}
