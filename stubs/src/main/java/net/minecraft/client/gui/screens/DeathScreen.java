// Stand-in for Minecraft's net.minecraft.client.gui.screens.DeathScreen: "You Died!", the cause, and Respawn.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class DeathScreen extends Screen {
    private final Component causeOfDeath;

    public DeathScreen(Component causeOfDeath, boolean hardcore) {
        super(Component.literal(hardcore ? "Game Over!" : "You Died!"));
        this.causeOfDeath = causeOfDeath;
    }

    @Override
    protected void init() {
        // Minecraft's screen also shows the score and a title-screen button, and enables its
        // buttons after a short delay.
        addRenderableWidget(new Button(width / 2 - 100, height / 4 + 72, 200, 20, Component.literal("Respawn"), () -> {
            minecraft.player.respawn();
            minecraft.gui.setScreen(null);
        }));
    }

    @Override
    public boolean shouldCloseOnEsc() { return false; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.centeredText(font, title, width / 2, 30, 0xFFFFFFFF);
        if (causeOfDeath != null) graphics.centeredText(font, causeOfDeath, width / 2, 85, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
