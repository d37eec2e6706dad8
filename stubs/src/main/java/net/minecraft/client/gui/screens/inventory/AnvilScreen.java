// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AnvilScreen: an anvil with its name box.
package net.minecraft.client.gui.screens.inventory;

import com.cyrilix.speedrun.mixin.AnvilNameAccessor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AnvilMenu;

public class AnvilScreen extends AbstractContainerScreen<AnvilMenu> implements AnvilNameAccessor {
    private EditBox name;

    public AnvilScreen(AnvilMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, "anvil");
        titleLabelX = 60;
    }

    @Override
    protected void init() {
        super.init();
        String typed = name == null ? "" : name.getValue();
        name = new EditBox(font, leftPos + 62, topPos + 24, 103, 12, Component.translatable("container.repair"));
        name.setMaxLength(50);
        name.setValue(typed);
        // Only typing updates the menu here; Minecraft also refills the box when the input item
        // changes.
        name.setResponder(menu::setItemName);
        addRenderableWidget(name);
        setInitialFocus(name);
    }

    @Override public EditBox cyrilix$name() { return name; }
}
