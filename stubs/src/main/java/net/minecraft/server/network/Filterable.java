// Stand-in for Minecraft's net.minecraft.server.network.Filterable: a player-written value (no chat filter here).
package net.minecraft.server.network;

public record Filterable<T>(T raw) {
    public static <T> Filterable<T> passThrough(T value) { return new Filterable<>(value); }
}
