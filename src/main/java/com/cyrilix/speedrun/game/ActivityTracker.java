/*
 * Turns periodic snapshots of one player's position, view angles, selected slot, open menu id and
 * inventory into an activity count that only grows. All state is static, so a single tracker is
 * shared across the process. tick() is meant to be called once per server tick; every tenth call
 * it compares the player against the previous snapshot. reset() zeroes the count and unprimes the
 * tracker, so the next sample only records a baseline. Callers compare counter() with an earlier
 * reading, since only change matters.
 */
package com.cyrilix.speedrun.game;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * An activity counter: a single integer that climbs while a player moves, looks around, changes
 * slot, opens or closes a menu or changes the inventory, and stays put while they sit still.
 *
 * <p>Samples every {@link #SAMPLE_TICKS} ticks, not every tick.
 */
public final class ActivityTracker {

	/** How often the player is inspected, in ticks. */
	private static final int SAMPLE_TICKS = 10;

	/**
	 * Blocks moved between two samples, ten ticks apart, before movement counts.
	 */
	private static final double MOVE_THRESHOLD = 0.5;
	/**
	 * Degrees of yaw or pitch change between samples before looking around counts.
	 */
	private static final float LOOK_THRESHOLD = 5F;

	private static int counter;
	private static int sinceSample;
	private static double lastX, lastY, lastZ;
	private static float lastYaw, lastPitch;
	private static int lastSlot = -1;
	private static int lastContainer = -1;
	private static int lastInventoryHash;
	/**
	 * False until a first snapshot exists; while it is false, the last* fields are never compared.
	 */
	private static boolean primed;

	private ActivityTracker() {}

	/** Any change since an earlier reading is activity. */
	public static int counter() {
		return counter;
	}

	/** Forget everything. */
	public static void reset() {
		counter = 0;
		sinceSample = 0;
		primed = false;
		// The last* position and angle fields are not cleared here. primed = false makes the next
		// sample overwrite them before any comparison.
		lastSlot = -1;
		lastContainer = -1;
		lastInventoryHash = 0;
	}

	public static void tick(ServerPlayer player) {
		if (player == null) return;
		// This is a pre-increment: starting from 0, the tenth call is the first one that samples.
		if (++sinceSample < SAMPLE_TICKS) return;
		sinceSample = 0;

		double x = player.getX();
		double y = player.getY();
		double z = player.getZ();
		float yaw = player.getYRot();
		float pitch = player.getXRot();
		int slot = player.getInventory().getSelectedSlot();
		// -1 with no menu open, so opening and closing one is a change.
		int container = player.containerMenu == null ? -1 : player.containerMenu.containerId;
		int inventory = inventoryHash(player);

		if (!primed) {
			primed = true;
			remember(x, y, z, yaw, pitch, slot, container, inventory);
			// The first sample after reset() only stores a baseline, so the jump from whatever
			// state came before is not counted.
			return;
		}

		// Movement counts one plus the whole blocks moved.
		double moved = Math.sqrt(square(x - lastX) + square(y - lastY) + square(z - lastZ));
		// Example: 2.7 blocks in one sample adds 1 + 2 = 3; 0.4 blocks adds nothing.
		if (moved > MOVE_THRESHOLD) counter += 1 + (int) moved;

		// Yaw is compared with wrap-around and pitch directly. Either one exceeding the threshold
		// adds a single count, however far the view turned.
		if (Math.abs(angleBetween(yaw, lastYaw)) > LOOK_THRESHOLD
				|| Math.abs(pitch - lastPitch) > LOOK_THRESHOLD) {
			counter++;
		}
		if (slot != lastSlot) counter++;
		if (container != lastContainer) counter++;
		// Slot, menu and inventory each add at most one per sample, however many changes happened
		// within the ten ticks.
		if (inventory != lastInventoryHash) counter++;

		remember(x, y, z, yaw, pitch, slot, container, inventory);
	}

	private static void remember(double x, double y, double z, float yaw, float pitch, int slot,
			int container, int inventory) {
		lastX = x;
		lastY = y;
		lastZ = z;
		lastYaw = yaw;
		lastPitch = pitch;
		lastSlot = slot;
		lastContainer = container;
		lastInventoryHash = inventory;
	}

	/**
	 * Every slot folded into one number. A picked-up, moved or dropped item each change the hash,
	 * which is all a change-detector needs.
	 */
	private static int inventoryHash(ServerPlayer player) {
		Inventory inventory = player.getInventory();
		int hash = 17;
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			ItemStack stack = inventory.getItem(slot);
			// The slot's position shapes the hash, so moving a stack between slots changes it.
			// Only item type and count are mixed in, so a change limited to a stack's components
			// goes unseen.
			hash = hash * 31 + (stack.isEmpty()
				? 0
				: stack.getItem().hashCode() * 31 + stack.getCount());
		}
		return hash;
	}

	/** The smallest signed turn between two yaws — 359° to 1° is 2°, not 358°. */
	private static float angleBetween(float a, float b) {
		float difference = (a - b) % 360F;
		// Java's % keeps the dividend's sign, so difference lies in (-360, 360); these two steps
		// fold it into [-180, 180]. Example: a = 1 and b = 359 give -358, then 2.
		if (difference > 180F) difference -= 360F;
		if (difference < -180F) difference += 360F;
		return difference;
	}

	private static double square(double value) {
		return value * value;
	}
}
