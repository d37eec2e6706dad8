// Stand-in for Minecraft's MapRenderer: copies a map's id and colours into a render state.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.state.MapRenderState;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapRenderer {
    public void extractRenderState(MapId id, MapItemSavedData data, MapRenderState state) {
        state.id = id;
        state.colors = data.colors.clone();
    }
}
