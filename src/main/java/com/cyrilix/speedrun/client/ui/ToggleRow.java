/*
 * Renders a full-width toggle row and flips a boolean through the supplied getter and setter. The
 * row never stores the value itself, so it always shows what the getter returns. Each render eases
 * the shown fraction toward that value, and shown drives both the track colour mix and the knob
 * position.
 */
package com.cyrilix.speedrun.client.ui;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A whole-row click target with a label, an optional hint line and a switch
 * on the right edge whose knob eases between states.
 */
public class ToggleRow extends AbstractWidget {
    public ToggleRow(int x, int y, int w, int h,
                     Component label, Component hint,
                     BooleanSupplier getter, Consumer<Boolean> setter) {
        super(x, y, w, h, label);
        this.hint = hint;
        this.getter = getter;
        this.setter = setter;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float a) {
        boolean on = getter.getAsBoolean();
        // The first render starts the animation at the current value, so a row that is already on
        // does not slide in from off.
        if (!seeded) { shown = on ? 1f : 0f; seeded = true; }
        // Moves shown by min(1, a * 0.45) of the remaining gap: from 0 with a = 1 it goes 0.45,
        // then 0.6975, nearing 1 without overshoot.
        shown += ((on ? 1f : 0f) - shown) * Math.min(1f, a * 0.45f);
        boolean hover = isHoveredOrFocused();
        if (hover) Theme.roundedRect(g, this.getX(), this.getY(), this.getWidth(), this.getHeight(), Theme.withAlpha(0xFFFFFFFF, 14));
        Font f = Minecraft.getInstance().font;
        // Without a hint the label is centred vertically; with one, the label sits 5 pixels from
        // the top and the hint 11 pixels below it.
        int ty = hint == null ? this.getY() + (this.getHeight() - 8) / 2 : this.getY() + 5;
        g.text(f, this.getMessage(), this.getX() + 8, ty, Theme.TEXT);
        if (hint != null) g.text(f, hint, this.getX() + 8, ty + 11, Theme.TEXT_MUTED);

        int sw = 26, sh = 14, trackX = this.getX() + this.getWidth() - sw - 8, trackY = this.getY() + (this.getHeight() - sh) / 2;
        int trackOff = Theme.PANEL_SUNKEN, trackOn = Theme.withAlpha(Theme.SUCCESS, 170);
        Theme.roundedRect(g, trackX, trackY, sw, sh, Theme.mix(trackOff, trackOn, shown));
        Theme.roundedOutline(g, trackX, trackY, sw, sh, on ? Theme.withAlpha(Theme.SUCCESS, 255) : Theme.BORDER);
        int knob = 12;
        // The knob travels sw - knob - 2 = 12 pixels, so shown 0.5 puts it 6 pixels right of its
        // off position.
        int knobX = trackX + 1 + (int)((sw - knob - 2) * shown);
        Theme.roundedRect(g, knobX, trackY + 1, knob, knob, on ? 0xFFFFFFFF : Theme.TEXT_MUTED);
    }

    @Override
    public void onClick(MouseButtonEvent click, boolean doubleClick) {
        this.playButtonClickSound(Minecraft.getInstance().getSoundManager());
        // The new value is the opposite of what the getter reports at click time.
        setter.accept(!getter.getAsBoolean());
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) { defaultButtonNarrationText(narration); }

    private final Component hint;
    private final BooleanSupplier getter;
    private final Consumer<Boolean> setter;
    private float shown;
    private boolean seeded;
}
