// Stand-in for Minecraft's PlayerRideableJumping: a mount whose jump a rider charges.
package net.minecraft.world.entity;

public interface PlayerRideableJumping {
}
