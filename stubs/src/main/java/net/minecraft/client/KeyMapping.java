// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a named action bound to a GLFW key; the stand-in client
// marks it down/up and counts presses (consumeClick) as keys arrive while no screen is open.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();
    private final int key;
    private boolean down;
    private int clicks;

    /**
     * The name, input type and category are dropped; Minecraft's KeyMapping keeps them for getName
     * and getCategory and registers the mapping by its name.
     */
    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.key = key;
        ALL.add(this);
    }

    public KeyMapping(String name, int key, Category category) { this(name, InputConstants.Type.KEYSYM, key, category); }

    public static void click(int key) {
        for (KeyMapping m : ALL) if (m.key == key) m.clicks++;
    }

    public static void set(int key, boolean down) {
        for (KeyMapping m : ALL) if (m.key == key) m.down = down;
    }

    public boolean matches(KeyEvent event) { return event.key() == key; }

    public boolean isDown() { return down; }

    public void setDown(boolean down) { this.down = down; }

    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    public Component getTranslatedKeyMessage() { return Component.literal(InputConstants.keyName(key)); }

    public record Category(Identifier id) {
        public static final Category MOVEMENT = new Category(Identifier.withDefaultNamespace("movement"));
        public static final Category MISC = new Category(Identifier.withDefaultNamespace("misc"));

        public static Category register(Identifier id) { return new Category(id); }
    }
}
