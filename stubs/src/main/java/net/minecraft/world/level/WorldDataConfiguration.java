// Stand-in for Minecraft's WorldDataConfiguration: the data packs and features a world uses; the stand-in has one.
package net.minecraft.world.level;

import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;

public record WorldDataConfiguration(FeatureFlagSet enabledFeatures) {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration(FeatureFlags.DEFAULT_FLAGS);
}
