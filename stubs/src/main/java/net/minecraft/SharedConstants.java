// Stand-in for Minecraft's net.minecraft.SharedConstants: only what the mod calls.
package net.minecraft;

public final class SharedConstants {
    public record Version(String name, int protocolVersion) {}

    private static final Version CURRENT = new Version("stand-in", 1);

    private SharedConstants() {}

    public static Version getCurrentVersion() { return CURRENT; }
}
