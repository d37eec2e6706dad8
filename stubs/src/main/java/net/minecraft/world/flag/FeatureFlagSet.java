// Stand-in for Minecraft's FeatureFlagSet: a set of enabled feature names.
package net.minecraft.world.flag;

import java.util.Set;

public record FeatureFlagSet(Set<String> names) {}
