// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: only what the mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.alchemy.PotionContents;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();
    private int popTime;

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    /**
     * Always the item's default size here; Minecraft reads the stack's max-stack-size component
     * first.
     */
    public int getMaxStackSize() { return item.getDefaultMaxStackSize(); }
    public boolean isEmpty() { return this == EMPTY || item == Items.AIR || count <= 0; }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) components.get(type); }
    public <T> void set(DataComponentType<T> type, T value) { components.put(type, value); }

    public ItemStack copyWithCount(int count) {
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public ItemStack copy() { return isEmpty() ? EMPTY : copyWithCount(count); }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.isEmpty() ? b.isEmpty() : a.getCount() == b.getCount() && a.sameItemAndComponents(b);
    }

    public boolean sameItemAndComponents(ItemStack other) {
        return item == other.item && components.equals(other.components);
    }

    // A potion bottle is named after its potion, e.g. item.minecraft.potion.effect.swiftness.
    public Component getItemName() {
        PotionContents contents = get(DataComponents.POTION_CONTENTS);
        String potion = contents == null ? null
                : contents.potion().flatMap(Holder::unwrapKey).map(k -> k.identifier().getPath()).orElse(null);
        return Component.translatable(item.getDescriptionId() + (potion == null ? "" : ".effect." + potion));
    }
    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItemName();
    }

    public boolean is(Item other) { return getItem() == other; }
    public int getPopTime() { return popTime; }
    public void setPopTime(int ticks) { popTime = ticks; }

    // Ticks the item can be used for at a stretch; the stand-in items have no held use.
    public int getUseDuration(LivingEntity user) { return 0; }

    // Same item and count, with the components compared except those of the types skipped.
    public static boolean matchesIgnoringComponents(ItemStack a, ItemStack b, Predicate<DataComponentType<?>> skip) {
        if (a.getItem() != b.getItem() || a.getCount() != b.getCount()) return false;
        Map<DataComponentType<?>, Object> left = new HashMap<>(a.components), right = new HashMap<>(b.components);
        left.keySet().removeIf(skip);
        right.keySet().removeIf(skip);
        return left.equals(right);
    }
}
