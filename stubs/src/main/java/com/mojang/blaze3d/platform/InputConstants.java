// Stand-in for blaze3d's com.mojang.blaze3d.platform.InputConstants: key kinds, and GLFW key codes by name and back
// (org.lwjgl.glfw.GLFW constants only; native GLFW is never called).
package com.mojang.blaze3d.platform;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    private static final Map<String, Integer> NAMED = new LinkedHashMap<>();

    static {
        Object[] keys = {"SPACE", GLFW.GLFW_KEY_SPACE, "ENTER", GLFW.GLFW_KEY_ENTER, "ESCAPE", GLFW.GLFW_KEY_ESCAPE,
                "TAB", GLFW.GLFW_KEY_TAB, "BACKSPACE", GLFW.GLFW_KEY_BACKSPACE, "DELETE", GLFW.GLFW_KEY_DELETE,
                "INSERT", GLFW.GLFW_KEY_INSERT, "LEFT", GLFW.GLFW_KEY_LEFT, "RIGHT", GLFW.GLFW_KEY_RIGHT, "UP", GLFW.GLFW_KEY_UP,
                "DOWN", GLFW.GLFW_KEY_DOWN, "HOME", GLFW.GLFW_KEY_HOME, "END", GLFW.GLFW_KEY_END, "PAGE_UP", GLFW.GLFW_KEY_PAGE_UP,
                "PAGE_DOWN", GLFW.GLFW_KEY_PAGE_DOWN, "LEFT_SHIFT", GLFW.GLFW_KEY_LEFT_SHIFT, "RIGHT_SHIFT", GLFW.GLFW_KEY_RIGHT_SHIFT,
                "LEFT_CONTROL", GLFW.GLFW_KEY_LEFT_CONTROL, "RIGHT_CONTROL", GLFW.GLFW_KEY_RIGHT_CONTROL,
                "LEFT_ALT", GLFW.GLFW_KEY_LEFT_ALT, "RIGHT_ALT", GLFW.GLFW_KEY_RIGHT_ALT, "KP_ENTER", GLFW.GLFW_KEY_KP_ENTER,
                "EQUAL", GLFW.GLFW_KEY_EQUAL, "MINUS", GLFW.GLFW_KEY_MINUS, "COMMA", GLFW.GLFW_KEY_COMMA,
                "PERIOD", GLFW.GLFW_KEY_PERIOD, "SLASH", GLFW.GLFW_KEY_SLASH, "SEMICOLON", GLFW.GLFW_KEY_SEMICOLON,
                "APOSTROPHE", GLFW.GLFW_KEY_APOSTROPHE, "GRAVE_ACCENT", GLFW.GLFW_KEY_GRAVE_ACCENT,
                "LEFT_BRACKET", GLFW.GLFW_KEY_LEFT_BRACKET, "RIGHT_BRACKET", GLFW.GLFW_KEY_RIGHT_BRACKET,
                "BACKSLASH", GLFW.GLFW_KEY_BACKSLASH};
        for (int i = 0; i < keys.length; i += 2) NAMED.put((String) keys[i], (Integer) keys[i + 1]);
    }

    private InputConstants() {}

    /**
     * Unlike the real InputConstants.Type, this stub's enum has no SCANCODE kind.
     */
    public enum Type { KEYSYM, MOUSE }

    // A GLFW key code by its name ("ENTER", "a", "7", "left_shift", "F3"); -1 when there is no such key.
    public static int keyCode(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        if (n.length() == 1 && (n.charAt(0) >= 'A' && n.charAt(0) <= 'Z' || n.charAt(0) >= '0' && n.charAt(0) <= '9')) return n.charAt(0);
        if (n.matches("F([1-9]|1[0-9]|2[0-5])")) return GLFW.GLFW_KEY_F1 + Integer.parseInt(n.substring(1)) - 1;
        return NAMED.getOrDefault(n, -1);
    }

    // A key's display name: "A", "F3", "Left Shift"...
    public static String keyName(int code) {
        // Display names come from this stub's own table, not from the game's translations or
        // GLFW's key names, so the text can differ from the real game.
        if (code >= 'A' && code <= 'Z' || code >= '0' && code <= '9') return String.valueOf((char) code);
        if (code >= GLFW.GLFW_KEY_F1 && code <= GLFW.GLFW_KEY_F25) return "F" + (code - GLFW.GLFW_KEY_F1 + 1);
        for (var e : NAMED.entrySet()) {
            if (e.getValue() != code) continue;
            StringBuilder out = new StringBuilder();
            for (String word : e.getKey().split("_")) {
                if (!out.isEmpty()) out.append(' ');
                out.append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.ROOT));
            }
            return out.toString();
        }
        return "Key " + code;
    }
}
