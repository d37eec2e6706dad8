// Stand-in for Fabric's Screens: getButtons, whose add puts a widget on the screen (drawn and clicked with its own).
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    public static List<AbstractWidget> getButtons(Screen screen) { return screen.fabricButtons(); }
}
