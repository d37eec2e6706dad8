/*
 * A labelled row with a right-aligned number box that edits an int through the given getter and
 * setter. A click enters editing with an empty buffer, charTyped appends digits up to maxDigits,
 * keyPressed erases or commits, and commit parses, clamps to [min, max] and hands the result to
 * the setter. Losing focus also commits, and setEditing keeps the game told whether text input is
 * live. Only the typing buffer and the editing flag hold state; the shown value is read from the
 * getter on every frame.
 */
package com.cyrilix.speedrun.client.ui;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * A numeric value inline on its row, with a boxed editor: click it, type a
 * number, <kbd>Enter</kbd> (or clicking away) commits. The value is clamped
 * to the range, and typing a new number replaces the old one outright.
 *
 * <p>It commits on every blur, not just Enter, so a value the player typed is
 * never silently discarded when they click on to another control.
 */
public class SettingField extends AbstractWidget {

    /** Same EDGE as {@link SettingSwitch}. */
    private static final int EDGE = 9;
    private static final int BOX_H = 14;
    private static final int PAD = 5;

    private final IntSupplier getter;
    private final IntConsumer setter;
    private final int min;
    private final int max;
    private final String suffix;
    /** Widest the box ever needs to be, sized once so nothing jumps while typing. */
    private final int maxDigits;

    /**
     * Digits entered since the last click; only meaningful while editing, and may be empty.
     */
    private String typing = "";
    private boolean editing;
    private float hoverAmount;

    public SettingField(int x, int y, int width, int height, Component title,
            IntSupplier getter, IntConsumer setter, int min, int max, String suffix) {
        super(x, y, width, height, title);
        this.getter = getter;
        this.setter = setter;
        this.min = min;
        this.max = max;
        this.suffix = suffix == null ? "" : suffix;
        // Digit count of the larger bound by magnitude, e.g. min 0 and max 600 give 3; it caps
        // typed length and sizes the box. The sign plays no part, since no minus key is accepted.
        this.maxDigits = String.valueOf(Math.max(Math.abs(min), Math.abs(max))).length();
    }

    private int boxWidth() {
        Font font = Minecraft.getInstance().font;
        // Measured with zeros at full width plus the suffix, so the box keeps one size whatever
        // value it shows.
        return font.width("0".repeat(maxDigits) + suffix) + PAD * 2;
    }

    private int boxX() {
        // Right-aligned, EDGE px in from the row's right edge.
        return getX() + getWidth() - EDGE - boxWidth();
    }

    private int boxY() {
        return getY() + (getHeight() - BOX_H) / 2;
    }

    /** What the box shows: the in-progress text while editing, else the value. */
    private String shown() {
        return editing ? typing : String.valueOf(getter.getAsInt());
    }

    /** Commits the typed value, if any. */
    public void commit() {
        if (!editing) {
            return;
        }
        // Leaves editing before the empty check, so clicking in and away without typing keeps the
        // old value and still ends text input.
        setEditing(false);
        if (typing.isEmpty()) {
            return;
        }
        try {
            int typed = Integer.parseInt(typing);
            // Clamped here rather than while typing: with min 10 and max 600, typing 999 stores
            // 600 and typing 5 stores 10.
            setter.accept(Math.max(min, Math.min(max, typed)));
        } catch (NumberFormatException ignored) {
            // Out of int range: the old value is kept.
        }
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        float target = isHoveredOrFocused() && active ? 1.0F : 0.0F;
        // Each frame closes partialTick times 0.5 of the remaining gap, capped at 1, so hover
        // fades in and out.
        hoverAmount += (target - hoverAmount) * Math.min(1.0F, partialTick * 0.5F);

        Font font = Minecraft.getInstance().font;

        int fill = Theme.mix(0xFF111214, 0xFF2A2E3A, hoverAmount * 0.7F);
        Theme.roundedBox(graphics, getX(), getY(), getWidth(), getHeight(), 5, fill);
        Theme.roundedBoxOutline(graphics, getX(), getY(), getWidth(), getHeight(), 5, 0xFF555659);

        int textY = getY() + (getHeight() - 8) / 2;
        graphics.text(font, getMessage(), getX() + EDGE + 2, textY,
                active ? 0xFFF2F2F2 : 0xFFAAAAAA);

        int boxX = boxX();
        int boxW = boxWidth();
        Theme.roundedBox(graphics, boxX, boxY(), boxW, BOX_H, 3, 0xFF1E1F22);
        Theme.roundedBoxOutline(graphics, boxX, boxY(), boxW, BOX_H, 3,
                editing ? 0xFF5AA9F0 : 0xFF555659);

        String text = shown() + suffix;
        // Right-aligned inside the box, PAD px from its right edge, so digits grow leftward.
        int textX = boxX + boxW - PAD - font.width(text);
        graphics.text(font, Component.literal(text), textX, boxY() + 3,
                editing ? 0xFFF2F2F2 : 0xFFAAAAAA);

        if (editing) {
            // A thin caret after the typed text, so the player can see it is live.
            int caretX = textX + font.width(shown());
            Theme.fill(graphics, caretX, boxY() + 3, caretX + 1, boxY() + BOX_H - 3, 0xFF5AA9F0);
        }
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setEditing(true);
        // This also drops unfinished digits when the box is clicked again mid-edit.
        typing = ""; // Start fresh: typing replaces, it does not append.
    }

    /** Puts the field in or out of text-entry mode, informing the game. */
    private void setEditing(boolean editing) {
        // Only real transitions reach the game, so repeated commits or clicks send no duplicate
        // focus notices.
        if (this.editing == editing) {
            return;
        }
        this.editing = editing;
        Minecraft.getInstance().onTextInputFocusChange(this, editing);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!editing) {
            return false;
        }
        int codepoint = event.codepoint();
        if (codepoint < '0' || codepoint > '9') {
            // Returning false leaves anything that is not a digit, including a minus sign, to
            // other handlers.
            return false;
        }
        if (typing.length() >= maxDigits) {
            return true; // Swallow it rather than grow past the box.
        }
        char digit = (char) codepoint;
        // Leading zeros would be silently dropped on commit; show what will be kept.
        typing = typing.equals("0") ? String.valueOf(digit) : typing + digit;
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!editing) {
            return false;
        }
        int key = event.key();
        // GLFW key codes: Backspace erases; Enter, keypad Enter and Escape commit.
        if (key == GLFW.GLFW_KEY_BACKSPACE) {
            if (!typing.isEmpty()) {
                typing = typing.substring(0, typing.length() - 1);
            }
            // Consumed even on an empty buffer, so the key does nothing else while editing.
            return true;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_ESCAPE) {
            // Escape commits too rather than cancelling, so what was typed is kept.
            commit();
            // Escape is not consumed, so the screen still sees it.
            return key != GLFW.GLFW_KEY_ESCAPE;
        }
        return false;
    }

    @Override
    public void setFocused(boolean focused) {
        if (!focused) {
            // Committed before super updates focus; commit does nothing when not editing, so
            // repeated blurs are harmless.
            commit();
        }
        super.setFocused(focused);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
