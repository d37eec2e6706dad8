// Stand-in for Minecraft's MapRenderState: which map is drawn and its colours, as a plain holder.
package net.minecraft.client.renderer.state;

import net.minecraft.world.level.saveddata.maps.MapId;

public class MapRenderState {
    public MapId id;
    public byte[] colors;
}
