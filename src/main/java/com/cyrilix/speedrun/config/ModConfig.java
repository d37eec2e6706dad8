/*
 * Holds the client's saved settings as public fields and repairs them after loading. sanitize()
 * fixes nulls, unknown private difficulties, blank or legacy relay addresses and bad rule levels,
 * so every freshly loaded instance should go through it before other methods read the fields. Rule
 * state is read in two layers: the transient session maps, when set, override the player's own
 * worldRules and ruleLevels key by key. Levels from either layer pass through clampLevel. The
 * snapshot methods export only the player's own layer, with one entry per WorldRule constant.
 */
package com.cyrilix.speedrun.config;

import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.game.DimensionPool;
import com.cyrilix.speedrun.game.WorldRule;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The client's saved settings. Plain data.
 */
public class ModConfig {

	/** The relay lobbies connect to by default. */
	public static final String DEFAULT_RELAY = "https://relay.racing.example";

	/**
	 * Older relay addresses. A config still pointing at one of them is carried forward to
	 * {@link #DEFAULT_RELAY} on load.
	 */
	private static final String[] LEGACY_RELAYS = {
		"https://legacy-relay.example",
		"https://old-relay.example"
	};

	/** The release public key, Base64-encoded. */
	public static final String RELEASE_PUBLIC_KEY =
		"MCowBQYDK2VwAyEANpv0fsS1cczTthXTSwopXz91QDyfsSUrttu9d9u0xmE=";

	/**
	 * Maps a legacy relay URL (ignoring case, trailing slashes and a {@code wss://} scheme) to the
	 * default relay; any other URL is returned unchanged.
	 */
	static String carriedForward(String url) {
		// Only a copy is normalised for the comparison; when nothing matches, the caller gets back
		// the argument it passed in.
		String bare = url.trim();
		while (bare.endsWith("/")) bare = bare.substring(0, bare.length() - 1);
		bare = bare.toLowerCase(Locale.ROOT);
		if (bare.startsWith("wss://")) bare = "https://" + bare.substring(6);
		for (String legacy : LEGACY_RELAYS) {
			if (bare.equals(legacy)) return DEFAULT_RELAY;
		}
		// Returns the untouched argument, not the normalised copy, so a non-legacy address keeps
		// its case and trailing slashes.
		return url;
	}

	/** What happens once a run ends. */
	public enum AfterRun {
		/**
		 * Each constant carries its display text, which title() reads back.
		 */
		ASK("Ask Me"),
		AUTO_RESET("Auto Reset"),
		NOTHING("Do Nothing");

		private final String title;

		AfterRun(String title) {
			this.title = title;
		}

		public String title() {
			return title;
		}
	}

	/**
	 * When a loaded file leaves one of these enum fields null, sanitize() resets it to the same
	 * default declared here.
	 */
	public Difficulty difficulty = Difficulty.EASY;
	public boolean playToLastFinisher = false;
	public boolean includeEasierItems = false;
	/** Which dimensions a run draws from. */
	public DimensionPool dimensionPool = DimensionPool.ANY;
	public boolean allowRerolls = true;
	public AfterRun afterRun = AfterRun.ASK;

	/** Custom audio volume, 0–100 %. */
	public int customAudioVolume = 100;

	/** {@link #customAudioVolume}, clamped to 0–100 and scaled to 0–1. */
	public float customAudioGain() {
		// The clamp runs before the division: 150 gives 1.0, -5 gives 0.0 and 37 gives 0.37. The
		// stored field itself is never changed.
		return Math.max(0, Math.min(100, customAudioVolume)) / 100.0F;
	}

	/** Practice seeds by key. */
	public Map<String, Long> practiceSeeds = new LinkedHashMap<>();

	/** Your own world rules: rule key → on/off. */
	public Map<String, Boolean> worldRules = new LinkedHashMap<>();
	/** Your own levels for the levelled rules: rule key → level. */
	public Map<String, Integer> ruleLevels = new LinkedHashMap<>();
	/** The shared session's rules and levels, memory only, never saved. When set they take
	 * precedence over your own. */
	public transient Map<String, Boolean> sessionRules;
	/**
	 * Both session maps are transient, so serialisation skips them and sanitize() leaves them
	 * alone; null means there is no shared session.
	 */
	public transient Map<String, Integer> sessionLevels;

	public Difficulty publicBand = Difficulty.EASY;
	public Difficulty rankedBand = Difficulty.EASY;

	/** The private world's difficulty as a vanilla difficulty name. */
	public String privateDifficulty = "normal";
	public boolean privateFriendsOnly = false;

	/** {@link #privateDifficulty} as the vanilla enum (normal for anything unrecognised). */
	public net.minecraft.world.Difficulty privateWorldDifficulty() {
		// byName yields null for a name it does not know, and the next line turns that null into
		// NORMAL.
		net.minecraft.world.Difficulty parsed = net.minecraft.world.Difficulty.byName(privateDifficulty);
		return parsed == null ? net.minecraft.world.Difficulty.NORMAL : parsed;
	}

	public void setPrivateWorldDifficulty(net.minecraft.world.Difficulty difficulty) {
		// A null argument stores normal; anything else stores the enum's serialised name, which
		// privateWorldDifficulty() parses back.
		privateDifficulty = (difficulty == null
			? net.minecraft.world.Difficulty.NORMAL : difficulty).getSerializedName();
	}

	public Difficulty rankedSoloBand = Difficulty.EASY;
	public boolean rankedSoloSetSeed = false;

	public boolean tutorialPlayPulse = false;

	public boolean pitySystem = true;

	/** Whether the Discord status is shown. */
	public boolean discordStatus = true;

	public boolean autoUpdates = true;

	public boolean questsCollapsed = false;

	public boolean bountiesSeen = false;
	/** The bounty you picked, or -1 for none. */
	public int bountiesPick = -1;
	public String playerName = "";
	/**
	 * sanitize() replaces a null or blank value with the default and carries legacy addresses
	 * forward.
	 */
	public String relayUrl = DEFAULT_RELAY;

	/** On/off for a rule in the run being played — shared session over your file. */
	public boolean isRuleEnabled(WorldRule rule) {
		// A session map that exists but lacks this rule's key falls through to the player's own
		// file, so the override applies per key.
		if (sessionRules != null) {
			Boolean shared = sessionRules.get(rule.key());
			if (shared != null) return shared;
		}
		return ownRule(rule);
	}

	/** Your file's on/off for a rule (off if unset). */
	public boolean ownRule(WorldRule rule) {
		// A rule absent from worldRules counts as off.
		return worldRules.getOrDefault(rule.key(), false);
	}

	/** The rule's level in the run being played (shared session over yours, clamped). */
	public int levelOf(WorldRule rule) {
		if (sessionLevels != null) {
			Integer shared = sessionLevels.get(rule.key());
			// Shared levels are clamped against this client's maxLevel, just like local ones.
			if (shared != null) return clampLevel(rule, shared);
		}
		return ownLevel(rule);
	}

	/** Your file's level (default 1). */
	public int ownLevel(WorldRule rule) {
		Integer stored = ruleLevels.get(rule.key());
		// A missing entry reads as level 1. Stored values are clamped on every read, so an
		// out-of-range number in the file never reaches a caller.
		return stored == null ? 1 : clampLevel(rule, stored);
	}

	/** Sets the rule's level, clamped to 1..maxLevel. */
	public void setLevel(WorldRule rule, int level) {
		// The clamped value is what gets stored: 7 on a rule with maxLevel 3 stores 3.
		ruleLevels.put(rule.key(), clampLevel(rule, level));
	}

	private static int clampLevel(WorldRule rule, int level) {
		// max is applied last, so the result is at least 1 even if maxLevel were below 1. With
		// maxLevel 3, level 0 gives 1 and level 5 gives 3.
		return Math.max(1, Math.min(rule.maxLevel(), level));
	}

	/** Your own on/off for every rule. */
	public Map<String, Boolean> ruleSnapshot() {
		Map<String, Boolean> snapshot = new LinkedHashMap<>();
		// Built from WorldRule.values(), so every rule appears in declaration order and unset
		// rules appear as false. Keys in worldRules that match no rule are left out, and session
		// values are ignored.
		for (WorldRule rule : WorldRule.values()) snapshot.put(rule.key(), ownRule(rule));
		return snapshot;
	}

	/** Your levels, snapshotted the same way — only for rules that have levels at all. */
	public Map<String, Integer> levelSnapshot() {
		Map<String, Integer> snapshot = new LinkedHashMap<>();
		for (WorldRule rule : WorldRule.values()) {
			// Rules without levels are skipped; the rest report their clamped own level, or 1 when
			// unset.
			if (rule.hasLevels()) snapshot.put(rule.key(), ownLevel(rule));
		}
		return snapshot;
	}

	/** Sets the rule's state in your file. */
	public void setRuleEnabled(WorldRule rule, boolean enabled) {
		worldRules.put(rule.key(), enabled);
	}

	/** Clears every rule in your file back to off, including cached levels. */
	public void resetWorldRules() {
		// Clearing first drops keys that match no rule; every known rule is then written back as
		// an explicit false.
		worldRules.clear();
		// With ruleLevels empty, every level reads back as 1.
		ruleLevels.clear();
		for (WorldRule rule : WorldRule.values()) worldRules.put(rule.key(), false);
	}

	/** Clears one category in your file back to off, including cached levels. */
	public void resetWorldRules(WorldRule.Category category) {
		for (WorldRule rule : WorldRule.values()) {
			if (rule.category() == category) {
				// Only this category's keys are touched; removing the stored level makes the rule
				// read back as level 1.
				worldRules.put(rule.key(), false);
				ruleLevels.remove(rule.key());
			}
		}
	}

	/** Fills in anything missing or invalid (e.g. hand-edited or older configs). */
	public void sanitize() {
		if (difficulty == null) difficulty = Difficulty.EASY;
		if (publicBand == null) publicBand = Difficulty.EASY;
		if (rankedBand == null) rankedBand = Difficulty.EASY;
		if (rankedSoloBand == null) rankedSoloBand = Difficulty.EASY;
		if (dimensionPool == null) dimensionPool = DimensionPool.ANY;
		if (afterRun == null) afterRun = AfterRun.ASK;
		if (practiceSeeds == null) practiceSeeds = new LinkedHashMap<>();
		if (worldRules == null) worldRules = new LinkedHashMap<>();
		if (ruleLevels == null) ruleLevels = new LinkedHashMap<>();
		if (playerName == null) playerName = "";
		// An unrecognised stored difficulty becomes normal.
		setPrivateWorldDifficulty(privateWorldDifficulty());
		// Null or blank falls back to the default before the legacy check, so carriedForward never
		// receives null.
		if (relayUrl == null || relayUrl.isBlank()) relayUrl = DEFAULT_RELAY;
		// Trimming here means even a non-legacy address is stored without surrounding whitespace.
		relayUrl = carriedForward(relayUrl.trim());
		// Drop levels for unknown or unlevelled rules, then clamp the rest.
		ruleLevels.entrySet().removeIf(entry -> {
			WorldRule rule = WorldRule.byKey(entry.getKey());
			// Null values are removed as well, because the clamp loop below would fail when
			// unboxing them.
			return rule == null || !rule.hasLevels() || entry.getValue() == null;
		});
		for (Map.Entry<String, Integer> entry : ruleLevels.entrySet()) {
			// byKey needs no null check here, because the removeIf above already dropped every key
			// it cannot resolve. setValue writes through the entry in place.
			entry.setValue(clampLevel(WorldRule.byKey(entry.getKey()), entry.getValue()));
		}
	}
}
