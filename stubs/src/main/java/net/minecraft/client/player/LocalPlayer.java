// Stand-in for Minecraft's LocalPlayer: the user's own player on the client.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.item.ItemStack;

public class LocalPlayer extends AbstractClientPlayer {
    private final Minecraft minecraft;
    private final ClientRecipeBook recipeBook = new ClientRecipeBook();
    public ClientInput input = new ClientInput();
    private ItemStack itemActivation = ItemStack.EMPTY;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
    }

    public ClientRecipeBook getRecipeBook() { return recipeBook; }

    // The mount whose jump the player charges, if the vehicle jumps.
    public PlayerRideableJumping jumpableVehicle() {
        return getVehicle() instanceof PlayerRideableJumping jumping ? jumping : null;
    }

    // How far a mount's jump is charged; nothing in the stand-in world charges one.
    public float getJumpRidingScale() { return 0F; }

    // The item shown floating up over the screen (a totem, or the item a run reveals).
    public void displayItemActivation(ItemStack stack) {
        itemActivation = stack;
    }

    public ItemStack itemActivation() { return itemActivation; }

    // From the death screen: asks the server to bring the player back.
    public void respawn() {
        host.ClientWorlds.respawn();
    }

    public void sendSystemMessage(Component message) {
        minecraft.gui.hud.getChat().addClientSystemMessage(message);
    }
}
