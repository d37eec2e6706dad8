/*
 * A clickable toggle pill whose on state is read from a supplier every frame rather than stored,
 * so the caller holds the state and onPress is what changes it. Rendering eases a hover amount
 * towards hovered or not. While off, that amount blends the fill, outline and label colours. While
 * on, the colours come from the accent and hover does not affect them.
 */
package com.cyrilix.speedrun.client.ui;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A small toggled pill that fills its accent while switched on. */
public class Chip extends AbstractWidget {

    private final BooleanSupplier on;
    private final Runnable onPress;
    private final int accent;
    private float hoverAmount;

    public Chip(int x, int y, int width, int height, Component label, int accent, BooleanSupplier on, Runnable onPress) {
        super(x, y, width, height, label);
        this.accent = accent;
        this.on = on;
        this.onPress = onPress;
    }

    /** Width that fits {@code label} with padding. */
    public static int widthFor(Component label) {
        // Adds 18 pixels of padding to the label's pixel width.
        return Minecraft.getInstance().font.width(label) + 18;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        boolean lit = on.getAsBoolean();
        float target = this.isHoveredOrFocused() ? 1f : 0f;
        // Moves a fraction of the remaining distance each frame scaled by partialTick; with
        // partialTick 0.5 it covers 30% of the gap, and the min keeps large ticks from
        // overshooting.
        hoverAmount += (target - hoverAmount) * Math.min(1f, partialTick * 0.6f);

        Font font = Minecraft.getInstance().font;
        int x = getX(), y = getY();
        int fill = lit ? Theme.withAlpha(accent, 0x44)
                : Theme.withAlpha(0xFFFFFFFF, (int) (0x08 + hoverAmount * 0x10));
        Theme.roundedRect(graphics, x, y, getWidth(), getHeight(), fill);
        Theme.roundedOutline(graphics, x, y, getWidth(), getHeight(),
                lit ? Theme.withAlpha(accent, 0xEE) : Theme.mix(0xFF555659, Theme.withAlpha(accent, 0x88), hoverAmount));
        // The label top is centred assuming an 8-pixel text height.
        graphics.centeredText(font, getMessage(), x + getWidth() / 2, y + (getHeight() - 8) / 2,
                lit ? 0xFFF2F2F2 : Theme.mix(0xFF6E6E6E, 0xFFAAAAAA, hoverAmount));
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Inactive chips and chips without a handler ignore clicks silently, with no sound.
        if (!this.active || onPress == null) {
            return;
        }
        playButtonClickSound(Minecraft.getInstance().getSoundManager());
        onPress.run();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) {
        this.defaultButtonNarrationText(narration);
    }
}
