/*
 * Tracks the first-person hand animation of a watched player and passes it to the renderer. tick
 * advances each hand's swap height and the view bob once per game tick, keeping the current and
 * previous values so extract can blend between them by the partial tick. extract copies that state
 * into a FirstPersonHandsAndItemsRenderState, along with the body's swing, view, use and map data.
 * Both methods share the remembered body in of, and extract ticks first when it meets a new body,
 * so a frame drawn before the first tick still starts from settled values.
 */
package com.cyrilix.speedrun.client.replay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.MapRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/**The first-person hands of a replayed player.
 *
 * <p>Keeps the same hand animation state vanilla keeps for the local player, but
 * for the watched body, and fills the first-person render state from it.</p>*/
final class ReplayHands {
	/**
	 * The body the state below belongs to, compared by identity, so any different Player object
	 * resets everything in tick.
	 */
	private Player of;
	/**
	 * The stacks drawn in each hand. They can lag behind what the body holds while a swap lowers
	 * the old item, and tick compares them with the held stacks by reference.
	 */
	private ItemStack mainHandItem = ItemStack.EMPTY;
	private ItemStack offHandItem = ItemStack.EMPTY;
	/**
	 * Heights run from 0, lowered, to 1, raised, and the o-prefixed fields keep last tick's values
	 * for interpolation.
	 */
	private float mainHandHeight, oMainHandHeight;
	private float offHandHeight, oOffHandHeight;

	/**
	 * The bob angles trail the body's pitch and yaw, and the O fields hold last tick's values for
	 * blending in extract.
	 */
	private float xBob, xBobO;
	private float yBob, yBobO;

	/**Settles the hands one tick.
	 *
	 * <p>The bob eases towards the body's rotation, and each hand's height moves
	 * towards its target, lowering to swap in a newly held item. A new body resets
	 * the state to it first.</p>
	 *
	 * @param body The player whose hands we're reading.*/
	void tick(Player body) {
		// This also runs on the first call, while of is still null. Heights of 1 and a bob equal
		// to the current rotation make a new body show raised hands with no lag.
		if (body != of) {
			of = body;
			mainHandItem = body.getMainHandItem();
			offHandItem = body.getOffhandItem();
			oMainHandHeight = 1.0F;
			mainHandHeight = 1.0F;
			oOffHandHeight = 1.0F;
			offHandHeight = 1.0F;
			xBob = xBobO = body.getXRot();
			yBob = yBobO = body.getYRot();
		}

		// Last tick's values are saved before the step so extract can lerp from them.
		xBobO = xBob;
		yBobO = yBob;
		// Each tick closes half the gap: a pitch 40 degrees away is 20 behind after one tick and
		// 10 after two.
		xBob += (body.getXRot() - xBob) * 0.5F;
		// wrapDegrees takes the short way across the yaw seam: going from 170 to -170 gives a
		// difference of 20 rather than -340, so the bob moves 10 degrees instead of swinging back
		// round.
		yBob += Mth.wrapDegrees(body.getYRot() - yBob) * 0.5F;

		oMainHandHeight = mainHandHeight;
		oOffHandHeight = offHandHeight;

		ItemStack main = body.getMainHandItem();
		ItemStack off = body.getOffhandItem();

		// An item that needs no animated swap replaces the drawn one at once. This also makes the
		// drawn and held stacks match, so the target below is the raised one.
		if (replacesAtOnce(mainHandItem, main)) mainHandItem = main;
		if (replacesAtOnce(offHandItem, off)) offHandItem = off;

		// In a boat both hands sink by 0.4 each tick and stay clamped at 0 while riding.
		if (body.getVehicle() instanceof AbstractBoat) {
			mainHandHeight = Mth.clamp(mainHandHeight - 0.4F, 0.0F, 1.0F);
			offHandHeight = Mth.clamp(offHandHeight - 0.4F, 0.0F, 1.0F);
		} else {
			float swap = body.getItemSwapScale(1.0F);
			// The main hand rises to the body's swap scale cubed, so a scale of 0.5 gives 0.125,
			// while the off hand always aims for 1. A drawn item that differs from the held one
			// aims for 0, so it lowers first.
			float mainTarget = mainHandItem != main ? 0.0F : swap * swap * swap;
			float offTarget = offHandItem != off ? 0.0F : 1.0F;
			// The step is capped at 0.4 per tick, so lowering from 1 goes 0.6, 0.2, then 0 over
			// three ticks.
			mainHandHeight += Mth.clamp(mainTarget - mainHandHeight, -0.4F, 0.4F);
			offHandHeight += Mth.clamp(offTarget - offHandHeight, -0.4F, 0.4F);
		}

		// Once nearly down, the held item is taken. On the next tick the drawn and held stacks
		// match, so the hand rises again with the new item.
		if (mainHandHeight < 0.1F) mainHandItem = main;
		if (offHandHeight < 0.1F) offHandItem = off;
	}

	/**Fills the hands into the first-person render state.
	 *
	 * @param body The player whose hands it is.
	 * @param partialTick The fraction of the way into the current tick.
	 * @param state The render state to fill in.*/
	void extract(Player body, float partialTick, FirstPersonHandsAndItemsRenderState state) {
		// A body not yet seen is ticked once, so the fields below describe it rather than the
		// previous body.
		if (body != of) tick(body);

		Minecraft minecraft = Minecraft.getInstance();
		LivingEntity.SwingDescription swing = body.getCurrentSwing();
		// With no swing under way, the main hand is reported.
		state.attackHand = swing == null ? InteractionHand.MAIN_HAND : swing.hand();
		state.viewXRot = body.getViewXRot(partialTick);
		state.viewYRot = body.getViewYRot(partialTick);
		state.xBob = Mth.lerp(partialTick, xBobO, xBob);
		// Gives the bob as the yaw within 180 degrees of the view yaw. For example, a view of 350
		// and a bob of -5 gives 355, so the renderer always sees the short angle between them.
		state.yBob = state.viewYRot - Mth.wrapDegrees(state.viewYRot - Mth.lerp(partialTick, yBobO, yBob));
		state.isScoping = body.isScoping();
		state.useItemRemainingTicks = body.getUseItemRemainingTicks();
		state.handRenderSelection = whichHands(body);

		// The drawn items go to the renderer, not the held ones, so a swap in progress shows the
		// old item lowering.
		state.mainHandItem = mainHandItem;
		state.offHandItem = offHandItem;
		state.mainHandHeight = mainHandHeight;
		state.oldMainHandHeight = oMainHandHeight;
		state.offHandHeight = offHandHeight;
		state.oldOffHandHeight = oOffHandHeight;

		// For a left-handed body the main and off hand swap sides.
		boolean right = body.getMainArm() == HumanoidArm.RIGHT;
		ItemDisplayContext mainContext = right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
				: ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
		ItemDisplayContext offContext = right ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND
				: ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;

		// Both are cleared first so nothing from the previous frame's fill remains.
		state.mainHandRenderState.clear();
		state.offHandRenderState.clear();
		ItemModelResolver models = minecraft.getItemModelResolver();
		// The seed adds the display context's ordinal to the entity id, so the two hands of one
		// body get different seeds.
		models.updateForTopItem(state.mainHandRenderState, state.mainHandItem, mainContext,
				body.level(), body, body.getId() + mainContext.ordinal());
		models.updateForTopItem(state.offHandRenderState, state.offHandItem, offContext,
				body.level(), body, body.getId() + offContext.ordinal());

		state.mainHandUseDuration = state.mainHandItem.getUseDuration(body);
		state.offHandUseDuration = state.offHandItem.getUseDuration(body);
		state.mainHandChargeDuration = CrossbowItem.getChargeDuration(state.mainHandItem, body);
		state.offHandChargeDuration = CrossbowItem.getChargeDuration(state.offHandItem, body);
		state.mainHandSwapScale = models.swapAnimationScale(state.mainHandItem);
		state.offHandSwapScale = models.swapAnimationScale(state.offHandItem);

		state.hasMainHandMapData = map(body, state.mainHandItem, state.mainHandMapRenderState);
		state.hasOffHandMapData = map(body, state.offHandItem, state.offHandMapRenderState);
	}

	/**If a swap of the items should happen at once, or be animated.
	 *
	 * @param shown The item currently drawn in the hand.
	 * @param held The item now held.
	 * @return True if it should happen immediately, else false.*/
	private static boolean replacesAtOnce(ItemStack shown, ItemStack held) {
		// The same item, differing only in components marked to ignore the swap animation, counts
		// as no swap.
		if (ItemStack.matchesIgnoringComponents(shown, held, t -> t.ignoreSwapAnimation()))
			return true;
		// A held item for which the model resolver plays no swap animation also goes in at once.
		return !Minecraft.getInstance().getItemModelResolver().shouldPlaySwapAnimation(held);
	}

	/**Fills an item's map into state, if it carries one.
	 *
	 * @param body The player, for the level to read the map from.
	 * @param stack The item to look for a map on.
	 * @param into The render state to fill.
	 * @return True if a map was filled in, else false.*/
	private static boolean map(Player body, ItemStack stack, MapRenderState into) {
		MapId id = stack.get(DataComponents.MAP_ID);
		// Saved data is looked up only when the stack carries a map id. A map whose data isn't
		// found in the body's level returns false and leaves into untouched.
		MapItemSavedData data = id == null ? null : MapItem.getSavedData(id, body.level());
		if (id != null && data != null) {
			Minecraft.getInstance().getMapRenderer().extractRenderState(id, data, into);
			return true;
		}
		return false;
	}

	/**Decides which hands are drawn.
	 *
	 * @param body The player whose hands are shown.
	 * @return The selection for the renderer.*/
	private static FirstPersonHandsAndItemsRenderState.HandRenderSelection whichHands(Player body) {
		ItemStack main = body.getMainHandItem();
		ItemStack off = body.getOffhandItem();
		boolean bow = main.is(Items.BOW) || off.is(Items.BOW);
		boolean crossbow = main.is(Items.CROSSBOW) || off.is(Items.CROSSBOW);

		// Without a bow or crossbow in either hand, both hands are drawn.
		if (!bow && !crossbow)
			return FirstPersonHandsAndItemsRenderState.HandRenderSelection.RENDER_BOTH_HANDS;
		if (body.isUsingItem()) {
			ItemStack using = body.getUseItem();
			InteractionHand hand = body.getUsedItemHand();
			// Using something other than a bow or crossbow from the main hand, while holding a
			// charged crossbow in the off hand, draws only the main hand. Every other non-bow use
			// draws both.
			if (!using.is(Items.BOW) && !using.is(Items.CROSSBOW))
				return hand == InteractionHand.MAIN_HAND && charged(off)
						? FirstPersonHandsAndItemsRenderState.HandRenderSelection.RENDER_MAIN_HAND_ONLY
						: FirstPersonHandsAndItemsRenderState.HandRenderSelection.RENDER_BOTH_HANDS;
			// Drawing a bow or crossbow shows only the hand that is using it.
			return FirstPersonHandsAndItemsRenderState.HandRenderSelection.onlyForHand(hand);
		}
		// When idle, a charged crossbow in the main hand shows that hand alone.
		return charged(main) ? FirstPersonHandsAndItemsRenderState.HandRenderSelection.RENDER_MAIN_HAND_ONLY
				: FirstPersonHandsAndItemsRenderState.HandRenderSelection.RENDER_BOTH_HANDS;
	}

	/**If the stack is a charged crossbow.
	 *
	 * @param stack The item to test.
	 * @return True if charged, else false.*/
	private static boolean charged(ItemStack stack) {
		return stack.is(Items.CROSSBOW) && CrossbowItem.isCharged(stack);
	}
}
