// Stand-in for Minecraft's MapItem: finds a map's data in a level.
package net.minecraft.world.item;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public final class MapItem {
    public static MapItemSavedData getSavedData(MapId id, Level level) { return level.getMapData(id); }
}
