// Stand-in for Minecraft's net.minecraft.client.gui.components.debug.DebugScreenEntryList: whether the F3 overlay shows.
package net.minecraft.client.gui.components.debug;

public class DebugScreenEntryList {
    private boolean overlayVisible;

    public boolean isOverlayVisible() { return overlayVisible; }

    public void toggleOverlay() { overlayVisible = !overlayVisible; }
}
