// Stand-in for Minecraft's net.minecraft.core.BlockPos: only what the mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Packs y in the middle bits and z in the low ones, where the game packs z in the middle and y
 * low, so packed values differ from the game's.
 */
public record BlockPos(int x, int y, int z) {
    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    // Packed as x (26 bits), y (12), z (26), high to low.
    public long asLong() { return ((long) x & 0x3FFFFFF) << 38 | ((long) y & 0xFFF) << 26 | (long) z & 0x3FFFFFF; }

    public static BlockPos of(long packed) { return new BlockPos(getX(packed), (int) (packed << 26 >> 52), getZ(packed)); }

    public static int getX(long packed) { return (int) (packed >> 38); }

    public static int getZ(long packed) { return (int) (packed << 38 >> 38); }

    public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }

    public BlockPos below() { return offset(0, -1, 0); }

    public BlockPos above() { return above(1); }

    public BlockPos above(int n) { return offset(0, n, 0); }

    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        List<BlockPos> all = new ArrayList<>();
        for (int z = Math.min(a.z, b.z); z <= Math.max(a.z, b.z); z++)
            for (int y = Math.min(a.y, b.y); y <= Math.max(a.y, b.y); y++)
                for (int x = Math.min(a.x, b.x); x <= Math.max(a.x, b.x); x++) all.add(new BlockPos(x, y, z));
        return all;
    }
}
