// Stand-in for Minecraft's ClientRegistryLayer: the client's registry layers, joined into one access.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;

public final class ClientRegistryLayer {
    public record Layers(RegistryAccess compositeAccess) {}

    public static Layers createRegistryAccess() {
        return new Layers(new RegistryAccess());
    }
}
