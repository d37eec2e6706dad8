/*
 * Shows the results of a finished run from a RunSummary and the live Session, as a header, one or
 * two columns of stat sections, and a stack of buttons. init() does the whole layout: it resolves
 * the item and accent colour, fills the left and right section lists, sizes the panel, places and
 * creates the buttons, and then starts a read of the ranked standing. Replies to that read arrive
 * through minecraft.execute and call rebuild(), which clears the widgets and runs init() again.
 * tick() retries the read, picks up a match-over notice queued in static fields, and leaves the
 * match when its countdown ends. Drawing refreshes the rematch and add-opponent labels on every
 * frame.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.Network;
import com.cyrilix.speedrun.client.ResultsPrompt;
import com.cyrilix.speedrun.client.WorldActions;
import com.cyrilix.speedrun.client.ui.Clip;
import com.cyrilix.speedrun.client.ui.FlatButton;
import com.cyrilix.speedrun.client.ui.Marquee;
import com.cyrilix.speedrun.client.ui.NameLabel;
import com.cyrilix.speedrun.client.ui.Ranks;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.game.ItemTiers;
import com.cyrilix.speedrun.game.PersonalBests;
import com.cyrilix.speedrun.game.RunMode;
import com.cyrilix.speedrun.game.RunSummary;
import com.cyrilix.speedrun.game.Target;
import com.cyrilix.speedrun.game.Time;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.PostMatch;
import com.cyrilix.speedrun.p2p.RankedApi;
import com.cyrilix.speedrun.p2p.Social;
import com.cyrilix.speedrun.p2p.Standings;
import com.cyrilix.speedrun.session.Racer;
import com.cyrilix.speedrun.session.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * The results screen shown after a run: a header with the item and the time, stat sections in one or two columns, and the buttons for what comes next.
 */
public class VictoryScreen extends CyrilixScreen {

    /**
     * Panel width used when the right column has sections; panelWidth() still shrinks it to fit
     * the window.
     */
    private static final int WIDTH_WIDE = 460;
    private static final int WIDTH_NARROW = 300;
    private static final int PADDING = 18;
    private static final int GUTTER = 16;
    /**
     * Header band height. The header divider is drawn 10 pixels above its bottom edge, and bodyY
     * starts right after it.
     */
    private static final int HEADER_H = 62;
    private static final int ICON_SCALE = 3;
    private static final int ROW_H = 12;
    private static final int SECTION_GAP = 12;
    private static final int BUTTON_H = 20;
    private static final int BUTTON_GAP = 4;
    /** The match section shows at most this many racers, with the overflow counted on one line. */
    private static final int MAX_STANDING_ROWS = 12;
    /** Size of an item icon drawn in a stat row. */
    private static final int ICON_IN_ROW = 10;

    /** One label/value line, optionally with a smaller coloured note after the value. */
    private record Row(
        String label,
        String value,
        int valueColor,
        String note,
        int noteColor,
        net.minecraft.world.item.ItemStack icon,
        String who
    ) {
        /**
         * Leaves the icon empty and the name null, so drawRow draws a plain scrolling label with
         * no item icon.
         */
        Row(String label, String value, int valueColor, String note, int noteColor) {
            this(label, value, valueColor, note, noteColor, net.minecraft.world.item.ItemStack.EMPTY, null);
        }

        static Row of(String label, String value, int valueColor) {
            return new Row(label, value, valueColor, "", 0, net.minecraft.world.item.ItemStack.EMPTY, null);
        }

        // A racer row. `who` is the bare name for the name label; `label` may carry "(you)".
        static Row ofRacer(String who, String label, String value, int valueColor, String note, int noteColor) {
            return new Row(label, value, valueColor, note, noteColor, net.minecraft.world.item.ItemStack.EMPTY, who);
        }

        // A row with an item icon in front of the value.
        static Row ofItem(String label, String value, net.minecraft.world.item.ItemStack icon) {
            // Item rows always use the default light value colour and carry no note.
            return new Row(label, value, -855310, "", 0, icon, null);
        }
    }

    /** A small uppercase section heading and the rows under it. */
    private record Section(String heading, List<Row> rows) {}

    /**
     * Fixed at construction; every section, the header and the captions read from it, and a
     * rebuild never replaces it.
     */
    private final RunSummary summary;

    /**
     * Cleared and refilled on every init(), so a rebuild replaces the sections instead of
     * appending to them. The right list being empty decides between one narrow column and two wide
     * ones.
     */
    private final List<Section> leftSections = new ArrayList<>();
    private final List<Section> rightSections = new ArrayList<>();

    /**
     * Set in init() from the item lookup. It stays empty for an unknown id, and the header then
     * skips the icon.
     */
    private net.minecraft.world.item.ItemStack stack = net.minecraft.world.item.ItemStack.EMPTY;
    private net.minecraft.network.chat.Component stackName = net.minecraft.network.chat.Component.empty();

    /**
     * Layout values that init() computes and the drawing code reads. They only make sense after
     * init() has run for the current window size.
     */
    private int left;
    private int top;
    private int panelHeight;
    private int columnWidth;
    private int bodyY;
    private int buttonsY;
    private int noticeY;
    private int accent;

    /**
     * Set by the first press of quit in a private multiplayer match, so that the next press goes
     * on to quit.
     */
    private boolean confirmingQuit;
    /** The quit button, kept to re-word itself into the "are you sure?" confirm. */
    private FlatButton quitButton;
    /** The rematch button with the ready count on it, kept so the count can be refreshed. */
    private FlatButton rematchButton;
    /** The "add opponent" button, re-labelled every frame from the social standing. */
    private FlatButton addButton;
    /** The standing after the match, either pushed with the result or read from the server. */
    private volatile MojangAuth.Profile ratingAfter;
    /**
     * True while a standing read is in flight. It keeps fetchStanding and the retry in tick() from
     * starting a second read.
     */
    private boolean standingAsked;

    /** How many reads of the standing have been made; reaching STANDING_TRIES stops further reads. */
    private int standingTries;
    /**
     * Earliest time for the next retry. It is set 700 ms after each reply or failure.
     */
    private long standingNextAt;
    /**
     * With 8 tries and at least 700 ms between a reply and the next retry, the retries span at
     * least 4.9 seconds plus the response times.
     */
    private static final int STANDING_TRIES = 8;
    private static final long STANDING_RETRY_MS = 700L;

    /** How long the match-over notice stays up before the screen leaves by itself. */
    private static final long MATCH_OVER_HOLD_MS = 60_000L;
    /** Height of the coloured band behind the notice. */
    private static final int NOTICE_BAND_H = 28;
    /** Room the notice takes above the buttons. */
    private static final int NOTICE_H = NOTICE_BAND_H + 14;

    /** How long the return from the match waits for the frame to end. */
    private static final long LEAVE_TIMEOUT_MS = 30_000L;

    /** A match-over notice waiting for the screen to pick it up. */
    private static String pendingReason;
    /**
     * Static, so a notice can be queued before this screen exists or while another instance is
     * open. tick() takes it only when no notice is already showing.
     */
    private static boolean pendingWon;

    /** Queues a match-over notice for the screen to show. */
    public static void noticeMatchOver(String reason, boolean won) {
        // A null reason becomes a default text, so that tick()'s non-null check still sees the
        // notice.
        pendingReason = reason == null ? "Match over" : reason;
        pendingWon = won;
    }

    /** Drops any queued notice. */
    public static void clearNotice() {
        // Only the reason is cleared. pendingWon is left as it was, but it is only read together
        // with a non-null reason.
        pendingReason = null;
    }

    /**
     * Non-null once a notice has been taken. It changes the button count, the panel height, where
     * the rows stop, and makes onClose leave the match.
     */
    private String matchOverReason;
    private boolean matchOverWon;
    /**
     * Start of the countdown, in wall-clock milliseconds; secondsLeft() measures from it.
     */
    private long matchOverAt;
    /**
     * Guards leave() so that the tick countdown, the back button and onClose trigger the return
     * only once.
     */
    private boolean leaving;

    public VictoryScreen(RunSummary summary) {
        // The title is worked out once here; later rebuilds keep it even if the session state
        // changes.
        super(titleOf(summary));
        this.summary = summary;

        // Use the standing pushed with the result, if any, and skip reading it again.
        PostMatch.Standing pushed = PostMatch.current();
        if (pushed != null) {
            this.ratingAfter = pushed.profile();
            // Setting the count to the limit makes fetchStanding return early and turns off the
            // retry in tick(), so a pushed standing is never read again.
            this.standingTries = STANDING_TRIES;
        }
    }

    private static Component titleOf(RunSummary summary) {
        // A conceded or voided match overrides every other outcome, including a win or a pending
        // result.
        if (Session.wasConceded() || Session.wasVoided()) {
            return Component.translatable("cyrilix.match_over.no_contest");
        }
        if (summary.undecided()) {
            return Component.translatable("cyrilix.result.pending");
        }
        // Versus titles pick win, then draw, then loss. Solo runs check draw, then found, and
        // finally the detail text. For example, a solo run that was not found with detail "out of
        // time" gets the out-of-time title.
        if (summary.versus) {
            return Component.translatable(summary.won() ? "cyrilix.result.you_win" : summary.drew() ? "cyrilix.result.draw" : "cyrilix.result.you_lose");
        }
        if (summary.drew()) {
            return Component.translatable("cyrilix.result.draw");
        }
        if (summary.found) {
            return Component.translatable("cyrilix.result.won");
        }
        return Component.translatable(
            "gave up".equals(summary.detail) ? "cyrilix.result.gave_up" : "out of time".equals(summary.detail) ? "cyrilix.result.out_of_time" : "cyrilix.result.lost"
        );
    }

    @Override
    protected void init() {
        super.init();

        Target found = ItemTiers.byId(summary.itemId);
        // An unknown id gives an empty stack, and its raw id is used as the displayed name.
        stack = found == null ? net.minecraft.world.item.ItemStack.EMPTY : found.displayStack();
        stackName = found == null ? Component.literal(summary.itemId) : found.displayName();
        // Checked in order: undecided, won, drew, otherwise lost. The accent colours the title,
        // the big clock and your own finished time in the match list.
        accent = summary.undecided()
            ? -1522870
            : summary.won()
            ? -10497185
            : summary.drew()
            ? -10835472
            : -2076100;

        // init() runs again on every rebuild, so both lists are emptied first.
        leftSections.clear();
        rightSections.clear();
        buildSections();

        // Ask for the social standing so the add button can label itself.
        if (canAddOpponent()) {
            // Requested on every init, including rebuilds, so the add button's label can follow a
            // changing friend state.
            Social.refresh();
        }

        // Must agree with what buildButtons creates, because the panel height and buttonsY are
        // sized from this count.
        int buttons = buttonCount();
        int body = Math.max(columnHeight(leftSections), columnHeight(rightSections));
        // Example with two buttons, a 100-pixel body and no notice: 18 + 62 + 100 + 12 + 8 + 40 +
        // 4 + 18 = 262. A notice adds 42 more.
        panelHeight = PADDING + HEADER_H + body + SECTION_GAP + BUTTON_GAP * 2 + BUTTON_H * buttons
            + BUTTON_GAP * (buttons - 1) + PADDING + (matchOverReason == null ? 0 : NOTICE_H);

        // Clamped to the window.
        int maxHeight = Math.max(120, this.height - BUTTON_GAP * 2);
        // The height never goes below 120, even in a tiny window. Rows that no longer fit are cut
        // off at bodyBottom() when drawn.
        panelHeight = Math.min(panelHeight, maxHeight);

        int width = panelWidth();
        left = (this.width - width) / 2;
        // Centred vertically, but never closer than 4 pixels to the top edge.
        top = Math.max(BUTTON_GAP, (this.height - panelHeight) / 2);
        // Two columns share what is left after the padding and the gutter. With the 460 panel that
        // is (460 - 36 - 16) / 2 = 204 each.
        columnWidth = rightSections.isEmpty() ? width - PADDING * 2 : (width - PADDING * 2 - GUTTER) / 2;
        bodyY = top + PADDING + HEADER_H;
        // Measured up from the panel's bottom edge, so the buttons stay inside the panel even when
        // its height was clamped.
        buttonsY = top + panelHeight - PADDING - BUTTON_H * buttons - BUTTON_GAP * (buttons - 1);
        // Computed even without a notice; it is only used when one is showing.
        noticeY = buttonsY - NOTICE_H;

        // Needs left and buttonsY from the lines above.
        buildButtons();

        // Asked last, once the sections and buttons exist.
        fetchStanding();
    }

    /** Rows stop above the buttons, or above the notice when it is shown. */
    private int bodyBottom() {
        // Matches the divider drawn 8 pixels above the buttons when there is no notice.
        return matchOverReason == null ? buttonsY - BUTTON_GAP * 2 : noticeY - BUTTON_GAP;
    }

    private int panelWidth() {
        // A single column gets the narrow panel.
        int wanted = rightSections.isEmpty() ? WIDTH_NARROW : WIDTH_WIDE;
        // A window narrower than the wanted width plus 8 pixels shrinks the panel.
        return Math.min(wanted, this.width - BUTTON_GAP * 2);
    }

    /**
     * Uses the same steps that drawColumn advances by: 14 for the heading, 12 per row and 12 after
     * each section. Three rows give 14 + 36 + 12 = 62. Change both together.
     */
    private static int columnHeight(List<Section> sections) {
        int height = 0;
        for (Section section : sections) {
            height += 14 + section.rows().size() * ROW_H + SECTION_GAP;
        }
        return height;
    }

    // ------------------------------------------------------------ data -> sections

    private void buildSections() {
        // Record and boards go into the left column, match and ranked into the right. The call
        // order sets the order the sections are drawn in.
        buildRecordSection();
        buildBoardSection();
        buildMatchSection();
        buildRatingSection();
    }

    /** Your own record: personal best, attempts, and for versus modes the win/loss line and streak. */
    private void buildRecordSection() {
        List<Row> rows = new ArrayList<>();
        PersonalBests.Entry record = summary.itemRecord;

        if (summary.personalBest) {
            // When improvedBy() is not positive, the note reads "First finish" instead of a time.
            int by = summary.improvedBy();
            rows.add(
                new Row(
                    "Personal Best",
                    Time.formatPrecise(summary.centis),
                    -10497185,
                    by > 0 ? Time.formatPrecise(by) + " faster" : "First finish",
                    -10497185
                )
            );
        } else if (record != null && record.hasBest()) {
            // Shows the stored best in neutral colours. The note is blank unless missedBestBy() is
            // positive.
            int off = summary.missedBestBy();
            rows.add(new Row("Personal Best", Time.formatPrecise(record.bestCentis()), -855310, off > 0 ? "+" + Time.formatPrecise(off) : "", -9539986));
        }

        if (record != null && record.attempts > 0) {
            // The found count is appended only when there is at least one finish.
            rows.add(Row.of("Attempts", record.attempts + (record.finishes > 0 ? "   " + record.finishes + " found" : ""), 0xFFAAAAAA));
        }

        PersonalBests.Entry mode = summary.modeRecord;
        // The W/L line appears only for versus modes with at least one recorded attempt. Draws are
        // listed only when there are some.
        if (mode != null && mode.attempts > 0 && summary.mode.isVersus()) {
            rows.add(Row.of("W/L", mode.wins + "W  " + mode.losses + "L" + (mode.draws > 0 ? "  " + mode.draws + "D" : ""), 0xFFAAAAAA));
            // The current streak is shown; otherwise the best one.
            if (mode.streak > 1) {
                rows.add(Row.of("Win Streak", String.valueOf(mode.streak), -10497185));
            } else if (mode.bestStreak > 1) {
                rows.add(Row.of("Best Streak", String.valueOf(mode.bestStreak), 0xFFAAAAAA));
            }
        }

        // Skipped when empty, so no heading is drawn without rows.
        if (!rows.isEmpty()) {
            leftSections.add(new Section("Your Record", rows));
        }
    }

    /** Leaderboard standing for a recorded finish: the seed board on a set seed, otherwise the item and band boards. */
    private void buildBoardSection() {
        // Only found runs in recorded modes have a board place to show.
        if (!summary.found || !summary.mode.isRecorded()) {
            return;
        }

        List<Row> rows = new ArrayList<>();

        // On a set seed only the seed board is shown, and the return skips the item and band
        // boards entirely.
        if (summary.setSeed) {
            addBoardRows(rows, summary.seedBoard(), "Seed", true);
            if (!rows.isEmpty()) {
                leftSections.add(new Section("Monthly Seed", rows));
            }
            return;
        }

        addBoardRows(rows, summary.itemBoard(), "Item", false);
        // The band board names the record's item, because that record may be on another item. The
        // item board's record is always on the hunted item.
        addBoardRows(rows, summary.bandBoard(), summary.band.displayName(), true);

        if (!rows.isEmpty()) {
            leftSections.add(new Section("Leaderboards", rows));
        }
    }

    /** One board: its record and holder, the record's item, and your place or the gap to the top 100. */
    private void addBoardRows(List<Row> rows, Standings.Board board, String what, boolean nameTheItem) {
        // Nothing is added when there is no board or it has no best time.
        Integer boardBest = Standings.bestCentis(board);
        if (board == null || boardBest == null) {
            return;
        }

        // A run faster than the board's best is shown as the new record.
        boolean tookIt = summary.centis < boardBest;
        int record = tookIt ? summary.centis : boardBest;
        // A tie still counts as yours. With a board best of 6000 and a run of 6000, the row shows
        // 6000 and "You!". A run of 6500 shows 6000 "by" the shortened holder.
        boolean yours = tookIt || boardBest >= summary.centis;
        rows.add(
            new Row(
                what + " Record",
                Time.formatPrecise(record),
                yours ? -10497185 : -855310,
                yours ? "You!" : "by " + shorten(board.holder),
                yours ? -10497185 : -9539986
            )
        );

        // Name the record's item when it is not the one you hunted.
        if (nameTheItem && !tookIt && board.bestItem != null && !board.bestItem.equals(summary.itemId)) {
            // Skipped when you took the record, since its item is then the hunted one. An unknown
            // item id is shown raw with no icon.
            Target held = ItemTiers.byId(board.bestItem);
            rows.add(
                Row.ofItem("Item", held == null ? board.bestItem : held.displayName().getString(), held == null ? net.minecraft.world.item.ItemStack.EMPTY : held.displayStack())
            );
        }

        // A run that beat the record is first.
        int gap = Standings.centisToBoard(board, summary.centis);
        // A new record forces place 1. Otherwise your own board entry gives the place, or it stays
        // null when there is none.
        Integer place = tookIt ? Integer.valueOf(1) : board.you == null ? null : board.you.place;
        if (gap == 0 && place != null) {
            // The capacity shown is never below 1, so the line never reads "of 0".
            rows.add(Row.of("Your Place", "#" + place + " of " + Math.max(1, board.capacity), -10497185));
        } else if (gap == 0) {
            // On the board but with no known place, which is shown as any finish qualifying.
            rows.add(Row.of("Top 100", "Any finish", -10497185));
        } else if (gap > 0) {
            rows.add(
                new Row("Top 100", Time.formatPrecise(gap) + " faster", -1522870, "under " + Time.formatPrecise(Standings.cutoffCentis(board)), -9539986)
            );
        }
    }

    private void buildMatchSection() {
        // Only versus runs have other racers to list.
        if (!summary.versus) {
            return;
        }

        List<Row> rows = new ArrayList<>();
        String you = Session.localName();

        List<Racer> shown = summary.standings;
        // With 15 racers, the first 12 rows are shown and a "+3 more" line follows.
        int hidden = Math.max(0, shown.size() - MAX_STANDING_ROWS);
        if (hidden > 0) {
            shown = shown.subList(0, MAX_STANDING_ROWS);
        }

        // Every finished time is priced against the winner's.
        int winnerCentis = winningCentis();
        for (Racer racer : shown) {
            boolean mine = racer.name.equals(you);
            boolean finished = racer.status == Racer.Status.FINISHED;
            // Your own row is brightest, other finishers are muted, and racers who did not finish
            // are dimmer still.
            int color = mine ? 0xFFF2F2F2 : finished ? 0xFFAAAAAA : -9539986;

            String note = "";
            // A winning time of 0 means nobody finished, so no notes are written.
            if (finished && winnerCentis > 0) {
                // A winner at 6000 and a racer at 6250 give the note "+" followed by 250
                // formatted. A tie with the winner also reads "winner".
                int behind = racer.centis - winnerCentis;
                // The winner's own row says "winner".
                note = behind <= 0 ? "winner" : "+" + Time.formatPrecise(behind);
            }

            // Your own finished time uses the accent; other finished times use the row colour.
            rows.add(
                Row.ofRacer(
                    racer.name,
                    mine ? racer.name + " (you)" : racer.name,
                    finished ? Time.formatPrecise(racer.centis) : racer.statusText(),
                    finished ? (mine ? accent : color) : -9539986,
                    note,
                    behindColor(note)
                )
            );
        }
        if (hidden > 0) {
            rows.add(Row.of("+" + hidden + " more", "", -9539986));
        }

        // Placement is only listed in matches of more than two players, and only when a place is
        // known.
        if (summary.matchSize > 2 && summary.place > 0) {
            rows.add(Row.of("You Placed", ordinal(summary.place) + " of " + summary.matchSize, -855310));
        }

        // Positive only when you finished behind the winner. Otherwise a win checks the lead over
        // the runner-up instead.
        int marginCentis = marginToWinner();
        if (marginCentis > 0) {
            rows.add(new Row("Margin", Time.formatPrecise(marginCentis), -2076100, "behind", -9539986));
        } else if (summary.won() && summary.versus) {
            // You won: the margin is how far ahead.
            int lead = leadOverRunnerUp();
            if (lead > 0) {
                rows.add(new Row("Margin", Time.formatPrecise(lead), -10497185, "ahead", -9539986));
            }
        }

        rightSections.add(new Section("The Match", rows));
    }

    /** Green for the winner's note, muted otherwise. */
    private static int behindColor(String note) {
        return "winner".equals(note) ? -10497185 : -9539986;
    }

    /** The fastest finished time, or 0 when nobody finished. */
    private int winningCentis() {
        // Starts at -1 so the first finisher always sets it; the clamp turns "nobody finished"
        // into 0.
        int best = -1;
        for (Racer racer : summary.standings) {
            if (racer.status == Racer.Status.FINISHED && (best < 0 || racer.centis < best)) {
                best = racer.centis;
            }
        }
        return Math.max(0, best);
    }

    private int marginToWinner() {
        // Example: you at 7000 with the winner at 6500 gives 500. The winner gets 0 here, and no
        // "behind" row is shown.
        if (summary.margin >= 0 && summary.found) {
            int winner = winningCentis();
            return winner <= 0 ? 0 : Math.max(0, summary.centis - winner);
        }

        return 0;
    }

    /** How far ahead of the best other finisher you were. */
    private int leadOverRunnerUp() {
        // Finishers are compared by name against the local name, so your own row is skipped.
        int best = -1;
        for (Racer racer : summary.standings) {
            if (racer.status != Racer.Status.FINISHED || racer.name.equals(Session.localName())) {
                continue;
            }

            if (best < 0 || racer.centis < best) {
                best = racer.centis;
            }
        }

        // Example: runner-up at 6800 and you at 6500 gives 300. With no other finisher it is 0,
        // and no "ahead" row is added.
        return best < 0 ? 0 : Math.max(0, best - summary.centis);
    }

    /** Ranked points and rank after the match, for recorded modes other than ranked solo. */
    private void buildRatingSection() {
        // Only recorded modes carry ranked points.
        if (!summary.mode.isRecorded()) {
            return;
        }

        // Ranked solo gets no ranked section, even when a rating is known.
        if (summary.mode == RunMode.RANKED_SOLO) {
            return;
        }

        // Prefer the standing after the match, falling back to the one from before it.
        MojangAuth.Profile before = summary.ratingBefore;
        MojangAuth.Profile after = ratingAfter;
        // After the first reply from the server, the section shows the new rating and the points
        // change.
        MojangAuth.Profile shown = after == null ? before : after;
        if (shown == null) {
            return;
        }

        List<Row> rows = new ArrayList<>();

        if (shown.placed && shown.rating != null) {
            // No change note unless both ratings are known.
            boolean known = after != null && before != null && before.rating != null && after.rating != null;
            // Example: 1000 before and 1025 after gives "+25" in the win colour. A drop uses the
            // loss colour, and no change uses the muted colour.
            int change = known ? after.rating - before.rating : 0;
            rows.add(
                new Row(
                    "Points",
                    String.valueOf(shown.rating),
                    Ranks.colorOf(Ranks.displayRank(shown)),
                    !known ? "" : (change == 0 ? "No change" : (change > 0 ? "+" : "") + change),
                    change > 0 ? -10497185 : change < 0 ? -2076100 : -9539986
                )
            );
            rows.add(Row.of("Rank", Ranks.nameOf(Ranks.displayRank(shown)), Ranks.colorOf(Ranks.displayRank(shown))));

            // Points to the next rank never go below zero. For example, 1180 points with a next
            // threshold of 1200 shows 20. There is no row when there is no next rank.
            Integer next = Ranks.nextThreshold(shown.rank);
            if (next != null) {
                rows.add(
                    new Row("To " + Ranks.nameOf(Ranks.nextRankId(shown.rank)), String.valueOf(Math.max(0, next - shown.rating)), 0xFFAAAAAA, "points", -9539986)
                );
            }
        } else {
            // Still in placement matches.
            rows.add(Row.of("Placements", shown.placementGames + "/" + shown.placementMatches, -855310));
        }

        // Draws are always listed here, even at zero, unlike the W/L row in the record section.
        rows.add(Row.of("Record", shown.wins + "W  " + shown.losses + "L  " + shown.draws + "D", 0xFFAAAAAA));
        if (shown.streak > 1) {
            rows.add(Row.of("Streak", shown.streak + " in a row", -10497185));
        }
        rightSections.add(new Section("Ranked", rows));
    }

    // ---------------------------------------------------------------- the server's number

    /** Reads the standing from the server; tick() retries until it settles or the tries run out. */
    private void fetchStanding() {
        // Returns early in three cases: a read is already in flight, the mode is unrecorded or the
        // player is not signed in, or the tries are used up.
        if (standingAsked) {
            return;
        }

        if (!summary.mode.isRecorded() || !MojangAuth.isSignedIn()) {
            return;
        }

        if (standingTries >= STANDING_TRIES) {
            return;
        }

        // Marked in flight and counted before the request is sent, so tick() cannot start a
        // parallel read.
        standingAsked = true;
        standingTries++;

        RankedApi.loadProfile(
            profile ->
                minecraft.execute(() -> {
                    ratingAfter = profile;
                    // Clearing the flag lets the retry in tick() fire again once standingNextAt
                    // passes.
                    standingAsked = false;

                    standingNextAt = System.currentTimeMillis() + STANDING_RETRY_MS;

                    // A read that shows the rating moved ends the retries.
                    if (standingSettled()) {
                        // A moved rating ends the retries. Otherwise reads continue until 8 have
                        // been made.
                        standingTries = STANDING_TRIES;
                    }
                    // Rebuilt so the ranked section and the layout reflect the new profile.
                    rebuild();
                }),
            reason ->
                minecraft.execute(() -> {
                    // A failed read leaves the previous profile in place but still uses up one of
                    // the tries.
                    standingAsked = false;
                    standingNextAt = System.currentTimeMillis() + STANDING_RETRY_MS;
                    RankedApi.logging("Could not read the standing after the match").accept(reason);
                })
        );
    }

    /** True once the read rating differs from the one before the match. */
    private boolean standingSettled() {
        // A read returning the same rating as before never settles, so it keeps retrying until the
        // tries run out.
        MojangAuth.Profile before = summary.ratingBefore;
        MojangAuth.Profile after = ratingAfter;
        return before != null
            && after != null
            && before.rating != null
            && after.rating != null
            && !before.rating.equals(after.rating);
    }

    // --------------------------------------------------------------------- actions

    /** Rebuilds the sections and widgets. */
    private void rebuild() {
        // The widgets are cleared first because init() adds every button again; the sections and
        // layout are recomputed too.
        clearWidgets();
        init();
    }

    @Override
    public void tick() {
        super.tick();

        // Retry the standing read.
        if (standingTries > 0 && standingTries < STANDING_TRIES && !standingAsked && System.currentTimeMillis() >= standingNextAt) {
            // Retries only after a first read has been made, and never when the pushed standing
            // set the count to the limit.
            fetchStanding();
        }

        // Pick up a queued notice, start its countdown, and rebuild so it shows.
        if (matchOverReason == null && pendingReason != null) {
            // The notice is copied into instance fields and the static slot is emptied, so it is
            // shown only once.
            matchOverReason = pendingReason;
            matchOverWon = pendingWon;
            matchOverAt = System.currentTimeMillis();
            pendingReason = null;
            // The rebuild adds the notice's height and changes the buttons. The return puts off
            // the countdown check until the next tick.
            rebuild();
            return;
        }

        // Leave once the countdown runs out.
        if (matchOverReason != null && !leaving && secondsLeft() <= 0) {
            leave();
        }
    }

    private int secondsLeft() {
        // Rounds up to whole seconds: 59,001 ms left shows 60, 1 ms shows 1, and no time left
        // gives 0, which triggers the leave.
        long remaining = MATCH_OVER_HOLD_MS - (System.currentTimeMillis() - matchOverAt);
        return (int) Math.max(0, (remaining + 999) / 1000);
    }

    /** Returns from the match, once. */
    private void leave() {
        if (leaving) {
            return;
        }
        leaving = true;

        // Copied before clearNotice. That call only clears the static queue; this screen's notice
        // fields are left as they are.
        String reason = matchOverReason;
        boolean won = matchOverWon;
        clearNotice();
        // The condition is always true, so the return runs as soon as WorldActions handles it,
        // within the 30-second limit.
        WorldActions.waitFor(() -> true, () -> WorldActions.returnFromMatch(reason, won), LEAVE_TIMEOUT_MS, "the frame to end");
    }

    /** Two main buttons, three for a solo non-public, non-ranked run, plus the add and report buttons. */
    private int buttonCount() {
        // The optional add and report buttons sit under the main ones. The main count mirrors the
        // three branches of buildButtons.
        int tail = (canReport() ? 1 : 0) + (canAddOpponent() ? 1 : 0);
        if (matchOverReason != null) {
            return 2 + tail;
        }
        // Only the solo, non-public, non-ranked branch adds the third "keep playing" button.
        return (!Session.isMultiplayer() && !Session.isPublicMatch() && !Session.wasRanked() ? 3 : 2) + tail;
    }

    /** Only after a public multiplayer match that has an id. */
    private boolean canReport() {
        String matchId = Session.lastMatchId();
        // Needs a non-empty match id from a public multiplayer match.
        return matchId != null && !matchId.isEmpty() && Session.wasPublic() && Session.wasMultiplayer();
    }

    /** Only after a public multiplayer match whose opponent's account id is known. */
    private boolean canAddOpponent() {
        return Session.wasPublic() && Session.wasMultiplayer() && opponentUuid() != null;
    }

    /** The opponent's account id, or null when it is not known. */
    private String opponentUuid() {
        // A blank or missing account id is treated the same as none, which hides the add button.
        String name = opponentName();
        if (name.isEmpty()) {
            return null;
        }

        String uuid = Session.lastAccountIdOf(name);
        return uuid == null || uuid.isBlank() ? null : uuid;
    }

    /** The first other racer in the final standings, or "" when there is none. */
    private String opponentName() {
        String mine = Session.localName();
        // Reads the session's final standings, not the summary's. Nameless entries are skipped,
        // and the first name that is not the local name wins.
        for (Racer racer : Session.finalStandings()) {
            if (racer == null || racer.name == null || racer.name.isEmpty()) {
                continue;
            }

            if (!racer.name.equals(mine)) {
                return racer.name;
            }
        }
        return "";
    }

    /** The report button, naming the opponent. */
    private void addReportButton(int x, int y, int buttonWidth) {
        // The button label and the report screen both name the opponent found at that moment.
        if (!canReport()) {
            return;
        }

        addRenderableWidget(
            new FlatButton(
                x,
                y,
                buttonWidth,
                BUTTON_H,
                Component.translatable("cyrilix.report.button_opponent", opponentName()),
                () -> minecraft.gui.setScreen(new ReportScreen(this, Session.lastMatchId(), opponentName())),
                FlatButton.Style.GHOST
            )
        );
    }

    /** The add-opponent button, then the report button under it. */
    private void addTailButtons(int x, int y, int buttonWidth) {
        // The add button goes first, and y only moves down when it was created, so the report
        // button never leaves a gap.
        if (canAddOpponent()) {
            addButton = addRenderableWidget(
                new FlatButton(x, y, buttonWidth, BUTTON_H, Component.translatable("cyrilix.button.add_opponent"), this::addOpponent, FlatButton.Style.GHOST)
            );
            // Labelled straight away so the first frame already shows the right state.
            refreshAddButton();
            y += BUTTON_H + BUTTON_GAP;
        }

        addReportButton(x, y, buttonWidth);
    }

    /** Sends or accepts a friend request; otherwise plays the nothing-happened cue. */
    private void addOpponent() {
        // A vanished opponent id makes the press do nothing at all.
        String uuid = opponentUuid();
        if (uuid == null) {
            return;
        }

        Social.Standing standing = Social.standingWith(uuid);
        // Friends, pending requests and blocks in either direction only play the cue and send
        // nothing.
        if (standing.friend() || standing.outgoing() || standing.blocked() || standing.blockedBy()) {
            Cues.nothingHappened();
            return;
        }

        Cues.confirm();
        // An incoming request is accepted; otherwise a new request is sent.
        Social.act(standing.incoming() ? "accept" : "add", uuid);
    }

    /** Labels the add button from the current social standing. */
    private void refreshAddButton() {
        if (addButton == null) {
            return;
        }

        // Blocked either way keeps the plain label, but the button stays inactive.
        Social.Standing standing = Social.standingWith(opponentUuid());
        String key;
        boolean pressable = false;
        if (standing.friend()) {
            key = "cyrilix.button.add_opponent.friends";
        } else if (standing.outgoing()) {
            key = "cyrilix.button.add_opponent.sent";
        } else if (standing.incoming()) {
            key = "cyrilix.button.add_opponent.accept";
            pressable = true;
        } else if (standing.blocked() || standing.blockedBy()) {
            key = "cyrilix.button.add_opponent";
        } else {
            key = "cyrilix.button.add_opponent";
            pressable = true;
        }

        addButton.setMessage(Component.translatable(key, opponentName()));
        addButton.active = pressable;
    }

    private void buildButtons() {
        // Reset so the drawing code never touches widgets left over from a previous init;
        // drawScaled checks rematchButton for null.
        rematchButton = null;
        quitButton = null;
        addButton = null;

        // Buttons span the panel's inner width, the same width the dividers use.
        int buttonWidth = panelWidth() - PADDING * 2;
        int x = left + PADDING;
        int y = buttonsY;
        boolean multiplayer = Session.isMultiplayer();

        // Ranked results always take this branch first, whatever the public or notice state.
        if (Session.wasRanked()) {
            // Ranked: queue again, then leave.
            addRenderableWidget(new FlatButton(x, y, buttonWidth, BUTTON_H, Component.translatable("cyrilix.button.queue_again"), this::queueAgain, FlatButton.Style.PRIMARY));
            y += BUTTON_H + BUTTON_GAP;
            quitButton = addRenderableWidget(
                new FlatButton(
                    x,
                    y,
                    buttonWidth,
                    BUTTON_H,
                    Component.translatable("cyrilix.button.leave_match"),
                    this::quit,
                    FlatButton.Style.DANGER
                )
            );
            addTailButtons(x, y + BUTTON_H + BUTTON_GAP, buttonWidth);
            return;
        }

        // Non-public match without a notice: play again, keep playing when solo, then quit.
        if (!Session.isPublicMatch() && matchOverReason == null) {
            // A guest waits for the host to start the next match.
            boolean guest = Session.isActive() && Session.role() != Session.Role.HOST;
            // A guest's button reads "waiting for host" and is inactive.
            FlatButton again = addRenderableWidget(
                new FlatButton(
                    x,
                    y,
                    buttonWidth,
                    BUTTON_H,
                    Component.translatable(guest ? "cyrilix.button.waiting_host" : "cyrilix.button.play_again"),
                    this::playAgain,
                    FlatButton.Style.PRIMARY
                )
            );
            // Active when there is no session, or when the host may start one. A guest can never
            // press it.
            again.active = !guest && (!Session.isActive() || Session.canHostStart());
            y += BUTTON_H + BUTTON_GAP;

            if (!multiplayer) {
                // Keep playing just closes the screen. No notice is up in this branch, so onClose
                // does not leave the match.
                addRenderableWidget(new FlatButton(x, y, buttonWidth, BUTTON_H, Component.translatable("cyrilix.button.keep_playing"), this::onClose));
                y += BUTTON_H + BUTTON_GAP;
            }

            quitButton = addRenderableWidget(
                new FlatButton(
                    x,
                    y,
                    buttonWidth,
                    BUTTON_H,
                    Component.translatable(multiplayer ? "cyrilix.button.quit_game" : "cyrilix.button.return_to_menu"),
                    this::quit,
                    FlatButton.Style.DANGER
                )
            );
            addTailButtons(x, y + BUTTON_H + BUTTON_GAP, buttonWidth);
            return;
        }

        // Otherwise: rematch while one is possible, else back to the queue; then leave.
        if (matchOverReason == null && Session.canRematch()) {
            // Rematch only while there is no notice and the session allows it; otherwise the first
            // button leaves the match.
            rematchButton = addRenderableWidget(new FlatButton(x, y, buttonWidth, BUTTON_H, rematchLabel(), this::toggleRematch, FlatButton.Style.PRIMARY));
        } else {
            // This button calls leave(), the same return path the notice countdown uses.
            addRenderableWidget(
                new FlatButton(
                    x,
                    y,
                    buttonWidth,
                    BUTTON_H,
                    Component.translatable(Session.wasRanked() ? "cyrilix.button.back_to_ranked" : "cyrilix.button.back_to_queue"),
                    this::leave,
                    FlatButton.Style.PRIMARY
                )
            );
        }
        y += BUTTON_H + BUTTON_GAP;

        quitButton = addRenderableWidget(
            new FlatButton(x, y, buttonWidth, BUTTON_H, Component.translatable("cyrilix.button.leave_match"), this::quit, FlatButton.Style.DANGER)
        );
        addTailButtons(x, y + BUTTON_H + BUTTON_GAP, buttonWidth);
    }

    /** In a session a new match is proposed; otherwise a fresh world is created. */
    private void playAgain() {
        // The results prompt is dismissed before either path is taken.
        ResultsPrompt.dismiss();

        if (Session.isActive()) {
            CyrilixSpeedrun.LOGGER.info("Starting a new match");
            // In a session the new match is only proposed, and this screen stays open.
            Session.proposeNewMatch();
            return;
        }

        CyrilixSpeedrun.LOGGER.info("Play again: creating new world");
        // Without a session, a fresh world is created and Network::playAgain is passed along as
        // its callback.
        WorldActions.recreateWorld(minecraft, null, Network::playAgain);
    }

    /** Leaves the match and queues again for the same ranked mode. */
    private void queueAgain() {
        ResultsPrompt.dismiss();

        // Read first, and then the session is quit; the queue mode is chosen from this value.
        boolean solo = Session.wasRankedSolo();

        if (Session.isActive()) {
            Session.quit();
        }

        RankedScreen.queueAgain(solo ? RankedScreen.Mode.SOLO : RankedScreen.Mode.VERSUS);
        WorldActions.quitRaceTo(minecraft, RankedScreen::returnDestination);
    }

    /** The rematch label with the ready count. */
    private Component rematchLabel() {
        // Shows the rematch count and the match's player count. The wording switches once you have
        // asked for a rematch yourself.
        return Component.translatable(
            Session.wantsRematch() ? "cyrilix.button.rematch_ready" : "cyrilix.button.rematch_count",
            Session.rematchCount(),
            Session.matchPlayerCount()
        );
    }

    /** Toggles this player's rematch request. */
    private void toggleRematch() {
        // The label and the checkbox follow on the next frame, because drawScaled reads the
        // request state every time.
        if (Session.wantsRematch()) {
            Session.cancelRematch();
        } else {
            Session.requestRematch();
        }
    }

    /** Public and ranked matches leave to their own screens; a private multiplayer match asks to confirm first. */
    private void quit() {
        // Read before the prompt is dismissed, and used to decide whether a confirm step is
        // needed.
        boolean multiplayer = Session.isMultiplayer();
        ResultsPrompt.dismiss();

        // Public and ranked matches leave straight away, with no confirm step.
        if (Session.isPublicMatch() || Session.wasRanked()) {
            if (Session.isActive()) {
                Session.quit();
            }

            WorldActions.quitRaceTo(minecraft, Session.wasRanked() ? RankedScreen::returnDestination : FindMatchScreen::returnDestination);
        } else if (multiplayer && !confirmingQuit) {
            // The first press asks; the second quits.
            confirmingQuit = true;
            // Only the label changes here; the same button quits on the next press.
            quitButton.setMessage(Component.translatable("cyrilix.button.quit_confirm"));
        } else {
            // With a session still active, it is quit and the race world is left.
            if (Session.isActive()) {
                Session.quit();
                WorldActions.quitRace(minecraft);
            } else {
                // No session left: just delete the world.
                WorldActions.deleteWorld(minecraft);
            }
        }
    }

    // ---------------------------------------------------------------------- drawing

    @Override
    protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Darkens the whole window behind the panel.
        Theme.fill(graphics, 0, 0, this.width, this.height, 0xC8080808);

        int width = panelWidth();
        Theme.panel(graphics, left, top, width, panelHeight);

        drawHeader(graphics, width);

        int leftX = left + PADDING;
        int rightX = leftX + columnWidth + GUTTER;

        // Rows are clipped so they never run into the notice or the buttons.
        Clip.on(graphics, left, bodyY - 2, left + width, bodyBottom());
        // Both columns start at bodyY; the right one is simply empty in the single-column layout.
        drawColumn(graphics, leftSections, leftX, bodyY, columnWidth);
        drawColumn(graphics, rightSections, rightX, bodyY, columnWidth);
        Clip.off(graphics);

        // Keep the rematch count live on the open screen.
        if (rematchButton != null) {
            // Re-labelled and re-styled every frame so the count and the ready state stay live
            // without a rebuild.
            boolean ready = Session.wantsRematch();
            rematchButton.setMessage(rematchLabel());
            rematchButton.setStyle(ready ? FlatButton.Style.READY : FlatButton.Style.PRIMARY);
        }
        // Called every frame because the social standing can change after the refresh asked for in
        // init().
        refreshAddButton();

        // Drawn before the widgets, in the space between the rows and the buttons.
        drawMatchOverNotice(graphics, width);

        // Sits 8 pixels above the buttons, the same line where rows stop when there is no notice.
        Theme.divider(graphics, left + PADDING, buttonsY - BUTTON_GAP * 2, width - PADDING * 2);
        drawWidgets(graphics, mouseX, mouseY, partialTick);
        // After the buttons, so the mark sits on top of the rematch button.
        drawRematchMark(graphics);
    }

    /** The match-over notice above the buttons, with the countdown to leaving. */
    private void drawMatchOverNotice(GuiGraphicsExtractor graphics, int width) {
        if (matchOverReason == null) {
            return;
        }

        int x = left + PADDING;
        int y = noticeY;
        int band = width - PADDING * 2;

        // Grey for a voided or conceded match, green for a win, gold otherwise.
        int tone = Session.wasVoided() || Session.wasConceded()
            ? 0xFFAAAAAA
            : matchOverWon
            ? -10497185
            : -1522870;
        // A faint band in the notice's colour, at alpha 30, with the reason and the countdown on
        // top.
        Theme.roundedRect(graphics, x, y, band, NOTICE_BAND_H, Theme.withAlpha(tone, 30));
        graphics.text(font, Component.literal(matchOverReason), x + 6, y + 5, tone);
        // Redrawn every frame, so the seconds count down live.
        graphics.text(font, Component.translatable("cyrilix.result.returning_in", secondsLeft()), x + 6, y + 16, -9539986);
    }

    private void drawHeader(GuiGraphicsExtractor graphics, int width) {
        int x = left + PADDING;
        int y = top + PADDING;
        Font font = this.font;

        int iconSpace = 0;
        if (!stack.isEmpty()) {
            var pose = graphics.pose();
            pose.pushMatrix();
            pose.translate(x, y);
            pose.scale(ICON_SCALE, ICON_SCALE);
            graphics.item(stack, 0, 0);
            pose.popMatrix();
            // The 16-pixel item scaled by 3 takes 48 pixels; reserving 60 leaves a 12-pixel gap
            // before the text.
            iconSpace = 20 * ICON_SCALE;
        }

        graphics.text(font, title.copy().withStyle(ChatFormatting.BOLD), x + iconSpace, y + 4, accent);
        // A long item name scrolls instead of running into the time.
        int nameX = x + iconSpace;
        // Keeps the item name clear of the big time plus 10 pixels. It relies on headlineWidth()
        // matching what drawHeadlineTime draws.
        int nameRight = left + width - PADDING - headlineWidth() - 10;
        int nameWidth = nameRight - nameX;
        // A name wider than this space scrolls instead of overlapping the time.
        Marquee.drawSpotify(graphics, font, stackName, nameX, y + 18, nameWidth, -855310);
        graphics.text(font, Component.literal(subtitle()), x + iconSpace, y + 32, -9539986);

        drawHeadlineTime(graphics, left + width - PADDING, y);
        // The divider sits 10 pixels above the end of the header band.
        Theme.divider(graphics, x, top + PADDING + HEADER_H - 10, width - PADDING * 2);
    }

    /** The wider of the big time and the caption under it. */
    private int headlineWidth() {
        // Uses the same caption choice and the same times-two clock scale as drawHeadlineTime; the
        // two must change together.
        String caption = summary.found ? "elapsed" : summary.detail.isBlank() ? "elapsed" : Racer.shown(summary.detail);
        return Math.max(font.width(Time.formatPrecise(summary.centis)) * 2, font.width(caption));
    }

    /** The big time on the right, with its caption under it. */
    private void drawHeadlineTime(GuiGraphicsExtractor graphics, int right, int y) {
        String clock = Time.formatPrecise(summary.centis);
        int scale = 2;
        // The text is drawn at scale 2, so its width on screen is twice the font width.
        int clockWidth = font.width(clock) * scale;

        var pose = graphics.pose();
        pose.pushMatrix();
        // Right-aligned by moving left by the scaled width before scaling.
        pose.translate(right - clockWidth, y + 2);
        pose.scale(scale, scale);
        graphics.text(font, Component.literal(clock), 0, 0, accent);
        pose.popMatrix();

        String caption = summary.found ? "elapsed" : summary.detail.isBlank() ? "elapsed" : Racer.shown(summary.detail);
        // The caption is placed 22 pixels down, under the double-height clock, and right-aligned
        // to the same edge.
        graphics.text(font, Component.literal(caption), right - font.width(caption), y + 22, -9539986);
    }

    /** The mode, the band, the match size when above two, and the reroll count. */
    private String subtitle() {
        // For example, a four-player versus run with one reroll reads as the mode, the band, "4
        // players" and "1 reroll", with three spaces between each.
        StringBuilder text = new StringBuilder(summary.mode.displayName());
        text.append("   ").append(summary.band.displayName());

        if (summary.versus && summary.matchSize > 2) {
            text.append("   ").append(summary.matchSize).append(" players");
        }
        if (summary.rerolls > 0) {
            text.append("   ").append(summary.rerolls).append(summary.rerolls == 1 ? " reroll" : " rerolls");
        }

        return text.toString();
    }

    private void drawColumn(GuiGraphicsExtractor graphics, List<Section> sections, int x, int y, int width) {
        // Advances by the same 14, 12 and 12 steps that columnHeight sums, so the measured and the
        // drawn heights agree.
        int cursor = y;
        for (Section section : sections) {
            graphics.text(font, Component.literal(section.heading().toUpperCase(Locale.ROOT)), x, cursor, -9539986);
            cursor += 14;

            for (Row row : section.rows()) {
                drawRow(graphics, row, x, cursor, width);
                cursor += ROW_H;
            }

            cursor += SECTION_GAP;
        }
    }

    /**
     * Laid out from right to left: the note, then the value, then the optional icon, and finally
     * the label in whatever room is left.
     */
    private void drawRow(GuiGraphicsExtractor graphics, Row row, int x, int y, int width) {
        int right = x + width;
        int noteWidth = 0;

        if (!row.note().isEmpty()) {
            noteWidth = font.width(row.note());
            graphics.text(font, Component.literal(row.note()), right - noteWidth, y, row.noteColor());
            // Adds an 8-pixel gap between the value and the note; without a note the value is
            // flush right.
            noteWidth += 8;
        }

        String value = row.value();
        int valueWidth = font.width(value);
        graphics.text(font, Component.literal(value), right - noteWidth - valueWidth, y, row.valueColor());

        // An item icon in front of the value, when the row carries one.
        int iconWidth = 0;
        if (!row.icon().isEmpty()) {
            // Allows 13 pixels: the 10-pixel icon plus a 3-pixel gap before the value.
            iconWidth = 13;
            var pose = graphics.pose();
            pose.pushMatrix();
            pose.translate(right - noteWidth - valueWidth - iconWidth, y - 1);
            // Items draw at 16 pixels, so the scale of 10/16 shrinks them to the 10-pixel row
            // icon.
            pose.scale(ICON_IN_ROW / 16f, ICON_IN_ROW / 16f);
            graphics.item(row.icon(), 0, 0);
            pose.popMatrix();
        }

        // The label scrolls in the room that is left.
        int room = width - noteWidth - valueWidth - iconWidth - 8;
        // Example: width 204, a 30-pixel note (38 with its gap), a 40-pixel value and no icon
        // leave 204 - 38 - 40 - 8 = 118 pixels for the label.
        if (row.who() != null) {
            // Racer rows draw the name label.
            NameLabel.drawTaggedScrolling(
                graphics,
                font,
                NameLabel.of(row.who()),
                row.label(),
                x,
                y,
                room,
                0xFFAAAAAA
            );
        } else {
            Marquee.drawLeft(graphics, font, row.label(), x, y, room, 0xFFAAAAAA);
        }
    }

    /** A checkbox on the rematch button, filled while a rematch is wanted. */
    private void drawRematchMark(GuiGraphicsExtractor graphics) {
        if (rematchButton == null) {
            return;
        }

        // A 9-pixel box, 8 pixels in from the button's left edge and centred on its height.
        int size = 9;
        int x = rematchButton.getX() + 8;
        int y = rematchButton.getY() + (BUTTON_H - size) / 2;
        Theme.roundedOutline(graphics, x, y, size, size, -1);
        if (Session.wantsRematch()) {
            // The fill is inset by 2 pixels on every side, leaving a 5-pixel square inside the
            // outline.
            Theme.roundedRect(graphics, x + 2, y + 2, size - 4, size - 4, -1);
        }
    }

    private static String shorten(String name) {
        if (name == null) {
            return "?";
        }
        // Names up to 14 characters stay whole. A 20-character name becomes its first 13
        // characters plus "...", 16 in all. A null name shows "?".
        return name.length() <= 14 ? name : name.substring(0, 13) + "...";
    }

    private static String ordinal(int place) {
        // Places 1 to 3 get their own suffix; any other number has "th" appended, so 4 gives
        // "4th".
        return switch (place) {
            case 1 -> "1st";
            case 2 -> "2nd";
            case 3 -> "3rd";
            default -> place + "th";
        };
    }

    /** Escape does not close this screen. */
    @Override
    public boolean shouldCloseOnEsc() {
        // The screen can only be closed through its buttons or the notice countdown.
        return false;
    }

    @Override
    public void onClose() {
        // While a notice is up, closing the screen takes the same return path as the countdown.
        if (matchOverReason != null) {
            // While a notice is up, closing leaves the match.
            leave();
            return;
        }

        // Otherwise the prompt is dismissed and the screen closes, which leaves the player in the
        // current world.
        ResultsPrompt.dismiss();
        minecraft.gui.setScreen(null);
    }

    /** The game does not pause behind this screen. */
    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the results, so the session and the notice countdown carry
        // on.
        return false;
    }
}
