// Stand-in for Minecraft's net.minecraft.world.inventory.MerchantMenu: two payments, the result and the trader's offers.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.trading.MerchantOffers;

public class MerchantMenu extends AbstractContainerMenu {
    private MerchantOffers offers;
    private int xp, level;
    private boolean showProgressBar, canRestock;

    public MerchantMenu(int containerId, Inventory inventory) {
        super(MenuType.MERCHANT, containerId);
        SimpleContainer slots = new SimpleContainer(3);
        addSlot(new Slot(slots, 0, 136, 37));
        addSlot(new Slot(slots, 1, 162, 37));
        addSlot(new Slot(slots, 2, 220, 37));
        addInventorySlots(inventory, 108, 84);
    }

    /**
     * Unlike Minecraft, which passes offers and xp on to the menu's trader, these setters only
     * keep values that nothing reads.
     */
    public void setOffers(MerchantOffers offers) { this.offers = offers; }
    public void setXp(int xp) { this.xp = xp; }
    public void setMerchantLevel(int level) { this.level = level; }
    public void setShowProgressBar(boolean show) { showProgressBar = show; }
    public void setCanRestock(boolean canRestock) { this.canRestock = canRestock; }
}
