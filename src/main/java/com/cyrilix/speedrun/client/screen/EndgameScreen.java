/*
 * Shows the end-of-match card with a column beside it that holds the win clip and a Continue
 * button, then plays the reward rows out one by one on a timeline. The constructors work out the
 * outcome and build a first reward list. drawScaled counts smooth frames through noteFrame, and
 * tick waits until those frames, the clip and the relay figures are ready (or time out) before
 * stamping armedAt. From then on landed, ageOf and barProgress derive everything from the time
 * elapsed against the dues list. Coins, quest coins, standing or XP that arrive late either append
 * rows or rebuild and restart the timeline. tick fires the landing and crossing sounds, and
 * advance leaves only once.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.ResultsPrompt;
import com.cyrilix.speedrun.client.WorldActions;
import com.cyrilix.speedrun.client.ui.BigText;
import com.cyrilix.speedrun.client.ui.Clip;
import com.cyrilix.speedrun.client.ui.Cosmetics;
import com.cyrilix.speedrun.client.ui.EndgameBar;
import com.cyrilix.speedrun.client.ui.EndgameClip;
import com.cyrilix.speedrun.client.ui.FlatButton;
import com.cyrilix.speedrun.client.ui.Ranks;
import com.cyrilix.speedrun.client.ui.RewardRow;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.client.ui.VanillaIcon;
import com.cyrilix.speedrun.game.AccountXp;
import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.game.RunMode;
import com.cyrilix.speedrun.game.RunSummary;
import com.cyrilix.speedrun.media.MediaClips;
import com.cyrilix.speedrun.media.MediaSounds;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.PostMatch;
import com.cyrilix.speedrun.session.Session;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

// The animated end of match card: the result, the rewards with a progress bar that fills behind each one, sounds at a level up or a rank crossed, and the win clip framed beside it. The Elo, the account XP and the coins settle in as the relay reports them.
public class EndgameScreen extends CyrilixScreen {
    /** Time between one reward row landing and the next. */
    private static final long STEP_MS = 2_000L;
    /** How long a row's bar takes to fill after the row lands. */
    private static final long BAR_MS = 1_500L;
    /** How many frames have to arrive on time in a row before the client counts as settled. */
    private static final int SETTLED_FRAMES = 10;
    /** A frame counts toward settling only if it came within this of the previous one. */
    private static final long SMOOTH_FRAME_MS = 100L;
    /** How long the client must have been settled, with the clip ready, before the rewards start. */
    private static final long SETTLE_BEAT_MS = 500L;
    /** Past this we start regardless, so a clip that never reports ready cannot hold the results forever. */
    private static final long SETTLE_CAP_MS = 5_000L;
    /**
     * The longest we wait on the relay's Elo, XP and coins before starting with whatever has arrived; anything later is appended or replayed.
     */
    private static final long WAIT_MS = 1_500L;
    /**
     * These bounds clamp the width derived from the clip frame through CARD_RATIO; a 250 wide clip
     * box gives round(512.5) = 513, which is clamped to 440.
     */
    private static final int MAX_CARD_W = 440;
    private static final int MIN_CARD_W = 260;
    /** Card width over the clip frame's width. */
    private static final float CARD_RATIO = 2.05f;
    /** Card height over its width. */
    private static final float CARD_ASPECT = 0.66f;
    private static final int PADDING = 12;
    private static final int COLUMN_GAP = 12;
    /**
     * ROW_H plus ROW_GAP, 42, is the pitch of each row; cardHeight, the scroll extent and the row
     * drawing loop all step by it.
     */
    private static final int ROW_H = 36;
    private static final int ROW_GAP = 6;
    /** Most rows the card's height is sized for; any more scroll. */
    private static final int MAX_SHOWN_ROWS = 4;
    /** Space between the clip and the frame around it. */
    private static final int CLIP_PAD = 12;
    /** The headline's largest scale, stepped down only when it does not fit. */
    private static final int HEAD_SCALE = 4;
    private static final int HEAD_OUTLINE = 1;
    /**
     * layout adds a literal 26 for the button under the clip frame, which matches this height, so
     * the two must change together.
     */
    private static final int BUTTON_H = 26;
    private static final int BUTTON_RADIUS = 6;
    /** Scale of the button label, stepped down to 1 when it does not fit. */
    private static final float BUTTON_LABEL_SCALE = 1.5f;
    /**
     * Null when opened through the reason constructors; advance uses that to choose between the
     * Victory screen and returning straight to the world.
     */
    private final RunSummary summary;
    /**
     * Never null; an empty string means no reason line, and both cardHeight and card then leave
     * out its 12 pixels.
     */
    private final String reason;
    private final boolean won;
    /** The match ended in a draw. */
    private final boolean drew;
    /** The match was voided or conceded, so nobody is crowned. */
    private final boolean voided;
    /** When the screen opened; the relay wait, the settle cap and the clip's timing count from here. */
    private final long shownAt = System.currentTimeMillis();
    /** When the last frame arrived. */
    private long lastFrameAt;
    /** Frames in a row that arrived on time. */
    private int smoothFrames;
    /** When rendering was first seen to be smooth; 0 until then. */
    private long settledAt;
    // The winner's win clip and sound, looked up once.
    private final String winClip;
    /**
     * May be null; outroTakesTheMoment treats a null sound as no win sound of its own.
     */
    private final String winSound;
    /**
     * Guards the one-time play in init, which runs again on every rebuild.
     */
    private boolean winSounded;
    // The rewards that play out down the card, and when each one lands. XP follows the Elo and the coins come last.
    private final RunMode mode;
    private final Difficulty band;
    /**
     * Only the four-argument reason constructor sets this; the summary constructor leaves it null,
     * and eloReward reads summary.ratingBefore instead.
     */
    private final MojangAuth.Profile ratingBefore;
    /**
     * rewards and dues are parallel: entry i of dues is when row i lands, in milliseconds after
     * armedAt, and add keeps the two lists the same length.
     */
    private final List<Reward> rewards = new ArrayList<>();
    private final List<Long> dues = new ArrayList<>();
    /** Whether the coin rows have been added; they are appended once the relay reports the coins. */
    private boolean coinsBuilt;

    /** When the animation started; 0 while it is still waiting to load in and for the relay. */
    private long armedAt;
    /** Started before the standing or account XP arrived, so replay once it does. */
    private boolean armedBlind;
    /** Which of the two was still missing when the animation started. */
    private boolean blindToStanding;
    private boolean blindToXp;
    /**
     * sounded counts rows whose landing cue has played; crossed counts rows already checked for a
     * rank or level sound. A replay resets both to 0 so the sounds play again.
     */
    private int sounded;
    private int crossed;
    /**
     * Set once by advance; after that, tick no longer appends late rows or replays.
     */
    private boolean leaving;

    /** Quest coins already on screen, so a later update appends only the difference. */
    private int questShown;

    /** Delay between the XP row and the first coin row. */
    private static final long COINS_AFTER_XP_MS = 1_000L;

    /** Delay between one coin row and the next. */
    private static final long COINS_APART_MS = 500L;

    /** When the XP row lands; coin rows appended later never come before it plus {@link #COINS_AFTER_XP_MS}. */
    private long xpDue;

    /**
     * Used for the coin rows and, through accent, for the headline of a draw.
     */
    private static final int COIN_GOLD = 0xFFE8C34A;

    /**
     * The landing sound of a row; crossingSound also reads XP to tell a level up apart from a rank
     * crossing.
     */
    private enum Cue { ELO_UP, ELO_DOWN, ELO_FLAT, XP, COINS }

    /**
     * bar is null for coin rows, which barIndex passes over so the previous bar stays on screen.
     */
    private record Reward(RewardRow row, EndgameBar bar, Cue cue) {}

    public EndgameScreen(RunSummary summary, String line) {
        // The headline reads the Session's voided and conceded state at construction time;
        // noResult is read again for the field below.
        super(headlineOf(summary.won(), summary.drew(), noResult()));
        this.summary = summary;
        // A null line becomes an empty string, so the later isEmpty checks never see null.
        this.reason = line == null ? "" : line;
        this.won = summary.won();
        this.drew = summary.drew();
        this.voided = noResult();
        this.mode = summary.mode;
        this.band = summary.band;
        this.ratingBefore = null;
        // A voided or conceded match gives an empty champion name, so the win media is looked up
        // for nobody.
        String champion = championOf(summary.winnerName);
        this.winClip = Cosmetics.winMedia(champion, "win_gif");
        this.winSound = Cosmetics.winMedia(champion, "win_audio");
        // Built now so that layout has a row count to size the card before the animation arms;
        // tick builds it again at arm time with fresher relay data.
        buildRewards();
    }

    /** Opens without a summary, a draw or a starting rating. */
    public EndgameScreen(String reason, boolean won) {
        // Delegates with no draw and no starting profile, so the Elo row can only show what the
        // relay reports.
        this(reason, won, false, null);
    }

    /**
     * Opens from an outcome reported without a summary.
     *
     * @param ratingBefore the profile held before the match, which the Elo animation starts from; with {@code null} the Elo row shows only the standing the relay reports.
     */
    public EndgameScreen(String reason, boolean won, boolean drew, MojangAuth.Profile ratingBefore) {
        super(headlineOf(won, drew, noResult()));
        this.summary = null;
        this.reason = reason == null ? "" : reason;
        this.won = won;
        this.drew = drew;
        this.voided = noResult();
        // With no summary, the mode comes from RunMode.ofLast and the band is fixed at MEDIUM for
        // the XP lookup.
        this.mode = RunMode.ofLast();
        this.band = Difficulty.MEDIUM;
        this.ratingBefore = ratingBefore;
        String champion = championOf(Session.lastWinner());
        this.winClip = Cosmetics.winMedia(champion, "win_gif");
        this.winSound = Cosmetics.winMedia(champion, "win_audio");
        buildRewards();
    }

    /**
     * The name to crown: nobody for a match that decided nothing.
     */
    private static String championOf(String winnerName) {
        // Returns an empty string rather than null for a missing winner or a match that decided
        // nothing.
        return noResult() || winnerName == null ? "" : winnerName;
    }

    /**
     * Whether this summary's screen plays a win sound of its own.
     */
    public static boolean outroTakesTheMoment(RunSummary summary) {
        // True only for a non-null summary in a mode that shows this screen whose champion has a
        // win sound; the Session state is read at call time, not at construction.
        return summary != null && showsFor(summary.mode)
                && Cosmetics.winMedia(championOf(summary.winnerName), "win_audio") != null;
    }

    /**
     * A match that was voided or conceded decided nothing.
     */
    private static boolean noResult() {
        // Reads the global Session state on every call, so its answer follows the session rather
        // than the screen.
        return Session.wasVoided() || Session.wasConceded();
    }

    /** Whether this mode shows the rewards screen: only modes that earn account XP. */
    public static boolean showsFor(RunMode mode) {
        return AccountXp.earnsXp(mode);
    }

    /**
     * No contest comes before a draw, and a draw before victory or defeat.
     */
    private static Component headlineOf(boolean won, boolean drew, boolean voided) {
        // Example: a match that was both drawn and voided shows no contest, because the voided
        // check runs first.
        if (voided) return Component.translatable("cyrilix.endgame.no_contest");
        if (drew) return Component.translatable("cyrilix.endgame.draw");
        return Component.translatable(won ? "cyrilix.endgame.victory" : "cyrilix.endgame.defeat");
    }

    private int accent() {
        // The headline colour follows the same order as headlineOf: voided first, then a draw,
        // then win or loss.
        if (voided) return 0xFFAAAAAA;
        if (drew) return COIN_GOLD;
        return won ? 0xFF5FD35F : 0xFFE0523C;
    }

    private static String matchTag() {
        // The tag shown on the Elo and XP rows.
        return Component.translatable("cyrilix.endgame.tag.match").getString();
    }

    private void buildRewards() {
        // Starts from empty, so it can run at construction, at arming and again on a replay
        // without duplicating rows.
        rewards.clear();
        dues.clear();
        if (mode == RunMode.RANKED_MATCH) {
            Reward elo = eloReward();
            // eloReward returns null when there is no profile at all; the XP row then lands at 0
            // instead of 2000.
            if (elo != null) add(elo, rewards.size() * STEP_MS);
        }
        // The Elo row only appears in ranked matches, so otherwise the XP row comes first. Coins, once they arrive, come last, one row per part.
        xpDue = rewards.size() * STEP_MS;
        add(xpReward(), xpDue);
        // When the coins are not here yet, tick sees coinsBuilt false and appends them later
        // through appendLateCoins.
        coinsBuilt = PostMatch.coinsArrived();
        if (coinsBuilt) {
            long due = xpDue + COINS_AFTER_XP_MS;
            for (Reward coins : coinRewards()) {
                add(coins, due);
                due += COINS_APART_MS;
            }
            // Records the quest total already covered by the coin parts, so appendLateQuest adds
            // only later increases.
            questShown = PostMatch.questCoins();
        }
    }

    private void add(Reward reward, long due) {
        // Always adds to both lists together, so the indices of rewards and dues stay matched.
        rewards.add(reward);
        dues.add(due);
    }

    /**
     * One coin row per part the relay reported, tagged with its translated reason when there is one.
     */
    private List<Reward> coinRewards() {
        List<Reward> out = new ArrayList<>();
        for (PostMatch.Part part : PostMatch.coinParts()) {
            // Formats with US grouping, so 1234 shows as 1,234 whatever the client locale.
            String amount = NumberFormat.getIntegerInstance(Locale.US).format(part.amount);
            String reason = part.reason == null ? "" : part.reason;
            String key = "cyrilix.endgame.tag." + reason;
            // Uses the translated tag when the language has the key, and otherwise the raw reason
            // string.
            String tag = Language.getInstance().has(key)
                    ? Component.translatable(key).getString() : reason;
            out.add(new Reward(new RewardRow(VanillaIcon.Kind.COIN,
                    Component.translatable("cyrilix.endgame.coins", amount).getString(),
                    COIN_GOLD, tag), null, Cue.COINS));
        }
        return out;
    }

    /** Adds the coin rows when they arrive after the animation started, never before the XP row or the present moment. */
    private void appendLateCoins() {
        // Set first, so the next tick takes the quest branch instead of appending the coins again.
        coinsBuilt = true;
        // Example: with xpDue 2000 and 5000 ms in, max(3000, 5200) = 5200, so the first late row
        // lands 200 ms from now; at 800 ms in it would wait for 3000.
        long next = Math.max(xpDue + COINS_AFTER_XP_MS, Math.max(0L, into()) + 200L);
        for (Reward coins : coinRewards()) {
            add(coins, next);
            next += COINS_APART_MS;
        }
        questShown = PostMatch.questCoins();
        // Re-runs init so the layout and button position follow the card height, which grows with
        // the row count.
        rebuild();
    }

    /** Adds a row for quest coins that arrived since the last count. */
    private void appendLateQuest() {
        int more = PostMatch.questCoins() - questShown;
        // The count is updated even when no row is added, so a fall in the total is taken in
        // rather than carried over.
        questShown = PostMatch.questCoins();
        if (more <= 0) return;
        String amount = NumberFormat.getIntegerInstance(Locale.US).format(more);
        add(new Reward(new RewardRow(VanillaIcon.Kind.COIN,
                Component.translatable("cyrilix.endgame.coins", amount).getString(), COIN_GOLD,
                Component.translatable("cyrilix.endgame.tag.quest").getString()), null, Cue.COINS),
                Math.max(xpDue + COINS_AFTER_XP_MS, Math.max(0L, into()) + 200L));
        rebuild();
    }

    /**
     * Whether to keep waiting: still within {@link #WAIT_MS}, and the ranked standing, the XP or the coins have not arrived.
     */
    private boolean waitingForRelay() {
        // Once WAIT_MS has passed this is always false, whether or not anything has arrived.
        if (System.currentTimeMillis() - shownAt >= WAIT_MS) return false;
        if (mode == RunMode.RANKED_MATCH && !PostMatch.hasArrived()) return true;
        // The XP and the coins are only waited for in modes that earn account XP.
        return AccountXp.earnsXp(mode) && (!PostMatch.xpArrived() || !PostMatch.coinsArrived());
    }

    /**
     * The Elo row. It climbs from the rating we walked in with to where the relay put it, falling back to the starting profile when the relay has nothing yet.
     */
    private Reward eloReward() {
        // The starting profile comes from the summary when there is one, and from the constructor
        // argument otherwise.
        MojangAuth.Profile before = summary == null ? ratingBefore : summary.ratingBefore;
        PostMatch.Standing standing = PostMatch.current();
        MojangAuth.Profile after = standing == null ? null : standing.profile();
        // Prefers the relay's profile; if the relay has none, the starting profile is shown
        // unchanged.
        MojangAuth.Profile shown = after != null ? after : before;
        if (shown == null) return null;

        // An unplaced profile gets a placement bar and the flat cue instead of a points change.
        if (!shown.placed) {
            return new Reward(new RewardRow(VanillaIcon.Kind.TOTEM, Component.translatable("cyrilix.endgame.unranked").getString(),
                    0xFFE0523C, matchTag()), placementBar(before, shown), Cue.ELO_FLAT);
        }
        // A missing rating counts as 0.
        int ratingAfter = shown.rating == null ? 0 : shown.rating;
        // With no starting rating, start level with where we land.
        int ratingBefore = before != null && before.rating != null ? before.rating : ratingAfter;

        // Prefer the relay's own change over the difference of the two ratings.
        int delta = standing != null ? standing.change() : ratingAfter - ratingBefore;

        RewardRow row = new RewardRow(VanillaIcon.Kind.TOTEM,
                pointsLabel(delta), deltaColor(delta), matchTag());
        // The sign of delta picks the landing sound: a gain, a loss or a flat result.
        Cue cue = delta > 0 ? Cue.ELO_UP : delta < 0 ? Cue.ELO_DOWN : Cue.ELO_FLAT;
        return new Reward(row, eloBar(before, shown, ratingBefore, ratingAfter), cue);
    }

    /**
     * The rank bar, moving from the progress in the old rank to the progress in the new one.
     */
    private EndgameBar eloBar(MojangAuth.Profile before, MojangAuth.Profile shown,
                              int ratingBefore, int ratingAfter) {
        String rankAfter = shown.rank;
        // Falls back to the current rank when there is no placed earlier rank, which makes the
        // crossing 0 and plays no rank sound.
        String rankBefore = before == null || before.rank == null || !before.placed
                ? rankAfter : before.rank;
        // The top rank gets a bar between leaderboard places instead of rank thresholds.
        if ("grand_champion".equals(rankAfter))
            return championBar(before, shown, ratingBefore, ratingAfter);
        // Positive when the new rank sits higher on the ladder than the old one, negative when
        // lower, and 0 when it is the same.
        int crossing = Integer.compare(ladderIndex(rankAfter), ladderIndex(rankBefore));
        return new EndgameBar(
                capOf(rankBefore),
                capOf(Ranks.nextRankId(rankBefore)),
                capOf(rankAfter),
                capOf(Ranks.nextRankId(rankAfter)),
                fractionIn(rankBefore, ratingBefore),
                fractionIn(rankAfter, ratingAfter),
                crossing, Ranks.colorOf(rankAfter), true
        );
    }

    private EndgameBar.Cap capOf(String rankId) {
        return EndgameBar.Cap.rank(rankId, true);
    }

    /**
     * Example: a rank from 1000 to 1200 at a rating of 1150 gives 0.75. Returns 1 when the rank
     * has no next threshold or the bounds are unusable, so the bar shows full.
     */
    private float fractionIn(String rankId, int rating) {
        Integer low = Ranks.thresholdOf(rankId);
        Integer high = Ranks.nextThreshold(rankId);
        if (low == null || high == null || high <= low) return 1f;
        return (float) (rating - low) / (high - low);
    }

    private static int ladderIndex(String rankId) {
        // Scales the float ladder progress by 1000 and rounds it, so nearby ranks compare as
        // distinct integers.
        return Math.round(Ranks.progressOf(rankId) * 1_000f);
    }

    /**
     * The bar before placement is done, when there is no rank to read off.
     */
    private EndgameBar placementBar(MojangAuth.Profile before, MojangAuth.Profile shown) {
        // total is at least 1 so the fractions below never divide by zero, and played is held
        // within 0 to total.
        int total = Math.max(1, shown.placementMatches);
        int played = Math.min(total, Math.max(0, shown.placementGames));
        // With no starting profile, one game fewer is assumed. Example: 5 placement matches with 3
        // played gives a bar from 2/5 to 3/5 and the note "2 to go".
        int wasPlayed = before == null ? Math.max(0, played - 1)
                : Math.min(total, Math.max(0, before.placementGames));
        int remaining = total - played;
        String note = remaining <= 0 ? "Placed" : remaining + " to go";
        return EndgameBar.of(EndgameBar.Cap.rank("unranked", false),
                EndgameBar.Cap.text(note),
                (float) wasPlayed / total, (float) played / total, 0xFF5AA9F0);
    }

    /**
     * Grand Champion's bar runs between leaderboard places rather than ranks: from the place held toward the place being chased.
     */
    private EndgameBar championBar(MojangAuth.Profile before, MojangAuth.Profile shown,
                                   int ratingBefore, int ratingAfter) {
        Integer place = shown.position;
        Integer[] ladder = shown.ladder;
        // First place has nowhere left to climb.
        if (place != null && place <= 1) {
            return EndgameBar.still(EndgameBar.Cap.milestone(1), EndgameBar.Cap.milestone(1),
                    1f, Ranks.colorOf("speed_king"));
        }
        int chasing = place == null ? 100 : Ranks.chasedPlace(place);
        Integer held = Ranks.heldPlace(place);
        int[] bounds = Ranks.placeBounds(chasing, held, ladder);
        // When the place bounds cannot be worked out, the bar stands still and empty between the
        // place held and the place chased.
        if (bounds == null) {
            return EndgameBar.still(capForPlace(held), EndgameBar.Cap.milestone(chasing),
                    0f, Ranks.colorOf("grand_champion"));
        }
        int wasChasing = before != null && before.position != null
                ? Ranks.chasedPlace(before.position) : chasing;
        Integer wasHeld = Ranks.heldPlace(before == null ? null : before.position);
        int[] wasBounds = Ranks.placeBounds(wasChasing, wasHeld, ladder);
        // When the old bounds cannot be found, the new ones are reused, so the start fraction is
        // measured on the same scale.
        if (wasBounds == null) wasBounds = bounds;
        return new EndgameBar(
                capForPlace(wasHeld), EndgameBar.Cap.milestone(wasChasing),
                capForPlace(held), EndgameBar.Cap.milestone(chasing),
                fractionBetween(wasBounds, ratingBefore),
                fractionBetween(bounds, ratingAfter),
                Integer.compare(wasChasing, chasing), Ranks.colorOf("grand_champion"), true
        );
    }

    private static EndgameBar.Cap capForPlace(Integer place) {
        return place == null ? EndgameBar.Cap.rank("grand_champion", true)
                : EndgameBar.Cap.milestone(place);
    }

    private static float fractionBetween(int[] bounds, int rating) {
        // Example: bounds of 2000 and 2100 at a rating of 2040 give 0.4.
        return (float) (rating - bounds[0]) / (bounds[1] - bounds[0]);
    }

    /**
     * The change with its sign: {@code +} for a gain, the number's own minus for a loss.
     */
    private String pointsLabel(int delta) {
        // Example: -12 shows as "-12 Elo", and 0 as "0 Elo".
        return (delta > 0 ? "+" : "") + delta + " Elo";
    }

    private static int deltaColor(int delta) {
        // Uses the same sign test as the Elo cue, so the colour and the sound always agree.
        return delta > 0 ? 0xFF5FD35F : delta < 0 ? 0xFFE0523C : 0xFFAAAAAA;
    }

    /**
     * The account XP row.
     */
    private Reward xpReward() {
        // Picks one of three bars: still when nothing was gained, a fill within the level, or a
        // run across a level boundary whose crossing of 1 plays the level-up sound.
        AccountXp.State state = AccountXp.current(mode, band);
        RewardRow row = new RewardRow(VanillaIcon.Kind.BOTTLE, "+" + state.gained() + " XP",
                state.gained() > 0 ? 0xFF5FD35F : 0xFFAAAAAA, matchTag());
        if (state.gained() <= 0) {
            // Nothing gained: the bar stays where the level left it.
            return new Reward(row, EndgameBar.still(
                    EndgameBar.Cap.level(state.level()), EndgameBar.Cap.level(state.level() + 1),
                    state.progress(), 0xFF5FD35F), Cue.XP);
        }
        if (!state.leveledUp())
            return new Reward(row, EndgameBar.of(
                    EndgameBar.Cap.level(state.level()), EndgameBar.Cap.level(state.level() + 1),
                    state.progressBefore(), state.progress(), 0xFF5FD35F), Cue.XP);
        // A level up: the bar runs from the old level into the new one.
        return new Reward(row, new EndgameBar(
                EndgameBar.Cap.level(state.levelBefore()), EndgameBar.Cap.level(state.levelBefore() + 1),
                EndgameBar.Cap.level(state.level()), EndgameBar.Cap.level(state.level() + 1),
                state.progressBefore(), state.progress(), 1, 0xFF5FD35F, true), Cue.XP);
    }

    /**
     * How long the animation has been running, or -1 before it starts.
     */
    private long into() {
        // armedAt is 0 until tick arms the animation, so every timing method treats -1 as not
        // started.
        return armedAt == 0 ? -1L : System.currentTimeMillis() - armedAt;
    }

    /**
     * How long since row {@code index} was due; negative before then, -1 before the animation starts.
     */
    private long ageOf(int index) {
        // Example: a row due at 2000 with 2600 ms gone has an age of 600. An index past the end of
        // dues also gives -1.
        long into = into();
        if (into < 0 || index >= dues.size()) return -1L;
        return into - dues.get(index);
    }

    /**
     * How many rows have landed by now.
     */
    private int landed() {
        long into = into();
        if (into < 0) return 0;
        // Counts rows from the front until the first one whose due is still in the future.
        int landed = 0;
        while (landed < dues.size() && dues.get(landed) <= into) landed++;
        return landed;
    }

    /**
     * The row whose bar is shown: the last landed row that has one.
     */
    private int barIndex() {
        // Stays 0 when nothing has landed; coin rows are skipped, so the XP bar stays up while the
        // coins arrive.
        int index = 0;
        int landed = landed();
        for (int i = 0; i < landed; i++) if (rewards.get(i).bar() != null) index = i;
        return index;
    }

    /**
     * How far the shown bar has filled.
     */
    private float barProgress() {
        if (rewards.isEmpty()) return 0f;
        long age = ageOf(barIndex());
        if (age < 0) return 0f;
        // Example: 750 ms after the bar row lands gives 0.5, and the result is clamped between 0
        // and 1.
        return Math.max(0f, Math.min(1f, (float) age / BAR_MS));
    }

    /**
     * The card and the clip column as one block; the clip column holds the square frame with the button beneath it.
     */
    private record Layout(int cardW, int clipBox, int clipScale, int cardH, int totalW, int pad) {
        /**
         * The card and the clip column share one height, so the block's height is the card's.
         */
        int totalH() { return cardH; }
    }

    /**
     * Sizes the block at the largest clip scale that fits the screen, down to 1. The card is sized from the clip's frame.
     */
    private Layout layout() {
        // Leaves an 8 pixel margin on each side, but never plans for less than 120 pixels.
        int room = Math.max(120, width - 16);
        int headroom = Math.max(120, height - 16);
        // Tries clip scales 3, 2 and 1, and takes the first one at which the whole block fits.
        for (int clipScale = 3; clipScale >= 1; clipScale--) {
            int clipBox = EndgameClip.widthAt(clipScale) + CLIP_PAD * 2;
            int cardW = Math.max(MIN_CARD_W, Math.min(MAX_CARD_W, Math.round(clipBox * CARD_RATIO)));
            int totalW = cardW + COLUMN_GAP + clipBox;
            int pad = PADDING;
            // The card is at least as tall as its contents need and at least CARD_ASPECT times its
            // width.
            int cardH = Math.max(cardHeight(pad), Math.round(cardW * CARD_ASPECT));
            // The clip column needs room for the square frame, a gap and the button beneath it.
            int height = Math.max(cardH, clipBox + 12 + 26);
            // Scale 1 is accepted even when it does not fit, so the loop always returns.
            if (clipScale == 1 || (totalW <= room && height <= headroom))
                return new Layout(cardW, clipBox, clipScale, Math.min(height, Math.max(clipBox + 12 + 26, headroom)), totalW, pad);
        }
        int cardW = MIN_CARD_W;
        int clipBox = EndgameClip.widthAt(1) + CLIP_PAD * 2;
        return new Layout(cardW, clipBox, 1, Math.max(cardHeight(PADDING), Math.round(cardW * CARD_ASPECT)), cardW, PADDING);
    }

    private int cardHeight(int pad) {
        // Only up to MAX_SHOWN_ROWS rows count; four rows add 4 × 42 = 168.
        int rows = Math.min(rewards.size(), MAX_SHOWN_ROWS) * (ROW_H + ROW_GAP);
        int reasonH = reason.isEmpty() ? 0 : 12;
        // The sum is the headline, the reason line, 16 for the divider, the rows, a 12 gap, 32 for
        // the bar and the padding top and bottom.
        return pad + BigText.height(HEAD_SCALE) + reasonH + 16 + rows + 12 + 32 + pad;
    }

    /** Button bounds: centred under the clip frame at the bottom of the block, never wider than the frame. */
    private int[] buttonBounds(Layout l, int columnX, int top) {
        int wanted = BigText.widthAt(font, Component.translatable("cyrilix.button.continue_results"), BUTTON_LABEL_SCALE) + 24;
        // Wide enough for the label plus 24 of margin, but between half the clip box and the full
        // clip box.
        int width = Math.min(l.clipBox(), Math.max(l.clipBox() / 2, wanted));
        // Returns x, y and width; the button sits flush with the bottom of the block.
        return new int[]{columnX + (l.clipBox() - width) / 2, top + l.totalH() - BUTTON_H, width};
    }

    @Override
    protected void init() {
        super.init();
        // The win sound plays only once, however often the widgets are rebuilt.
        MediaClips.prepare(winClip);
        MediaSounds.prepare(winSound);
        if (!winSounded) {
            winSounded = true;
            MediaSounds.play(winSound, 1f);
        }
        // The same layout arithmetic runs in drawScaled, so this widget lands exactly on the
        // button drawn there.
        Layout l = layout();
        int left = (width - l.totalW()) / 2;
        int top = Math.max(4, (height - l.totalH()) / 2);
        int columnX = left + l.cardW() + COLUMN_GAP;
        int[] bounds = buttonBounds(l, columnX, top);
        // The invisible FlatButton only takes the click; button() paints what the player sees.
        addRenderableWidget(new FlatButton(bounds[0], bounds[1], bounds[2], BUTTON_H,
                Component.empty(), this::advance, FlatButton.Style.INVISIBLE));
    }

    /** Whether the standing that arrived moved, so is worth replaying. */
    private boolean standingWorthReplaying() {
        PostMatch.Standing standing = PostMatch.current();
        // A standing that did not move is not worth restarting the animation for.
        return standing != null && standing.moved();
    }

    /** Whether the XP arrived and any was gained, so is worth replaying. */
    private boolean xpWorthReplaying() {
        // XP that arrived with nothing gained is not worth a replay either.
        return PostMatch.xpArrived() && PostMatch.xpGained() > 0;
    }

    @Override
    public void tick() {
        super.tick();
        // Arms only once: armedAt stays non-zero from here on, except that a replay sets it to a
        // fresh time.
        if (armedAt == 0 && loadedIn() && !waitingForRelay()) {
            // Start with whatever the relay has brought back, and remember whether the standing or XP is still missing.
            buildRewards();
            // Blind when the standing is missing in a ranked match, or when the XP is missing in a
            // mode that earns it.
            blindToStanding = mode == RunMode.RANKED_MATCH && !PostMatch.hasArrived();
            blindToXp = AccountXp.earnsXp(mode) && !PostMatch.xpArrived();
            armedBlind = blindToStanding || blindToXp;
            armedAt = System.currentTimeMillis();
            rebuild();
        } else if (armedAt != 0 && !coinsBuilt && !leaving && PostMatch.coinsArrived()) {
            // The coins arrived after the start: append them.
            appendLateCoins();
        } else if (armedAt != 0 && coinsBuilt && !leaving
                && PostMatch.questCoins() > questShown) {
            // More quest coins arrived: append the difference.
            appendLateQuest();
        } else if (armedBlind && !leaving
                && ((blindToStanding && standingWorthReplaying())
                    || (blindToXp && xpWorthReplaying()))) {
            // The figures came in after the start: replay the rows once, with them.
            armedBlind = false;
            // Resets the sound counters with the timeline, so every cue plays again over the new
            // rows.
            sounded = 0;
            crossed = 0;
            buildRewards();
            armedAt = System.currentTimeMillis();
            rebuild();
        }

        int landed = landed();
        // Catches up on every row that landed since the last tick, so several cues can play in the
        // same tick.
        while (sounded < landed) {
            sound(rewards.get(sounded).cue());
            sounded++;
        }
        // Rank and level sounds wait until the bar is halfway filled.
        while (crossed < landed) {
            // Stops at the first row not yet halfway, so crossing sounds keep row order.
            long age = ageOf(crossed);
            if (age < BAR_MS / 2) break;
            crossingSound(rewards.get(crossed));
            crossed++;
        }
    }

    /**
     * Whether to start: the client has rendered smoothly for a beat with the clip ready, or the cap has passed.
     */
    private boolean loadedIn() {
        long now = System.currentTimeMillis();
        // The cap counts from shownAt and wins even when frames never settled.
        if (now - shownAt >= SETTLE_CAP_MS) return true;
        if (settledAt == 0) return false;
        // A null clip counts as ready, so a match with no win clip waits only on settling.
        boolean clipReady = winClip == null || MediaClips.isReady(winClip);
        return clipReady && now - settledAt >= SETTLE_BEAT_MS;
    }

    /**
     * Notes this frame, and arms the settle clock once enough of them have arrived on time.
     */
    private void noteFrame() {
        long now = System.currentTimeMillis();
        // The first frame has no previous one, so its gap is taken as endless and does not count.
        long gap = lastFrameAt == 0 ? Long.MAX_VALUE : now - lastFrameAt;
        lastFrameAt = now;
        // Once settled, the clock is never reset, even if later frames run slow.
        if (settledAt != 0) return;
        // A slow frame resets the count.
        smoothFrames = gap <= SMOOTH_FRAME_MS ? smoothFrames + 1 : 0;
        if (smoothFrames >= SETTLED_FRAMES) settledAt = now;
    }

    private void rebuild() {
        // Clears the widgets before init adds the button again, so rebuilds do not stack buttons.
        clearWidgets();
        init();
    }

    private void sound(Cue cue) {
        switch (cue) {
            case ELO_UP -> Cues.eloGranted(true);
            case ELO_DOWN -> Cues.eloGranted(false);
            case ELO_FLAT -> Cues.eloFlat();
            case XP -> Cues.xpGranted();
            case COINS -> Cues.coinsGranted();
        }
    }

    private void crossingSound(Reward reward) {
        // Rows with no bar, or whose bar crossed nothing, play no sound.
        if (reward.bar() == null || reward.bar().crossing() == 0) return;
        // An XP crossing is always a level up; for Elo rows, the sign of the crossing picks rank
        // up or rank down.
        if (reward.cue() == Cue.XP) Cues.levelUp();
        else if (reward.bar().crossing() > 0) Cues.rankUp();
        else Cues.rankDown();
    }

    private void advance() {
        // Both the Continue button and onClose lead here, and this guard makes the first call the
        // only one that acts.
        if (leaving) return;
        leaving = true;
        // Without a summary there is no Victory screen to show, so go straight back.
        if (summary != null) {
            RunSummary shown = summary;
            // The Victory screen is built later through a supplier that captures the summary.
            ResultsPrompt.show(() -> new VictoryScreen(shown));
        } else {
            WorldActions.trace("pressed Continue on the end of match screen");
            WorldActions.returnFromMatch(reason, won);
        }
    }

    @Override
    protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Counted here, at render time, so settling measures real frame pacing rather than ticks.
        noteFrame();
        Theme.fill(graphics, 0, 0, width, height, 0xC8080808);
        Layout l = layout();
        int left = (width - l.totalW()) / 2;
        int top = Math.max(4, (height - l.totalH()) / 2);
        int columnX = left + l.cardW() + COLUMN_GAP;
        card(graphics, left, top, l);
        Theme.panel(graphics, columnX, top, l.clipBox(), l.clipBox());

        // The clip's clock runs from shownAt, not armedAt, so it plays while the rewards are still
        // waiting to start.
        EndgameClip.draw(graphics,
                columnX + (l.clipBox() - EndgameClip.widthAt(l.clipScale())) / 2,
                top + (l.clipBox() - EndgameClip.heightAt(l.clipScale())) / 2,
                l.clipScale(), System.currentTimeMillis() - shownAt, Theme.withAlpha(0xFFFFFFFF, 238), winClip);

        int[] bounds = buttonBounds(l, columnX, top);
        // The visible button is painted before the widgets, under the invisible click target.
        button(graphics, bounds[0], bounds[1], bounds[2], mouseX, mouseY);
        drawWidgets(graphics, mouseX, mouseY, partialTick);
    }

    private void card(GuiGraphicsExtractor graphics, int x, int y, Layout l) {
        Theme.panel(graphics, x, y, l.cardW(), l.totalH());

        int inner = l.cardW() - l.pad() * 2;
        int textX = x + l.pad();
        int centre = x + l.cardW() / 2;
        int cursor = y + l.pad();

        Component headline = title.copy().withStyle(ChatFormatting.BOLD);
        // Steps the headline down from HEAD_SCALE until it fits within the inner width.
        int headScale = BigText.fit(font, headline, inner, HEAD_SCALE);
        BigText.centered(graphics, font, headline, centre, cursor, accent(), headScale, HEAD_OUTLINE);
        cursor += BigText.height(headScale);

        if (!reason.isEmpty()) {
            graphics.centeredText(font, Component.literal(reason), centre, cursor + 2, 0xFFAAAAAA);
            cursor += 12;
        }
        Theme.divider(graphics, textX, cursor + 6, inner);
        cursor += 16;

        // Only landed rows are drawn; when they overflow, the list eases down to keep the newest in view.
        float tagScale = tagScale(inner);
        // The bar sits 32 pixels above the bottom padding, and the rows must end 10 above it.
        int barY = y + l.totalH() - l.pad() - 32;
        int rowsTop = cursor;
        int rowsBottom = barY - 10;
        int landed = landed();

        // Example: five landed rows reach 5 × 42 − 6 = 204 below rowsTop; anything past rowsBottom
        // becomes the scroll target.
        int contentBottom = rowsTop + landed * (ROW_H + ROW_GAP) - ROW_GAP;
        float scroll = rowScroll(Math.max(0, contentBottom - rowsBottom));
        // The clip region is 2 pixels larger on each side than the row area, matching the
        // visibility test below.
        Clip.on(graphics, textX - 2, rowsTop - 2, textX + inner + 2, rowsBottom + 2);
        try {
            int rowY = rowsTop - Math.round(scroll);
            for (int i = 0; i < landed; i++) {
                // Rows scrolled fully out of the area are skipped, but rowY still advances for
                // them.
                if (rowY + ROW_H >= rowsTop - 2 && rowY <= rowsBottom + 2) {
                    rewards.get(i).row().draw(graphics, font, textX, rowY,
                            inner, ageOf(i), tagScale);
                }
                rowY += ROW_H + ROW_GAP;
            }
        } finally {
            Clip.off(graphics);
        }
        Theme.divider(graphics, textX, barY - 8, inner);

        if (!rewards.isEmpty()) {
            // Shows the bar of the last landed row that has one, or row 0's bar before anything
            // lands.
            EndgameBar bar = rewards.get(barIndex()).bar();
            if (bar != null) bar.draw(graphics, font, textX, barY, inner, barProgress());
        }
    }

    /** Time constant of the scroll easing. */
    private static final float SCROLL_EASE_MS = 90f;
    /**
     * scrollShown is the eased offset in pixels; scrollAt is when it was last updated, 0 before
     * the first frame.
     */
    private float scrollShown;
    private long scrollAt;

    /**
     * Eases the shown scroll toward {@code target}, snapping to it once within half a pixel.
     */
    private float rowScroll(int target) {
        long now = System.currentTimeMillis();
        // The time step is capped at 100 ms, so after a stall one frame moves at most about two
        // thirds of the remaining distance.
        float dt = scrollAt == 0 ? 0f : Math.min(100f, now - scrollAt);
        scrollAt = now;
        // Exponential easing: a 90 ms step closes about 63 percent of the gap, whatever the frame
        // rate.
        float step = 1f - (float) Math.exp(-dt / SCROLL_EASE_MS);
        scrollShown += (target - scrollShown) * step;
        if (Math.abs(target - scrollShown) < 0.5f) scrollShown = target;
        return scrollShown;
    }

    /** The tag scale shared by every row: the smallest any row's tag needs, or 0 with no rows. */
    private float tagScale(int inner) {
        float scale = Float.MAX_VALUE;
        // Every row uses the smallest fit, so all the tags render at one scale.
        for (Reward reward : rewards) scale = Math.min(scale, reward.row().tagFit(font, inner));
        return scale == Float.MAX_VALUE ? 0f : scale;
    }

    private void button(GuiGraphicsExtractor graphics, int x, int y, int width, int mouseX, int mouseY) {
        // The hover test uses the same bounds as the invisible widget, and hovering raises the
        // fill's alpha from 204 to 255.
        boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + BUTTON_H;
        Theme.roundedBox(graphics, x, y, width, BUTTON_H, BUTTON_RADIUS,
                Theme.withAlpha(0xFF5AA9F0, hovered ? 255 : 204));
        Theme.roundedBoxOutline(graphics, x, y, width, BUTTON_H, BUTTON_RADIUS, Theme.withAlpha(0xFF5AA9F0, 255));
        Theme.fill(graphics, x + 2, y + 1, x + width - 2, y + 2, Theme.withAlpha(0xFFFFFFFF, 24));
        // 1.5 by default; a narrower button steps down to 1.0 so the label fits.
        Component label = Component.translatable("cyrilix.button.continue_results");
        // Drops to scale 1 when the label at 1.5 would leave less than 6 pixels on each side.
        float scale = BigText.widthAt(font, label, BUTTON_LABEL_SCALE) > width - 12 ? 1f : BUTTON_LABEL_SCALE;
        BigText.centeredAt(graphics, font, label, x + width / 2,
                y + (BUTTON_H - BigText.heightAt(scale)) / 2, 0xFFFFFFFF, scale, 0);
    }

    @Override
    public void onClose() {
        // Closing goes through advance, so it leads to the same next screen as Continue.
        advance();
    }

    public boolean isPauseScreen() {
        // Returns false so the game keeps running while the card is shown.
        return false;
    }
}
