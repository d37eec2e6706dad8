/*
 * A settings button that draws its own pill and centred label each frame and runs the supplied
 * action when clicked. Its hover is a float eased toward 1 while the widget is hovered or focused
 * and active, and it blends the fill, outline and label colours. An inactive widget ignores clicks
 * and keeps a dim label.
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
 * A clickable settings row drawn as a rounded outlined pill with a centred
 * label, easing its fill, outline and text colour on hover.
 */
public class SettingAction extends AbstractWidget {

    private final Runnable onPress;
    private float hoverAmount;

    public SettingAction(int x, int y, int width, int height, Component label,
            Runnable onPress) {
        super(x, y, width, height, label);
        this.onPress = onPress;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float delta) {
        float target = isHoveredOrFocused() && active ? 1F : 0F;
        // Each frame closes half the gap per unit of delta: with delta 1, 0 goes to 0.5, then
        // 0.75; a delta of 2 or more jumps straight to the target.
        hoverAmount += (target - hoverAmount) * Math.min(1F, delta * 0.5F);
        Font font = Minecraft.getInstance().font;

        // Dim at rest; fill, outline and label brighten with the eased hover.
        Theme.roundedBox(graphics, getX(), getY(), getWidth(), getHeight(), 5,
                Theme.mix(Theme.withAlpha(0xFF000000, 68), 0xFF111214, hoverAmount));
        Theme.roundedBoxOutline(graphics, getX(), getY(), getWidth(), getHeight(), 5,
                Theme.mix(0xFF555659, 0xFF77777A, hoverAmount));
        // Centred horizontally by the measured text width, and vertically for a line taken as 8
        // pixels tall.
        graphics.text(font, getMessage(),
                getX() + (getWidth() - font.width(getMessage())) / 2,
                getY() + (getHeight() - 8) / 2,
                active ? Theme.mix(0xFF6E6E6E, 0xFFAAAAAA, hoverAmount)
                        : 0xFF6E6E6E);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        if (!active) return;

        playButtonClickSound(Minecraft.getInstance().getSoundManager());
        onPress.run();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) {
        defaultButtonNarrationText(narration);
    }
}
