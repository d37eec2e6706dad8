// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: a menu's slots laid
// out on a panel; clicks pick up and put down stacks, and a press-and-drag with a carried stack spreads it.
package net.minecraft.client.gui.screens.inventory;

import com.cyrilix.speedrun.mixin.ContainerScreenAccessor;
import com.cyrilix.speedrun.mixin.QuickCraftAccessor;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen
        implements ContainerScreenAccessor, QuickCraftAccessor {
    protected final T menu;
    protected Component playerInventoryTitle;
    private final Identifier texture;
    protected int imageWidth = 176, imageHeight = 166;
    protected int leftPos, topPos;
    protected int titleLabelX = 8;
    private boolean isQuickCrafting;
    private int quickCraftingType, quickCraftingButton, quickCraftingRemainder;
    private final Set<Slot> quickCraftSlots = new LinkedHashSet<>();

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title, String texture) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
        this.texture = Identifier.withDefaultNamespace("textures/gui/container/" + texture + ".png");
    }

    public T getMenu() { return menu; }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() {
        // Only the client's open menu is reset here; Minecraft's screen closes through
        // player.closeContainer(), which also tells the server.
        if (minecraft.player != null && minecraft.player.containerMenu == menu) minecraft.player.containerMenu = minecraft.player.inventoryMenu;
        super.onClose();
    }

    protected Slot findSlot(double x, double y) {
        for (Slot slot : menu.slots) {
            if (x >= leftPos + slot.x - 1 && x < leftPos + slot.x + 17 && y >= topPos + slot.y - 1 && y < topPos + slot.y + 17) return slot;
        }
        return null;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, leftPos, topPos, 0, 0, imageWidth, imageHeight, 256, 256);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        Slot hovered = findSlot(mouseX, mouseY);
        for (Slot slot : menu.slots) {
            int x = leftPos + slot.x, y = topPos + slot.y;
            ItemStack stack = slot.getItem();
            if (isQuickCrafting && quickCraftSlots.contains(slot) || slot == hovered) graphics.fill(x, y, x + 16, y + 16, 0x80FFFFFF);
            graphics.item(stack, x, y);
            graphics.itemDecorations(font, stack, x, y);
        }
        graphics.text(font, title, leftPos + titleLabelX, topPos + 6, 0xFF404040, false);
        if (playerInventoryTitle != null) graphics.text(font, playerInventoryTitle, leftPos + 8, topPos + imageHeight - 94, 0xFF404040, false);
        ItemStack carried = menu.getCarried();
        if (!carried.isEmpty()) {
            ItemStack shown = isQuickCrafting && quickCraftSlots.size() > 1 ? carried.copyWithCount(quickCraftingRemainder) : carried;
            graphics.item(shown, mouseX - 8, mouseY - 8);
            graphics.itemDecorations(font, shown, mouseX - 8, mouseY - 8);
        } else if (hovered != null && hovered.hasItem()) {
            graphics.setTooltipForNextFrame(font, hovered.getItem(), mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        Slot slot = findSlot(event.x(), event.y());
        int button = event.button();
        // Clicks off any slot, and buttons above 1, do nothing here; Minecraft's screen also
        // throws the carried stack when clicking outside the panel, and handles shift-click moves
        // and the middle button.
        if (slot == null || button > 1) return false;
        if (menu.getCarried().isEmpty()) {
            menu.clicked(slot.index, button);
        } else {
            isQuickCrafting = true;
            quickCraftingButton = button;
            quickCraftingType = button;
            quickCraftSlots.clear();
            quickCraftSlots.add(slot);
            recalculateQuickCraftRemaining();
        }
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (!isQuickCrafting) return super.mouseDragged(event, dx, dy);
        Slot slot = findSlot(event.x(), event.y());
        ItemStack carried = menu.getCarried();
        if (slot != null && !quickCraftSlots.contains(slot) && slot.mayPlace(carried) && quickCraftSlots.size() < carried.getCount()
                && (!slot.hasItem() || slot.getItem().sameItemAndComponents(carried))) {
            quickCraftSlots.add(slot);
            recalculateQuickCraftRemaining();
        }
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (!isQuickCrafting || event.button() != quickCraftingButton) return super.mouseReleased(event);
        if (quickCraftSlots.size() == 1) menu.clicked(quickCraftSlots.iterator().next().index, quickCraftingButton);
        else menu.quickCraft(quickCraftSlots, quickCraftingType);
        isQuickCrafting = false;
        quickCraftSlots.clear();
        return true;
    }

    // How much of the carried stack is left over once the dragged slots have their share.
    private void recalculateQuickCraftRemaining() {
        ItemStack carried = menu.getCarried();
        if (!isQuickCrafting || carried.isEmpty() || quickCraftSlots.isEmpty()) return;
        int left = carried.getCount();
        int share = AbstractContainerMenu.quickCraftShare(quickCraftingType, left, quickCraftSlots.size(), carried);
        for (Slot slot : quickCraftSlots) left -= Math.max(0, Math.min(Math.min(share, left), carried.getMaxStackSize() - slot.getItem().getCount()));
        quickCraftingRemainder = left;
    }

    @Override public int cyrilix$leftPos() { return leftPos; }
    @Override public int cyrilix$topPos() { return topPos; }
    @Override public boolean cyrilix$dragging() { return isQuickCrafting; }
    @Override public int cyrilix$dragType() { return quickCraftingType; }
    @Override public Set<Slot> cyrilix$dragSlots() { return quickCraftSlots; }
    @Override public void cyrilix$setDragging(boolean dragging) { isQuickCrafting = dragging; }
    @Override public void cyrilix$setDragType(int type) { quickCraftingType = type; }
    @Override public void cyrilix$recalculate() { recalculateQuickCraftRemaining(); }
}
