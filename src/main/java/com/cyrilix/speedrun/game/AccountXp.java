/*
 * Builds the XP bar state for game screens from the known profile and the last match's XP figures.
 * Without a profile it returns a fixed empty level-1 state. For modes that earn no XP it zeroes
 * the gained and before values, so the bar shows with no change animation.
 */
package com.cyrilix.speedrun.game;

import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.PostMatch;

/**
 * The account level shown on the game screens, read from {@link MojangAuth#knownProfile} and
 * {@link PostMatch}.
 */
public final class AccountXp {

	private AccountXp() {}

	/** Where you are now, and — when XP was gained — where you were before it landed.
	 * {@code levelCost} is the XP needed for the current level; {@code costBefore} prices the
	 * level before. */
	public record State(int level, int intoLevel, int levelCost, int gained,
			int levelBefore, int intoBefore, int costBefore) {
		public float progress() {
			// A zero cost, as in the empty state, gives an empty bar instead of a division by
			// zero.
			if (levelCost <= 0) return 0;
			return Math.min(1F, Math.max(0F, (float) intoLevel / levelCost));
		}

		/** The bar's fill before the gained XP: on the old level if it leveled up, otherwise the
		 * current level minus what was gained. Clamped to 0–1. */
		public float progressBefore() {
			if (leveledUp()) {
				if (costBefore <= 0) return 0;
				return Math.min(1F, Math.max(0F, (float) intoBefore / costBefore));
			}
			if (levelCost <= 0) return 0;
			// Example: intoLevel 30, gained 10 and levelCost 100 give 0.2. If gained exceeds
			// intoLevel the result goes negative and clamps to 0.
			return Math.min(1F, Math.max(0F, (float) (intoLevel - gained) / levelCost));
		}

		public boolean leveledUp() {
			// levelBefore 0 marks a missing before-state, so states built without match data never
			// count as a level-up.
			return levelBefore > 0 && level > levelBefore;
		}
	}

	/** No known profile. */
	private static final State NOTHING = new State(1, 0, 0, 0, 0, 0, 0);

	/**
	 * The current state. {@code mode} decides whether the gained XP is shown.
	 */
	public static State current(RunMode mode, Difficulty band) {
		MojangAuth.Profile me = MojangAuth.knownProfile();
		if (me == null) return NOTHING;

		// A stored level below 1 is shown as 1.
		int level = Math.max(1, me.level);
		int gained = PostMatch.xpGained();

		// With zero gained and before values, progressBefore() equals progress() and leveledUp()
		// is false.
		if (!earnsXp(mode)) return new State(level, me.xpInto, me.xpNext, 0, 0, 0, 0);

		return new State(level, me.xpInto, me.xpNext, gained,
			PostMatch.levelBefore(), PostMatch.intoBefore(), PostMatch.costBefore());
	}

	/**
	 * Solo and private runs earn no XP.
	 */
	public static boolean earnsXp(RunMode mode) {
		// A null mode earns nothing as well.
		return mode != null && mode != RunMode.SOLO && mode != RunMode.PRIVATE;
	}
}
