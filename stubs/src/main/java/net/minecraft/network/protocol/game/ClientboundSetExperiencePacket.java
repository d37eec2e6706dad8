// Stand-in for Minecraft's ClientboundSetExperiencePacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public record ClientboundSetExperiencePacket(float getExperienceProgress, int getTotalExperience, int getExperienceLevel) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundSetExperiencePacket> type() { return GamePacketTypes.CLIENTBOUND_SET_EXPERIENCE; }

    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
