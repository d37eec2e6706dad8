// Stand-in for Minecraft's net.minecraft.world.phys.Vec2: two floats (a movement input).
package net.minecraft.world.phys;

public record Vec2(float x, float y) {
    public static final Vec2 ZERO = new Vec2(0f, 0f);
}
