/*
 * Draws a framed clip: a dark rounded box with a coloured outline holding either a media clip or a
 * looping frame from a built-in keyframe sheet. It keeps no state, and all timing comes from the
 * `intoMs` the caller passes. The `widthAt` and `heightAt` methods return the same box size that
 * `draw` paints, so a layout can reserve the space first.
 */
package com.cyrilix.speedrun.client.ui;

import com.cyrilix.speedrun.media.MediaClips;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Animates a keyframe sheet as a placeholder clip, or plays a media clip when one is available.
 *
 * <p>The sheet lays {@link #SHEET_FRAMES} keyframes out in one horizontal strip (84px tall); the first {@link #FRAMES} of them loop on a fixed {@link #FRAME_MS} clock, blitting just the current frame.</p>
 */
public final class EndgameClip {

	private static final Identifier SHEET = Identifier.fromNamespaceAndPath("cyrilix_speedrun",
			"textures/gui/endgame_default.png");

	/** Edge length of one square keyframe, and its height in the strip. */
	public static final int FRAME = 84;
	/** How many keyframes the sheet holds. */
	private static final int SHEET_FRAMES = 21;
	/** How many of those play in the loop. */
	private static final int FRAMES = 16;
	/** Time per frame: 16 frames at 100ms = a 1.6s loop. */
	private static final int FRAME_MS = 100;

	/**
	 * Full strip width, 84 × 21 = 1764px, used as the texture width for UV mapping.
	 */
	private static final int SHEET_W = FRAME * SHEET_FRAMES;

	/** The art's bounds within each 84px cell. */
	private static final int CONTENT_X = 1;
	private static final int CONTENT_Y = 6;
	private static final int CONTENT_W = 78;
	/**
	 * Only this 78×77 region at (1, 6) of each cell is copied, so the cell's margins are never
	 * shown.
	 */
	private static final int CONTENT_H = 77;

	/** Padding between the frame and the art. */
	public static final int FRAME_PAD = 4;

	private EndgameClip() {

	}

	/** The on-screen width of the clip (art plus its padding). */
	public static int widthAt(int scale) {
		// A scale below 1 is treated as 1. For example, scale 2 gives 78 × 2 + 8 = 164.
		return CONTENT_W * Math.max(1, scale) + FRAME_PAD * 2;
	}

	/** The on-screen height of the clip (art plus its padding). */
	public static int heightAt(int scale) {
		// For example, scale 2 gives 77 × 2 + 8 = 162.
		return CONTENT_H * Math.max(1, scale) + FRAME_PAD * 2;
	}

	/**
	 * Draws a framed box tinted by `frameColor` and, inside it, the `media` clip looped at `intoMs`; when the clip has no length or cannot be drawn, the placeholder sheet frame for `intoMs` is drawn instead.
	 */
	public static void draw(GuiGraphicsExtractor graphics, int x, int y, int scale, long intoMs, int frameColor,
	                        String media) {
		int factor = Math.max(1, scale);
		int drawW = CONTENT_W * factor;
		int drawH = CONTENT_H * factor;

		Theme.roundedBox(graphics, x, y, EndgameClip.widthAt(factor), EndgameClip.heightAt(factor), 2, 0xFF090B10);
		Theme.roundedBoxOutline(graphics, x, y, EndgameClip.widthAt(factor), EndgameClip.heightAt(factor), 2, frameColor);

		// Negative times are treated as the start of the loop.
		long since = Math.max(0, intoMs);
		int length = MediaClips.lengthMs(media);
		// The length > 0 test avoids a modulo by zero. The remainder loops the clip, and a false
		// return from `MediaClips.draw` falls through to the placeholder.
		if (length > 0 && MediaClips.draw(graphics, media, x + FRAME_PAD, y + FRAME_PAD, drawW, drawH, since % length,
				0xFFFFFFFF)) {
			return;
		}

		// For example, intoMs 2350 gives 23 frames, and 23 mod 16 = 7. The sheet's last five
		// frames (16..20) are never shown.
		int index = (int) ((since / FRAME_MS) % FRAMES);

		// Placeholder: the current frame's art region, scaled to the draw size.
		graphics.blit(RenderPipelines.GUI_TEXTURED, EndgameClip.SHEET,
				x + FRAME_PAD, y + FRAME_PAD, index * FRAME + CONTENT_X, CONTENT_Y,
				drawW, drawH, EndgameClip.CONTENT_W, EndgameClip.CONTENT_H,
				EndgameClip.SHEET_W, FRAME, 0xFFFFFFFF);
	}
}
