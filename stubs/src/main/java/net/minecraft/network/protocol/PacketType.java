// Stand-in for Minecraft's net.minecraft.network.protocol.PacketType: a packet kind by direction and id.
package net.minecraft.network.protocol;

import net.minecraft.resources.Identifier;

public record PacketType<T extends Packet<?>>(PacketFlow flow, Identifier id) {
    @Override
    public String toString() { return flow.name().toLowerCase() + "/" + id; }
}
