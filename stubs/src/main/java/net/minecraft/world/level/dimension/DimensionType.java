// Stand-in for Minecraft's DimensionType: the kind of a dimension, told apart by its registry key.
package net.minecraft.world.level.dimension;

public final class DimensionType {
}
