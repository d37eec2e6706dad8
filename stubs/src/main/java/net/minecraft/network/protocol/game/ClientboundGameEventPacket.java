// Stand-in for Minecraft's ClientboundGameEventPacket: a numbered game event with one parameter.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public record ClientboundGameEventPacket(Type getEvent, float getParam) implements Packet<ClientGamePacketListener> {
    /**
     * Minecraft numbers WIN_GAME 4, DEMO_EVENT 5 and IMMEDIATE_RESPAWN 11, unlike these ids.
     */
    public static final Type NO_RESPAWN_BLOCK_AVAILABLE = new Type(0), WIN_GAME = new Type(1), DEMO_EVENT = new Type(2),
            CHANGE_GAME_MODE = new Type(3), IMMEDIATE_RESPAWN = new Type(4);

    public record Type(int id) {}

    public PacketType<ClientboundGameEventPacket> type() { return GamePacketTypes.CLIENTBOUND_GAME_EVENT; }

    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
