// Stand-in for Minecraft's ClientboundSwingAnimationPacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.world.InteractionHand;

public record ClientboundSwingAnimationPacket(int id, InteractionHand hand) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundSwingAnimationPacket> type() { return GamePacketTypes.CLIENTBOUND_SWING_ANIMATION; }

    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
