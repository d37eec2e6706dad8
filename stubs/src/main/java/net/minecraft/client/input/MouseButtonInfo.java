// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonInfo: a GLFW mouse button and modifier bits.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {}
