// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler: the clipboard, and key/character events from the
// window, delivered to the open screen or (with none open) to the key mappings and the game's own keys.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    private final Minecraft minecraft;
    /**
     * The clipboard is a plain field that starts empty, not the system clipboard that Minecraft
     * reads and writes through GLFW.
     */
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public String getClipboard() { return clipboard; }

    public void setClipboard(String text) { clipboard = text; }

    public void keyPress(long window, int action, KeyEvent event) {
        int key = event.key();
        if (action == GLFW.GLFW_RELEASE) {
            KeyMapping.set(key, false);
            return;
        }
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.keyPressed(event);
            return;
        }
        if (action != GLFW.GLFW_PRESS) return;
        switch (key) {
            case GLFW.GLFW_KEY_ESCAPE -> minecraft.pauseGame();
            case GLFW.GLFW_KEY_F1 -> minecraft.gui.hud.toggle();
            case GLFW.GLFW_KEY_F3 -> minecraft.debugEntries.toggleOverlay();
            default -> {
                KeyMapping.set(key, true);
                KeyMapping.click(key);
            }
        }
    }

    public void charTyped(long window, CharacterEvent event) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.charTyped(event);
    }
}
