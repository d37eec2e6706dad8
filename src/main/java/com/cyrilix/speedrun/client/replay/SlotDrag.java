/*
 * Reads the viewer's own drag across slots from a container screen, and puts a watched player's
 * drag onto a followed screen, in both cases through the QuickCraftAccessor the screen implements.
 * read packs the dragged slots as menu slot indices together with the drag type. show maps those
 * indices back onto the followed menu's slots and sets the screen's drag state, recalculating only
 * when the drag differs from the one already shown.
 */
package com.cyrilix.speedrun.client.replay;

import com.cyrilix.speedrun.mixin.QuickCraftAccessor;
import com.cyrilix.speedrun.net.Payloads;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.NonNullList;
import net.minecraft.world.inventory.Slot;

/**Reads the viewer's slot drag in a container screen, and shows a watched player's
 * drag on a followed one.*/
public final class SlotDrag {

	/**The drag the player has going now.
	 *
	 * @param minecraft The client to read it from.
	 * @return The drag, or none if there is none.*/
	public static Payloads.Drag read(Minecraft minecraft) {
		// Any screen other than a container screen has no drag.
		if (!(minecraft.gui.screen() instanceof AbstractContainerScreen<?> screen))
			return Payloads.Drag.NONE;
		QuickCraftAccessor drag = (QuickCraftAccessor) screen;
		if (!drag.cyrilix$dragging() || drag.cyrilix$dragSlots().isEmpty()) return Payloads.Drag.NONE;
		List<Integer> slots = new ArrayList<>();
		for (Slot slot : drag.cyrilix$dragSlots()) {
			// At most 128 slots are sent, taken in the set's iteration order before sorting.
			if (slots.size() >= 128) break;
			slots.add(slot.index);
		}
		// Slots sorted by index.
		slots.sort(null);
		return new Payloads.Drag(drag.cyrilix$dragType(), slots);
	}

	/**Sets the screen's drag to the one asked for.
	 *
	 * <p>An empty or missing drag clears any shown one. The drag is only reset when
	 * it differs from what's already shown.</p>
	 *
	 * @param screen The screen the drag is shown on.
	 * @param wanted The drag as the watched put it, or null for none.*/
	static void show(Screen screen, Payloads.Drag wanted) {
		if (!(screen instanceof AbstractContainerScreen<?> followed)) return;
		QuickCraftAccessor drag = (QuickCraftAccessor) followed;
		Payloads.Drag want = wanted == null ? Payloads.Drag.NONE : wanted;
		Set<Slot> shown = drag.cyrilix$dragSlots();
		// A negative kind or an empty slot list means no drag.
		if (want.kind() < 0 || want.slots().isEmpty()) {
			if (drag.cyrilix$dragging() || !shown.isEmpty()) {
				shown.clear();
				drag.cyrilix$setDragging(false);
			}
			return;
		}
		List<Slot> slots = new ArrayList<>();
		NonNullList<Slot> menu = followed.getMenu().slots;
		for (int index : want.slots())
			if (index >= 0 && index < menu.size()) slots.add(menu.get(index));
		// The same kind with the same set of slots already shown changes nothing, which skips
		// recalculating on every call.
		if (drag.cyrilix$dragging() && drag.cyrilix$dragType() == want.kind()
				&& shown.size() == slots.size() && shown.containsAll(slots))
			return;
		// shown is the screen's own drag set, so it is refilled in place before the type and flag
		// are set and the drag recalculated.
		shown.clear();
		shown.addAll(slots);
		drag.cyrilix$setDragType(want.kind());
		drag.cyrilix$setDragging(true);
		drag.cyrilix$recalculate();
	}

	private SlotDrag() {}
}
