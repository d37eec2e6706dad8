// Stand-in for Minecraft's ClientboundMerchantOffersPacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.world.item.trading.MerchantOffers;

public record ClientboundMerchantOffersPacket(int getContainerId, MerchantOffers getOffers, int getVillagerLevel, int getVillagerXp, boolean showProgress, boolean canRestock) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundMerchantOffersPacket> type() { return GamePacketTypes.CLIENTBOUND_MERCHANT_OFFERS; }

    /**
     * Minecraft calls a packet-specific listener method here, not an overloaded apply.
     */
    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
