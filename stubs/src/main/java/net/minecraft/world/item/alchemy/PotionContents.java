// Stand-in for Minecraft's net.minecraft.world.item.alchemy.PotionContents: only what the mod calls.
package net.minecraft.world.item.alchemy;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Only potion and custom effects; Minecraft's record also carries a custom colour and name.
 */
public record PotionContents(Optional<Holder<Potion>> potion, List<MobEffectInstance> customEffects) {
    public boolean is(Holder<Potion> other) { return potion.filter(p -> p.value() == other.value()).isPresent(); }

    public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(Optional.of(potion), List.of()));
        return stack;
    }
}
