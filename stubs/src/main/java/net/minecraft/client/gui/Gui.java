// Stand-in for Minecraft's net.minecraft.client.gui.Gui: holds the current screen, the in-game HUD and the toasts.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

public class Gui {
    public final Hud hud = new Hud();
    private final ToastManager toasts = new ToastManager();
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() { return screen; }

    public ToastManager toastManager() { return toasts; }

    // The old screen is told it was removed; the new one (the title screen when closing outside a world) is sized and built.
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        if (next == null && minecraft.level == null) next = new TitleScreen();
        screen = next;
        if (next == null) return;
        int w = minecraft.getWindow().getGuiScaledWidth(), h = minecraft.getWindow().getGuiScaledHeight();
        next.init(w, h);
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, next, w, h);
    }
}
