// Stand-in for Minecraft's ChargedProjectiles: what a crossbow is loaded with.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public record ChargedProjectiles(List<ItemStack> items) {}
