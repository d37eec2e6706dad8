// Stand-in for Minecraft's RegistryAccess: the registries a connection's codecs look ids up in (the built-in ones here).
package net.minecraft.core;

public class RegistryAccess {
}
