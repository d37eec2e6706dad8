// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: inventory, food and name.
package net.minecraft.world.entity.player;

import java.util.UUID;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Holds the inventory, food, abilities and item use the mod reads, with the use counted down but
 * never completed.
 */
public class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory();
    private final FoodData foodData = new FoodData();
    private boolean permanentlyInvulnerable;
    // The player's own inventory menu (id 0), and the open menu: that one when no other is open.
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public float experienceProgress;
    public int totalExperience, experienceLevel;
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;

    protected Player(Level level, UUID uuid, String name) {
        super(level, uuid);
        this.name = name;
    }

    public Component getName() { return Component.literal(name); }
    public Inventory getInventory() { return inventory; }
    public FoodData getFoodData() { return foodData; }
    /**
     * The hand is ignored and the selected slot is always read, where the game returns the offhand
     * item for the off hand.
     */
    public ItemStack getItemInHand(InteractionHand hand) { return inventory.getItem(inventory.getSelectedSlot()); }
    public boolean addItem(ItemStack stack) { return inventory.add(stack); }
    public boolean isPermanentlyInvulnerable() { return permanentlyInvulnerable; }
    public void setPermanentlyInvulnerable(boolean invulnerable) { permanentlyInvulnerable = invulnerable; }

    public Abilities getAbilities() { return abilities; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public ItemStack getMainHandItem() { return inventory.getItem(inventory.getSelectedSlot()); }
    public ItemStack getOffhandItem() { return inventory.getItem(Inventory.SLOT_OFFHAND); }

    // Starts using (drawing, eating...) what the hand holds, for the given number of ticks.
    public void startUsingItem(InteractionHand hand, int ticks) {
        usedHand = hand;
        useItem = getItemInHand(hand);
        useItemRemaining = ticks;
    }

    public boolean isUsingItem() { return !useItem.isEmpty() && useItemRemaining > 0; }
    public ItemStack getUseItem() { return useItem; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    public InteractionHand getUsedItemHand() { return usedHand; }
    public boolean isScoping() { return isUsingItem() && "spyglass".equals(BuiltInRegistries.ITEM.getKey(useItem.getItem()).getPath()); }

    // No swap cooldown is modelled: a swapped-in item is ready at once.
    public float getItemSwapScale(float partialTick) { return 1F; }

    @Override
    public float getEyeHeight() { return getPose() == Pose.CROUCHING ? 1.27F : 1.62F; }

    @Override
    public SoundSource getSoundSource() { return SoundSource.PLAYERS; }

    @Override
    public void tick() {
        super.tick();
        // The count just stops at zero; the game finishes the use (eating, drinking) at that
        // point.
        if (useItemRemaining > 0) useItemRemaining--;
        cooldowns.tick();
        updatePlayerPose();
    }

    protected void updatePlayerPose() {
        // Only crouching and standing are chosen here; the game also picks swimming, sleeping and
        // others and checks that the pose fits.
        if (!isFallFlying()) setPose(isDiscrete() ? Pose.CROUCHING : Pose.STANDING);
    }
}
