// Stand-in for Minecraft's MapItemSavedData: a map's 128x128 colour grid.
package net.minecraft.world.level.saveddata.maps;

public class MapItemSavedData {
    public final byte[] colors = new byte[128 * 128];
}
