/*
 * Renders a rounded button whose colours come from its `Style` through four switch methods. Each
 * frame the hover fraction eases toward 1 while the button is active and hovered or focused. The
 * base and hover colours are then mixed by that fraction. An inactive button overrides these with
 * faded colours and grey text, and ignores clicks. The style can change at any time and takes
 * effect on the next frame, while clicks play the button sound and run `onPress`.
 */
package com.cyrilix.speedrun.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Custom-rendered button with smooth hover animation, hover fill and accent border.
 *
 * <p>INVISIBLE style draws nothing at all; clicks dispatch normally so it works as a hitbox.</p>
 *
 * <p>GHOST style is a transparent surface until hovered, without the top highlight.</p>
 */
public class FlatButton extends AbstractWidget {

	/**
	 * May be null; clicks then do nothing, not even the sound.
	 */
	private final Runnable onPress;
	/**
	 * Not final; `setStyle` can swap it while the hover fraction carries over.
	 */
	private Style style;

	/**
	 * Eased hover fraction from 0 to 1, starting at 0.
	 */
	private float hoverAmount;

	public enum Style {
		/** Blue accent for the main action. */
		PRIMARY,
		/** Dark surface default. */
		SECONDARY,
		/** Red accent for destructive actions. */
		DANGER,
		/**
		 * Green accent for ready / completed actions.
		 */
		READY,
		/** Transparent until hovered. */
		GHOST,
		/** Draws nothing; only the click area remains. */
		INVISIBLE
	}

	public FlatButton(int x, int y, int width, int height, Component message, Runnable onPress) {
		// Without an explicit style the button is SECONDARY.
		this(x, y, width, height, message, onPress, Style.SECONDARY);
	}

	public FlatButton(int x, int y, int width, int height, Component message, Runnable onPress, Style style) {
		super(x, y, width, height, message);

		this.onPress = onPress;
		this.style = style;
	}

	public void setStyle(Style style) {
		this.style = style;
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// Hover needs the button active, so a disabled button eases back to its plain look even
		// under the pointer.
		boolean hovered = this.isHoveredOrFocused() && this.active;
		float target = hovered ? 1f : 0f;
		// Same easing as the dropdown: a step of partialTick × 0.5, capped at 1.
		this.hoverAmount += (target - this.hoverAmount) * Math.min(1f, partialTick * 0.5f);

		// The hover fraction is already updated at this point, so switching away from INVISIBLE
		// resumes from its current value.
		if (this.style == Style.INVISIBLE) {
			// No chrome and no text; the button only takes clicks.
			return;
		}

		int fill = this.baseFill();

		int hoverFill = this.hoverFill();
		int background = Theme.mix(fill, hoverFill, this.hoverAmount);
		int border = Theme.mix(0xFF555659, this.borderHover(), this.hoverAmount);

		// A disabled button drops the hover mix: its base fill fades to 0.4 and its border to 0.5.
		if (!this.active) {
			background = Theme.fade(fill, 0.4f);
			border = Theme.fade(0xFF555659, 0.5f);
		}

		Theme.roundedRect(graphics, this.getX(), this.getY(), this.getWidth(), this.getHeight(), background);
		Theme.roundedOutline(graphics, this.getX(), this.getY(), this.getWidth(), this.getHeight(), border);

		// A 1px top highlight row, inset 2px from the sides; it is dimmer on a disabled button.
		if (this.style != Style.GHOST) {
			Theme.fill(graphics, this.getX() + 2, this.getY() + 1, this.getX() + this.getWidth() - 2, this.getY() + 2,
					Theme.fade(0x18FFFFFF, this.active ? 1f : 0.4f));
		}

		int textColor = this.active ? this.textColor() : 0xFF6E6E6E;

		// Subtracting 8 and halving centres the 8px text line; for example, a height of 20 gives a
		// 6px offset.
		graphics.centeredText(Minecraft.getInstance().font, this.getMessage(), this.getX() + this.getWidth() / 2,
				this.getY() + (this.getHeight() - 8) / 2, textColor);
	}

	private int baseFill() {
		return switch (this.style) {
			case PRIMARY -> Theme.withAlpha(0xFF5AA9F0, 0xCC);
			case SECONDARY -> 0xFF2B2D31;
			case DANGER -> Theme.withAlpha(0xFFE0523C, 0x99);
			case READY -> Theme.withAlpha(0xFF5FD35F, 0xCC);
			case GHOST, INVISIBLE -> 0x00000000;
		};
	}

	private int hoverFill() {
		return switch (this.style) {
			case PRIMARY -> Theme.withAlpha(0xFF5AA9F0, 0xFF);
			case SECONDARY -> Theme.mix(0xFF2B2D31, 0xFF3A4152, 1f);
			case DANGER -> Theme.withAlpha(0xFFE0523C, 0xDD);
			case READY -> Theme.withAlpha(0xFF5FD35F, 0xFF);
			// Ghost hover is white at a low alpha, a faint lift over whatever is behind.
			case GHOST -> Theme.withAlpha(0xFFFFFFFF, 0x1A);
			case INVISIBLE -> 0x00000000;
		};
	}

	private int borderHover() {
		return switch (this.style) {
			case PRIMARY -> Theme.withAlpha(0xFF5AA9F0, 0xFF);
			case DANGER -> Theme.withAlpha(0xFFE0523C, 0xFF);
			case READY -> Theme.withAlpha(0xFF5FD35F, 0xFF);
			// Styles without an accent get a light grey hover border.
			case SECONDARY, GHOST, INVISIBLE -> 0xFF77777A;
		};
	}

	private int textColor() {
		return switch (this.style) {
			case PRIMARY, DANGER, READY -> 0xFFFFFFFF;
			case SECONDARY, GHOST, INVISIBLE -> 0xFFF2F2F2;
		};
	}

	@Override
	public void onClick(MouseButtonEvent event, boolean doubleClick) {
		// A disabled button ignores clicks completely, with no sound.
		if (!this.active || this.onPress == null) {
			return;
		}

		this.playButtonClickSound(Minecraft.getInstance().getSoundManager());
		this.onPress.run();
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output) {
		this.defaultButtonNarrationText(output);
	}
}
