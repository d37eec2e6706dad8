// Stand-in for Minecraft's net.minecraft.client.gui.screens.DisconnectedScreen: why the connection ended, and a
// button back to the parent screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;

public class DisconnectedScreen extends Screen {
    private final Screen parent;
    private final DisconnectionDetails details;
    private final Component buttonText;

    public DisconnectedScreen(Screen parent, Component title, DisconnectionDetails details, Component buttonText) {
        super(title);
        this.parent = parent;
        this.details = details;
        this.buttonText = buttonText;
    }

    @Override
    protected void init() {
        // Only the back button is added; the real screen can also add buttons for a crash report
        // or bug link carried in the details.
        addRenderableWidget(new Button(width / 2 - 100, height / 2 + 40, 200, 20, buttonText, () -> minecraft.gui.setScreen(parent)));
    }

    @Override
    public boolean shouldCloseOnEsc() { return false; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.centeredText(font, title, width / 2, height / 2 - 40, 0xFFAAAAAA);
        graphics.textWithWordWrap(font, details.reason(), width / 2 - 150, height / 2 - 20, 300, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
