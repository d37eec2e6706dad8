// Stand-in for Minecraft's net.minecraft.client.gui.screens.recipebook.GhostSlots: the faded items of a recipe laid
// over the crafting slots until it is cleared.
package net.minecraft.client.gui.screens.recipebook;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class GhostSlots {
    private final Map<Slot, ItemStack> ghosts = new LinkedHashMap<>();

    public void clear() { ghosts.clear(); }

    void set(Slot slot, ItemStack stack) { if (!stack.isEmpty()) ghosts.put(slot, stack); }

    public void extractRenderState(GuiGraphicsExtractor graphics, int leftPos, int topPos) {
        ghosts.forEach((slot, stack) -> {
            graphics.fill(leftPos + slot.x, topPos + slot.y, leftPos + slot.x + 16, topPos + slot.y + 16, 0x30FF0000);
            graphics.item(stack, leftPos + slot.x, topPos + slot.y);
        });
    }
}
