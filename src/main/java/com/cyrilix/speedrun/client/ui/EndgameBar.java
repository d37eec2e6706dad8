/*
 * Draws the End-stage progress bar for an animation progress the caller supplies, usually running
 * 0 to 1. An instance is immutable; the same bar is drawn every frame with a new progress. The
 * `draw` method works in a fixed order: it picks the fill through `fillAt`, chooses the before or
 * after caps, chooses the fill colour, picks one shared text scale for both caps and draws them at
 * the row ends. It then draws the track between the caps, shifted by a clock-driven jitter.
 */
package com.cyrilix.speedrun.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The End-stage progress bar: a rounded track flanked by two end caps. Each cap is a rank emblem, a level label or plain text.
 *
 * <p>With a non-zero {@link #crossing} the fill runs to one edge, the caps swap to their "after" pair, and the fill continues from the opposite edge to its target.</p>
 */
public final class EndgameBar {

	/** Overall height; the caller owns placement. */
	public static final int HEIGHT = 32;

	/**
	 * Width reserved for a rank cap; it is also passed as the emblem's draw size.
	 */
	private static final int EMBLEM = 30;
	/** Preferred text scale for the end caps; falls back to 1x when the row is too narrow, see {@link #capScale}. */
	private static final float CAP_SCALE = 1.5f;
	/** Minimum free width for the track at full cap scale; below it the caps fall back to 1x. */
	private static final int TRACK_LEAST = 48;
	/** The track height (the bar is vertically centred in the row). */
	private static final int TRACK = 12;
	/**
	 * A radius of half the height (6px) makes the track a full capsule.
	 */
	private static final int TRACK_RADIUS = TRACK / 2;

	/**
	 * Gap between each cap and the track. Three gaps (24px) is also the track's minimum width.
	 */
	private static final int CAP_GAP = 8;

	/**
	 * Length of one jitter step, measured on the wall clock rather than on progress.
	 */
	private static final long SHAKE_MS = 90;
	/** The track shakes while the progress is within this window. */
	private static final float SHAKE_FROM = 0.20f;
	private static final float SHAKE_TO = 0.70f;

	/** One end of the bar. */
	public record Cap(String rankId, boolean placed, Integer level, String text) {

		public static Cap rank(String rankId, boolean placed) {
			return new Cap(rankId, placed, null, null);
		}

		public static Cap level(int level) {
			return new Cap(null, false, level, null);
		}

		/** Plain text in the cap slot (e.g. "Top 50"); null becomes empty. */
		public static Cap text(String text) {
			return new Cap(null, false, null, text == null ? "" : text);
		}

		/** A leaderboard milestone cap: the rank emblem when the place has a rank title, "Top N" text otherwise. */
		public static Cap milestone(int place) {
			String title = Ranks.titleAtPlace(place);

			return title == null ? text("Top " + place) : rank(title, true);
		}
	}

	private final Cap leftBefore;
	private final Cap rightBefore;
	private final Cap leftAfter;
	private final Cap rightAfter;
	private final float from;
	private final float to;

	/**
	 * The crossover direction: `0` no cap change, positive the fill runs up to the right edge and restarts from the left, negative the reverse. The caps swap halfway through.
	 */
	private final int crossing;

	/**
	 * The fill colour when the bar is not moving and the left cap is not a level.
	 */
	private final int restColor;

	/** True when the bar animates between two values; a still bar ignores the progress. */
	private final boolean moves;

	public EndgameBar(Cap leftBefore, Cap rightBefore, Cap leftAfter, Cap rightAfter, float from, float to, int crossing, int restColor, boolean moves) {
		this.leftBefore = leftBefore;
		this.rightBefore = rightBefore;
		// A null after-cap falls back to the matching before-cap, so a crossing can keep one side
		// unchanged.
		this.leftAfter = leftAfter == null ? leftBefore : leftAfter;
		this.rightAfter = rightAfter == null ? rightBefore : rightAfter;
		// Both ends are clamped into 0..1; for example, 1.3 becomes 1.
		this.from = clamp(from);
		this.to = clamp(to);
		this.crossing = crossing;
		this.restColor = restColor;
		this.moves = moves;
	}

	/**
	 * A moving bar with no cap change: the caps are the same both sides of the animation.
	 */
	public static EndgameBar of(Cap left, Cap right, float from, float to, int restColor) {
		return new EndgameBar(left, right, left, right, from, to, 0, restColor, true);
	}

	/**
	 * A bar that holds still at `at`, caps as given.
	 */
	public static EndgameBar still(Cap left, Cap right, float at, int restColor) {
		return new EndgameBar(left, right, left, right, at, at, 0, restColor, false);
	}

	/** The crossover direction: `0` no cap change, positive upward, negative downward. */
	public int crossing() {
		return this.crossing;
	}

	/** Whether the fill moves toward the right. */
	public boolean rises() {
		// A positive crossing always rises and a negative one never does. Without a crossing the
		// bar rises only when `to` exceeds `from`, so equal values count as not rising.
		return this.crossing > 0 || this.crossing == 0 && this.to > this.from;
	}

	/** Linear fill; with a crossing, the first half runs to the edge and the second half from the opposite edge to the target. */
	private float fillAt(float progress) {
		if (!this.moves) {
			// A still bar was built with `from` equal to `to`, so this is its fixed level.
			return this.from;
		}
		if (this.crossing == 0) {
			// For example, from 0.2 to 0.8 at progress 0.5 gives 0.5.
			return this.from + (this.to - this.from) * progress;
		}

		float edge = this.crossing > 0 ? 1f : 0f;
		float start = this.crossing > 0 ? 0f : 1f;

		// Example with a positive crossing from 0.6 to 0.3: progress 0.25 gives 0.6 + 0.4 × 0.5 =
		// 0.8. Progress 0.75 restarts at 0 and gives 0 + 0.3 × 0.5 = 0.15. The progress is not
		// clamped here; only the track clamps the fill.
		return progress < 0.5f
				? this.from + (edge - this.from) * (progress / 0.5f)
				: start + (this.to - start) * ((progress - 0.5f) / 0.5f);
	}

	/** Whether the "after" caps show: from halfway through a crossing, always for a still bar or one without a cap change. */
	private boolean showsAfter(float progress) {
		return !this.moves || this.crossing == 0 || progress >= 0.5f;
	}

	private boolean moving(float progress) {
		// This is false once progress reaches 1, or when both ends are equal. In either case the
		// green/red colour, the leading glow and the shake all stop.
		return this.moves && progress < 1f && this.from != this.to;
	}

	public void draw(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, float progress) {
		float fill = this.fillAt(progress);
		boolean moving = this.moving(progress);
		// The jitter moves only the track; the caps stay put.
		int jitter = this.shake(moving, progress);

		boolean after = this.showsAfter(progress);

		Cap left = after ? this.leftAfter : this.leftBefore;
		Cap right = after ? this.rightAfter : this.rightBefore;

		// Colour order: the left cap's level colour wins. Otherwise a moving bar is green while
		// rising and red while falling. A bar at rest uses `restColor`.
		int colour = left.level() != null
				? Levels.colorOf(left.level())
				: moving ? (this.rises() ? 0xFF5FD35F : 0xFFE0523C) : this.restColor;
		// Both caps are measured together so they always share one scale.
		float capScale = capScale(font, left, right, width);

		int leftW = capWidth(font, left, capScale);
		int rightW = capWidth(font, right, capScale);

		this.cap(graphics, font, left, x, y, leftW, 0xFFF2F2F2, capScale);
		this.cap(graphics, font, right, x + width - rightW, y, rightW, 0xFFF2F2F2, capScale);

		int trackX = x + leftW + CAP_GAP;
		// The track fills the space between the caps but never drops below 24px.
		int trackW = Math.max(CAP_GAP * 3, width - leftW - rightW - CAP_GAP * 2);

		// The 12px track sits (32 − 12) / 2 = 10px below the row top, plus the jitter.
		this.track(graphics, trackX, y + (HEIGHT - TRACK) / 2 + jitter, trackW, fill, colour, moving);
	}

	private static int capWidth(Font font, Cap cap, float scale) {
		// A rank emblem is always 30px wide whatever the scale; only level and text caps grow.
		return cap.rankId() != null ? EMBLEM : BigText.widthAt(font, Component.literal(labelOf(cap)), scale);
	}

	/** Upscales the caps while the row still fits a usable track; on a cramped row they stay at 1x. */
	private static float capScale(Font font, Cap left, Cap right, int width) {
		// For example, two emblem caps on a 200px row take 30 + 30 + 16 = 76px. That leaves 124px,
		// which is at least 48, so the caps draw at 1.5x.
		int taken = capWidth(font, left, CAP_SCALE) + capWidth(font, right, CAP_SCALE) + CAP_GAP * 2;

		return width - taken >= TRACK_LEAST ? CAP_SCALE : 1f;
	}

	private static String labelOf(Cap cap) {
		if (cap.level() != null) {
			// For example, level 5 reads "Lvl 5".
			return "Lvl " + cap.level();
		}

		return cap.text() == null ? "" : cap.text();
	}

	private void cap(GuiGraphicsExtractor graphics, Font font, Cap cap, int x, int y, int width, int colour, float scale) {
		if (cap.rankId() != null) {
			// The emblem is centred in its slot, horizontally and vertically in the row.
			RankEmblem.drawAt(graphics, x + width / 2, y + HEIGHT / 2, cap.rankId(), cap.placed(), EMBLEM);

			return;
		}

		// Levels and text are drawn as scaled labels, vertically centred in the row.
		Component line = Component.literal(labelOf(cap));
		// A level cap ignores the passed colour and uses its level colour, matching a
		// level-coloured fill.
		int ink = cap.level() != null ? Levels.colorOf(cap.level()) : colour;

		BigText.drawAt(graphics, font, line, x, y + (HEIGHT - BigText.heightAt(scale)) / 2, ink, scale, 0);
	}

	private void track(GuiGraphicsExtractor graphics, int x, int y, int width, float fill, int color, boolean moving) {
		Theme.roundedBox(graphics, x, y, width, TRACK, TRACK_RADIUS, 0x66000000);

		// The fill sits 1px inside the track on each side, so it spans width − 2.
		int span = width - 2;
		// For example, a 100px track gives a span of 98; fill 0.5 becomes 49px.
		int filled = Math.round(Math.max(0f, Math.min(1f, fill)) * span);

		// A fill of one pixel or less leaves only the empty track drawn.
		if (filled <= 1) {
			return;
		}

		// Solid fill capsule.
		Theme.roundedBox(graphics, x + 1, y + 1, filled, TRACK - 2, TRACK_RADIUS - 1, color);

		// A translucent highlight along the top of the filled part.
		Theme.roundedBox(graphics, x + 1, y + 1, filled, Math.max(1, (TRACK - 2) / 3), TRACK_RADIUS - 1,
				Theme.withAlpha(Theme.mix(color, 0xFFFFFFFF, 0.30f), 0x78));

		// The bright leading edge shows only while the bar moves and is not yet full.
		if (moving && filled < span) {
			int lead = x + 1 + filled;
			Theme.fill(graphics, lead - 1, y + 1, lead, y + TRACK - 1, Theme.withAlpha(0xFFFFFFFF, 0xE6));

			// The trail fades behind the edge: i = 1 gets alpha 129 and i = 6 gets alpha 21.
			for (int i = 1; i <= 6; i++) {
				Theme.fill(graphics, lead - 1 - i, y + 1, lead - i, y + TRACK - 1,
						Theme.withAlpha(0xFFFFFFFF, Math.round(150 * (1f - i / 7f))));
			}
		}
	}

	/** A one-pixel vertical jitter while moving inside {@link #SHAKE_FROM} .. {@link #SHAKE_TO}, most frequent in the middle of that window; {@code 0} otherwise. */
	private int shake(boolean moving, float progress) {
		if (!moving || progress < SHAKE_FROM || progress > SHAKE_TO) {
			return 0;
		}

		float span = Math.max(0.001f, SHAKE_TO - SHAKE_FROM);
		float inside = (progress - SHAKE_FROM) / span;
		// Density runs from 1 at the window edges to 3 at its centre. Example: progress 0.45 gives
		// inside 0.5, so density is 1 + 2 = 3.
		int density = 1 + Math.round(2 * (1f - Math.abs(inside - 0.5f) * 2f));

		// Out of every 7 clock steps, the first `density` steps jitter. Step parity then picks up
		// (−1) or down (+1).
		long step = System.currentTimeMillis() / SHAKE_MS;
		if (step % 7L >= density) {
			return 0;
		}
		return (step & 1L) == 0L ? -1 : 1;
	}

	private static float clamp(float value) {
		return Math.max(0f, Math.min(1f, value));
	}
}
