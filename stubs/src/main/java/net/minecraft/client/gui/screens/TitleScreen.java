// Stand-in for Minecraft's net.minecraft.client.gui.screens.TitleScreen: the main menu (options, quit).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override
    protected void init() {
        // Only Options and Quit are offered here; Minecraft's title screen also has Singleplayer,
        // Multiplayer and other buttons.
        addRenderableWidget(new Button(width / 2 - 100, height / 4 + 72, 200, 20, Component.translatable("menu.options"),
                () -> minecraft.gui.setScreen(new OptionsScreen(this, minecraft.options))));
        addRenderableWidget(new Button(width / 2 - 100, height / 4 + 96, 200, 20, Component.translatable("menu.quit"), minecraft::stop));
    }

    @Override
    public boolean shouldCloseOnEsc() { return false; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.centeredText(font, title, width / 2, height / 4, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
