/*
 * Lets screens build item stacks and names before any world has bound item components. warmUp()
 * computes the components on a daemon thread from a vanilla world lookup. It then hands the apply
 * step to the render-thread executor. ready() checks binding per item, and stack() returns EMPTY
 * until binding holds. Stone serves as the probe for whether binding has happened at all.
 */
package com.cyrilix.speedrun.game;

import com.cyrilix.speedrun.CyrilixSpeedrun;

import java.util.List;
import java.util.concurrent.Executor;

import net.minecraft.core.component.DataComponentInitializers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Item stacks and names for screens, usable before a world is loaded.
 *
 * <p>Item components are not bound until a world is entered. {@link #warmUp} builds them early
 * off-thread and applies them on the render thread. Until they are bound, {@link #ready} is false
 * and no stack is built.
 */
public final class ItemIcons {

	private ItemIcons() {}

	/**
	 * Set once and never cleared, so a failed warm-up is never retried. Being volatile, the write
	 * is visible to callers on other threads.
	 */
	private static volatile boolean warming;

	/**
	 * Builds the item components on a background thread and applies them through
	 * {@code onRenderThread}. Runs at most once, and not at all if they are already bound.
	 */
	public static void warmUp(Executor onRenderThread) {
		// Stone stands in for every item: if it is bound, a world or an earlier warm-up has
		// already done the work.
		if (warming || ready(Items.STONE)) return;
		warming = true;

		// Only the build runs on this thread; applying the result is handed to the render-thread
		// executor.
		Thread worker = new Thread(() -> {
			try {
				List<DataComponentInitializers.PendingComponents<?>> pending =
						BuiltInRegistries.DATA_COMPONENT_INITIALIZERS.build(
								VanillaRegistries.createWorldLookup());
				onRenderThread.execute(() -> {
					try {
						// A world may have bound them in the meantime.
						if (ready(Items.STONE)) return;
						// Reached only when no world bound the components while the build was
						// running.
						for (DataComponentInitializers.PendingComponents<?> entry : pending) {
							entry.apply();
						}
						CyrilixSpeedrun.LOGGER.info("Item icons loaded early");
					} catch (Throwable fillFailure) {
						// A failure here leaves warming set, so screens keep getting EMPTY stacks
						// until a world binds the components.
						CyrilixSpeedrun.LOGGER.warn(
								"Could not load item icons early, waiting for a world", fillFailure);
					}
				});
			} catch (Throwable buildFailure) {
				// The fallback is waiting for a world, so this only warns.
				CyrilixSpeedrun.LOGGER.warn(
						"Could not load item icons early, waiting for a world", buildFailure);
			}
		}, "cyrilix-item-components");
		// As a daemon thread, a build still in progress does not keep the JVM alive at shutdown.
		worker.setDaemon(true);
		worker.start();
	}

	/** Whether an item's components are bound. False means no stack may be built. */
	public static boolean ready(Item item) {
		if (item == null) return false;
		try {
			return item.builtInRegistryHolder().areComponentsBound();
		} catch (RuntimeException registryError) {
			// A registry lookup that throws counts as not bound, and the exception does not reach
			// the screen.
			return false;
		}
	}

	/** A stack for rendering, or {@link ItemStack#EMPTY} while the icons are not loaded yet. */
	public static ItemStack stack(Item item, int count) {
		if (!ready(item)) return ItemStack.EMPTY;
		try {
			// Counts below 1 are raised to 1, so 0 or -3 still yields a one-item stack.
			return new ItemStack(item, Math.max(1, count));
		} catch (RuntimeException notRenderable) {
			return ItemStack.EMPTY;
		}
	}

	/** The item's translatable name, loaded or not. */
	public static Component name(Item item) {
		if (item == null) return Component.empty();
		// Needs only the description id, not components, so it works before ready() is true.
		return Component.translatable(item.getDescriptionId());
	}
}
