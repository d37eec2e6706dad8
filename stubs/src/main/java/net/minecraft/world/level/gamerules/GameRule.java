// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRule: only what the mod calls.
package net.minecraft.world.level.gamerules;

public record GameRule<T>(String id, T defaultValue) {}
