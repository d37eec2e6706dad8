/*
 * A toggle row drawing a label, an optional level chip and a sliding switch, all laid out from the
 * row's right edge. Rendering reads the boolean getter each frame and eases knobAmount and
 * hoverAmount toward it, so changes made through the setter show up over the following frames. A
 * click is routed by overChip: on the chip of a switch that is on, it runs onLevelPressed;
 * elsewhere it passes the negated getter value to the setter. The chip position and width are also
 * public through the SettingChip.Anchor overrides.
 */
package com.cyrilix.speedrun.client.ui;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A feature toggle on its row: the feature name on the left and a track on
 * the right, brighter and with the knob to the right when on.
 *
 * <p>Clicking anywhere on the row flips it.
 *
 * <p>The knob <em>moves</em>: {@link #knobAmount} eases toward the value each
 * frame, so switching it reads as something happening to that state rather
 * than the state jumping.
 *
 * <h3>Levels</h3>
 * A switch can also carry a numbered level, shown as a roman numeral on a
 * chip left of the track. Clicking the chip of an enabled switch runs the
 * level action rather than flipping the toggle; {@link #overChip} tells
 * which zone the pointer is on.
 */
public class SettingSwitch extends AbstractWidget implements SettingChip.Anchor {

    /** Rounds it to read as a switch rather than a button. */
    public static final int RADIUS = 5;

    private static final int SWITCH_W = 24;
    private static final int SWITCH_H = 13;
    /** Inset of the switch from the right edge of the row. */
    private static final int EDGE = 9;
    /** Air between the level chip and the switch so the two do not crowd. */
    private static final int CHIP_GAP = 7;

    private final BooleanSupplier getter;
    private final Consumer<Boolean> setter;

    /** Highest level; its numeral sizes the chip. */
    private final int maxLevel;
    private final IntSupplier level;
    /**
     * Runs when the level chip is clicked. Null renders the switch with no
     * chip: the whole row flips it.
     */
    private final Runnable onLevelPressed;

    /** 0 = rest, 1 = hovered; eased so the tint settles rather than snaps. */
    private float hoverAmount;
    /** Where the knob actually sits; rides the value so toggling can animate. */
    private float knobAmount;
    /** Set once the knob has adopted the value, so first paint is never an animation. */
    private boolean settled;

    public SettingSwitch(int x, int y, int width, int height, Component title,
            BooleanSupplier getter, Consumer<Boolean> setter) {
        // maxLevel 1 and a null action make hasChip false, so this form is a plain toggle.
        this(x, y, width, height, title, getter, setter, 1, () -> 1, null);
    }

    public SettingSwitch(int x, int y, int width, int height, Component title,
            BooleanSupplier getter, Consumer<Boolean> setter,
            int maxLevel, IntSupplier level, Runnable onLevelPressed) {
        super(x, y, width, height, title);
        this.getter = getter;
        this.setter = setter;
        this.maxLevel = maxLevel;
        this.level = level;
        this.onLevelPressed = onLevelPressed;
    }

    /** Whether this switch renders and handles a level chip at all. */
    public boolean hasChip() {
        // Both are needed: a maxLevel above 1 with no action still draws no chip.
        return maxLevel > 1 && onLevelPressed != null;
    }

    /** Left edge of the level chip, or where it would sit. */
    @Override
    public int chipX() {
        // Counted from the right: EDGE, then the switch, then CHIP_GAP, then the chip; it gives a
        // position even when hasChip is false.
        return getX() + getWidth() - EDGE - SWITCH_W - CHIP_GAP - chipWidth();
    }

    @Override
    public int chipY() {
        // Centres a 14 px chip vertically, the same height overChip tests against.
        return getY() + (getHeight() - 14) / 2;
    }

    @Override
    public int chipWidth() {
        // Sized by the highest level's numeral, e.g. maxLevel 3 sizes for III, so the chip keeps
        // one width as the level changes.
        return SettingChip.width(Component.literal(roman(maxLevel)));
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        boolean value = getter.getAsBoolean();
        // The first frame snaps to the value; only later changes animate.
        if (!settled) {
            knobAmount = value ? 1.0F : 0.0F;
            settled = true;
        }
        // Closes partialTick times 0.45 of the gap each frame, capped at 1.
        knobAmount += ((value ? 1.0F : 0.0F) - knobAmount) * Math.min(1.0F, partialTick * 0.45F);

        float target = isHoveredOrFocused() && active ? 1.0F : 0.0F;
        hoverAmount += (target - hoverAmount) * Math.min(1.0F, partialTick * 0.5F);

        Font font = Minecraft.getInstance().font;

        // On tints the row's outline; off leaves it neutral so it does not shout.
        int fill = Theme.mix(0xFF111214, 0xFF2A2E3A, hoverAmount * 0.7F);
        Theme.roundedBox(graphics, getX(), getY(), getWidth(), getHeight(), RADIUS, fill);
        Theme.roundedBoxOutline(graphics, getX(), getY(), getWidth(), getHeight(), RADIUS,
                value ? Theme.withAlpha(0xFF5FD35F, 0x77) : 0xFF555659);

        // Inactive text is dimmer than either on or off.
        int text = active ? (value ? 0xFFF2F2F2 : 0xFFAAAAAA) : 0xFF6E6E6E;
        int textY = getY() + (getHeight() - 8) / 2;
        graphics.text(font, getMessage(), getX() + EDGE + 1, textY, text);

        if (hasChip()) {
            SettingChip.draw(graphics, chipX(), chipY(), chipWidth(),
                    Component.literal(roman(level.getAsInt())), value && active, overChip(mouseX, mouseY), 0xFF5AA9F0);
        }

        drawSwitch(graphics, value);
    }

    private void drawSwitch(GuiGraphicsExtractor graphics, boolean value) {
        int x = getX() + getWidth() - EDGE - SWITCH_W;
        int y = getY() + (getHeight() - SWITCH_H) / 2;

        // The track tints towards green as it fills in, so the on state is
        // shown by colour as well as by the knob's side.
        int track = Theme.mix(Theme.withAlpha(0xFF000000, 0x66), Theme.withAlpha(0xFF5FD35F, active ? 0xBB : 0x55), knobAmount);
        Theme.roundedBox(graphics, x, y, SWITCH_W, SWITCH_H, SWITCH_H / 2, track);
        Theme.roundedBoxOutline(graphics, x, y, SWITCH_W, SWITCH_H, SWITCH_H / 2, value ? Theme.withAlpha(0xFF5FD35F, 0xCC) : 0xFF555659);

        // The knob is 9 px with a 2 px inset, so it travels SWITCH_W minus 13, which is 11 px; at
        // knobAmount 0.5 it sits 5 px along after int truncation.
        int knob = SWITCH_H - 4;
        int knobX = x + 2 + (int) ((SWITCH_W - knob - 4) * knobAmount);
        Theme.roundedBox(graphics, knobX, y + 2, knob, knob, knob / 2, value ? 0xFFFFFFFF : 0xFFAAAAAA);
    }

    /** Whether the pointer sits on the level chip, the one subzone with its own action. */
    public boolean overChip(double mouseX, double mouseY) {
        if (!hasChip()) {
            return false;
        }
        // Half-open bounds, matching chipWidth and the 14 px chip height.
        return mouseX >= chipX() && mouseX < chipX() + chipWidth()
                && mouseY >= chipY() && mouseY < chipY() + 14;
    }

    /**
     * Flips the value, except on the level chip of an enabled switch, where it
     * runs the level action instead, so one click never does both.
     */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        if (!active) {
            // Inactive switches neither play the click sound nor change state.
            return;
        }
        playButtonClickSound(Minecraft.getInstance().getSoundManager());
        if (overChip(event.x(), event.y()) && getter.getAsBoolean()) { // off, there is no level to change
            // Never null here, since overChip is only true when hasChip holds.
            onLevelPressed.run();
            return;
        }
        // Also reached on the chip while the switch is off, so a click there turns it on.
        setter.accept(!getter.getAsBoolean());
    }

    /** Roman numeral for a level, clamped to I-X. */
    public static String roman(int level) {
        // Out-of-range levels clamp first: 0 or below reads I, 12 reads X.
        return switch (Math.max(1, Math.min(10, level))) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            case 6 -> "VI";
            case 7 -> "VII";
            case 8 -> "VIII";
            case 9 -> "IX";
            default -> "X";
        };
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
