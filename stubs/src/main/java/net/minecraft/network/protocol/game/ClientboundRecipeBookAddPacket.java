// Stand-in for Minecraft's ClientboundRecipeBookAddPacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.world.item.crafting.display.RecipeDisplay;

/**
 * Minecraft lists Entry records, each wrapping a RecipeDisplayEntry with flags, not bare
 * RecipeDisplay values.
 */
public record ClientboundRecipeBookAddPacket(List<RecipeDisplay> entries, boolean replace) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundRecipeBookAddPacket> type() { return GamePacketTypes.CLIENTBOUND_RECIPE_BOOK_ADD; }

    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
