/*
 * Draws the speedrun HUD in the top-left corner. During a run it shows the target item, the clock,
 * the carry-on state, the tier and mode, the times still to beat, the race standings and the gap
 * to the leading rival. While a replay plays, or while spectating, it draws a single shared watch
 * card instead. Each render call first measures the panel height with measureHeight and only then
 * draws the rows top to bottom, each draw helper taking a y and returning the next one. That means
 * every layout change must be made in both places. The static countdown and carry-on fields hold
 * cue state between calls, and tickTowardTheRecord and tickCarryOn advance it once per render.
 */
package com.cyrilix.speedrun.client.hud;

import com.cyrilix.speedrun.client.ClientState;
import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.ResultsPrompt;
import com.cyrilix.speedrun.client.Spectating;
import com.cyrilix.speedrun.client.CyrilixSpeedrunClient;
import com.cyrilix.speedrun.client.replay.ReplayPlayback;
import com.cyrilix.speedrun.client.replay.SpectateEyes;
import com.cyrilix.speedrun.client.ui.Marquee;
import com.cyrilix.speedrun.client.ui.NameLabel;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.client.ui.UiScale;
import com.cyrilix.speedrun.client.ui.Wordmark;
import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.game.ItemTiers;
import com.cyrilix.speedrun.game.PersonalBests;
import com.cyrilix.speedrun.game.Practice;
import com.cyrilix.speedrun.game.RunMode;
import com.cyrilix.speedrun.game.Target;
import com.cyrilix.speedrun.game.Time;
import com.cyrilix.speedrun.p2p.CollectionBook;
import com.cyrilix.speedrun.p2p.RankedApi;
import com.cyrilix.speedrun.p2p.Standings;
import com.cyrilix.speedrun.replay.ReplayMatch;
import com.cyrilix.speedrun.session.Racer;
import com.cyrilix.speedrun.session.Session;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix3x2fStack;

/**
 * The run HUD, drawn top-left during a run: the target item, the elapsed
 * clock, the carry-on state, the difficulty + mode tag, the records to beat
 * and - in a race - the standings. While spectating or watching a replay it
 * draws the watch card instead.
 */
public final class RunHud {
	/**
	 * Gap between the screen corner and the panel; PADDING is the inset from the panel edge to its
	 * content, so the usable inner width is PANEL_WIDTH - 2 * PADDING = 194.
	 */
	private static final int MARGIN = 6;
	private static final int PADDING = 10;

	// The item icon's natural size and the size it is drawn at in the target tile.
	private static final int ITEM_SIZE = 16;
	/**
	 * The icon is scaled by ITEM_DRAWN / ITEM_SIZE = 24 / 16 = 1.5, which fills a 30 px tile with
	 * 3 px left on each side.
	 */
	private static final int ITEM_DRAWN = 24;
	/**
	 * Shared by the run panel and the watch card; every right-aligned element is placed from x +
	 * PANEL_WIDTH - PADDING.
	 */
	private static final int PANEL_WIDTH = 214;

	/**
	 * Only static entry points; never instantiated.
	 */
	private RunHud() {
	}

	/**
	 * Checks run in a fixed order. A replay wins over spectating, and both return before the
	 * banners and cue ticks, so neither countdown nor carry-on state advances while watching.
	 */
	public static void render(GuiGraphicsExtractor graphics) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null) {
			return;
		}
		// The panels yield to the F3 debug overlay
		boolean debugOverlay = minecraft.debugEntries.isOverlayVisible();
		// A replay shows only its watch card
		if (ReplayPlayback.isActive()) {
			if (!debugOverlay) {
				// The debug overlay only hides the card; the early return below still skips all
				// run drawing.
				drawCard(graphics, minecraft.font, replayCard());
			}
			return;
		}
		if (Spectating.isActive()) {
			// The blinded phase blacks out the screen
			if (Spectating.blind()) {
				// An opaque black fill over the whole GUI area, drawn before the card so the card
				// stays readable on top of it.
				Theme.fill(graphics, 0, 0, graphics.guiWidth(), graphics.guiHeight(), 0xFF000000);
			}
			// The card waits until the spectated racer has been heard from; before that only the
			// blackout (if any) is drawn.
			if (Spectating.heard() && !debugOverlay) {
				drawCard(graphics, minecraft.font, watchCard());
			}
			return;
		}
		// The banners show whenever they have something to say, run or not
		drawLoadingBanner(graphics, minecraft);
		drawSpectatingBanner(graphics, minecraft);
		// Both ticks run before the running and debug checks. This lets them reset their state
		// once the run or carry-on ends, and lets cues keep sounding while F3 hides the panel.
		tickTowardTheRecord();
		tickCarryOn();
		if (!ClientState.isRunning() || debugOverlay) {
			return;
		}

		OpponentHud.render(graphics, minecraft.font);
		// The background must be drawn before the rows, so the height is computed up front by a
		// separate pass that repeats each row's arithmetic.
		int height = measureHeight();
		// Always fully opaque here, so every Theme.fade call passes its color through at full
		// alpha.
		float alpha = 1.0f;
		int accent = ClientState.difficulty().color();
		Theme.roundedRect(graphics, MARGIN, MARGIN, PANEL_WIDTH, height,
				Theme.fade(0xFF1E1F22, alpha));
		Theme.roundedOutline(graphics, MARGIN, MARGIN, PANEL_WIDTH, height,
				Theme.fade(0xFF555659, alpha));
		// Each draw step returns the y where the next one starts; skipped blocks return their
		// input unchanged.
		int y = MARGIN + PADDING;
		Font font = minecraft.font;
		y = drawTarget(graphics, font, MARGIN, y, alpha);
		y = drawClock(graphics, font, MARGIN, y, alpha);
		y = drawCarryOn(graphics, font, MARGIN, y, alpha);
		y = drawTier(graphics, font, MARGIN, y, alpha, accent);
		// The pace block: where you stand against the records - absent
		// entirely while the item is concealed
		y = drawPace(graphics, font, MARGIN, y, alpha);
		y = drawStandings(graphics, font, MARGIN, y, alpha);
		y = drawRivalGap(graphics, font, MARGIN, y, alpha);
		// The watermark lands at whatever y the last block left, which is why measureHeight adds
		// its 5 + Wordmark.height() last.
		drawWatermark(graphics, MARGIN, y, alpha);
	}

	/** A divider and the wordmark at the foot of a panel. */
	private static void drawWatermark(GuiGraphicsExtractor graphics, int x, int y, float alpha) {
		// Full inner width (194 px) starting at the content inset.
		Theme.divider(graphics, x + PADDING, y, PANEL_WIDTH - PADDING * 2);
		// Five pixels under the rule, the same 5 that measureHeight and drawCard budget.
		Wordmark.draw(graphics, x + PADDING, y + 5, alpha);
	}

	// --- The countdown to the next time to beat: once it is within
	// PRECISE_UNDER_CENTIS, a tick sounds every beat, twice as often once it
	// is within DOUBLE_UNDER_CENTIS.
	private static int lastBeat = -1;
	/// the time being counted down to
	private static int beatingToward;
	/// beats sounded in the current countdown, for alternating the note
	private static int beatsSounded;
	/// Within this, the beat doubles.
	private static final int DOUBLE_UNDER_CENTIS = 500;
	/// Within this, the countdown sounds and shows hundredths.
	private static final int PRECISE_UNDER_CENTIS = 1000;

	/// The highest carry-on cue already played (0 while not carrying on).
	private static int carryOnStage;

	/**
	 * Counts down to the soonest time still ahead. For a target of 6000 with 5280 elapsed,
	 * remaining is 720 and beat is (720 + 49) / 50 = 15. Because remaining is above 500 and 15 is
	 * odd, beat is bumped to 16, so above five seconds a tick sounds about once a second and below
	 * it every half second.
	 */
	private static void tickTowardTheRecord() {
		if (!ClientState.isRunning() || ItemRoll.isConcealing()) {
			silence();
			beatingToward = 0;
			return;
		}
		int elapsed = ClientState.elapsedCentis();
		int target = nextTargetCentis(elapsed);
		// the clock passed the time being counted down to
		if (beatingToward > 0 && target != beatingToward && elapsed >= beatingToward) {
			// the countdown was sounding when the time was missed
			if (lastBeat >= 0) {
				// The miss cue plays only if a beat had already sounded for that time, meaning it
				// was inside the last ten seconds.
				Cues.recordGone();
			}
			silence();
		}
		// Remembered so the next call can tell when the clock has passed it.
		beatingToward = target;
		if (target <= 0) {
			silence();
			return;
		}
		int remaining = target - elapsed;
		// Outside the last PRECISE_UNDER_CENTIS (ten seconds) nothing sounds, and any beat state
		// is cleared.
		if (remaining <= 0 || remaining > PRECISE_UNDER_CENTIS) {
			silence();
			return;
		}
		// one beat per half second
		int interval = 50;
		int beat = (remaining + interval - 1) / interval;
		// Above DOUBLE_UNDER_CENTIS only every other beat sounds
		if (remaining > DOUBLE_UNDER_CENTIS && beat % 2 != 0) {
			beat++;
		}
		// Many renders fall within one beat, so the tick sounds only when the beat number changes.
		if (beat == lastBeat) {
			return;
		}
		lastBeat = beat;
		// The remaining centis go to the cue, along with a note that alternates each beat.
		Cues.recordTick(remaining, nextNote());
	}

	/** Resets the countdown beat. */
	private static void silence() {
		// Clearing beatsSounded makes the next countdown start on the first note again.
		lastBeat = -1;
		beatsSounded = 0;
	}

	/** Alternates the two notes, one per beat. */
	private static boolean nextNote() {
		// Post-increment: the first call returns false (0 % 2), the second true, and so on.
		return beatsSounded++ % 2 == 1;
	}

	/**
	 * The soonest time to beat still ahead of the clock among the rows
	 * {@link #paceRows()} prints, or 0 when there is none.
	 */
	private static int nextTargetCentis(int elapsedCentis) {
		// Zero means none. Rows with target 0 ("first try", "any finish") and "missed" rows are
		// never strictly after elapsed, so they can never be chosen.
		int best = 0;
		for (PaceRow row : paceRows()) {
			int targetCentis = row.targetCentis();
			if (targetCentis > elapsedCentis && (best == 0 || targetCentis < best)) {
				best = targetCentis;
			}
		}
		return best;
	}

	/** The "to beat" block: one row per time to beat. */
	private static int drawPace(GuiGraphicsExtractor graphics, Font font, int x, int y, float alpha) {
		// Concealed: the whole block is skipped and y returned unchanged, matching measureHeight's
		// concealed branch.
		if (ItemRoll.isConcealing()) {
			return y;
		}
		List<PaceRow> rows = paceRows();
		if (rows.isEmpty()) {
			return y;
		}
		Theme.divider(graphics, x + PADDING, y, PANEL_WIDTH - PADDING * 2);
		graphics.text(font, Component.translatable("cyrilix.hud.to_beat"), x + PADDING, y + 5,
				Theme.fade(0xFF6E6E6E, alpha));
		// The header takes 18 px under the divider and the block ends 3 px after the last row.
		// That is 21 + rows * 11 in total, the same as measureHeight's 6 + 9 + 6 + rows *
		// PACE_ROW_H.
		int cursor = y + 18;
		for (PaceRow row : rows) {
			drawPaceRow(graphics, font, x, cursor, row, alpha);
			cursor += PACE_ROW_H;
		}
		return cursor + 3;
	}

	// --- To beat: how far off each time is. The note turns red within ten
	// seconds and amber within thirty.
	private record PaceRow(String label, int targetCentis, String note, int noteColor) {
	}

	/// Hundredths within PRECISE_UNDER_CENTIS, whole seconds beyond it.
	private static String countdown(int centis) {
		// For example, 850 centis shows hundredths, while 1500 centis is first converted to whole
		// seconds and then formatted.
		return centis <= PRECISE_UNDER_CENTIS ? Time.formatPrecise(centis) : Time.format(Time.toSeconds(centis));
	}

	/**
	 * The list is rebuilt on every call, and the row order is the order drawn. nextTargetCentis,
	 * measureHeight and drawPace all call it, so each sees the same rows for the same state.
	 */
	private static List<PaceRow> paceRows() {
		List<PaceRow> rows = new ArrayList<>();
		int elapsed = ClientState.elapsedCentis();
		String itemId = ClientState.targetId();
		RunMode mode = RunMode.current();
		Standings.adoptYourBest(mode, Session.isSetSeed(), itemId);
		// A negative value means no personal best; zero still counts as a best and gets a
		// countdown row.
		int myBestCentis = PersonalBests.bestCentisOf(PersonalBests.itemKey(mode, Session.isSetSeed(), itemId));

		// Practice: the practice best, then the best from the collection book
		if (Practice.isActive()) {
			// Without a practice best, the row has target 0, so no time is printed and it is never
			// counted down to.
			rows.add(myBestCentis >= 0 ? paceRow("Practice Best", myBestCentis, elapsed)
					: new PaceRow("Practice Best", 0, "first try", 0xFF6E6E6E));
			// The collection-book best is added only when positive; 0 means no entry or no best.
			int realBest = realBest(itemId);
			if (realBest > 0) {
				rows.add(paceRow("Your Best", realBest, elapsed));
			}
			return rows;
		}

		// Outside practice the first row is always Your Best, with or without a recorded time.
		rows.add(myBestCentis >= 0 ? paceRow("Your Best", myBestCentis, elapsed)
				: new PaceRow("Your Best", 0, "first try", 0xFF6E6E6E));

		// Unrecorded modes have no shared board: Your Best is the whole story
		if (!mode.isRecorded()) {
			return rows;
		}

		Standings.Answer boards = Standings.current();
		if (boards == null) {
			return rows; // no board answered yet: Your Best is all there is
		}

		// Set seed: the seed's record and its Top 100 cutoff
		if (Session.isSetSeed()) {
			// A null record means no record row; the cutoff row below is still considered on its
			// own.
			Integer seedFirst = Standings.bestCentis(boards.seed);
			if (seedFirst != null) {
				rows.add(paceRow("Seed Record", seedFirst, elapsed));
			}
			// Set-seed runs stop here and never show the item or band boards.
			addCutoff(rows, "Seed Top 100", boards.seed, elapsed);
			return rows;
		}

		// Otherwise: the item's record, its Top 100 cutoff and the cutoff of
		// your difficulty band
		Integer first = Standings.bestCentis(boards.item);
		// The same null rule as the seed record: no item record, no row.
		if (first != null) {
			rows.add(paceRow("Item Record", first, elapsed));
		}
		addCutoff(rows, "Item Top 100", boards.item, elapsed);
		// The band row's label comes from the run's difficulty, for example "Hard Top 100".
		addCutoff(rows, bandLabel(), boards.band, elapsed);

		return rows;
	}

	// The item's best time from the collection book, or 0 when there is none.
	private static int realBest(String itemId) {
		// A null id and an unknown id both end in 0.
		Target target = itemId == null ? null : ItemTiers.byId(itemId);
		if (target == null) {
			return 0;
		}
		RankedApi.Found found = CollectionBook.get(ItemTiers.ratingKey(target));
		// Either a missing book entry or a null best gives 0, which the caller treats as absent.
		return (found == null || found.best == null) ? 0 : found.best;
	}

	/// "Hard Top 100" - the label of the band's cutoff row.
	private static String bandLabel() {
		return ClientState.difficulty().displayName() + " Top 100";
	}

	/// A cutoff row for the board: "any finish" while the board has no
	/// cutoff, nothing when there is no board.
	private static void addCutoff(List<PaceRow> rows, String label, Standings.Board board, int elapsedCentis) {
		if (board == null) {
			return;
		}
		Integer cutoff = Standings.cutoffCentis(board);
		if (cutoff == null) {
			// Target 0 here means no time is drawn and the row is never counted down to; the note
			// is green.
			rows.add(new PaceRow(label, 0, "any finish", 0xFF5FD35F));
			return;
		}
		rows.add(paceRow(label, cutoff, elapsedCentis));
	}

	/**
	 * A negative remaining gives "missed". Otherwise the color is red at 1000 centis or less,
	 * amber at 3000 or less, and green beyond. Target 9000 with 4500 elapsed leaves 4500, green;
	 * with 6500 elapsed it leaves 2500, amber. Exactly 0 remaining still reads "left", in red.
	 */
	private static PaceRow paceRow(String label, int targetCentis, int elapsedCentis) {
		int remaining = targetCentis - elapsedCentis;
		if (remaining < 0) {
			return new PaceRow(label, targetCentis, "missed", 0xFFE0523C);
		}
		int color = remaining <= PRECISE_UNDER_CENTIS ? 0xFFE0523C
				: remaining <= 3000 ? 0xFFE8C34A : 0xFF5FD35F;
		return new PaceRow(label, targetCentis, countdown(remaining) + " left", color);
	}

	/// label … time … note, one row: the note right-aligned in its urgency
	/// color, the time before it. The label gives up room first, never the
	/// numbers.
	private static void drawPaceRow(GuiGraphicsExtractor graphics, Font font, int x, int y, PaceRow row, float alpha) {
		// Laid out from the right: the note first, then the time before it, then the label in
		// whatever width is left.
		int gap = 6;
		String note = row.note();
		int noteW = font.width(note);
		graphics.text(font, Component.literal(note), x + PANEL_WIDTH - PADDING - noteW, y, Theme.fade(row.noteColor(), alpha));
		int rightUsed = noteW;
		// The time to beat, where the row has one
		String timeText = row.targetCentis() > 0 ? Time.formatPrecise(row.targetCentis()) : "";
		if (!timeText.isEmpty()) {
			int tw = font.width(timeText);
			graphics.text(font, Component.literal(timeText),
					x + PANEL_WIDTH - PADDING - rightUsed - gap - tw, y, Theme.fade(0xFFAAAAAA, alpha));
			rightUsed += gap + tw;
		}
		// The label width is the inner width minus the right side minus the gap. With a 40 px note
		// and a 50 px time, rightUsed is 96 and the label gets 194 - 96 - 6 = 92 px, scrolling if
		// its text is longer.
		Marquee.drawLeft(graphics, font, row.label(), x + PADDING, y,
				PANEL_WIDTH - PADDING * 2 - rightUsed - gap, Theme.fade(0xFF6E6E6E, alpha));
	}

	/**
	 * The time left to beat the fastest finished rival, or "Lead lost" once
	 * the clock passed it. Amber while more than ten seconds are left, red
	 * otherwise.
	 */
	private static int drawRivalGap(GuiGraphicsExtractor graphics, Font font, int x, int y, float alpha) {
		// No other finished racer means no line, matching measureHeight's leadingCentis() > 0
		// check.
		int leadingCentis = leadingCentis();
		if (leadingCentis <= 0) {
			return y;
		}
		// A gap of exactly 0 already counts as lost.
		int gap = leadingCentis - ClientState.elapsedCentis();
		String text = gap > 0 ? countdown(gap) + " to lead" : "Lead lost";
		// Amber above ten seconds left; red at ten or under, including after the lead is lost.
		int color = gap > PRECISE_UNDER_CENTIS ? 0xFFE8C34A : 0xFFE0523C;
		graphics.text(font, Component.literal(text), x + PADDING, y, Theme.fade(color, alpha));
		return y + PACE_ROW_H;
	}

	/** The lowest finish time in centis among the other finished racers, or 0 (none). */
	private static int leadingCentis() {
		// Zero means none. The local racer is skipped by name, so only rivals count.
		int best = 0;
		for (Racer racer : Session.racers()) {
			if (racer.status != Racer.Status.FINISHED || racer.name.equals(Session.localName())) {
				continue;
			}
			// A finish with no centis falls back to its whole seconds converted to centis.
			int centis = racer.centis > 0 ? racer.centis : Time.toCentis(racer.seconds);
			if (best == 0 || centis < best) {
				best = centis;
			}
		}
		return best;
	}

	/// The names still loading and, when there is one, the give-up clock,
	/// centered at the top of the screen.
	private static void drawLoadingBanner(GuiGraphicsExtractor graphics, Minecraft minecraft) {
		// Drawn whenever any racer is still loading, run or not, but not while spectating or in a
		// replay, since render returns before this.
		List<String> loading = Session.stillLoading();
		if (loading.isEmpty()) {
			return;
		}
		Font font = minecraft.font;
		Component title = Component.translatable("cyrilix.hud.waiting_to_load");
		Component names = Component.literal(String.join(", ", loading));
		// A negative value means no give-up clock, which drops the third line.
		int remaining = Session.startWaitSecondsLeft();
		Component giveUp = remaining < 0 ? Component.empty()
				: Component.translatable("cyrilix.hud.giving_up_in", Time.format(remaining));
		int width = Math.max(Math.max(font.width(title), font.width(names)), font.width(giveUp)) + 24;
		// Three lines need 41 px and two need 30; the extra 11 is the third text line.
		int height = remaining < 0 ? 30 : 41;
		// Centered on the GUI width; the width is the widest of the three lines plus 12 px on each
		// side.
		int x = (UiScale.guiWidth(graphics) - width) / 2;
		int y = 16;
		Theme.roundedRect(graphics, x, y, width, height, 0xFF1E1F22);
		Theme.roundedOutline(graphics, x, y, width, height, 0xFF555659);
		graphics.centeredText(font, title, x + width / 2, y + 7, 0xFFF2F2F2);
		graphics.centeredText(font, names, x + width / 2, y + 18, 0xFFAAAAAA);
		if (remaining >= 0) {
			graphics.centeredText(font, giveUp, x + width / 2, y + 29, 0xFF6E6E6E);
		}
	}

	/** The spectating banner, shown while the results prompt is parked. */
	private static void drawSpectatingBanner(GuiGraphicsExtractor graphics, Minecraft minecraft) {
		// Shown only while the results prompt is parked, independent of whether a run is active.
		if (!ResultsPrompt.isParked()) {
			return;
		}
		Font font = minecraft.font;
		Component title = Component.translatable("cyrilix.hud.spectating");
		// The binding's own name, so a rebound key reads right
		Component hint = Component.translatable("cyrilix.hud.spectating_hint", CyrilixSpeedrunClient.OPEN_SCREEN.getTranslatedKeyMessage());
		int width = Math.max(font.width(title), font.width(hint)) + 24;
		int height = 30;
		int x = (UiScale.guiWidth(graphics) - width) / 2;
		int y = 16;
		Theme.roundedRect(graphics, x, y, width, height, 0xFF1E1F22);
		Theme.roundedOutline(graphics, x, y, width, height, 0xFF555659);
		graphics.centeredText(font, title, x + width / 2, y + 7, 0xFFF2F2F2);
		graphics.centeredText(font, hint, x + width / 2, y + 18, 0xFF6E6E6E);
	}

	/** The target tile and name - a question mark while the roll conceals the item. */
	private static int drawTarget(GuiGraphicsExtractor graphics, Font font, int x, int y, float alpha) {
		// Takes 37 px: a 30 px tile plus 7 below it, the same as measureHeight's "30 + 7".
		boolean rolling = ItemRoll.isConcealing();
		int box = 30;
		Theme.roundedRect(graphics, x + PADDING, y, box, box, Theme.fade(0xFF111214, alpha));
		Theme.roundedOutline(graphics, x + PADDING, y, box, box, Theme.fade(0xFF555659, alpha));
		if (rolling) {
			graphics.centeredText(font, Component.literal("?"),
					x + PADDING + box / 2, y + box / 2 - 4, Theme.fade(0xFF6E6E6E, alpha));
		} else {
			// Scale about the icon's top-left so the item stays centered in
			// its tile
			float s = ITEM_DRAWN / (float) ITEM_SIZE;
			Matrix3x2fStack pose = graphics.pose();
			pose.pushMatrix();
			// Offsets the icon by (30 - 24) / 2 = 3 px on each axis before scaling, so the scaled
			// item is centered in the tile.
			pose.translate(x + PADDING + (box - ITEM_DRAWN) / 2f, y + (box - ITEM_DRAWN) / 2f);
			pose.scale(s, s);
			graphics.item(ClientState.target(), 0, 0);
			pose.popMatrix();
		}
		int textX = x + PADDING + box + 8;
		int textW = PANEL_WIDTH - PADDING * 2 - box - 8;
		// Vertically centered against the tile
		int nameY = y + (box - font.lineHeight) / 2;
		// The name scrolls when it outgrows the room
		Marquee.drawLeft(graphics, font, rolling ? "???" : ClientState.targetName().getString(), textX, nameY, textW,
				Theme.fade(rolling ? 0xFF6E6E6E : 0xFFF2F2F2, alpha));
		// Returns y + 37, which measureHeight must keep in step with.
		return y + box + 7;
	}

	/** The elapsed clock, drawn large. */
	private static int drawClock(GuiGraphicsExtractor graphics, Font font, int x, int y, float alpha) {
		// The clock is drawn at CLOCK_SCALE inside a pushed pose, so its real width is the font
		// width times that scale, rounded.
		String clock = Time.formatPrecise(ClientState.elapsedCentis());
		float s = CLOCK_SCALE;
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		pose.translate(x + PADDING, y);
		pose.scale(s, s);
		graphics.text(font, Component.literal(clock), 0, 0, Theme.fade(0xFFF2F2F2, alpha));
		pose.popMatrix();
		int clockW = Math.round(font.width(clock) * s);
		graphics.text(font, Component.literal("elapsed"),
				x + PADDING + clockW + 6, y + CLOCK_H - font.lineHeight, Theme.fade(0xFF6E6E6E, alpha));
		// Returns y + CLOCK_H + 3, matching measureHeight's clock term.
		return y + CLOCK_H + 3;
	}

	/// Carry-on block sizing.
	private static final int BAR_HEIGHT = 4;
	/**
	 * The carry-on block starts this many pixels higher, inside the gap the clock left below
	 * itself; carryOnHeight subtracts the same amount.
	 */
	private static final int CARRY_ON_LIFT = 3;

	/**
	 * Carrying on alone: the time left, the share still on offer and a bar
	 * draining with it - green, amber at a quarter, red when nothing is left.
	 */
	private static int drawCarryOn(GuiGraphicsExtractor graphics, Font font, int x, int y, float alpha) {
		// Not carrying on: nothing drawn and y returned unchanged; carryOnHeight returns 0 in the
		// same case.
		if (!Session.isCarryingOn()) {
			return y;
		}
		float fraction = Session.carryOnShare();
		// Floor of the share: 0.254 gives 25, which is amber, and 0.009 gives 0, which counts as
		// gone and is red.
		int percent = (int) Math.floor(fraction * 100f);
		boolean gone = percent <= 0;
		int color = gone ? 0xFFE0523C : percent <= 25 ? 0xFFE8C34A : 0xFF5FD35F;
		int inner = PANEL_WIDTH - PADDING * 2;
		y -= CARRY_ON_LIFT;

		graphics.text(font, Component.translatable("cyrilix.hud.alone"), x + PADDING, y, Theme.fade(0xFF6E6E6E, alpha));
		y += font.lineHeight + 1;
		long millis = Session.carryOnMillisLeft();
		// Milliseconds are rounded up to whole seconds: 1001 ms shows 2 s, and only exactly 0 ms
		// shows 0.
		String timeLeft = Time.format((int) ((millis + 999) / 1000));
		graphics.text(font, Component.translatable("cyrilix.hud.alone.left", timeLeft), x + PADDING, y, Theme.fade(0xFFF2F2F2, alpha));

		// The share, right-aligned on the time's line - left out when the
		// panel is too narrow for both
		Component share = gone
				? Component.translatable("cyrilix.hud.alone.none")
				: Component.translatable("cyrilix.hud.alone.share", percent);
		int shareW = font.width(share.getString());
		// The share is drawn only when the time text's width plus 12 plus the share's width fits
		// the 194 px inner width.
		if (font.width(timeLeft) + 12 + shareW <= inner) {
			graphics.text(font, share, x + PADDING + inner - shareW, y, Theme.fade(color, alpha));
		}
		y += font.lineHeight + 3;

		Theme.progressBar(graphics, x + PADDING, y, inner, BAR_HEIGHT, fraction, Theme.fade(color, alpha));
		// The bar drains with the raw fraction, not the floored percent.
		return y + BAR_HEIGHT + 6;
	}

	/**
	 * Adds up drawCarryOn's steps: a line plus 1, a line plus 3, the bar plus 6, less the lift. A
	 * change to either method needs the same change here.
	 */
	private static int carryOnHeight(Font font) {
		if (!Session.isCarryingOn()) {
			return 0;
		}
		return font.lineHeight * 2 + 1 + 3 + BAR_HEIGHT + 6 - CARRY_ON_LIFT;
	}

	/**
	 * Plays the carry-on cues: started, low (a quarter or less) and gone.
	 * Each plays once, only ever escalating until the carry-on ends.
	 */
	private static void tickCarryOn() {
		if (!Session.isCarryingOn()) {
			carryOnStage = 0;
			return;
		}
		int percent = (int) Math.floor(Session.carryOnShare() * 100f);
		int stage = percent <= 0 ? 3 : percent <= 25 ? 2 : 1;
		// The stage never goes down while carrying on, so a share climbing back above 25% replays
		// nothing.
		if (stage <= carryOnStage) {
			return;
		}
		carryOnStage = stage;
		switch (stage) {
			case 1 -> Cues.carryOnStarted();
			case 2 -> Cues.carryOnLow();
			default -> Cues.carryOnGone();
		}
	}

	/** The difficulty badge and the mode, on one line. */
	private static int drawTier(GuiGraphicsExtractor graphics, Font font, int x, int y, float alpha, int accent) {
		// The badge is the name's width plus 7 px on each side, 13 px tall, with the text inset 7
		// px and 3 px down.
		String tier = ClientState.difficulty().displayName();
		int badgeW = font.width(tier) + 7 * 2;
		Theme.badge(graphics, x + PADDING, y, badgeW, 13, Theme.fade(accent, alpha));
		graphics.text(font, Component.literal(tier), x + PADDING + 7, y + 3, Theme.fade(accent, alpha));

		String mode = RunMode.current().displayName();
		int modeX = x + PANEL_WIDTH - PADDING - font.width(mode);
		graphics.text(font, Component.literal(mode), modeX, y + 3, Theme.fade(0xFF6E6E6E, alpha));
		// 11 + 7 = 18 px, the one-line tier row in measureHeight.
		return y + PACE_ROW_H + 7;
	}

	/** The room's standings, one row per racer, shown with two racers or more. */
	private static int drawStandings(GuiGraphicsExtractor graphics, Font font, int x, int y, float alpha) {
		// A lone racer gets no standings and no divider, matching measureHeight's racers >= 2
		// check.
		List<Racer> racers = Session.racers();
		if (racers.size() < 2) {
			return y;
		}
		Theme.divider(graphics, x + PADDING, y, PANEL_WIDTH - PADDING * 2);
		y += 6;
		for (Racer racer : racers) {
			// A switch expression over the enum must cover every constant, so adding a
			// Racer.Status will not compile until it gets a color here.
			int color = switch (racer.status) {
				case FINISHED -> 0xFF5FD35F;
				case OUT, DISCONNECTED -> 0xFF6E6E6E;
				case RACING -> 0xFFAAAAAA;
			};
			// Finished: the finish time. Another racer still racing with a
			// live update: the projected time. Otherwise the status text.
			String right = racer.status == Racer.Status.FINISHED
					? Time.formatPrecise(racer.centis > 0 ? racer.centis : Time.toCentis(racer.seconds))
					: racer.status == Racer.Status.RACING && !Session.isLocalName(racer.name) && racer.liveAt != 0
						? Time.formatPrecise(racer.projectedCentis())
					: racer.statusText();
			int rightW = font.width(right);
			NameLabel identity = NameLabel.of(racer.name);
			int tagW = NameLabel.tagWidthOf(font, identity, racer.name);
			// The name gets what remains after the right-hand text, an 8 px gap and the tag.
			int nameW = PANEL_WIDTH - PADDING * 2 - rightW - 8 - tagW;
			// Names that fit are drawn with their tag in one call; longer ones keep the tag fixed
			// and scroll only the name beside it.
			if (font.width(racer.name) <= nameW) {
				NameLabel.drawTaggedLeft(graphics, font, identity, racer.name, x + PADDING, y, Theme.fade(color, alpha));
			} else {
				if (identity != null) {
					// The tag stays whole; only the name scrolls
					identity.drawTag(graphics, font, x + PADDING, y, racer.name);
				}
				Marquee.drawLeft(graphics, font, racer.name, x + PADDING + tagW, y, nameW,
						Theme.fade(identity == null ? color : identity.nameColor(racer.name), alpha));
			}
			graphics.text(font, Component.literal(right),
					x + PANEL_WIDTH - PADDING - rightW, y, Theme.fade(color, alpha));
			// Each standings row advances 13 px, the per-racer term in measureHeight.
			y += STANDING_ROW_H;
		}
		return y;
	}

	private static final int PACE_ROW_H = 11;
	private static final int STANDING_ROW_H = 13;
	/**
	 * Repeats every draw step's height. No carry-on, three pace rows and no race give 20 + 37 + 18
	 * + 18 + (21 + 33) + 5 = 152 + Wordmark.height().
	 */
	private static int measureHeight() {
		int height = PADDING * 2;
		height += 30 + 7; // target
		height += CLOCK_H + 3; // clock
		height += carryOnHeight(Minecraft.getInstance().font);
		height += PACE_ROW_H + 7; // the one-line tier row
		// The pace block - absent while concealed. Same inputs the pace
		// block reads, so the panel grows as the cutoff answers land.
		if (!ItemRoll.isConcealing()) {
			// The same paceRows call drawPace makes, so the panel grows as board answers add rows.
			int paceRows = paceRows().size();
			if (paceRows > 0) {
				height += 6 + 9 + 6 + paceRows * PACE_ROW_H; // rule + header + rows
			}
		}
		int racers = Session.racers().size();
		if (racers >= 2) {
			// Six for the divider gap plus 13 per racer, as drawStandings advances.
			height += 6 + racers * STANDING_ROW_H;
		}
		// The same test drawRivalGap uses before drawing its line.
		if (leadingCentis() > 0) {
			height += PACE_ROW_H; // the rival-gap line
		}
		height += 5 + Wordmark.height(); // rule + wordmark
		return height;
	}

	/// The scale the clock is drawn at, and its height at that scale.
	private static final float CLOCK_SCALE = 1.6f;
	/**
	 * Used as the clock's drawn height by both the run panel and the watch card, and in
	 * measureHeight.
	 */
	private static final int CLOCK_H = 15;

	// --- The watch card: one shared layout for spectating and watching
	// replays - the target, the race clock, the band and mode, who is being
	// watched and the key hints.

	private record WatchCard(String racer, ItemStack target, String targetName, int centis,
			boolean away, Difficulty band, String mode, String watchingWord, List<Component> under, boolean ended) {
	}

	/**
	 * A non-empty end line replaces all key hints, and it also sets ended, which turns the lines
	 * amber.
	 */
	private static WatchCard watchCard() {
		String racer = Spectating.racer();
		String next = Spectating.next();
		String end = Spectating.endLine();
		List<Component> under = new ArrayList<>();
		if (!end.isEmpty()) {
			under.add(Component.literal(end));
		} else {
			boolean eyes = SpectateEyes.available();
			// Being inside requires the eyes to be available, so inside implies eyes.
			boolean inside = eyes && SpectateEyes.inside();
			boolean locked = Spectating.locked();
			// The teleport hint shows only when the view is neither locked nor inside the racer's
			// eyes.
			if (!locked && !inside) {
				under.add(Component.translatable("cyrilix.watch.teleport", CyrilixSpeedrunClient.REROLL.getTranslatedKeyMessage(), racer));
			}
			if (!locked) {
				// Only one of leave, enter or switch is shown, in that order of preference; switch
				// needs a next racer name.
				if (inside) {
					under.add(Component.translatable("cyrilix.watch.leave_eyes", Minecraft.getInstance().options.keyShift.getTranslatedKeyMessage()));
				} else if (eyes) {
					// The hints name the bound key, so a rebound key reads right
					under.add(Component.translatable("cyrilix.watch.enter_eyes", CyrilixSpeedrunClient.OPEN_SCREEN.getTranslatedKeyMessage()));
				} else if (!next.isEmpty()) {
					under.add(Component.translatable("cyrilix.watch.switch", CyrilixSpeedrunClient.OPEN_SCREEN.getTranslatedKeyMessage(), next));
				}
			}
			// Staff watching through the eyes get the next-player key
			if (eyes && Spectating.staff() && !next.isEmpty()) {
				// This line can show even when the view is locked, as long as eyes are available,
				// the viewer is staff and there is a next racer.
				under.add(Component.literal("Press = for Next Player"));
			}
		}
		// The hint count is dynamic, and drawCard sizes the card from it.
		return new WatchCard(racer, Spectating.target(), Spectating.targetName(), Spectating.centis(),
				Spectating.away(), Spectating.band(), Spectating.modeName(),
				Component.translatable("cyrilix.watch.watching").getString(), under, !end.isEmpty());
	}

	/** The watch card for a replay: the same layout, the replay's words. */
	private static WatchCard replayCard() {
		// An unknown item id shows a barrier icon and an empty name instead of failing.
		ReplayPlayback playback = ReplayPlayback.get();
		ReplayMatch match = playback.replay().match();
		Target target = ItemTiers.byId(match.itemId);
		ItemStack icon = target == null ? new ItemStack(Items.BARRIER) : target.displayStack();
		String name = playback.watchedName();
		List<Component> under = new ArrayList<>();
		// The teleport and replay-controls hints are always present; switch is added only when the
		// replay has another racer.
		under.add(Component.translatable("cyrilix.watch.teleport", CyrilixSpeedrunClient.REROLL.getTranslatedKeyMessage(), name));
		String other = playback.otherName();
		if (!other.isEmpty()) {
			// Switching names the other racer of the replay
			under.add(Component.translatable("cyrilix.watch.switch", CyrilixSpeedrunClient.OPEN_SCREEN.getTranslatedKeyMessage(), other));
		}
		under.add(Component.translatable("cyrilix.replay.controls_hint", CyrilixSpeedrunClient.REPLAY_CONTROLS.getTranslatedKeyMessage()));
		// An unknown band falls back to medium, so the card always has one
		Difficulty band = Difficulty.byId(match.band);
		// Never ended, so a replay's lines always use the grey hint color.
		return new WatchCard(name, icon, target == null ? "" : target.displayName().getString(),
				playback.raceCentis(), playback.away(),
				band == null ? Difficulty.MEDIUM : band,
				match.mode().displayName(),
				Component.translatable("cyrilix.replay.watching").getString(), under, false);
	}

	/** Draw a watch card from resolved state - shared by live and replay. */
	private static void drawCard(GuiGraphicsExtractor graphics, Font font, WatchCard card) {
		// The layout is fixed except for the hint lines. With three lines the height is 20 + 37 +
		// 18 + 18 + 6 + 13 + 33 + 5 = 150 + Wordmark.height().
		String racer = card.racer();
		boolean away = card.away();
		List<Component> under = card.under();
		int height = PADDING * 2 + 30 + 7 + CLOCK_H + 3 + PACE_ROW_H + 7 + 6
				+ STANDING_ROW_H + under.size() * PACE_ROW_H + 5 + Wordmark.height();
		int x = MARGIN;
		int y = MARGIN;
		float alpha = 1.0f;
		// The accent comes from the card's band, not from ClientState, so a replay shows the
		// recorded band.
		int tier = card.band().color();

		Theme.roundedRect(graphics, x, y, PANEL_WIDTH, height, Theme.fade(0xFF1E1F22, alpha));
		Theme.roundedOutline(graphics, x, y, PANEL_WIDTH, height, Theme.fade(0xFF555659, alpha));
		int cy = y + PADDING;

		// The target tile and name
		int box = 30;
		Theme.roundedRect(graphics, x + PADDING, cy, box, box, Theme.fade(0xFF111214, alpha));
		Theme.roundedOutline(graphics, x + PADDING, cy, box, box, Theme.fade(0xFF555659, alpha));
		// The same scaling and 3 px centering as drawTarget.
		float s = ITEM_DRAWN / (float) ITEM_SIZE;
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		pose.translate(x + PADDING + (box - ITEM_DRAWN) / 2f, cy + (box - ITEM_DRAWN) / 2f);
		pose.scale(s, s);
		graphics.item(card.target(), 0, 0);
		pose.popMatrix();
		int textX = x + PADDING + box + 8;
		int textW = PANEL_WIDTH - PADDING * 2 - box - 8;
		Marquee.drawLeft(graphics, font, card.targetName(), textX, cy + (box - font.lineHeight) / 2, textW,
				Theme.fade(0xFFF2F2F2, alpha));
		cy += box + 7;

		// The race clock, marked away or elapsed
		String clock = Time.formatPrecise(card.centis());
		pose.pushMatrix();
		pose.translate(x + PADDING, cy);
		pose.scale(CLOCK_SCALE, CLOCK_SCALE);
		graphics.text(font, Component.literal(clock), 0, 0, Theme.fade(0xFFF2F2F2, alpha));
		pose.popMatrix();
		int clockW = Math.round(font.width(clock) * CLOCK_SCALE);
		// While away the label says so in amber; otherwise it reads elapsed in grey.
		graphics.text(font, away ? Component.translatable("cyrilix.watch.away") : Component.translatable("cyrilix.watch.elapsed"),
				x + PADDING + clockW + 6,
				cy + CLOCK_H - font.lineHeight, Theme.fade(away ? 0xFFE8C34A : 0xFF6E6E6E, alpha));
		cy += CLOCK_H + 3;

		// Difficulty + mode
		String tierName = card.band().displayName();
		int badgeW = font.width(tierName) + 7 * 2;
		Theme.badge(graphics, x + PADDING, cy, badgeW, 13, Theme.fade(tier, alpha));
		graphics.text(font, Component.literal(tierName), x + PADDING + 7, cy + 3, Theme.fade(tier, alpha));
		String mode = card.mode();
		graphics.text(font, Component.literal(mode), x + PANEL_WIDTH - PADDING - font.width(mode),
				cy + 3, Theme.fade(0xFF6E6E6E, alpha));
		// The tier row uses the same 18 px as in the run panel, then a 6 px gap after the divider.
		cy += PACE_ROW_H + 7;

		Theme.divider(graphics, x + PADDING, cy, PANEL_WIDTH - PADDING * 2);
		cy += 6;

		// Who is being watched
		Component watchingWord = Component.literal(card.watchingWord());
		graphics.text(font, watchingWord, x + PADDING, cy, Theme.fade(0xFF6E6E6E, alpha));
		int nameX = x + PADDING + font.width(watchingWord) + 4;
		// With its tag when it fits, otherwise the scrolling name alone
		NameLabel identity = NameLabel.of(racer);
		int nameW = x + PANEL_WIDTH - PADDING - nameX;
		// The fit test includes the tag's width; when it fails, the name scrolls without its tag,
		// unlike the standings rows, which keep the tag.
		if (font.width(racer) + NameLabel.tagWidthOf(font, identity, racer) <= nameW) {
			NameLabel.drawTaggedLeft(graphics, font, identity, racer, nameX, cy, Theme.fade(0xFFF2F2F2, alpha));
		} else {
			Marquee.drawLeft(graphics, font, racer, nameX, cy, nameW,
					Theme.fade(0xFFF2F2F2, alpha));
		}
		cy += STANDING_ROW_H;

		// Each hint scrolls within the full inner width and advances 11 px, the per-line term in
		// the height sum.
		for (Component line : under) {
			Marquee.drawLeft(graphics, font, line.getString(), x + PADDING, cy, PANEL_WIDTH - PADDING * 2,
					Theme.fade(card.ended() ? 0xFFE8C34A : 0xFFAAAAAA, alpha));
			cy += PACE_ROW_H;
		}
		// The wordmark closes the card exactly where the height sum ends it.
		drawWatermark(graphics, x, cy, alpha);
	}
}
