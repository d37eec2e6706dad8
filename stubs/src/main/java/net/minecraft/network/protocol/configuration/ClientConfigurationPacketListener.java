// Stand-in for Minecraft's ClientConfigurationPacketListener: the client side of the configuration phase.
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.PacketListener;

public interface ClientConfigurationPacketListener extends PacketListener {
    void handleConfigurationFinished();
}
