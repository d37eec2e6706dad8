// Stand-in for Minecraft's PositionMoveRotation: where an entity ends up, its motion and its rotation.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public record PositionMoveRotation(Vec3 endPosition, Vec3 deltaMovement, float yRot, float xRot) {}
