// Stand-in for Minecraft's InterpolationHandler: the position an entity glides to over a few ticks.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class InterpolationHandler {
    private final Target target;
    private int steps;

    public record Target(Vec3 position, float yRot, float xRot) {}

    public InterpolationHandler(Target target, int steps) {
        this.target = target;
        this.steps = steps;
    }

    public boolean hasActiveInterpolation() { return steps > 0; }
    public Target target() { return target; }
    public void cancel() { steps = 0; }
}
