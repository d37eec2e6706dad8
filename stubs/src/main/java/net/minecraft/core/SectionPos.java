// Stand-in for Minecraft's SectionPos: a 16-block cube's coordinates packed in a long (x 22 bits, y 20, z 22).
package net.minecraft.core;

public final class SectionPos {
    public static int x(long packed) { return (int) (packed >> 42); }
    public static int z(long packed) { return (int) (packed << 42 >> 42); }
}
