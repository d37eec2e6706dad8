// Stand-in for Minecraft's net.minecraft.client.gui.screens.PauseScreen: the in-game menu (Escape with no screen open).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    /**
     * showPauseMenu is ignored here, unlike Minecraft, where false hides the menu buttons.
     */
    public PauseScreen(boolean showPauseMenu) {
        super(Component.literal("Game Menu"));
    }

    @Override
    protected void init() {
        addRenderableWidget(new Button(width / 2 - 102, height / 4 + 8, 204, 20, Component.literal("Back to Game"), this::onClose));
        addRenderableWidget(new Button(width / 2 - 102, height / 4 + 56, 204, 20, Component.translatable("menu.options"),
                () -> minecraft.gui.setScreen(new OptionsScreen(this, minecraft.options))));
        addRenderableWidget(new Button(width / 2 - 102, height / 4 + 104, 204, 20, Component.literal("Disconnect"),
                () -> minecraft.disconnectFromWorld(Component.literal("Disconnect"))));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.centeredText(font, title, width / 2, 40, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
