// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: inventory, food and name.
package net.minecraft.world.entity.player;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory();
    private final FoodData foodData = new FoodData();
    private boolean permanentlyInvulnerable;
    // The player's own inventory menu (id 0) when no other menu is open.
    public AbstractContainerMenu containerMenu = new AbstractContainerMenu(0);

    protected Player(Level level, UUID uuid, String name) {
        super(level, uuid);
        this.name = name;
    }

    public Component getName() { return Component.literal(name); }
    public Inventory getInventory() { return inventory; }
    public FoodData getFoodData() { return foodData; }
    public ItemStack getItemInHand(InteractionHand hand) { return inventory.getItem(inventory.getSelectedSlot()); }
    public boolean addItem(ItemStack stack) { return inventory.add(stack); }
    public boolean isPermanentlyInvulnerable() { return permanentlyInvulnerable; }
    public void setPermanentlyInvulnerable(boolean invulnerable) { permanentlyInvulnerable = invulnerable; }
}
