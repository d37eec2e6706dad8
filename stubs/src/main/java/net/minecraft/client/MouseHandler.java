// Stand-in for Minecraft's net.minecraft.client.MouseHandler: the pointer (in window pixels) and button/move/scroll
// events, delivered to the open screen in GUI pixels.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import org.lwjgl.glfw.GLFW;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private MouseButtonInfo held;
    private int lastButton = -1;
    private long lastClickMs;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() { return xpos; }

    public double ypos() { return ypos; }

    double guiX() { return xpos * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth(); }

    double guiY() { return ypos * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight(); }

    public void onMove(long window, double x, double y) {
        double oldX = guiX(), oldY = guiY();
        xpos = x;
        ypos = y;
        Screen screen = minecraft.gui.screen();
        if (screen == null) return;
        screen.mouseMoved(guiX(), guiY());
        if (held != null) screen.mouseDragged(new MouseButtonEvent(guiX(), guiY(), held), guiX() - oldX, guiY() - oldY);
    }

    public void onButton(long window, MouseButtonInfo button, int action) {
        Screen screen = minecraft.gui.screen();
        MouseButtonEvent event = new MouseButtonEvent(guiX(), guiY(), button);
        if (action == GLFW.GLFW_PRESS) {
            long now = System.currentTimeMillis();
            boolean doubleClick = button.button() == lastButton && now - lastClickMs < 250;
            lastButton = button.button();
            lastClickMs = now;
            held = button;
            // With no screen open the press goes nowhere; Minecraft then presses the key mappings
            // bound to that mouse button.
            if (screen != null) screen.mouseClicked(event, doubleClick);
        } else if (action == GLFW.GLFW_RELEASE) {
            held = null;
            if (screen != null) screen.mouseReleased(event);
        }
    }

    public void onScroll(long window, double scrollX, double scrollY) {
        Screen screen = minecraft.gui.screen();
        // With no screen open Minecraft instead moves the hotbar selection.
        if (screen != null) screen.mouseScrolled(guiX(), guiY(), scrollX, scrollY);
    }
}
