// Stand-in for Minecraft's PlayerModelType: the two player body shapes.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    WIDE, SLIM
}
