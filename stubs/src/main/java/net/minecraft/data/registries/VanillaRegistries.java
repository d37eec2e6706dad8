// Stand-in for Minecraft's net.minecraft.data.registries.VanillaRegistries: only what the mod calls.
package net.minecraft.data.registries;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;

public final class VanillaRegistries {
    private VanillaRegistries() {}

    public static HolderLookup.Provider createWorldLookup() { return new HolderLookup.Provider(BuiltInRegistries.ITEM); }
}
