// Stand-in for Minecraft's Direction: the six axis directions.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int x, y, z;

    Direction(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    // The direction closest to the given vector.
    public static Direction getApproximateNearest(Vec3 v) {
        Direction best = NORTH;
        double most = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = v.x * d.x + v.y * d.y + v.z * d.z;
            if (dot > most) {
                most = dot;
                best = d;
            }
        }
        return best;
    }
}
