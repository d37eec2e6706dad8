// Stand-in for Minecraft's FirstPersonHandsAndItemsRenderState: what the first-person hands show, as a plain holder.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.MapRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public class FirstPersonHandsAndItemsRenderState {
    public InteractionHand attackHand = InteractionHand.MAIN_HAND;
    public float viewXRot, viewYRot, xBob, yBob;
    public boolean isScoping;
    public int useItemRemainingTicks;
    public HandRenderSelection handRenderSelection = HandRenderSelection.RENDER_BOTH_HANDS;
    public ItemStack mainHandItem = ItemStack.EMPTY, offHandItem = ItemStack.EMPTY;
    public float mainHandHeight, oldMainHandHeight, offHandHeight, oldOffHandHeight;
    public final ItemStackRenderState mainHandRenderState = new ItemStackRenderState();
    public final ItemStackRenderState offHandRenderState = new ItemStackRenderState();
    public int mainHandUseDuration, offHandUseDuration, mainHandChargeDuration, offHandChargeDuration;
    public float mainHandSwapScale, offHandSwapScale;
    public boolean hasMainHandMapData, hasOffHandMapData;
    public final MapRenderState mainHandMapRenderState = new MapRenderState();
    public final MapRenderState offHandMapRenderState = new MapRenderState();

    public enum HandRenderSelection {
        RENDER_BOTH_HANDS, RENDER_MAIN_HAND_ONLY, RENDER_OFF_HAND_ONLY;

        public static HandRenderSelection onlyForHand(InteractionHand hand) {
            return hand == InteractionHand.MAIN_HAND ? RENDER_MAIN_HAND_ONLY : RENDER_OFF_HAND_ONLY;
        }
    }
}
