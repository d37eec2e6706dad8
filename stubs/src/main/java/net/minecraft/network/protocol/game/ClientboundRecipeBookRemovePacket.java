// Stand-in for Minecraft's ClientboundRecipeBookRemovePacket: its fields, applied through the client's play listener.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.world.item.crafting.display.RecipeDisplay;

/**
 * Minecraft holds RecipeDisplayId values in this list, not RecipeDisplay objects.
 */
public record ClientboundRecipeBookRemovePacket(List<RecipeDisplay> recipes) implements Packet<ClientGamePacketListener> {
    public PacketType<ClientboundRecipeBookRemovePacket> type() { return GamePacketTypes.CLIENTBOUND_RECIPE_BOOK_REMOVE; }

    public void handle(ClientGamePacketListener listener) { listener.apply(this); }
}
