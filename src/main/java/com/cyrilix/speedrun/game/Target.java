/*
 * Pairs an item with an optional potion name to describe what a run must obtain. It converts that
 * pair to and from a '#'-joined string id, tests inventory stacks against it, and builds a stack
 * and a name to draw it. matches relies on the ALSO_COUNTS and POTION_ITEMS sets and on
 * basePotionOf. displayName falls back from music disc titles, through ItemIcons and generic
 * potion names, to the name of displayStack.
 */
package com.cyrilix.speedrun.game;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;

/**
 * The THING a run is graded on: an item, plus -- for the potion line -- which
 * potion it has to be.
 *
 * <p>A potion target's {@link #item()} is always {@code minecraft:potion},
 * {@code minecraft:splash_potion} or {@code minecraft:lingering_potion}; the
 * potion detail rides beside it in {@link #potion()}.
 *
 * <p>The string id has the form {@code namespace:item#potion_path}.
 */
public record Target(Item item, String potion) {

    /** The three potion items a potion target can be graded on. */
    public static final Set<Item> POTION_ITEMS =
            Set.of(Items.POTION, Items.SPLASH_POTION, Items.LINGERING_POTION);

    /// Items whose target is also met by related items: every egg variant counts as an egg.
    private static final Map<Item, Set<Item>> ALSO_COUNTS =
            Map.of(Items.EGG, Set.of(Items.EGG, Items.BLUE_EGG, Items.BROWN_EGG));

    private static final char SEP = '#';

    /**
     * Builds a target with no potion name; given one of the potion items, that is a bare potion
     * target, which any effect-bearing potion satisfies.
     */
    public static Target of(Item item) { return new Target(item, null); }

    /** The canonical string id: {@code minecraft:diamond} or {@code minecraft:splash_potion#regeneration}. */
    public String id() {
        String base = ItemTiers.idOf(item);
        // No separator is added when potion is null, so an item target's id is just the item id.
        return potion == null ? base : base + SEP + potion;
    }

    /**
     * Parse a string id back into a Target. Tolerant: returns null for anything
     * that does not name a real item, or that puts a potion on a non-potion item.
     */
    public static Target parse(String id) {
        if (id == null || id.isEmpty()) return null;
        String item = id;
        String potion = null;
        // Only the first '#' splits: "minecraft:splash_potion#regeneration" gives item
        // "minecraft:splash_potion" and potion "regeneration", and a trailing '#' gives an empty
        // potion string, not null.
        int h = id.indexOf(SEP);
        if (h >= 0) {
            item = id.substring(0, h);
            potion = id.substring(h + 1);
        }
        // Only the item part is trimmed; the potion part is kept exactly as written.
        Identifier key = Identifier.tryParse(item.trim());
        if (key == null) return null;
        // A well-formed id that names no registered item also ends in null.
        Item it = BuiltInRegistries.ITEM.getOptional(key).orElse(null);
        if (it == null) return null;
        // A potion detail on a non-potion item is nonsense.
        if (potion != null && !POTION_ITEMS.contains(it)) return null;
        return new Target(it, potion);
    }

    /**
     * True when this concrete stack satisfies the target. An item target accepts
     * that item (or an item that also counts for it); a potion target accepts the
     * same potion item carrying the right potion. Water bottles never count for a
     * potion target.
     */
    public boolean matches(ItemStack stack) {
        // Example: for an EGG target, a stack of BLUE_EGG passes this check; items without an
        // entry must match exactly.
        Set<Item> also = ALSO_COUNTS.get(item);
        boolean right = also == null ? stack.getItem() == item : also.contains(stack.getItem());
        if (!right) return false;
        // Non-potion items need nothing beyond the item check.
        if (!POTION_ITEMS.contains(item)) return true;
        PotionContents pc = stack.get(DataComponents.POTION_CONTENTS);
        if (pc == null) return false;
        // A water bottle carries a named potion holder, so it must be rejected before the
        // named-potion checks below.
        if (pc.is(Potions.WATER)) return false;
        // A potion target has to carry an effect -- vanilla or custom. Whether that
        // effect is the NAMED one is checked only when the target names one.
        Optional<Holder<Potion>> named = pc.potion();
        // Any registered potion other than water passes a bare target, for example an awkward
        // potion.
        if (potion == null) return named.isPresent() || !pc.customEffects().isEmpty();
        // Example: a stack of long_regeneration satisfies a target naming "regeneration", since
        // the prefix is stripped before comparing.
        return named.isPresent() && basePotionOf(named.get()).equals(potion);
    }

    /**
     * The potion a holder names, with the {@code long_} and {@code strong_}
     * prefixes stripped: {@code long_regeneration} and {@code strong_leaping}
     * count as {@code regeneration} and {@code leaping}.
     */
    public static String basePotionOf(Holder<Potion> h) {
        // A holder with no key gives an empty path, and only one prefix is removed.
        String p = h.unwrapKey().map(k -> k.identifier().getPath()).orElse("");
        if (p.startsWith("long_")) return p.substring("long_".length());
        if (p.startsWith("strong_")) return p.substring("strong_".length());
        return p;
    }

    /**
     * The stack to DRAW for this target. An item target draws the item, a bare
     * potion target an awkward potion; a named potion target draws the item with
     * that potion, or the item plain when the potion is not in the registry.
     * {@link ItemStack#EMPTY} when the item's icon is not ready.
     */
    public ItemStack displayStack() {
        // Every draw path checks icon readiness first, so callers must treat an empty stack as
        // nothing to draw yet.
        if (!ItemIcons.ready(item)) return ItemStack.EMPTY;
        if (potion == null) return POTION_ITEMS.contains(item)
                ? PotionContents.createItemStack(item, Potions.AWKWARD) : new ItemStack(item);
        // The potion name is looked up in the default namespace; an unknown name falls back to the
        // plain item rather than failing.
        return BuiltInRegistries.POTION.getOptional(Identifier.withDefaultNamespace(potion))
                .map(p -> PotionContents.createItemStack(item, BuiltInRegistries.POTION.wrapAsHolder(p)))
                .orElseGet(() -> new ItemStack(item));
    }

    /**
     * The target's display name. A music disc reads as its song title; a bare
     * potion target reads a generic potion name; anything else reads the name of
     * its display stack.
     */
    public Component displayName() {
        // Disc titles win before the icon readiness check, so a disc shows its song title even
        // while its icon is not ready.
        Component disc = discName(item);
        if (disc != null) return disc;
        // An item whose icon is not ready yet takes its name from ItemIcons.
        if (!ItemIcons.ready(item)) return ItemIcons.name(item);
        if (potion == null && POTION_ITEMS.contains(item)) {
            if (item == Items.SPLASH_POTION)
                return Component.translatable("cyrilix.target.splash_potion");
            if (item == Items.LINGERING_POTION)
                return Component.translatable("cyrilix.target.lingering_potion");
            return Component.translatable("cyrilix.target.potion");
        }
        return displayStack().getItemName();
    }

    /** The song title of a music disc, without its artist; null for any other item. */
    private static Component discName(Item item) {
        if (item == null) return null;
        String path = BuiltInRegistries.ITEM.getKey(item).getPath();
        if (!path.startsWith("music_disc_")) return null;
        // Example: music_disc_cat looks up jukebox_song.minecraft.cat; for text of the form
        // "Artist - Title" only the part after the last " - " is kept.
        String song = Component.translatable("jukebox_song.minecraft." + path.substring("music_disc_".length())).getString();
        int split = song.lastIndexOf(" - ");
        return Component.literal(split < 0 ? song : song.substring(split + 3));
    }

}
