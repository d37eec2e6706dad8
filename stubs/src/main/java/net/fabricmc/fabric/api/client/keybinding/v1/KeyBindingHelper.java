// Stand-in for Fabric's KeyBindingHelper: the stand-in KeyMapping joins the client's key list when it is made, so
// registering only hands the mapping back.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.client.KeyMapping;

public final class KeyBindingHelper {
    public static KeyMapping registerKeyBinding(KeyMapping mapping) {
        return mapping;
    }
}
