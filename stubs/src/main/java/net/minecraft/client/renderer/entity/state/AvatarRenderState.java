// Stand-in for Minecraft's AvatarRenderState: a player's render state, as a plain holder.
package net.minecraft.client.renderer.entity.state;

import java.util.UUID;

public class AvatarRenderState extends EntityRenderState {
    public UUID id;
}
