/*
 * Draws one form row with three parts: the field label in grey, the current value in an accent
 * colour, and a small chevron at the right edge. The widget keeps no selection of its own. Each
 * frame it reads the value, the accent colour and the open flag from the caller's suppliers. A
 * click only plays the button sound and runs `onToggle`, so the caller must change whatever `open`
 * reports. The only state it owns is the eased hover amount.
 */
package com.cyrilix.speedrun.client.ui;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A compact option selector for forms - draws the field label, the picked value (in its own colour) and a chevron that flips when open. Behaviour is supplied by the caller (open state and what a click toggles).
 */
public class Dropdown extends AbstractWidget {

	private final Supplier<Component> value;
	private final Supplier<Integer> valueColor;
	/**
	 * A null result counts as closed, because it is read through `Boolean.TRUE.equals`.
	 */
	private final Supplier<Boolean> open;
	private final Runnable onToggle;

	/**
	 * Eased highlight fraction from 0 (idle) to 1 (hovered, focused or open). It starts at 0, so a
	 * new dropdown fades in its highlight.
	 */
	private float hoverAmount;

	public Dropdown(int x, int y, int width, int height, Component label, Supplier<Component> value, Supplier<Integer> valueColor,
	                Supplier<Boolean> open, Runnable onToggle) {
		super(x, y, width, height, label);

		this.value = value;
		this.valueColor = valueColor;
		this.open = open;
		this.onToggle = onToggle;
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		boolean expanded = Boolean.TRUE.equals(this.open.get());
		// An open dropdown stays highlighted even after the pointer leaves it.
		float target = this.isHoveredOrFocused() || expanded ? 1f : 0f;
		// Each frame closes a share of the remaining gap to the target, with the step capped at 1
		// so it never overshoots. For example, partialTick 0.5 moves 25% of the way.
		this.hoverAmount += (target - this.hoverAmount) * Math.min(1f, partialTick * 0.5f);

		// The supplier must not return null, because the result is unboxed into an int. The same
		// colour tints the outline, the value text and the chevron.
		int accent = this.valueColor.get();

		Font font = Minecraft.getInstance().font;
		int background = Theme.mix(0xFF111214, 0xFF2B2D31, this.hoverAmount);

		Theme.roundedRect(graphics, this.getX(), this.getY(), this.getWidth(), this.getHeight(), background);
		Theme.roundedOutline(graphics, this.getX(), this.getY(), this.getWidth(), this.getHeight(),
				Theme.mix(0xFF555659, Theme.withAlpha(accent, 0xCC), this.hoverAmount));

		// Subtracting 8 and halving centres an 8px text line vertically. For example, a height of
		// 20 puts the text 6px down.
		graphics.text(font, this.getMessage(), this.getX() + 12, this.getY() + (this.getHeight() - 8) / 2, 0xFFAAAAAA);

		Component current = this.value.get();
		int label = font.width(this.getMessage());
		// The value starts 8px after the label. With an empty label it moves left to the label's
		// own 12px inset.
		int valueX = this.getX() + 12 + (label == 0 ? 0 : label + 8);
		graphics.text(font, current, valueX, this.getY() + (this.getHeight() - 8) / 2, accent);

		this.drawChevron(graphics, this.getX() + this.getWidth() - 13, this.getY() + this.getHeight() / 2, expanded, accent);
	}

	/** A small chevron drawn row by row, pointing up when open. */
	private void drawChevron(GuiGraphicsExtractor graphics, int centerX, int centerY, boolean pointUp, int color) {
		int rows = 4;

		for (int i = 0; i < rows; i++) {
			int half = rows - i;
			// With `pointUp`, the 8px-wide row sits at centerY+2 and rows narrow upward to 2px at
			// centerY-1. Otherwise the 8px row is at centerY-2 and rows narrow downward to
			// centerY+1.
			int y = pointUp ? centerY - i + rows / 2 : centerY + i - rows / 2;

			Theme.fill(graphics, centerX - half, y, centerX + half, y + 1, color);
		}
	}

	@Override
	public void onClick(MouseButtonEvent event, boolean doubleClick) {
		this.playButtonClickSound(Minecraft.getInstance().getSoundManager());
		// This runs even while the widget is inactive, because there is no `active` check here.
		this.onToggle.run();
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output) {
		this.defaultButtonNarrationText(output);
	}
}
