/*
 * Draws a clickable list row whose background fades toward an accent colour while hovered or
 * focused, with a left label and an optional right-aligned note plus status dot. The note, its
 * colour and the dot's live flag come from suppliers read on every frame, so the row tracks
 * changes without being rebuilt, while the selected flag and accent are fixed at construction.
 * Clicking plays the button sound and then runs the pick callback.
 */
package com.cyrilix.speedrun.client.ui;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class PickerRow extends AbstractWidget {
    private final BooleanSupplier live;
    private final Supplier<Integer> noteColor;
    private final Supplier<Component> note;
    private final boolean selected;
    private final int accent;
    private final Runnable onPick;
    /**
     * Eased hover level from 0 to 1, carried between frames; it is the row's only mutable state.
     */
    private float hoverAmount;

    public PickerRow(int x, int y, int width, int height, Component label, Supplier<Component> note, Supplier<Integer> noteColor, BooleanSupplier live, int accent, boolean selected, Runnable onPick) {
        super(x, y, width, height, label);
        this.note = note;
        this.noteColor = noteColor;
        this.live = live;
        this.accent = accent;
        this.selected = selected;
        this.onPick = onPick;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mx, int my, float partial) {
        float target = this.isHoveredOrFocused() ? 1.0F : 0.0F;
        // The step fraction is capped at 1 so the value never overshoots; with partial 0.5 it
        // covers 0.3 of the remaining distance to the target each frame.
        float k = Math.min(1.0F, partial * 0.6F);
        this.hoverAmount += (target - this.hoverAmount) * k;

        Font font = Minecraft.getInstance().font;
        int base = Theme.withAlpha(this.selected ? -13947599 : -14803166, 255);
        // At full hover the fill sits 30% of the way from the base shade to the accent.
        int fill = Theme.withAlpha(Theme.mix(base, this.accent, this.hoverAmount * 0.3F), 255);
        Theme.fill(graphics, this.getX(), this.getY(), this.getX() + this.getWidth(), this.getY() + this.getHeight(), fill);

        int label = this.selected ? -855310 : -5592406;
        // Centring assumes 8-pixel-tall glyphs: a 20-high row puts the text 6 pixels down.
        graphics.text(font, this.getMessage(), this.getX() + 12, this.getY() + (this.getHeight() - 8) / 2, label);

        Component text = this.note.get();
        // A null note skips both the text and the dot.
        if (text != null) {
            // Right-aligned with a 10-pixel margin; the dot is placed 9 pixels left of the text.
            int tx = this.getX() + this.getWidth() - 10 - font.width(text);
            graphics.text(font, text, tx, this.getY() + (this.getHeight() - 8) / 2, this.noteColor.get());
            Theme.liveDot(graphics, tx - 9, this.getY() + this.getHeight() / 2 - 2, this.noteColor.get(), this.live.getAsBoolean());
        }
    }

    @Override
    public void onClick(MouseButtonEvent click, boolean doubled) {
        this.playButtonClickSound(Minecraft.getInstance().getSoundManager());
        this.onPick.run();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }
}
