// Stand-in for Minecraft's net.minecraft.network.chat.ClickEvent: what clicking a chat text does.
package net.minecraft.network.chat;

public interface ClickEvent {
    record CopyToClipboard(String value) implements ClickEvent {}
}
