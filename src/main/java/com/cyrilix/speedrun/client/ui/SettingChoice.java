/*
 * A settings row that shows its label on the left and a SettingChip on the right. It reads the
 * current value and accent from suppliers every frame, so it tracks outside state without being
 * rebuilt. The chip's width is fixed at construction from the widest option, and chipX, chipY and
 * chipWidth derive the chip's place from the widget bounds for both drawing and overChip. When
 * active, a click plays the button sound and runs onPress; the widget never changes the value
 * itself.
 */
package com.cyrilix.speedrun.client.ui;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A clickable settings row that cycles through values: label on the left,
 * the current value in a chip on the right, with an eased hover tint.
 */
public class SettingChoice extends AbstractWidget implements SettingChip.Anchor {

    /** Margin between the row's right edge and the value chip. */
    private static final int EDGE = 9;

    private final Supplier<Component> value;
    private final Supplier<Integer> accent;
    /** The widest possible value's text, measured once, so the chip's width
     *  never moves as the value changes. */
    private final Component widest;
    private final Runnable onPress;
    private float hoverAmount;

    public SettingChoice(int x, int y, int width, int height,
            Component label, Supplier<Component> value, Supplier<Integer> accent,
            List<Component> options, Runnable onPress) {
        super(x, y, width, height, label);
        this.value = value;
        this.accent = accent;
        this.widest = widestOf(options);
        this.onPress = onPress;
    }

    /**
     * Ties keep the earlier option; an empty list leaves Component.empty(), so the chip falls back
     * to SettingChip.MIN_W.
     */
    private static Component widestOf(List<Component> options) {
        Font font = Minecraft.getInstance().font;
        Component widest = Component.empty();

        for (Component option : options) {
            if (font.width(option) > font.width(widest)) widest = option;
        }
        return widest;
    }

    @Override
    public int chipX() {
        // The chip's right edge sits EDGE pixels inside the row's right edge.
        return getX() + getWidth() - EDGE - chipWidth();
    }

    @Override
    public int chipY() {
        return getY() + (getHeight() - SettingChip.H) / 2;
    }

    @Override
    public int chipWidth() {
        return SettingChip.width(widest);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float delta) {
        boolean interactive = isHoveredOrFocused() && active;
        float target = interactive ? 1F : 0F;
        // Same easing as SettingAction: the gap to the target shrinks by delta * 0.5 per frame,
        // capped at a full step.
        hoverAmount += (target - hoverAmount) * Math.min(1F, delta * 0.5F);
        Font font = Minecraft.getInstance().font;

        // Hover blends only 70% of the way to the lighter fill, even when fully eased in.
        int fill = Theme.mix(0xFF111214, 0xFF2A2E3A, hoverAmount * 0.7F);
        Theme.roundedBox(graphics, getX(), getY(), getWidth(), getHeight(),
                5, fill);
        Theme.roundedBoxOutline(graphics, getX(), getY(), getWidth(), getHeight(),
                5, 0xFF555659);
        graphics.text(font, getMessage(), getX() + 10,
                getY() + (getHeight() - 8) / 2,
                active ? 0xFFF2F2F2 : 0xFF6E6E6E);

        // The chip highlights for its own hover, not the row's.
        SettingChip.draw(graphics, chipX(), chipY(), chipWidth(), value.get(), active,
                overChip(mouseX, mouseY), accent.get());

    }

    /** Whether the point sits on the value chip. */
    public boolean overChip(double mouseX, double mouseY) {
        int chipX = chipX();
        // The bounds are half-open and match the drawn chip. onClick does not consult this method,
        // so a click that reaches the row is not limited to the chip.
        return mouseX >= chipX && mouseX < chipX + chipWidth()
                && mouseY >= chipY() && mouseY < chipY() + SettingChip.H;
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
