// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: slots, the carried stack and data.
package net.minecraft.world.inventory;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    public final NonNullList<Slot> slots = NonNullList.create();
    private final MenuType<?> menuType;
    private final Map<Integer, Integer> data = new HashMap<>();
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    // The 27 main slots from (x, y), then the hotbar 58 px lower.
    protected void addInventorySlots(Container inventory, int x, int y) {
        for (int i = 0; i < 27; i++) addSlot(new Slot(inventory, 9 + i, x + i % 9 * 18, y + i / 9 * 18));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, x + i * 18, y + 58));
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("No menu type for " + getClass().getSimpleName());
        return menuType;
    }

    public Slot getSlot(int index) { return slots.get(index); }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }
    public void setData(int id, int value) { data.put(id, value); }

    /**
     * The stateId is ignored here; Minecraft's setItem also records it as the menu's current state
     * id.
     */
    public void setItem(int slot, int stateId, ItemStack stack) {
        getSlot(slot).set(stack);
    }

    /**
     * The stateId is ignored here, unlike Minecraft, which stores it. Items past the last slot are
     * skipped rather than set.
     */
    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size() && i < slots.size(); i++) getSlot(i).set(items.get(i));
        this.carried = carried;
    }

    // A plain pick-up click: button 0 takes or puts the whole stack, 1 half of it or a single item.
    public void clicked(int slotId, int button) {
        // Only the pick-up click is imitated. Minecraft's clicked also takes a click type and
        // player and handles shift-clicks, swaps, throws and clones.
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = getSlot(slotId);
        ItemStack here = slot.getItem();
        if (carried.isEmpty()) {
            if (here.isEmpty()) return;
            int take = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
            carried = here.copyWithCount(take);
            slot.set(take == here.getCount() ? ItemStack.EMPTY : here.copyWithCount(here.getCount() - take));
        } else if (!slot.mayPlace(carried)) {
            return;
        } else if (here.isEmpty() || here.sameItemAndComponents(carried)) {
            int room = carried.getMaxStackSize() - here.getCount();
            int put = Math.min(room, button == 0 ? carried.getCount() : 1);
            if (put <= 0) return;
            slot.set(carried.copyWithCount(here.getCount() + put));
            carried = carried.getCount() == put ? ItemStack.EMPTY : carried.copyWithCount(carried.getCount() - put);
        } else {
            slot.set(carried);
            carried = here;
        }
    }

    // How many of the carried stack each dragged slot gets: type 0 splits evenly, 1 one each, 2 a full stack.
    public static int quickCraftShare(int type, int count, int slots, ItemStack stack) {
        return switch (type) {
            case 0 -> count / slots;
            case 1 -> 1;
            default -> stack.getMaxStackSize();
        };
    }

    // Ends a drag: spreads the carried stack over the dragged slots.
    public void quickCraft(Collection<Slot> dragged, int type) {
        if (carried.isEmpty() || dragged.isEmpty()) return;
        int left = carried.getCount();
        int share = quickCraftShare(type, left, dragged.size(), carried);
        for (Slot slot : dragged) {
            ItemStack here = slot.getItem();
            if (!here.isEmpty() && !here.sameItemAndComponents(carried) || !slot.mayPlace(carried)) continue;
            int put = Math.min(Math.min(share, left), carried.getMaxStackSize() - here.getCount());
            if (put <= 0) continue;
            slot.set(carried.copyWithCount(here.getCount() + put));
            left -= put;
        }
        carried = left <= 0 ? ItemStack.EMPTY : carried.copyWithCount(left);
    }
}
