// Stand-in for Minecraft's ClientboundLoginPacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import java.util.Set;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record ClientboundLoginPacket(int playerId, boolean hardcore, Set<ResourceKey<Level>> levels, int maxPlayers, int chunkRadius, int simulationDistance, boolean reducedDebugInfo, boolean showDeathScreen, boolean doLimitedCrafting, CommonPlayerSpawnInfo commonPlayerSpawnInfo, boolean enforcesSecureChat, boolean hideTabList) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundLoginPacket> type() { return GamePacketTypes.CLIENTBOUND_LOGIN; }

    /**
     * Minecraft calls a packet-specific listener method here, such as handleLogin, not an
     * overloaded apply.
     */
    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
