/*
 * Draws a clickable row for a side rail and runs a callback when it is pressed. Each frame it
 * reads the selected supplier and eases a hover value. Fill, outline, icon and text colours are
 * mixed from those two. A selected row keeps the full highlight whether or not it is hovered. The
 * note at the right is drawn only when it fits beside the label.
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

/**
 * A full-width navigation row: an optional icon, the label and an optional
 * right-aligned note, with the selected row wearing its accent colour.
 */
public class RailRow extends AbstractWidget {

    private static final int DIM = 0xFF666666;
    private static final int RADIUS = 5;
    private static final int ICON_BOX = 18;
    private static final int ICON_GAP = 8;

    /**
     * The supplier is polled on every render, so selection follows outside state without the row
     * being rebuilt.
     */
    private final BooleanSupplier selected;
    private final int accent;
    private final Runnable onPress;
    private final Component note;
    private final VanillaIcon.Kind icon;
    private float hoverAmount;

    public RailRow(int x, int y, int width, int height, Component title,
                   Component note, VanillaIcon.Kind icon, int accent,
                   BooleanSupplier selected, Runnable onPress) {
        super(x, y, width, height, title);
        this.note = note;
        this.icon = icon;
        this.accent = accent;
        this.selected = selected;
        this.onPress = onPress;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        boolean on = selected.getAsBoolean();
        // Focus counts as hover for the highlight, and selection pins the target at 1.
        float target = isHoveredOrFocused() || on ? 1f : 0f;
        // The highlight moves toward its target by a fraction of the gap each frame. The step
        // comes from the render's float argument, capped at 1.
        hoverAmount += (target - hoverAmount) * Math.min(1f, a * 0.5f);
        Font font = Minecraft.getInstance().font;
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        // Selected rows take a hint of the accent; others lighten with hover.
        int tone = on
                ? Theme.mix(0xFF2B2D31, accent, 0.16f)
                : Theme.mix(0xFF111214, 0xFF2A2E3A, hoverAmount * 0.7f);
        Theme.roundedBox(g, x, y, w, h, RADIUS, tone);
        Theme.roundedBoxOutline(g, x, y, w, h, RADIUS,
                on ? Theme.withAlpha(accent, 204) : 0xFF555659);
        int text = x + 10;
        if (icon != null) {
            int iconColor = on ? 0xFFFFFFFF : Theme.mix(DIM, 0xFFFFFFFF, hoverAmount * 0.5f);
            VanillaIcon.draw(g, icon, x + 10 + ICON_BOX / 2, y + h / 2, ICON_BOX, iconColor);
            // With an icon, the label starts 36 px in: 10 px of padding, the 18 px icon box and an
            // 8 px gap.
            text = x + 10 + ICON_BOX + ICON_GAP;
        }
        g.text(font, getMessage(), text, y + (h - 8) / 2, on ? 0xFFF2F2F2 : Theme.mix(0xFF6E6E6E, 0xFFAAAAAA, hoverAmount));
        // The note needs the label's start offset plus both text widths plus 16 px of margin to
        // fit within the row. Otherwise it is dropped rather than overlapping the label.
        if (note != null && text - x + font.width(getMessage()) + font.width(note) + 16 <= w) {
            g.text(font, note, x + w - 8 - font.width(note), y + (h - 8) / 2, on ? accent : 0xFF6E6E6E);
        }
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // An inactive row, or one with no action, plays no sound.
        if (!active || onPress == null) return;
        playButtonClickSound(Minecraft.getInstance().getSoundManager());
        onPress.run();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
