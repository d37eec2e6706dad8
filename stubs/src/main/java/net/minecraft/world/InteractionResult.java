// Stand-in for Minecraft's net.minecraft.world.InteractionResult: only what the mod calls.
package net.minecraft.world;

public enum InteractionResult { PASS, FAIL }
