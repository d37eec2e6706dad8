/*
 * A label-only row drawn in an accent colour, with its text against the bottom edge of its H-tall
 * row. It never responds to the pointer and produces no narration.
 */
package com.cyrilix.speedrun.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A non-interactive section label, laid out as a row among the other
 * setting widgets.
 */
public class SettingHeading extends AbstractWidget {

    /** Total height of the heading row. */
    public static final int H = 16;

    private final int accent;

    public SettingHeading(int x, int y, int width, Component title, int accent) {
        super(x, y, width, H, title);
        this.accent = accent;
        // Inactive, and with isMouseOver always false below, hover and clicks never reach it.
        this.active = false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        // Bottom-aligned, so the space above the text separates sections.
        int textY = getY() + getHeight() - 9;
        graphics.text(font, getMessage(), getX(), textY, accent);
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return false;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
