// Stand-in for Minecraft's PlayerRenderState: the local player's part of a frame, as a plain holder.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerRenderState {
    public boolean hasPlayer;
    public AvatarRenderState avatarRenderState;
    public final FirstPersonHandsAndItemsRenderState firstPersonHandsAndItems = new FirstPersonHandsAndItemsRenderState();
}
