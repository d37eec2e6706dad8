// Stand-in for Minecraft's net.minecraft.core.HolderLookup: the registries a component build reads.
package net.minecraft.core;

import net.minecraft.world.item.Item;

public interface HolderLookup {
    record Provider(Registry<Item> items) {}
}
