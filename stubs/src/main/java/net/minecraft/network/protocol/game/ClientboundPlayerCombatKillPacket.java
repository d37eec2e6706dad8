// Stand-in for Minecraft's ClientboundPlayerCombatKillPacket: the player died, and how.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public record ClientboundPlayerCombatKillPacket(int playerId, Component message) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundPlayerCombatKillPacket> type() { return GamePacketTypes.CLIENTBOUND_PLAYER_COMBAT_KILL; }

    /**
     * Minecraft calls a packet-specific listener method here, not an overloaded apply.
     */
    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
