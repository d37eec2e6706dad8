/*
 * Resolves replay trace item entries into stacks and names for display. stackOf looks an id up
 * once in the built-in item registry through lookUp. It caches a one-item prototype, or the shared
 * empty stack for unknown ids, in a concurrent map, then rebuilds a stack at the recorded count.
 * nameOf reuses stackOf and goes back to the registry only when no stack came back.
 */
package com.cyrilix.speedrun.replay;

import com.cyrilix.speedrun.game.ItemIcons;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Turns an item id from a replay trace into something that can be
 *  shown. */
public final class ReplayItems {
    /** One-item prototype stacks by id; unknown ids map to {@link #ABSENT}. */
    private static final Map<String, ItemStack> STACKS = new ConcurrentHashMap<>();
    /** The cache is cleared whole once it holds this many entries. */
    private static final int CACHE_LIMIT = 8192;
    private static final ItemStack ABSENT = ItemStack.EMPTY;

    private ReplayItems() {}

    /** The stack a replay meant, at the recorded count clamped to the
     *  item's stack size. Blank when the id is unknown here. */
    public static ItemStack stackOf(ReplayTrace.Item entry) {
        if (entry == null || entry.id() == null) return ItemStack.EMPTY;
        // The whole map is dropped instead of evicting single entries, which bounds memory at
        // about CACHE_LIMIT ids at the cost of refilling the cache afterwards.
        if (STACKS.size() >= CACHE_LIMIT) STACKS.clear();
        ItemStack prototype = STACKS.computeIfAbsent(entry.id(), ReplayItems::lookUp);
        if (prototype == ABSENT || prototype.isEmpty()) return ItemStack.EMPTY;
        // The count is clamped to the range 1 to the item's max stack size. For example, a
        // recorded 0 gives 1, and a recorded 100 for a 64-stack item gives 64.
        return ItemIcons.stack(prototype.getItem(),
                Math.max(1, Math.min(entry.count(), prototype.getItem().getDefaultMaxStackSize())));
    }

    private static ItemStack lookUp(String id) {
        Identifier identifier = Identifier.tryParse(id);
        if (identifier == null) return ABSENT;
        return BuiltInRegistries.ITEM.getOptional(identifier)
                .map(item -> ItemIcons.stack(item, 1))
                .filter(stack -> !stack.isEmpty())
                .orElse(ABSENT);
    }

    /** The item's name as it reads in the game, falling back to
     *  a generic noun for ids this client does not know. */
    public static Component nameOf(ReplayTrace.Item entry) {
        ItemStack stack = stackOf(entry);
        if (!stack.isEmpty()) return stack.getHoverName();
        // This is reached when no stack could be built. Air from the registry counts as unknown,
        // just like a null item or an unparsable id.
        Identifier id = entry != null && entry.id() != null ? Identifier.tryParse(entry.id()) : null;
        Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
        return item != null && item != Items.AIR ? ItemIcons.name(item)
                : Component.translatable("cyrilix.replay.unknown_thing");
    }
}
