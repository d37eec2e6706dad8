// Stand-in for Minecraft's net.minecraft.client.gui.screens.options.OptionsScreen: the options menu; Done returns.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OptionsScreen extends Screen {
    private final Screen lastScreen;
    private final Options options;

    public OptionsScreen(Screen lastScreen, Options options) {
        super(Component.literal("Options"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void init() {
        // Render distance steps by 2 and wraps from 32 back to 2 here, unlike Minecraft, where it
        // is a slider in the video settings rather than a button on this menu.
        addRenderableWidget(new Button(width / 2 - 155, height / 6 + 24, 150, 20, distanceLabel(), () -> {
            options.renderDistance = options.renderDistance >= 32 ? 2 : options.renderDistance + 2;
            rebuild();
        }));
        addRenderableWidget(new Button(width / 2 - 100, height - 27, 200, 20, Component.literal("Done"), this::onClose));
    }

    private void rebuild() { init(width, height); }

    private Component distanceLabel() {
        return Component.literal("Render Distance: " + options.renderDistance);
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(lastScreen); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.centeredText(font, title, width / 2, 15, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
