// Stand-in for Minecraft's net.minecraft.network.chat.HoverEvent: what hovering a chat text shows.
package net.minecraft.network.chat;

public interface HoverEvent {}
