/*
 * Shows the saved match logs as a scrollable list of summary cards, beside a rail of page rows
 * that filter them by run mode, and a separate page that lists import sources. Every change to the
 * page, the scroll, the open card or the stored logs goes through rebuild. Rebuild reruns init,
 * which recomputes the layout, rereads the page's logs and adds the rail widgets again. Opening a
 * card builds its body lines once. Drawing, height measuring and click tests all walk that same
 * list, so their order and their heights must agree. Mouse input is divided by the UI scale and
 * then tested against the same boxes the drawing code computes.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.ui.Clip;
import com.cyrilix.speedrun.client.ui.PlayerHead;
import com.cyrilix.speedrun.client.ui.RailRow;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.client.ui.UiButtons;
import com.cyrilix.speedrun.client.ui.VanillaIcon;
import com.cyrilix.speedrun.game.ItemTiers;
import com.cyrilix.speedrun.game.LogImport;
import com.cyrilix.speedrun.game.MatchLog;
import com.cyrilix.speedrun.game.MatchLogs;
import com.cyrilix.speedrun.game.Practice;
import com.cyrilix.speedrun.game.RunMode;
import com.cyrilix.speedrun.game.Target;
import com.cyrilix.speedrun.game.Time;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.ReplayApi;
import com.cyrilix.speedrun.p2p.Social;
import com.cyrilix.speedrun.replay.ReplayMatch;
import com.cyrilix.speedrun.session.Racer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Browses the saved match logs, with a rail down the left to pick which mode is
 * shown and a list of cards on the right that fold open one at a time. The import
 * page lists other sources whose logs can be brought in.
 */
public class LogsScreen extends CyrilixScreen {
    /**
     * Layout measures shared by layout, drawing and hit testing. The click code rebuilds its boxes
     * from these same numbers, so changing one moves the drawing and the clickable area together.
     */
    private static final int MAX_WIDTH = 380;
    private static final int MIN_WIDTH = 240;
    private static final int MARGIN_X = 6;
    private static final int MARGIN_Y = 8;
    private static final int RAIL_GAP = 8;
    private static final int PADDING = 10;
    private static final int RAIL_W = 116;
    private static final int RAIL_MIN = 64;
    private static final int RAIL_H = 26;
    private static final int RAIL_STEP = 4;
    private static final int PANEL_R = 8;
    private static final int HEAD_H = 26;
    private static final int CARD_H = 34;
    private static final int CARD_GAP = 4;
    private static final int CARD_R = 5;
    private static final int CARD_PAD = 7;
    /**
     * How many folded cards the panel tries to fit before the screen height caps it.
     */
    private static final int WANTED_CARDS = 7;
    private static final int BAR_ROOM = 10;
    private static final int BAR_W = 4;
    /**
     * Extra width on each side of the bar that still counts as grabbing it in overBar.
     */
    private static final int BAR_GRAB = 7;
    /**
     * The row heights below are returned by Line.height, and every walk over an open card's lines
     * sums them.
     */
    private static final int RACER_H = 20;
    private static final int FACT_H = 11;
    private static final int MARKS_H = 15;
    private static final int ACTIONS_H = 24;
    private static final int HEAD_SIZE = 12;

    /**
     * Day, short month and 24-hour time, printed in the action row of an open card.
     */
    private static final SimpleDateFormat WHEN = new SimpleDateFormat("d MMM, HH:mm");

    /**
     * How long the clear link waits for a confirming second click after the first one; see
     * armed().
     */
    private static final long ARMED_MS = 4_000L;

    /** Which slice of the library is on screen, with the word and icon the rail shows. */
    private enum Page {
        /**
         * Each constant gives a translation key, a rail icon, an accent colour and a mode filter.
         * Declaration order is also the rail order, because buildRail places rows by their index
         * in values().
         */
        ALL("cyrilix.logs.page.all", VanillaIcon.Kind.MAP, 0xFF5AA9F0, null),
        RANKED("cyrilix.logs.page.ranked", VanillaIcon.Kind.STAR, 0xFFE8C34A, RunMode.RANKED_MATCH),
        RANKED_SOLO("cyrilix.logs.page.ranked_solo", VanillaIcon.Kind.CLOCK, 0xFFE8C34A, RunMode.RANKED_SOLO),
        PUBLIC("cyrilix.logs.page.public", VanillaIcon.Kind.COMPASS, 0xFF5FD35F, RunMode.PUBLIC),
        /**
         * Like ALL it has a null mode, but logs() returns early for it, so it never reads the
         * whole library.
         */
        IMPORT("cyrilix.logs.page.import", VanillaIcon.Kind.ENDER_PEARL, 0xFF4FC3A1, null);

        private final String key;
        private final VanillaIcon.Kind icon;
        private final int accent;
        /** null shows every match; anything else filters to that mode. */
        private final RunMode mode;

        Page(String key, VanillaIcon.Kind icon, int accent, RunMode mode) {
            this.key = key;
            this.icon = icon;
            this.accent = accent;
            this.mode = mode;
        }

        /** The matches this page reads. */
        List<MatchLog> logs() {
            if (this == IMPORT) {
                return List.of();
            } // its rows are import sources, not logs
            // A null mode means every stored match; otherwise only matches of that mode are
            // returned.
            return mode == null ? MatchLogs.all() : MatchLogs.inMode(mode);
        }
    }

    /** One folded entry, and where it currently sits. */
    private record Card(MatchLog log, int y, int height, boolean open) {
        /**
         * Half-open range, so a cursor exactly on y + height falls into the gap below rather than
         * this card.
         */
        boolean holds(int mouseY) {
            return mouseY >= y && mouseY < y + height;
        }
    }

    /**
     * A single line of an open card's body, worked out once when the card opens.
     * Every kind carries exactly what it draws.
     */
    private record Line(Line.Kind kind, MatchLog.Entry racer, Component label, Component value, int colour,
            Component note) {
        /**
         * GAP, RULE, MARKS and ACTIONS carry no content of their own. MARKS and ACTIONS read the
         * match itself when they are drawn.
         */
        private enum Kind {
            GAP,
            RULE,
            RACER,
            FACT,
            NOTE,
            MARKS,
            ACTIONS
        }

        /**
         * Vertical space each kind takes. openHeight, drawOpen, actionsTop and racerTop all add
         * these up, so changing one value shifts every row beneath it, both on screen and in the
         * hit tests.
         */
        int height() {
            return switch (kind) {
                case GAP -> 4;
                case RULE -> 5;
                case RACER -> RACER_H;
                case FACT, NOTE -> FACT_H;
                case MARKS -> MARKS_H;
                case ACTIONS -> ACTIONS_H;
            };
        }

        /**
         * Fields a kind does not use are left null or 0. drawOpen reads only the fields that
         * belong to the line's kind.
         */
        static Line gap() {
            return new Line(Kind.GAP, null, null, null, 0, null);
        }

        static Line rule() {
            return new Line(Kind.RULE, null, null, null, 0, null);
        }

        /**
         * The note is null unless the racer finished and a winning time exists; drawRacer skips a
         * null note.
         */
        static Line racer(MatchLog.Entry racer, Component value, int colour, Component note) {
            return new Line(Kind.RACER, racer, null, value, colour, note);
        }

        static Line fact(Component label, Component value, int colour) {
            return new Line(Kind.FACT, null, label, value, colour, null);
        }

        /**
         * Notes always use the same fixed grey colour, so callers pass only the text.
         */
        static Line note(Component value) {
            return new Line(Kind.NOTE, null, null, value, 0xFFAAAAAA, null);
        }

        static Line marks() {
            return new Line(Kind.MARKS, null, null, null, 0, null);
        }

        static Line actions() {
            return new Line(Kind.ACTIONS, null, null, null, 0, null);
        }
    }

    /**
     * The screen that onClose and the back button return to.
     */
    private final Screen parent;
    /**
     * Survives rebuilds; only select changes it.
     */
    private Page page = Page.ALL;
    /** The id of the entry folded open, or null. */
    private String open;
    /** The open card's body, built once when folded rather than every frame. */
    private List<Line> lines = List.of();
    /** The match the open card describes, or null when nothing is open. */
    private MatchLog openLog;
    /** Set once this screen has asked; we only ever ask the first time it is built. */
    private boolean askedReplays;
    /** True once a watch is in flight, so a second click cannot stack another. */
    private boolean fetchingReplay;
    /**
     * Reread from page.logs() on every init, so removals and imports show after the next rebuild.
     */
    private List<MatchLog> shown = List.of();
    /**
     * Screen-space positions, already shifted by scroll; rebuilt by buildCards whenever init runs.
     */
    private final List<Card> cards = new ArrayList<>();
    private int panelX, panelY, panelW, panelH;
    /**
     * listTop to listTop + listHeight is both the clip rectangle for the cards and the area in
     * which card clicks are tested.
     */
    private int railW, listLeft, listTop, listWidth, listHeight;
    private int barX;
    /**
     * Pixels the list is moved up. init clamps it to the range 0 to maxScroll().
     */
    private int scroll;
    /**
     * Total height of the list as measured in init. It drives maxScroll, the thumb size and the
     * thumb position.
     */
    private int contentHeight;
    private boolean draggingBar;
    private boolean overBack;

    /**
     * Null until the import page is first built. select sets it back to null, so every visit to
     * that page searches again.
     */
    private List<LogImport.Source> sources;
    /**
     * Names of sources already brought in while this screen exists. Because it is keyed by name,
     * two sources sharing a name count as one.
     */
    private final Set<String> brought = new HashSet<>();
    /**
     * Time of the first clear click, or 0 when the clear link is not armed.
     */
    private long armedAt;

    public LogsScreen(Screen parent) {
        super(Component.translatable("cyrilix.screen.logs"));
        this.parent = parent;
        // Refresh social standing so the friend buttons on racer rows are current.
        Social.refresh();
    }

    @Override
    protected void init() {
        super.init();
        // init runs again on every rebuild, so this flag limits the replay-list request to the
        // screen's first build.
        if (!askedReplays) {
            askedReplays = true;
            ReplayApi.loadMine();
        }
        // The rail takes what it needs and the list keeps at least the floor.
        int gutter = 31;
        // At width 500: 500 - 12 - 31 - 8 - 240 = 209, and the min with 116 gives 116. At width
        // 350 the same sum is 59, so the rail is raised to RAIL_MIN, 64.
        railW = Math.max(RAIL_MIN, Math.min(RAIL_W, width - MARGIN_X * 2 - gutter - RAIL_GAP - MIN_WIDTH));
        // At width 500 with a rail of 116, the space is 333, which lies inside 240..380. At width
        // 350 the space is 235, but MIN_WIDTH wins, so the cluster can then be wider than the
        // screen.
        panelW = Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, width - MARGIN_X * 2 - gutter - RAIL_GAP - railW));
        // Tall enough for seven folded cards and never shorter than the rail,
        // capped to the screen so the list scrolls instead of landing off it.
        int furniture = PADDING + HEAD_H + PADDING;
        // 46 + 7 × 38 − 4 = 308. The last card has no trailing gap.
        int wanted = furniture + WANTED_CARDS * (CARD_H + CARD_GAP) - CARD_GAP;
        // The rail is 146 tall (five rows of 26 plus four steps of 4), so with padding the floor
        // is 166, which beats 46 + 34 = 80.
        int floor = Math.max(furniture + CARD_H, railHeight() + PADDING * 2);
        // The screen cap applies last. At height 240 the panel is 224 and the list is 224 − 46 =
        // 178.
        panelH = Math.min(height - MARGIN_Y * 2, Math.max(floor, wanted));
        int cluster = railW + RAIL_GAP + panelW + gutter;
        // Centres the whole cluster of rail, gap, panel and gutter, then steps past the rail and
        // the gap. The cluster's left edge never moves closer to the screen than MARGIN_X.
        panelX = Math.max(MARGIN_X, (width - cluster) / 2) + railW + RAIL_GAP;
        panelY = Math.max(MARGIN_Y, (height - panelH) / 2);
        // Cards are inset by twice the padding on each side, so they stay clear of the panel edge
        // and of the bar at barX.
        int room = PADDING * 2;
        listLeft = panelX + room;
        listWidth = panelW - room * 2;
        listTop = panelY + PADDING + HEAD_H;
        listHeight = panelH - PADDING * 2 - HEAD_H;
        barX = panelX + panelW - PADDING - BAR_W;
        shown = page.logs();
        // Sources are searched lazily, once per visit to the import page, because select clears
        // them.
        if (page == Page.IMPORT && sources == null) {
            sources = LogImport.find();
        }
        // Import cards never fold, so their height is fixed: three sources give 3 × 38 − 4 = 110.
        // The max keeps an empty list at 0 instead of −4.
        contentHeight = page == Page.IMPORT ? Math.max(0, importCount() * (CARD_H + CARD_GAP) - CARD_GAP) : measure();
        // Clamps after contentHeight may have shrunk, for example after closing a tall card or
        // removing logs, so the list never rests past its end.
        scroll = Math.max(0, Math.min(maxScroll(), scroll));
        // rebuild has just cleared every widget, so the rail rows must be added again. buildCards
        // then uses the clamped scroll.
        buildRail();
        buildCards();
    }

    /** What the list would be tall at the current size, given what is open. */
    private int measure() {
        // An empty list returns 0 rather than the −CARD_GAP the formula below would give.
        if (shown.isEmpty()) {
            return 0;
        }
        // Three matches give 3 × 38 − 4 = 110. The open card's body is added once, because at most
        // one card is open.
        int total = shown.size() * (CARD_H + CARD_GAP) - CARD_GAP;
        return total + (open == null ? 0 : openHeight());
    }

    // ---------------------------------------------------------------- rail ---

    private int railHeight() {
        // Uses the same step as railY; the five pages give 5 × 26 + 4 × 4 = 146.
        int count = Page.values().length;
        return count * RAIL_H + (count - 1) * RAIL_STEP;
    }

    /**
     * Rows start at the panel's top edge rather than being centred against it.
     */
    private int railY(int index) {
        return panelY + index * (RAIL_H + RAIL_STEP);
    }

    private int backX() {
        return panelX + panelW + RAIL_GAP;
    }

    /**
     * Each row's selected test and click action capture their own page value, so the rows stay
     * correct as the page changes. The count badge is left off at zero and shows "99+" above 99.
     */
    private void buildRail() {
        Page[] pages = Page.values();
        for (int i = 0; i < pages.length; i++) {
            Page value = pages[i];
            // The import page never shows a count, because its list holds sources rather than
            // logs.
            int count = value == Page.IMPORT ? 0 : value.logs().size();
            addRenderableWidget(new RailRow(panelX - RAIL_GAP - railW, railY(i), railW, RAIL_H,
                    Component.translatable(value.key), count == 0 ? null : Component.literal(count > 99 ? "99+" : String.valueOf(count)),
                    value.icon, value.accent, () -> page == value, () -> select(value)));
        }
    }

    /**
     * Switching pages resets the scroll, the folded card and the import sources, so the new page
     * opens at the top with nothing open.
     */
    private void select(Page value) {
        if (page == value) {
            return;
        }
        page = value;
        scroll = 0;
        sources = null;
        open = null;
        lines = List.of();
        openLog = null;
        rebuild();
    }

    /** Rebuild the rail and the cards after anything that changes the list shown. */
    private void rebuild() {
        // The widgets must be cleared before init runs, otherwise buildRail would add a second set
        // of rail rows on every rebuild.
        clearWidgets();
        init();
    }

    // ----------------------------------------------------------------- list ---

    /** Position the folded cards and the one open among them. */
    private void buildCards() {
        // Cards stack down from listTop, shifted up by scroll. Only the card whose id equals open
        // gets the body height, which pushes later cards down. With scroll 0 and the second card
        // open with a body of 120: the first card sits at listTop, the second at listTop + 38 with
        // height 154, and the third at listTop + 196.
        cards.clear();
        int y = listTop - scroll;
        for (MatchLog log : shown) {
            boolean opened = log.id.equals(open);
            int height = CARD_H + (opened ? openHeight() : 0);
            cards.add(new Card(log, y, height, opened));
            y += height + CARD_GAP;
        }
    }

    /**
     * Adds up the line heights of the open body; this is 0 when nothing is open, because lines is
     * then empty.
     */
    private int openHeight() {
        int total = 0;
        for (Line line : lines) {
            total += line.height();
        }
        return total;
    }

    /** Build the open body for one match, in the order the card reads. */
    private List<Line> linesFor(MatchLog log) {
        // Order as read: a rule, the racer rows or a fallback time, an optional ending note, a
        // gap, the facts, optional marks, then the action row between gaps. drawOpen, actionsTop
        // and racerTop all rely on this order.
        List<Line> built = new ArrayList<>();
        built.add(Line.rule());
        // Worked out once so each finisher's note can be measured against the fastest time.
        int winner = winningCentis(log);
        for (MatchLog.Entry racer : log.racers) {
            // A racer who did not finish shows their status text, or "did not finish" when it is
            // empty, passed through Racer.shown.
            Component value = racer.finished ? Component.literal(Time.formatPrecise(racer.centis))
                    : Component.literal(Racer.shown(racer.status.isEmpty() ? "did not finish" : racer.status));
            // Non-finishers are dimmest, your own row is brightest, and other finishers sit in
            // between.
            int colour = !racer.finished ? 0xFF6E6E6E : racer.you ? 0xFFF2F2F2 : 0xFFAAAAAA;
            Component note = null;
            // Notes need a positive winning time. If the winner took 6000 and this racer 6500,
            // behind is 500 and the note reads "+" followed by formatPrecise(500). A racer tied at
            // 6000 gets the winner label too.
            if (racer.finished && winner > 0) {
                int behind = racer.centis - winner;
                note = behind <= 0 ? Component.translatable("cyrilix.logs.winner")
                        : Component.literal("+" + Time.formatPrecise(behind));
            }
            built.add(Line.racer(racer, value, colour, note));
        }
        // With no racer rows, the run's own time shows here instead.
        if (log.racers.isEmpty()) {
            // A log with no racers still shows its overall time in the racer area.
            built.add(Line.fact(Component.translatable("cyrilix.logs.time"),
                    Component.literal(Time.formatPrecise(log.centis)), 0xFFF2F2F2));
        }
        String ending = endingOf(log);
        if (ending != null) {
            built.add(Line.note(Component.literal(ending)));
        }
        built.add(Line.gap());
        // The difficulty fact appends " Nether" to the name and uses the difficulty's own colour.
        built.add(Line.fact(Component.translatable("cyrilix.logs.difficulty"),
                Component.literal(log.difficulty().displayName() + (log.nether ? " Nether" : "")), log.difficulty().color()));
        // A set seed reads as the monthly one; otherwise the seed shows only when there is one.
        if (log.setSeed) {
            built.add(Line.fact(Component.translatable("cyrilix.logs.seed"), Component.translatable("cyrilix.logs.monthly"),
                    0xFF5AA9F0));
        } else if (log.seed != 0) {
            built.add(Line.fact(Component.translatable("cyrilix.logs.seed"), Component.literal(String.valueOf(log.seed)), 0xFFAAAAAA));
        }
        if (log.rerolls > 0) {
            built.add(Line.fact(Component.translatable("cyrilix.logs.rerolls"), Component.literal(String.valueOf(log.rerolls)), 0xFFAAAAAA));
        }
        // Needs an earlier best to compare with. With a previous best of 9000 and this run at
        // 8500, by is 500 and the line reads the old time, then "by" and the gain. The "by" part
        // is dropped when by is not positive.
        if (log.personalBest && log.previousBestCentis > 0) {
            int by = log.previousBestCentis - log.centis;
            built.add(Line.fact(Component.translatable("cyrilix.logs.beat"),
                    Component.literal(Time.formatPrecise(log.previousBestCentis) + (by > 0 ? "  by " + Time.formatPrecise(by) : "")),
                    0xFF5FD35F));
        }
        // A zero change is hidden. A positive delta gets an explicit "+" and a negative one keeps
        // its own minus, so −12 ending at 1488 reads "-12  to 1488" in the loss colour.
        if (log.ratingKnown && log.ratingDelta != 0) {
            built.add(Line.fact(Component.translatable("cyrilix.logs.rating"), Component.literal((log.ratingDelta > 0 ? "+" : "")
                    + log.ratingDelta + (log.ratingAfter > 0 ? "  to " + log.ratingAfter : "")),
                    log.ratingDelta > 0 ? 0xFF5FD35F : 0xFFE0523C));
        }
        if (log.xpGained > 0) {
            built.add(Line.fact(Component.translatable("cyrilix.logs.xp"), Component.literal("+" + log.xpGained), 0xFF5AA9F0));
        }
        // The marks row appears when the log has marks or is on the leaderboard. drawMarks
        // rebuilds the actual labels from marksOf.
        if (log.hasMarks() || log.leaderboard) {
            built.add(Line.gap());
            built.add(Line.marks());
        }
        // The action row is always added, so actionsTop finds it on every open card.
        built.add(Line.gap());
        built.add(Line.actions());
        built.add(Line.gap());
        return built;
    }

    /**
     * The sentence worth showing under the racers, or null. Reasons that only
     * say the match ended are left out.
     */
    private static String endingOf(MatchLog log) {
        // A null reason is treated as empty, so it falls through to the detail check.
        String reason = log.endReason == null ? "" : log.endReason;
        // The set is matched exactly and case-sensitively, so any other wording is shown as it is.
        if (!reason.isEmpty() && !NO_NEWS.contains(reason)) {
            return reason;
        }
        // When the reason is empty or uninformative, the detail is shown instead, unless it is
        // missing, empty or exactly "found it".
        if (!(log.detail == null) && !log.detail.isEmpty() && !"found it".equals(log.detail)) {
            return Racer.shown(log.detail);
        }
        return null;
    }

    /** Reasons that say nothing we do not already show. */
    private static final Set<String> NO_NEWS = Set.of("Race complete.", "The match ended.", "Match complete",
            "Match over");

    /** The fastest finisher's time, or 0 when nobody finished. */
    private static int winningCentis(MatchLog log) {
        // best stays 0 until the first finisher with a positive time. Zero times are skipped, so
        // they can never become the winning time.
        int best = 0;
        for (MatchLog.Entry racer : log.racers) {
            if (racer.finished && racer.centis > 0 && (best == 0 || racer.centis < best)) {
                best = racer.centis;
            }
        }
        return best;
    }

    /** Short labels for the facts a match is on record for, in one line. */
    private static List<Component> marksOf(MatchLog log) {
        // Order matters: the record mark goes first, and markColour relies on that to colour index
        // 0.
        List<Component> marks = new ArrayList<>();
        if (log.tookRecord) {
            marks.add(Component.translatable("cyrilix.logs.mark.record"));
        }
        if (log.personalBest) {
            marks.add(Component.translatable("cyrilix.logs.mark.best"));
        }
        if (log.firstFind) {
            marks.add(Component.translatable("cyrilix.logs.mark.first"));
        }
        // The board mark is left out when the record mark already says it.
        if (log.leaderboard && !log.tookRecord) {
            marks.add(Component.translatable("cyrilix.logs.mark.board"));
        }
        return marks;
    }

    /** The accent a mark sits on. The record keeps gold and everything else keeps green. */
    private static int markColour(int index, MatchLog log) {
        // Index 0 is the record mark only when tookRecord is set, because marksOf adds it first in
        // that case.
        if (log.tookRecord && index == 0) {
            return 0xFFE8C34A;
        }
        return 0xFF5FD35F;
    }

    // ------------------------------------------------------------ toggling ---

    /** Fold a card open, or shut the one already open. Only one is open at a time. */
    private void toggle(MatchLog log) {
        // Clicking a card other than the open one opens it and closes the previous one; clicking
        // the open card shuts it.
        boolean opening = !log.id.equals(open);
        open = opening ? log.id : null;
        // The body is built here, once, rather than on every frame.
        lines = opening ? linesFor(log) : List.of();
        openLog = opening ? log : null;
        Cues.unfolded(opening);
        // The body changes contentHeight and the position of every card below, so the layout is
        // worked out again.
        rebuild();
    }

    // -------------------------------------------------------------- paint ---

    @Override
    protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the whole screen first, then draws the panel over it.
        Theme.fill(graphics, 0, 0, width, height, 0xC8080808);
        Theme.roundedBox(graphics, panelX, panelY, panelW, panelH, PANEL_R, 0xFF1E1F22);
        Theme.roundedBoxOutline(graphics, panelX, panelY, panelW, panelH, PANEL_R, 0xFF555659);

        drawHead(graphics, mouseX, mouseY);

        // The rail rows are widgets; the back button and the list are drawn here.
        drawWidgets(graphics, mouseX, mouseY, partialTick);
        // overBack is tracked in mouseMoved, because the button is drawn here rather than as a
        // widget.
        UiButtons.button(graphics, UiButtons.Kind.BACK, backX(), panelY, overBack, true, false);

        // Cards scrolled partly out of view are cut at the list edges. Clip.off must follow on
        // every path.
        Clip.on(graphics, panelX + 1, listTop, panelX + panelW - 1, listTop + listHeight);
        if (page == Page.IMPORT) {
            drawImports(graphics, mouseX, mouseY);
        } else if (shown.isEmpty()) {
            graphics.centeredText(font, Component.translatable("cyrilix.logs.empty"), panelX + panelW / 2, listTop + listHeight / 2 - 4, 0xFF6E6E6E);
        } else {
            for (Card card : cards) {
                // Cards entirely above or below the visible region are skipped rather than drawn
                // into the clip.
                if (card.y() + card.height() < listTop || card.y() > listTop + listHeight) {
                    continue;
                }
                drawCard(graphics, card, mouseX, mouseY);
            }
        }
        Clip.off(graphics);

        // The scrollbar is drawn after the clip is lifted.
        drawBar(graphics, mouseX, mouseY);
    }

    private void drawHead(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int y = panelY + PADDING;
        int left = panelX + PADDING * 2;
        graphics.text(font, Component.translatable(page.key), left, y, 0xFFF2F2F2);
        // The clear link appears only when the page has logs. The import page's shown list is
        // always empty, so it never offers a clear.
        if (!shown.isEmpty()) {
            Component label = armed() ? Component.translatable("cyrilix.logs.clear_sure")
                    : Component.translatable("cyrilix.logs.clear");
            // The box depends on the label's width. mouseClicked builds the same label, so the
            // clickable area matches what is drawn, including the wider armed wording.
            int[] box = clearBox(label);
            boolean over = in(mouseX, mouseY, box[0], box[1], box[2], box[3]);
            Theme.roundedBox(graphics, box[0], box[1], box[2], box[3], 3,
                    over || armed() ? Theme.withAlpha(0xFFE0523C, 51) : 0xFF111214);
            graphics.text(font, label, box[0] + 6, box[1] + 4, over || armed() ? 0xFFE0523C : 0xFFAAAAAA);
        }
        Theme.divider(graphics, panelX + PADDING, y + HEAD_SIZE + 2, panelW - PADDING * 2);
    }

    /** Where the clear link sits, given the word currently shown on it. */
    private int[] clearBox(Component label) {
        // Label width plus 6 pixels on each side, right-aligned at the same double-padding inset
        // the cards use.
        int width = font.width(label) + 12;
        int right = panelX + panelW - PADDING * 2;
        return new int[]{right - width, panelY + PADDING - 3, width, 16};
    }

    private boolean armed() {
        // Zero means not armed. Once 4000 ms have passed the label falls back without any state
        // change, and the next click arms it again.
        return armedAt > 0 && System.currentTimeMillis() - armedAt < ARMED_MS;
    }

    private void drawCard(GuiGraphicsExtractor graphics, Card card, int mouseX, int mouseY) {
        MatchLog log = card.log();
        int x = listLeft;
        int width = listWidth;
        int y = card.y();
        // The cursor must also lie inside the visible list, so parts of a card hidden under the
        // clip do not light up.
        boolean over = card.holds(mouseY) && mouseY >= listTop && mouseY < listTop + listHeight && mouseX >= x
                && mouseX < x + width;
        // A folded card lights anywhere on it; an open card lights only over its summary strip.
        boolean lit = over && (!card.open() || mouseY < y + CARD_H);
        Theme.roundedBox(graphics, x, y, width, card.height(), CARD_R,
                card.open() ? 0xFF2B2D31 : lit ? Theme.mix(0xFF111214, 0xFF2A2E3A, 0.7f) : 0xFF111214);
        Theme.roundedBoxOutline(graphics, x, y, width, card.height(), CARD_R,
                card.open() ? Theme.withAlpha(page.accent, 136) : 0xFF555659);
        drawSummary(graphics, log, x, y, width);
        if (card.open()) {
            drawOpen(graphics, log, x, y + CARD_H, width, mouseX, mouseY);
        }
    }

    /** The folded line: item, result, run details and the time. */
    private void drawSummary(GuiGraphicsExtractor graphics, MatchLog log, int x, int y, int width) {
        int left = x + CARD_PAD;
        int right = x + width - CARD_PAD;
        // An unknown item id gives a null target. The card then shows a small square in the
        // difficulty colour and a generic name.
        Target target = ItemTiers.byId(log.itemId);
        ItemStack stack = target == null ? ItemStack.EMPTY : target.displayStack();
        if (!stack.isEmpty()) {
            graphics.item(stack, left, y + CARD_H / 2 - 8);
        } else {
            Theme.roundedBox(graphics, left + 4, y + CARD_H / 2 - 4, 8, 8, 2, log.difficulty().color());
        }
        int textLeft = left + 22;
        Component name = target == null ? Component.translatable("cyrilix.logs.unknown_item") : target.displayName();
        Component result = resultWord(log);
        int resultWidth = font.width(result);
        graphics.text(font, name.copy().withStyle(ChatFormatting.BOLD), textLeft, y + 6, 0xFFF2F2F2);
        // The result word is right-aligned; the marks dot and the underline room are measured from
        // its left edge.
        graphics.text(font, result, right - resultWidth, y + 6, resultColour(log));
        // A small square on the result's near edge marks a match that carries marks.
        if (log.hasMarks()) {
            // A dot just left of the result word, in the record colour when a record was taken.
            Theme.roundedBox(graphics, right - resultWidth - 8, y + 8, 4, 4, 2,
                    log.tookRecord ? 0xFFE8C34A : 0xFF5FD35F);
        }
        String clock = Time.formatPrecise(log.centis);
        graphics.text(font, Component.literal(clock), right - font.width(clock), y + 19, 0xFFAAAAAA);
        // The underline may run from textLeft up to 8 pixels before the clock.
        drawUnderline(graphics, log, textLeft, y + 19, (right - font.width(clock) - 8) - textLeft);
    }

    /** Mode, difficulty and who it was against, each only while it fits. */
    private void drawUnderline(GuiGraphicsExtractor graphics, MatchLog log, int x, int y, int room) {
        // The mode is always drawn. The band and the versus text are each added only if they fit,
        // each followed by 6 pixels. With room 150 and a mode 40 wide, at sits 46 in; a band 60
        // wide fits (106 ≤ 150) and moves at to 112; versus text 50 wide would need 162, so it is
        // skipped.
        int at = x;
        String mode = log.runMode().displayName();
        graphics.text(font, Component.literal(mode), at, y, 0xFFAAAAAA);
        at += font.width(mode) + 6;
        String band = log.difficulty().displayName() + (log.nether ? " Nether" : "");
        if (at - x + font.width(band) <= room) {
            graphics.text(font, Component.literal(band), at, y, log.difficulty().color());
            at += font.width(band) + 6;
        }
        MatchLog.Entry them = log.opponent();
        // No opponent means there is no versus text.
        if (them == null) {
            return;
        }
        Component versus = Component.translatable("cyrilix.logs.versus", them.name);
        if (at - x + font.width(versus) <= room) {
            graphics.text(font, versus, at, y, 0xFF6E6E6E);
        }
    }

    /** The word the summary line shows for the match's result. */
    private static Component resultWord(MatchLog log) {
        // Checked in order, so the first true outcome names the result; anything else reads as
        // unknown.
        if (log.won()) {
            return Component.translatable("cyrilix.logs.win");
        }
        if (log.lost()) {
            return Component.translatable("cyrilix.logs.loss");
        }
        if (log.drew()) {
            return Component.translatable("cyrilix.logs.draw");
        }
        if (log.noContest()) {
            return Component.translatable("cyrilix.logs.no_contest");
        }
        return Component.translatable("cyrilix.logs.unknown");
    }

    private static int resultColour(MatchLog log) {
        if (log.won()) {
            return 0xFF5FD35F;
        }
        if (log.lost()) {
            return 0xFFE0523C;
        }
        if (log.noContest()) {
            return 0xFFE8C34A;
        }
        if (log.drew()) {
            return 0xFFAAAAAA;
        }
        return 0xFF6E6E6E;
    }

    // ------------------------------------------------------------- import ---

    /** How many import sources were found. */
    private int importCount() {
        // Null before the import page has searched reads as zero sources.
        return sources == null ? 0 : sources.size();
    }

    private int importY(int index) {
        // Import cards never fold, so each one sits a fixed 38 pixels below the one before.
        return listTop - scroll + index * (CARD_H + CARD_GAP);
    }

    /** The Bring button at the right of import card `index`. */
    private int[] bringBox(int index) {
        // The width follows the label, which changes once the source has been brought in.
        Component label = bringLabel(sources.get(index));
        int width = font.width(label) + 14;
        int right = listLeft + listWidth - CARD_PAD;
        return new int[]{right - width, importY(index) + 8, width, 18};
    }

    private Component bringLabel(LogImport.Source source) {
        return Component.translatable(brought.contains(source.name()) ? "cyrilix.logs.import.done" : "cyrilix.logs.import.bring");
    }

    /** The import page: one card per source, each with a Bring link. */
    private void drawImports(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // With no sources, a centred message replaces the list.
        if (importCount() == 0) {
            graphics.centeredText(font, Component.translatable("cyrilix.logs.import.none"), panelX + panelW / 2, listTop + listHeight / 2 - 4, 0xFF6E6E6E);
            return;
        }
        for (int i = 0; i < sources.size(); i++) {
            LogImport.Source source = sources.get(i);
            int y = importY(i);
            if (y + CARD_H < listTop || y > listTop + listHeight) {
                continue;
            }
            Theme.roundedBox(graphics, listLeft, y, listWidth, CARD_H, CARD_R, 0xFF111214);
            Theme.roundedBoxOutline(graphics, listLeft, y, listWidth, CARD_H, CARD_R, 0xFF555659);
            int left = listLeft + CARD_PAD;
            graphics.text(font, Component.literal(source.name()).withStyle(ChatFormatting.BOLD), left, y + 6, 0xFFF2F2F2);
            graphics.text(font, Component.translatable("cyrilix.logs.import.counts", source.games(), source.bests()), left, y + 19, 0xFFAAAAAA);
            boolean done = brought.contains(source.name());
            int[] box = bringBox(i);
            // A source already brought in never lights up on hover.
            boolean over = !done && in(mouseX, mouseY, box[0], box[1], box[2], box[3]);
            int colour = done ? 0xFF5FD35F : over ? page.accent : 0xFFAAAAAA;
            Theme.roundedBox(graphics, box[0], box[1], box[2], box[3], 3,
                    done ? Theme.withAlpha(0xFF5FD35F, 40) : over ? Theme.withAlpha(page.accent, 51) : 0xFF2B2D31);
            graphics.text(font, bringLabel(source), box[0] + 7, box[1] + 5, colour);
        }
    }

    /**
     * Tests each source's button. Pressing an already brought source gives a deny cue. Otherwise
     * the logs are imported, the name is recorded and the screen is rebuilt so the rail counts and
     * the label update. Clicks that hit no button are still consumed.
     */
    private boolean pressedImport(int x, int y) {
        for (int i = 0; i < importCount(); i++) {
            LogImport.Source source = sources.get(i);
            int[] box = bringBox(i);
            if (!in(x, y, box[0], box[1], box[2], box[3])) {
                continue;
            }
            if (brought.contains(source.name())) {
                Cues.deny();
                return true;
            }
            LogImport.bring(source);
            brought.add(source.name());
            Cues.confirm();
            rebuild();
            return true;
        }
        return true;
    }

    private void drawOpen(GuiGraphicsExtractor graphics, MatchLog log, int x, int top, int width, int mouseX, int mouseY) {
        // Walks the lines in the same order and with the same heights as openHeight, actionsTop
        // and racerTop, so drawn rows sit where clicks look for them.
        int left = x + CARD_PAD;
        int right = x + width - CARD_PAD;
        int y = top;
        for (Line line : lines) {
            switch (line.kind()) {
                case RULE -> Theme.divider(graphics, left, y + 2, right - left);
                case RACER -> drawRacer(graphics, line, left, y, right, mouseX, mouseY);
                case FACT -> {
                    graphics.text(font, line.label(), left, y + 1, 0xFF6E6E6E);
                    graphics.text(font, line.value(), right - font.width(line.value()), y + 1, line.colour());
                }
                case NOTE -> graphics.text(font, line.value(), left, y + 1, line.colour());
                case MARKS -> drawMarks(graphics, log, left, y, right);
                case ACTIONS -> drawActions(graphics, log, left, y, right, mouseX, mouseY);
                // GAP draws nothing; only the height step below applies.
                default -> {
                }
            }
            y += line.height();
        }
    }

    private void drawRacer(GuiGraphicsExtractor graphics, Line line, int left, int y, int right, int mouseX, int mouseY) {
        MatchLog.Entry racer = line.racer();
        // Only an opponent we hold an account for can be on anyone's friend list,
        // and only someone signed in can make a change like that one.
        boolean actionable = !racer.you && racer.hasAccount() && MojangAuth.isSignedIn();
        // Items on the row are placed leftward from the right edge: the friend button when
        // actionable, then the note, then the time or status, each separated by 6 pixels.
        int faceX = left;
        int nameX = faceX + HEAD_SIZE + 6;
        PlayerHead.draw(graphics, racer.name, racer.uuid, faceX, y + 4, HEAD_SIZE);

        int nameWidth = font.width(racer.name);
        // Covers the head and the name together, the same area in which pressed opens the profile.
        boolean overName = actionable && in(mouseX, mouseY, faceX, y, HEAD_SIZE + 6 + nameWidth, RACER_H);
        int textY = y + 6;
        graphics.text(font, Component.literal(racer.name), nameX, textY,
                racer.you ? 0xFFF2F2F2 : overName ? 0xFF5AA9F0 : 0xFFAAAAAA);
        if (racer.you) {
            graphics.text(font, Component.translatable("cyrilix.logs.you"), nameX + nameWidth + 5, textY, 0xFF6E6E6E);
        }

        int at = right;
        if (actionable) {
            int buttonY = y - 1;
            // pressed recomputes this box as right − 23 at top − 1; the two must stay in step.
            at -= 23;
            boolean overAdd = in(mouseX, mouseY, at, buttonY, 23, 23);
            UiButtons.button(graphics, addKind(racer.uuid), at, buttonY, overAdd, true, false);
            at -= 6;
        }

        if (line.note() != null) {
            at -= font.width(line.note());
            graphics.text(font, line.note(), at, textY, noteColour(line.note()));
            at -= 6;
        }
        Component value = line.value();
        graphics.text(font, value, at - font.width(value), textY, line.colour());
    }

    /** A behind-the-winner note is grey; the winner's note is green. */
    private static int noteColour(Component note) {
        // Relies on linesFor writing behind-the-winner notes with a leading "+", while the winner
        // label does not start with one.
        return note.getString().startsWith("+") ? 0xFF6E6E6E : 0xFF5FD35F;
    }

    /** The button a racer row offers, given who this is to us right now. */
    private static UiButtons.Kind addKind(String uuid) {
        // Friends and pending outgoing requests show REMOVE. An incoming request still shows ADD,
        // and addAction turns that click into an accept.
        Social.Standing standing = Social.standingWith(uuid);
        if (standing.friend() || standing.outgoing()) {
            return UiButtons.Kind.REMOVE;
        }
        return UiButtons.Kind.ADD;
    }

    /** The social action a click on a racer row's button sends. */
    private static String addAction(String uuid) {
        // Friendship is checked first, then incoming, then outgoing, so each standing maps to
        // exactly one action.
        Social.Standing standing = Social.standingWith(uuid);
        if (standing.friend()) {
            return "unadd";
        }
        if (standing.incoming()) {
            return "accept";
        }
        if (standing.outgoing()) {
            return "cancel";
        }
        return "add";
    }

    private void drawMarks(GuiGraphicsExtractor graphics, MatchLog log, int left, int y, int right) {
        // Stops at the first mark that would pass the right edge; later marks are not tried even
        // if they are shorter.
        List<Component> marks = marksOf(log);
        int at = left;
        for (int i = 0; i < marks.size(); i++) {
            Component mark = marks.get(i);
            int width = font.width(mark) + 10;
            if (at + width > right) {
                return;
            }
            int colour = markColour(i, log);
            Theme.roundedBox(graphics, at, y, width, 12, 3, Theme.withAlpha(colour, 40));
            graphics.text(font, mark, at + 5, y + 2, colour);
            at += width + 4;
        }
    }

    /** The open card's action row: Watch and Practice when offered, Remove, and when the match ended. */
    private void drawActions(GuiGraphicsExtractor graphics, MatchLog log, int left, int y, int right, int mouseX, int mouseY) {
        // Watch sits at the left edge, Practice follows it, Remove is right-aligned, and the end
        // time fills the space between them.
        int[] watch = watchBox(left, y);
        if (watch != null) {
            boolean over = in(mouseX, mouseY, watch[0], watch[1], watch[2], watch[3]);
            Theme.roundedBox(graphics, watch[0], watch[1], watch[2], watch[3], 3,
                    over ? Theme.withAlpha(0xFF5AA9F0, 51) : 0xFF111214);
            graphics.text(font, Component.translatable("cyrilix.logs.watch"), watch[0] + 7, watch[1] + 5,
                    over ? 0xFF5AA9F0 : 0xFFAAAAAA);
        }
        int[] practice = practiceBox(log, left, y);
        if (practice != null) {
            boolean over = in(mouseX, mouseY, practice[0], practice[1], practice[2], practice[3]);
            Theme.roundedBox(graphics, practice[0], practice[1], practice[2], practice[3], 3,
                    over ? Theme.withAlpha(0xFF5AA9F0, 51) : 0xFF111214);
            graphics.text(font, Component.translatable("cyrilix.logs.practice"), practice[0] + 7, practice[1] + 5,
                    over ? 0xFF5AA9F0 : 0xFFAAAAAA);
        }
        int[] remove = removeBox(right, y);
        boolean overRemove = in(mouseX, mouseY, remove[0], remove[1], remove[2], remove[3]);
        Theme.roundedBox(graphics, remove[0], remove[1], remove[2], remove[3], 3,
                overRemove ? Theme.withAlpha(0xFFE0523C, 51) : 0xFF111214);
        graphics.text(font, Component.translatable("cyrilix.logs.remove"), remove[0] + 7, remove[1] + 5,
                overRemove ? 0xFFE0523C : 0xFFAAAAAA);

        // log.endedAt is taken as milliseconds since the epoch, which is what Date(long) expects.
        String when = WHEN.format(new Date(log.endedAt));
        // The date is right-aligned 8 pixels before Remove. It is drawn only if it clears the last
        // left-side button by more than 6 pixels, or if there is no left-side button at all.
        int middle = remove[0] - 8 - font.width(when);
        int[] last = practice != null ? practice : watch;
        if (last == null || middle > (last[0] + last[2]) + 6) {
            graphics.text(font, Component.literal(when), middle, remove[1] + 5, 0xFF6E6E6E);
        }
    }

    /** Where the Practice link sits, sharing the Watch row, or null when it is not offered. */
    private int[] practiceBox(MatchLog log, int left, int y) {
        // Practice needs the match's item and a seed to replay.
        if (log == null || log.itemId == null || log.itemId.isBlank() || log.seed == 0) {
            return null;
        }
        int[] watch = watchBox(left, y);
        // Follows Watch with a 6-pixel gap, or starts at the left edge when there is no replay.
        int x = watch == null ? left : watch[0] + watch[2] + 6;
        int width = font.width(Component.translatable("cyrilix.logs.practice")) + 14;
        return new int[]{x, y, width, 18};
    }

    /** Start practice on this match's item and seed, in a set world. */
    private void practiceAgain(MatchLog log) {
        // Item, seed and world are set before PracticeScreen.start, so the practice run starts
        // with them.
        Cues.confirm();
        Practice.choose(log.itemId);
        Practice.setSeed(log.seed);
        Practice.setWorld(Practice.World.SET);
        PracticeScreen.start(minecraft);
    }

    /** Where the Watch link sits on the open card, or null when it has no replay. */
    private int[] watchBox(int left, int y) {
        // Recomputed on every draw, so the Watch button appears as soon as the replay list
        // arrives.
        ReplayMatch replay = openReplay();
        if (replay == null) {
            return null;
        }
        int width = font.width(Component.translatable("cyrilix.logs.watch")) + 14;
        return new int[]{left, y, width, 18};
    }

    /** The replay that belongs to the open card, or null when it has none. */
    private ReplayMatch openReplay() {
        MatchLog log = openLog;
        // mine() may be null before loadMine has answered; until then no card offers Watch.
        List<ReplayMatch> mine = ReplayApi.mine();
        if (log == null || log.matchId == null || log.matchId.isEmpty() || mine == null) {
            return null;
        }
        for (ReplayMatch replay : mine) {
            // Matched by match id; the first replay with that id is used.
            if (log.matchId.equals(replay.match)) {
                return replay;
            }
        }
        return null;
    }

    /** Fetch and open a replay, handing off to the screen that plays it. */
    private void watch(ReplayMatch replay) {
        // Ignored while a fetch is in flight, so repeated clicks do not start parallel downloads.
        if (replay == null || fetchingReplay) {
            return;
        }
        fetchingReplay = true;
        Cues.confirm();
        // Both callbacks hop onto the client thread through execute. Each one clears the in-flight
        // flag, so a failure does not lock the Watch button.
        ReplayApi.open(replay, loaded -> minecraft.execute(() -> {
            fetchingReplay = false;
            // If the player has left this screen meanwhile, the loaded replay is dropped rather
            // than replacing wherever they are now.
            if (minecraft.gui.screen() == this) {
                minecraft.gui.setScreen(new ReplayViewScreen(this, loaded));
            }
        }), problem -> minecraft.execute(() -> {
            fetchingReplay = false;
            Cues.deny();
        }));
    }

    private int[] removeBox(int right, int y) {
        // Label width plus 7 pixels on each side, right-aligned against the given edge.
        int width = font.width(Component.translatable("cyrilix.logs.remove")) + 14;
        return new int[]{right - width, y, width, 18};
    }

    /** y of an open card's actions row in screen space, found the way {@link #drawOpen} laid it out. */
    private int actionsTop(Card card) {
        // Returns −1 when the body has no action row, which happens only when lines is empty.
        int y = card.y() + CARD_H;
        for (Line line : lines) {
            if (line.kind() == Line.Kind.ACTIONS) {
                return y;
            }
            y += line.height();
        }
        return -1;
    }

    /** y of an open card's racer row for `racer`, or -1 when that row is not on the card. */
    private int racerTop(Card card, MatchLog.Entry racer) {
        int y = card.y() + CARD_H;
        for (Line line : lines) {
            // Compared by identity, so racer must be the same Entry object that linesFor stored in
            // the lines.
            if (line.kind() == Line.Kind.RACER && line.racer() == racer) {
                return y;
            }
            y += line.height();
        }
        return -1;
    }

    // ---------------------------------------------------------- scrollbar ---

    private int maxScroll() {
        // Zero whenever the content fits, which hides the bar and disables wheel and drag
        // scrolling.
        return Math.max(0, contentHeight - listHeight);
    }

    private void drawBar(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (maxScroll() <= 0) {
            return;
        }
        boolean lit = draggingBar || overBar(mouseX, mouseY);
        Theme.roundedBox(graphics, barX, listTop, BAR_W, listHeight, 2, Theme.withAlpha(0xFFFFFFFF, 18));
        Theme.roundedBox(graphics, barX, listTop + thumbOffset(), BAR_W, thumbHeight(), 2,
                Theme.withAlpha(0xFFFFFFFF, lit ? 187 : 85));
    }

    private int thumbHeight() {
        // The thumb is proportional to the visible share, but at least 18 tall. A list 262 tall
        // with content 524 gives 262 × 262 / 524 = 131.
        return Math.max(18, listHeight * listHeight / Math.max(1, contentHeight));
    }

    private int thumbOffset() {
        // Travel is the track length not covered by the thumb. With travel 131, scroll 131 and
        // maxScroll 262, the offset is 131 × 131 / 262 = 65.
        int travel = listHeight - thumbHeight();
        return maxScroll() <= 0 ? 0 : travel * scroll / maxScroll();
    }

    private boolean overBar(int mouseX, int mouseY) {
        // The grab strip reaches BAR_GRAB pixels past each side of the thin bar.
        return mouseX >= barX - BAR_GRAB && mouseX <= barX + BAR_W + BAR_GRAB && mouseY >= listTop
                && mouseY < listTop + listHeight;
    }

    /** Put the scroll where the cursor is on the track. */
    private void dragTo(int mouseY) {
        // Centres the thumb on the cursor. With a list 262 tall and a thumb of 131, travel is 131.
        // A cursor 100 pixels below listTop gives want 100 − 65 = 35, and scroll becomes round(262
        // × 35 / 131) = 70.
        int travel = Math.max(1, listHeight - thumbHeight());
        int want = Math.max(0, Math.min(travel, mouseY - listTop - thumbHeight() / 2));
        scroll = Math.max(0, Math.min(maxScroll(), Math.round((float) maxScroll() * want / travel)));
        // Card positions depend on scroll, so every drag step rebuilds them.
        rebuild();
    }

    // ---------------------------------------------------------------- input ---

    private int scaled(double value) {
        // Brings raw mouse coordinates into the scaled space in which the layout fields are
        // measured.
        return (int) Math.round(value / uiScale());
    }

    private static boolean in(int mouseX, int mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        // Stored here because drawScaled paints the back button itself and needs the hover state.
        overBack = in(scaled(mouseX), scaled(mouseY), backX(), panelY, 23, 23);
        super.mouseMoved(mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int x = scaled(event.x());
        int y = scaled(event.y());

        // Tests run in order and the first hit wins: back, clear, scrollbar, areas outside the
        // list, import buttons, then cards. The bar's grab strip overlaps the list's right edge
        // and takes priority there.
        if (in(x, y, backX(), panelY, 23, 23)) {
            onClose();
            return true;
        }

        if (!shown.isEmpty()) {
            Component label = armed() ? Component.translatable("cyrilix.logs.clear_sure")
                    : Component.translatable("cyrilix.logs.clear");
            int[] box = clearBox(label);
            if (in(x, y, box[0], box[1], box[2], box[3])) {
                clearPressed();
                return true;
            }
        }

        // Starting a drag jumps the scroll to the cursor at once; mouseDragged continues from
        // there.
        if (maxScroll() > 0 && overBar(x, y)) {
            draggingBar = true;
            dragTo(y);
            return true;
        }

        if (!in(x, y, panelX, listTop, panelW, listHeight)) {
            if (in(x, y, panelX, panelY, panelW, panelH)) {
                return true;
            } // dead gaps do not fall through to the dim behind
            // Clicks outside the panel go to the superclass, which reaches the rail rows and other
            // widgets.
            return super.mouseClicked(event, doubleClick);
        }

        if (page == Page.IMPORT) {
            return pressedImport(x, y);
        }

        // A click that lands in a gap between cards hits no card and is consumed below.
        for (Card card : cards) {
            if (card.holds(y) && x >= listLeft && x < listLeft + listWidth) {
                return pressed(card, x, y);
            }
        }
        return true;
    }

    /** What a click on a card does: its rows when open, otherwise fold it. */
    private boolean pressed(Card card, int x, int y) {
        MatchLog log = card.log();
        // Only clicks in the body of an open card test its buttons; a click on its summary strip
        // falls through and folds it.
        if (card.open() && y >= card.y() + CARD_H) {
            int left = listLeft + CARD_PAD;
            int right = listLeft + listWidth - CARD_PAD;
            // Watch, Practice and Remove live on one row underneath the racers, so work
            // out where that row actually sits in this card before asking about it.
            int actions = actionsTop(card);
            if (actions >= 0) {
                int[] watch = watchBox(left, actions);
                if (watch != null && in(x, y, watch[0], watch[1], watch[2], watch[3])) {
                    // Uses openReplay, which reads openLog, the match of the one open card.
                    watch(openReplay());
                    return true;
                }
                int[] practice = practiceBox(log, left, actions);
                if (practice != null && in(x, y, practice[0], practice[1], practice[2], practice[3])) {
                    practiceAgain(log);
                    return true;
                }
                int[] remove = removeBox(right, actions);
                if (in(x, y, remove[0], remove[1], remove[2], remove[3])) {
                    // The removed log's id no longer exists, so the open state is cleared before
                    // the layout is rebuilt.
                    MatchLogs.remove(log.id);
                    Cues.discarded();
                    open = null;
                    lines = List.of();
                    openLog = null;
                    rebuild();
                    return true;
                }
            }
            // On an opponent's row, the button changes friendship and the name opens their profile.
            for (MatchLog.Entry racer : log.racers) {
                // Same condition as drawRacer's actionable test, so clicks are tested only on rows
                // that actually show a button.
                if (!racer.you && racer.hasAccount() && MojangAuth.isSignedIn()) {
                    int top = racerTop(card, racer);
                    // Skips rows not on this card and rows the click did not land in.
                    if (top < 0 || y < top || y >= top + RACER_H) {
                        continue;
                    }
                    int addX = right - 23;
                    int addY = top - 1;
                    if (in(x, y, addX, addY, 23, 23)) {
                        Social.act(addAction(racer.uuid), racer.uuid);
                        Cues.confirm();
                        return true;
                    }
                    int nameWidth = HEAD_SIZE + 6 + font.width(racer.name);
                    if (in(x, y, left, top, nameWidth, RACER_H)) {
                        minecraft.gui.setScreen(new ProfileScreen(this, racer.uuid));
                        return true;
                    }
                    // Any other click on an actionable opponent's row is consumed without folding
                    // the card.
                    return true;
                }
            }
            // Clicks elsewhere in the body, such as facts, gaps or other racer rows, fold the card
            // shut.
            toggle(log);
            return true;
        }
        toggle(log);
        return true;
    }

    private void clearPressed() {
        // The first click only arms the link and returns; the label switches to its confirm
        // wording and a wider box.
        if (!armed()) {
            armedAt = System.currentTimeMillis();
            Cues.tick();
            return;
        }
        // Disarms before clearing, so the next clear needs two clicks again.
        armedAt = 0;
        // A page without a mode clears every log; the others remove only their own matches.
        if (page.mode == null) {
            MatchLogs.clear();
        } else {
            // Reads the page's logs fresh and removes them by id one at a time.
            for (MatchLog log : page.logs()) {
                MatchLogs.remove(log.id);
            }
        }
        Cues.swept();
        open = null;
        lines = List.of();
        openLog = null;
        // The list may now be empty or much shorter, so it is sent back to the top.
        scroll = 0;
        rebuild();
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any release ends a drag, even one made away from the bar.
        draggingBar = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (draggingBar) {
            // The drag follows only the cursor's y, converted into layout space like the other
            // mouse input.
            dragTo(scaled(event.y()));
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (maxScroll() > 0) {
            // Math.signum makes every scroll event a fixed 18-pixel step whatever its size; a
            // positive delta moves the list toward its top. At scroll 30, a delta of −1 gives 48.
            int updated = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(deltaY) * 18));
            // Rebuilds only when the value changes, so scrolling at either end does nothing.
            if (updated != scroll) {
                scroll = updated;
                rebuild();
            }
            // While the list can scroll, scroll events are consumed wherever the cursor is.
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public void onClose() {
        // Returns to the screen this one was opened from, rather than closing every screen.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a singleplayer game running while this screen is open.
        return false;
    }
}
