// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.ToastManager: the pop-up notices on screen.
package net.minecraft.client.gui.components.toasts;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;

public class ToastManager {
    public final List<Component> toasts = new CopyOnWriteArrayList<>();

    public void clear() { toasts.clear(); }
}
