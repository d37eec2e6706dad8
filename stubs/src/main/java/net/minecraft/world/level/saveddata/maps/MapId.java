// Stand-in for Minecraft's MapId: the number of a map.
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {}
