// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonEvent: a click position (GUI pixels) and its button.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() { return buttonInfo.button(); }
}
