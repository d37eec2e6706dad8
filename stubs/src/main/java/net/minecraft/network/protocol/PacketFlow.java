// Stand-in for Minecraft's net.minecraft.network.protocol.PacketFlow: which way packets travel.
package net.minecraft.network.protocol;

public enum PacketFlow {
    CLIENTBOUND, SERVERBOUND
}
