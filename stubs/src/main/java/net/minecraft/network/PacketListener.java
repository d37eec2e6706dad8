// Stand-in for Minecraft's net.minecraft.network.PacketListener: what a connection hands its decoded packets to.
package net.minecraft.network;

public interface PacketListener {
}
