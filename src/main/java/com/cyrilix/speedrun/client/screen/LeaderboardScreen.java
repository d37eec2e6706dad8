/*
 * Draws a two-column leaderboard page. On the left is a rail of tabs, one per Board record; on the
 * right is a rounded panel holding the chosen board's rows, with band chips and an item search
 * field for time boards. init lays out all geometry and widgets from the window size. Every change
 * of tab, band or pinned item goes through reload, which clears the shown board, re-runs init
 * through rebuild and starts an async RankedApi fetch. Fetch results are applied on the client
 * thread only while their load key still equals loadedId, so a late answer for a board the player
 * has already left is dropped. Rows are laid out by place-dependent heights, and scrolling,
 * hit-testing, play buttons and the scrollbar all walk that same layout.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.ui.BigText;
import com.cyrilix.speedrun.client.ui.Chip;
import com.cyrilix.speedrun.client.ui.Clip;
import com.cyrilix.speedrun.client.ui.Cosmetics;
import com.cyrilix.speedrun.client.ui.NameLabel;
import com.cyrilix.speedrun.client.ui.PlayerHead;
import com.cyrilix.speedrun.client.ui.Plural;
import com.cyrilix.speedrun.client.ui.RailRow;
import com.cyrilix.speedrun.client.ui.RankEmblem;
import com.cyrilix.speedrun.client.ui.RankTitle;
import com.cyrilix.speedrun.client.ui.RoundedPicture;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.client.ui.Tip;
import com.cyrilix.speedrun.client.ui.UiButtons;
import com.cyrilix.speedrun.client.ui.VanillaIcon;
import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.game.ItemTiers;
import com.cyrilix.speedrun.game.Target;
import com.cyrilix.speedrun.game.Time;
import com.cyrilix.speedrun.media.MediaImages;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.RankedApi;
import com.cyrilix.speedrun.p2p.ReplayApi;
import com.cyrilix.speedrun.p2p.Wardrobe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/** Global ladders: rating, per-player stats, and the speedrun time boards. Flat rows
 *  with the top three drawn big; the player's own row is marked. */
public class LeaderboardScreen extends CyrilixScreen {
    /**
     * Upper bound on the combined rail, gap and board width; init caps the total at this however
     * wide the window is.
     */
    private static final int MAX_WIDTH = 660;
    private static final int PADDING = 14;
    private static final int PANEL_R = 8;
    private static final int TAB_W = 152;
    private static final int TAB_H = 26;
    private static final int TAB_GAP = 4;
    private static final int TAB_HEADER_H = 32;
    private static final int COLUMN_GAP = 10;
    private static final int HEADER_H = 26;
    /**
     * Heights of the filter strip under the header, chosen by filterHeight: a small margin for
     * player stats, one chip row for time boards, and chips plus the search field for the
     * searchable board.
     */
    private static final int FILTER_NONE = 4;
    private static final int FILTER_BANDS = 26;
    private static final int FILTER_SEARCH = 56;
    /**
     * Drawn heights per place, picked by heightOf: first, second and third place get cards, and
     * every later place gets a plain ROW_H row.
     */
    private static final int CARD_TOP_H = 96;
    private static final int CARD_SECOND_H = 74;
    private static final int CARD_H = 52;
    private static final int ROW_H = 22;
    private static final int CARD_GAP = 6;
    private static final int CARD_R = 6;
    /**
     * Player head sizes for the first, second and third cards and for plain rows, followed by the
     * emblem sizes used on the third and second cards.
     */
    private static final int HEAD_TOP = 48;
    private static final int HEAD_SECOND = 32;
    private static final int HEAD = 16;
    private static final int EMBLEM = 36;
    private static final int EMBLEM_SECOND = 60;
    /**
     * Tint passed to the cover image, and the translucent fill that drawBackdrop lays over the
     * painted image afterwards.
     */
    private static final int BACKDROP_TINT = 0xFF7A7A7A;
    private static final int BACKDROP_WASH = 0x8C000000;

    /**
     * Side of one square suggestion cell and the gap between cells; pickerColumns, cellX, cellY
     * and pickerWidth all step by CELL + CELL_GAP.
     */
    private static final int CELL = 30;
    private static final int CELL_GAP = 2;
    /** Rows of suggestions the picker holds at most. */
    private static final int PICKER_ROWS = 3;
    /** Side of the play button. */
    private static final int PLAY = 16;

    /**
     * The screen that onClose returns to.
     */
    private final Screen parent;
    /** One tab: the API id, its label, colour and icon, the crown and unit keys, and whether it
     *  shows times, takes an item search and is live. */
    private record Board(String id, String label, int color, VanillaIcon.Kind icon,
                         String crown, String unit, boolean times, boolean searchable,
                         boolean live) {}

    /**
     * Built once on the first init and kept across rebuilds, so the tab order and the chosen index
     * survive re-layout.
     */
    private List<Board> boards;
    /**
     * Index into boards of the shown tab; current clamps it, so even an out-of-range value still
     * yields a board.
     */
    private int chosen;
    /**
     * Difficulty band read by the time boards, the load key and the item catalogue that matches
     * searches.
     */
    private Difficulty band = Difficulty.HARD;
    /** The item being scoped to; empty → the band's whole field. */
    private String pinnedItem = "";
    /** The picked target, for its icon in the search field. */
    private Target pinned;
    /**
     * Text mirrored from the search box and kept here so it survives rebuild, which discards the
     * old EditBox and makes a new one.
     */
    private String search = "";
    /**
     * Null until a searchable board's filters are first built.
     */
    private EditBox searchBox;
    /**
     * Matches for the typed text, never more than pickerLimit; emptied whenever an item is picked
     * or the search is cleared.
     */
    private List<Target> suggestions = List.of();

    /**
     * Last fetched board, or null while a load is pending; reload nulls it before each fetch.
     */
    private volatile RankedApi.Board board;
    /** Which load the page is waiting on: guards every async write. */
    private volatile String loadedId = "";
    /**
     * Error text from a failed or errored load; drawList shows a non-empty status instead of rows,
     * and reads an empty status with a null board as loading.
     */
    private volatile String status = "";
    /**
     * Pixel offset of the list, kept between 0 and maxScroll; reset to zero on reload and clamped
     * again each time the list is drawn.
     */
    private int scroll;

    // laid out in init()
    private int left;
    /**
     * Panel edges and sizes are recomputed on every init, so they follow window resizes.
     */
    private int top;
    private int boardLeft;
    private int boardWidth;
    private int panelHeight;
    /** Tab height, shrunk to fit when the rail would overrun the panel. */
    private int tabHeight = TAB_H;
    /**
     * Top of the scrolling list, below the header and whatever filter strip the current board
     * needs.
     */
    private int listTop;
    private int listHeight;

    /**
     * Hover results recomputed by findHover each frame and on each click; drawing and click
     * handling read these rather than testing the mouse again.
     */
    private boolean overBack;
    private boolean overClear;
    private int overCell = -1;
    /** The row whose play button is under the cursor, set by findHover. */
    private RankedApi.Row overPlay;
    /**
     * True from a play click until the replay opens or fails; further play clicks are ignored
     * meanwhile.
     */
    private boolean fetchingReplay;
    /**
     * Set only inside setText, so that onSearch can skip the responder call that a programmatic
     * setValue triggers.
     */
    private boolean settingText;

    /**
     * Takes the screen to return to on close.
     */
    public LeaderboardScreen(Screen parent) {
        super(Component.translatable("cyrilix.screen.leaderboards"));
        this.parent = parent;
    }

    /**
     * Sizes the layout from the window: the total width leaves a gutter for the back button and is
     * capped at MAX_WIDTH, and the board gets what remains after the rail and gap, never under
     * 210. A 500-wide window gives a total of min(660, 500 - 16 - 33) = 451 and a board width of
     * 451 - 152 - 10 = 289; the panel height is held between 260 and 620.
     */
    @Override
    protected void init() {
        super.init();
        // Built only once, so a rebuild keeps the same list and chosen index.
        if (boards == null) boards = buildBoards();
        // Room right of the board for the back button.
        int gutter = 33;
        int total = Math.min(MAX_WIDTH, width - 16 - gutter);
        boardWidth = Math.max(210, total - TAB_W - COLUMN_GAP);
        panelHeight = Math.max(260, Math.min(620, height - 26));
        // Reset first so that tabsHeight measures the full-size rail before deciding whether to
        // shrink it.
        tabHeight = TAB_H;
        int needed = tabsHeight();
        if (needed > panelHeight) {
            // Splits the room left under the rail header, less the gaps between tabs, evenly among
            // the tabs, with 16 as the floor. For nine tabs in a 260 panel: (260 - 32 - 8 - 8 * 4)
            // / 9 = 188 / 9 = 20.
            tabHeight = Math.max(16, (panelHeight - TAB_HEADER_H - 8 - (boards.size() - 1) * TAB_GAP) / boards.size());
        }
        left = (width - (TAB_W + COLUMN_GAP + boardWidth + gutter)) / 2;
        // Clamped to zero when the panel, at least 260 tall, is taller than the window.
        top = Math.max(0, (height - panelHeight) / 2);
        boardLeft = left + TAB_W + COLUMN_GAP;
        listTop = top + PADDING + HEADER_H + filterHeight();
        // At least one row tall, even when the panel leaves no room below the filters.
        listHeight = Math.max(ROW_H, top + panelHeight - PADDING - listTop);
        buildTabs();
        buildFilters();
        // Both callbacks are empty, so this screen uses neither the loaded config nor any failure
        // reason.
        RankedApi.loadConfig(config -> {}, reason -> {});
        // Fetches only when nothing is shown and no error is pending, so a re-init after a failure
        // keeps the error on screen instead of retrying.
        if (current().live() && board == null && status.isEmpty()) load();
    }

    /**
     * Rail header, an 8-pixel margin, then each tab plus a gap, minus the trailing gap. Nine
     * full-size tabs need 32 + 8 + 9 * 30 - 4 = 306.
     */
    private int tabsHeight() {
        return TAB_HEADER_H + 8 + boards.size() * (tabHeight + TAB_GAP) - TAB_GAP;
    }

    /**
     * Height of the search field, and of the drop strip when it shows only the no-items line.
     */
    private static final int FIELD_H = 24;
    private static final int EMPTY_H = 24;

    /** Height of the filter strip the current board needs: nothing for a player stat,
     *  band chips, or band chips over the search field. */
    private int filterHeight() {
        Board board = current();
        if (!board.times()) return FILTER_NONE;
        return board.searchable() ? FILTER_SEARCH : FILTER_BANDS;
    }

    /**
     * Fixed tab order, whose record flags decide which loader load uses and which filters
     * buildFilters adds: only band is both timed and searchable, and seed is timed without search.
     * An empty unit key makes valueOf print a bare number, unless the board formats its value
     * itself.
     */
    private List<Board> buildBoards() {
        List<Board> list = new ArrayList<>();
        list.add(new Board("rating", "Ladder", 0xFF5AA9F0, VanillaIcon.Kind.LADDER,
                "cyrilix.leaderboards.crown.rating", "cyrilix.leaderboards.unit.points", false, false, true));
        list.add(new Board("xp", "Most XP", 0xFF9BE04A, VanillaIcon.Kind.BOTTLE,
                "cyrilix.leaderboards.crown.xp", "cyrilix.leaderboards.unit.xp", false, false, true));
        list.add(new Board("wins", "Wins", 0xFF4AD8E0, VanillaIcon.Kind.DIAMOND,
                "cyrilix.leaderboards.crown.wins", "cyrilix.leaderboards.unit.wins", false, false, true));
        list.add(new Board("streak", "Win Streak", 0xFF5FD35F, VanillaIcon.Kind.ENDER_EYE,
                "cyrilix.leaderboards.crown.streak", "cyrilix.leaderboards.unit.streak", false, false, true));
        list.add(new Board("best_streak", "Best Streak", 0xFFE8C34A, VanillaIcon.Kind.ENDER_PEARL,
                "cyrilix.leaderboards.crown.best_streak", "cyrilix.leaderboards.unit.streak", false, false, true));
        list.add(new Board("band", "Fastest Times", 0xFFE8863C, VanillaIcon.Kind.SPEED,
                "cyrilix.leaderboards.crown.band", "", true, true, true));
        list.add(new Board("playtime", "Playtime", 0xFFD9C27A, VanillaIcon.Kind.CLOCK,
                "cyrilix.leaderboards.crown.playtime", "", false, false, true));
        list.add(new Board("seed", "Monthly Seed", 0xFF9C7BE0, VanillaIcon.Kind.SEEDS,
                "cyrilix.leaderboards.crown.seed", "", true, false, true));
        // Not live: the tab shows the coming-soon text instead of a list.
        list.add(new Board("ltm", "LTM", 0xFF5A72E0, VanillaIcon.Kind.LAPIS,
                "cyrilix.leaderboards.crown.ltm", "", false, false, false));
        return list;
    }

    /**
     * Clamps chosen into range, so an index past the end shows the last board and a negative one
     * the first.
     */
    private Board current() { return boards.get(Math.max(0, Math.min(chosen, boards.size() - 1))); }

    /**
     * One RailRow per board, stacked below the rail header. The highlight supplier reads chosen
     * live, so the rows follow the selection without a rebuild, and clicks route through choose.
     */
    private void buildTabs() {
        int y = top + TAB_HEADER_H + 8;
        for (int i = 0; i < boards.size(); i++) {
            Board option = boards.get(i);
            // A final copy of the loop index for the lambdas to capture.
            int index = i;
            addRenderableWidget(new RailRow(left, y, TAB_W, tabHeight,
                    Component.literal(option.label()), null, option.icon(), option.color(),
                    () -> chosen == index, () -> choose(index)));
            y += tabHeight + TAB_GAP;
        }
    }

    /**
     * Adds nothing for player-stat boards. Time boards get one chip per difficulty, laid left to
     * right, and the searchable board also gets a borderless EditBox placed inside the field that
     * drawPicker paints.
     */
    private void buildFilters() {
        Board board = current();
        if (!board.times()) return;
        int x = boardLeft + 14;
        int y = top + HEADER_H + 14;
        for (Difficulty option : Difficulty.values()) {
            Component label = Component.literal(option.displayName());
            int width = Chip.widthFor(label);
            addRenderableWidget(new Chip(x, y, width, 16, label, option.color(),
                    () -> band == option, () -> {
                        // Picking a band unpins the item and empties the search, since both the
                        // searched catalogue and the load key depend on the band.
                        band = option; pinnedItem = ""; clearSearch(); reload();
                    }));
            x += width + 4;
        }
        if (!board.searchable()) return;
        // The box sits between a 26-pixel left inset, left for the item icon or magnifier, and a
        // 24-pixel right inset, left for the clear cross that drawPicker draws.
        int fieldLeft = fieldX() + 26;
        int fieldRight = fieldX() + fieldWidth() - 24;
        searchBox = new EditBox(font, fieldLeft, Theme.textTop(fieldY(), FIELD_H), Math.max(40, fieldRight - fieldLeft), 14,
                Component.translatable("cyrilix.leaderboards.search"));
        searchBox.setBordered(false);
        searchBox.setMaxLength(48);
        searchBox.setTextColor(0xFFF2F2F2);
        searchBox.setHint(Component.translatable("cyrilix.leaderboards.search").copy().withStyle(ChatFormatting.ITALIC));
        // Restores the kept text through setText, so laying out does not rerun the search.
        setText(searchBox, search);
        searchBox.setResponder(this::onSearch);
        addRenderableWidget(searchBox);
    }

    private int fieldX() { return boardLeft + 14; }

    /**
     * One chip row of 24 pixels below the chips, which sit 14 pixels under the header.
     */
    private int fieldY() { return top + HEADER_H + 14 + 24; }

    private int fieldWidth() { return boardWidth - 28; }

    /**
     * As many cells as fit in the field less 8 pixels of inner margin, between 1 and 9. A 289-wide
     * board has a 261-wide field: (261 - 8) / 32 = 7 columns.
     */
    private int pickerColumns() { return Math.max(1, Math.min(9, (fieldWidth() - 8) / (CELL + CELL_GAP))); }

    /**
     * Three rows of the current column count; with 7 columns, at most 21 suggestions.
     */
    private int pickerLimit() { return pickerColumns() * PICKER_ROWS; }

    /**
     * Cells and inner gaps plus a 4-pixel margin on each side; 7 columns give 7 * 32 - 2 + 8 =
     * 230.
     */
    private int pickerWidth() { return pickerColumns() * (CELL + CELL_GAP) - CELL_GAP + 8; }

    /** The drop strip hangs off the field whenever there is something to show: matching
     *  cells while there are any, or a "no items" line while the typed text matches nothing. */
    private boolean pickerShowing() {
        if (!current().searchable()) return false;
        if (!suggestions.isEmpty()) return true;
        // A pick leaves search holding the item's pretty name while emptying the suggestions, so
        // the no-items line stays hidden while an item is pinned.
        return !search.isEmpty() && pinnedItem.isEmpty();
    }

    /** The height to pay out: the real strip, or an empty line's worth. */
    private int pickerPanelHeight() { return suggestions.isEmpty() ? EMPTY_H : pickerHeight(); }

    private int pickerHeight() {
        // Ceiling division of the suggestion count by the column count: 8 suggestions over 7
        // columns make 2 rows.
        int rows = (suggestions.size() + pickerColumns() - 1) / pickerColumns();
        // At least one row, so the strip never collapses to its margins; 2 rows come to 2 * 32 - 2
        // + 8 = 70 pixels.
        return Math.max(1, rows) * (CELL + CELL_GAP) - CELL_GAP + 8;
    }

    /**
     * The column is the index modulo the column count, starting 4 pixels inside the strip.
     */
    private int cellX(int index) { return fieldX() + 4 + (index % pickerColumns()) * (CELL + CELL_GAP); }

    private int cellY(int index) {
        // The strip starts 4 pixels under the field and the cells 4 more inside it; the row is the
        // index divided by the column count.
        return fieldY() + FIELD_H + 4 + 4 + (index / pickerColumns()) * (CELL + CELL_GAP);
    }

    /**
     * Covers only the drop strip, not the field; findHover, drawScaled and mouseClicked use it to
     * stop the list and the back button from reacting beneath the strip.
     */
    private boolean overPicker(int mouseX, int mouseY) {
        if (!pickerShowing()) return false;
        return in(mouseX, mouseY, fieldX(), fieldY() + FIELD_H + 4, pickerWidth(), pickerPanelHeight());
    }

    /**
     * Left edge of the 14-pixel clear cross, 20 pixels in from the field's right side.
     */
    private int clearX() { return fieldX() + fieldWidth() - 20; }

    /**
     * Clicking the tab that is already chosen does nothing, so its scroll and loaded rows are
     * kept.
     */
    private void choose(int index) {
        if (chosen == index) return;
        chosen = index;
        pinnedItem = "";
        clearSearch();
        // A tab that is not live still switches but plays the nothing-happened cue, and reload
        // then skips the fetch for it.
        if (!boards.get(index).live()) Cues.nothingHappened();
        reload();
    }

    /**
     * Responder for the EditBox: copies the typed text into search and recomputes the suggestions.
     * It does not unpin, so the board stays scoped to the pinned item until a new pick or the
     * clear cross.
     */
    private void onSearch(String typed) {
        // Ignores the echo that setText causes.
        if (settingText) return;
        search = typed == null ? "" : typed;
        suggestions = matches(search);
        // The cell the cursor was sitting on may not exist any more; the next frame's hover
        // pass finds the one it is on now.
        overCell = -1;
    }

    /** Prefix matches first, then substring matches, capped at what the picker can show. */
    private List<Target> matches(String typed) {
        // Matching ignores case and runs against the id's path with underscores read as spaces, so
        // an id such as minecraft:golden_apple is found by typing golden apple.
        String needle = typed == null ? "" : typed.trim().toLowerCase(Locale.ROOT);
        // Blank text yields no suggestions; when the field holds only spaces, search is not empty,
        // so the strip then shows the no-items line.
        if (needle.isEmpty()) return List.of();
        List<Target> starts = new ArrayList<>();
        List<Target> contains = new ArrayList<>();
        int limit = pickerLimit();
        // Only items in the current band's catalogue are offered.
        for (Target target : ItemTiers.catalogue(band)) {
            String path = pathOf(target.id()).replace('_', ' ');
            // Prefix hits and substring hits are kept in separate lists, so every prefix hit ranks
            // above every substring hit.
            if (path.startsWith(needle)) starts.add(target);
            else if (path.contains(needle)) contains.add(target);
        }
        // Plainest name first in each group: shorter ids first, then alphabetical.
        starts.sort(LeaderboardScreen::plainestFirst);
        contains.sort(LeaderboardScreen::plainestFirst);
        starts.addAll(contains);
        // Trimmed to the picker's capacity so no suggestion falls outside the drawn cells.
        return starts.size() <= limit ? starts : starts.subList(0, limit);
    }

    /**
     * Compares whole ids, namespace included, by length and then alphabetically; minecraft:apple
     * therefore comes before minecraft:golden_apple.
     */
    private static int plainestFirst(Target a, Target b) {
        int byLength = Integer.compare(a.id().length(), b.id().length());
        return byLength != 0 ? byLength : a.id().compareTo(b.id());
    }

    /** Pins the board to the target and writes its name into the field. */
    private void pick(Target target) {
        // pinnedItem drives the load key and the choice of the item loader, while pinned is kept
        // only for the icon drawn in the field.
        pinnedItem = target.id();
        pinned = target;
        // The box's text is not set here; the rebuild inside reload builds a new box holding
        // search.
        search = prettyId(target.id());
        suggestions = List.of();
        overCell = -1;
        Cues.confirm();
        reload();
    }

    /** Empties the search field and its suggestions; unpinning the board is left to the caller. */
    private void clearSearch() {
        search = "";
        pinned = null;
        suggestions = List.of();
        overCell = -1;
        // Guarded because the box exists only once a searchable board's filters have been built.
        if (searchBox != null) setText(searchBox, "");
    }

    /** Sets the field's text without the responder reading it as typing. */
    private void setText(EditBox box, String text) {
        // The finally clears the flag even if setValue throws, so later typing still reaches
        // onSearch.
        settingText = true;
        try { box.setValue(text); } finally { settingText = false; }
    }

    /**
     * Drops the old rows and error first, so that drawList shows the loading line and the new
     * board starts scrolled to the top.
     */
    private void reload() {
        board = null;
        status = "";
        scroll = 0;
        rebuild();
        if (current().live()) load();
    }

    /** Lays the screen out again, keeping the typed search and its focus. */
    private void rebuild() {
        // Read before clearWidgets and init, which replace searchBox with a fresh box.
        String typed = search;
        boolean focused = searchBox != null && searchBox.isFocused();
        clearWidgets();
        init();
        if (searchBox != null && !typed.isEmpty()) {
            setText(searchBox, typed);
            // Focus is handed back only if the old box had it, so typing carries on across a band
            // change or a pick.
            if (focused) setInitialFocus(searchBox);
        }
    }

    /**
     * The load key joins board id, band id and pinned item, so a change to any of the three makes
     * the callbacks of earlier loads stale. The loader is chosen from the board and its filters,
     * and every id without its own branch goes to the generic player loader.
     */
    private void load() {
        Board board = current();
        String key = board.id() + ":" + band.id() + ":" + pinnedItem;
        loadedId = key;
        status = "";
        // Both callbacks hop onto the client thread through minecraft.execute and then compare
        // their captured key with loadedId, dropping answers from a load that has since been
        // replaced.
        Consumer<RankedApi.Board> loaded = result -> minecraft.execute(() -> {
            if (!key.equals(loadedId)) return;
            this.board = result;
            // A board carrying its own error string is kept but shown as that error, since
            // drawList shows a non-empty status in place of rows.
            status = result != null && result.error != null ? result.error : "";
        });
        Consumer<String> failed = reason -> minecraft.execute(() -> {
            if (key.equals(loadedId)) status = reason;
        });
        // Tested first, so a pinned item sends any timed board to the item loader before the
        // per-board branches.
        if (board.times() && !pinnedItem.isEmpty()) {
            RankedApi.itemBoard(pinnedItem, loaded, failed);
        } else if (board.id().equals("band")) {
            RankedApi.bandBoard(band, loaded, failed);
        } else if (board.id().equals("seed")) {
            RankedApi.seedBoard(band, loaded, failed);
        } else if (board.id().equals("rating")) {
            RankedApi.ratingBoard(loaded, failed);
        } else {
            RankedApi.playerBoard(board.id(), loaded, failed);
        }
    }

    /** The shown board's rows, with null entries dropped. */
    private List<RankedApi.Row> rows() {
        // Reads the volatile field once, so the null checks and the copy all see the same board;
        // every call returns a new list.
        RankedApi.Board shown = board;
        if (shown == null || shown.rows == null) return List.of();
        List<RankedApi.Row> rows = new ArrayList<>(shown.rows.length);
        for (RankedApi.Row row : shown.rows) if (row != null) rows.add(row);
        return rows;
    }

    /** The drawn height of a row, from its place alone: cards for the podium, plain rows after. */
    private int heightOf(RankedApi.Row row) {
        // Goes by the row's place and not its list position, so two rows both holding place 1
        // would both get the tall card.
        if (row.place == 1) return CARD_TOP_H;
        if (row.place == 2) return CARD_SECOND_H;
        if (row.place == 3) return CARD_H;
        return ROW_H;
    }

    /** Total height of the laid-out rows, podium cards included. Scroll is
     *  measured against this, since the offset is a pixel distance. */
    private int contentHeight(List<RankedApi.Row> rows) {
        // Each row adds its height and one gap, and the trailing gap is removed at the end. The
        // podium plus two plain rows: 96 + 74 + 52 + 22 + 22 + 4 * 6 = 290.
        int height = 0;
        for (RankedApi.Row row : rows) height += heightOf(row) + CARD_GAP;
        return Math.max(0, height - CARD_GAP);
    }

    /**
     * Zero when everything fits; 290 pixels of content in a 200-pixel list give 90.
     */
    private int maxScroll(List<RankedApi.Row> rows) {
        return Math.max(0, contentHeight(rows) - listHeight);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Only the board list scrolls.
        int x = scaled(mouseX);
        // Only the horizontal position is tested, so anywhere within the board column's width
        // counts.
        boolean overBoards = x >= boardLeft && x < boardLeft + boardWidth;
        int limit = overBoards ? maxScroll(rows()) : 0;
        // Outside the board, or with nothing to scroll, the event is passed on to the superclass.
        if (limit <= 0) return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
        // One notch moves ROW_H pixels; a positive deltaY scrolls back toward zero, and the result
        // is clamped into 0 to limit.
        scroll = Math.max(0, Math.min(limit, scroll - (int) Math.signum(deltaY) * ROW_H));
        return true;
    }

    /**
     * Resolves the hover first so that every part of the frame agrees on it. Panels and the list
     * come next, then the widgets so the tabs, chips and field draw over the panel, and tooltips
     * last so they sit on top.
     */
    @Override
    protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Dim the world behind the panels.
        Theme.fill(graphics, 0, 0, width, height, 0xC8080808);
        Board board = current();
        findHover(mouseX, mouseY);

        plate(graphics, left, top, TAB_W, TAB_HEADER_H);
        graphics.text(font, title.copy().withStyle(ChatFormatting.BOLD),
                left + 12, top + 12, 0xFFF2F2F2);

        plate(graphics, boardLeft, top, boardWidth, panelHeight);
        int headerX = boardLeft + 14;
        graphics.text(font, Component.literal(board.label()),
                headerX, top + 14 + 2, board.color());
        // A one-pixel divider under the board title, spanning the panel's inner width.
        Theme.fill(graphics, headerX, top + 14 + HEADER_H - 10,
                headerX + boardWidth - 28, top + 14 + HEADER_H - 9, 0xFF555659);

        // List rows sit under the search drop, so their hovers are dead while the cursor is
        // over it.
        boolean sealed = overPicker(mouseX, mouseY);
        if (!board.live()) {
            drawComingSoon(graphics);
        } else {
            // Passing -1 puts the cursor outside every row, so no row lights up beneath the open
            // strip.
            drawList(graphics, board, sealed ? -1 : mouseX, sealed ? -1 : mouseY);
        }
        // Drawn after the list so that the drop strip covers the rows beneath it.
        if (board.searchable()) drawPicker(graphics);

        UiButtons.button(graphics, UiButtons.Kind.BACK, backX(), top, overBack, true, false);
        drawWidgets(graphics, mouseX, mouseY, partialTick);

        // A hovered suggestion names its item; a hovered play button says whether there is a recording.
        if (overCell >= 0 && overCell < suggestions.size()) {
            List<Tip.Line> lines = Tip.lines();
            Tip.wrap(lines, Component.literal(prettyId(suggestions.get(overCell).id())), 0xFFF2F2F2, font);
            Tip.draw(graphics, font, lines, mouseX, mouseY, width, height);
        } else if (overPlay != null) {
            // overPlay is only ever set to a watchable row, whose replay is non-null, so the
            // isEmpty call below cannot meet null.
            List<Tip.Line> lines = Tip.lines();
            Tip.wrap(lines, Component.translatable(overPlay.replay.isEmpty()
                    ? "cyrilix.leaderboards.no_recording" : "cyrilix.leaderboards.watch"), 0xFFF2F2F2, font);
            Tip.draw(graphics, font, lines, mouseX, mouseY, width, height);
        }
    }

    /** A rounded plate, ringed — the menu's one panel shape, so every
     *  panel on a screen reads as the same material. */
    private void plate(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        Theme.roundedBox(graphics, x, y, width, height, PANEL_R, 0xFF1E1F22);
        Theme.roundedBoxOutline(graphics, x, y, width, height, PANEL_R, 0xFF555659);
    }

    /**
     * Ten pixels right of the board panel; with the button's 23-pixel side, that fills the
     * 33-pixel gutter init reserves.
     */
    private int backX() { return boardLeft + boardWidth + 10; }

    /** Works out what the cursor is over, once per frame and on each click. */
    private void findHover(int mouseX, int mouseY) {
        boolean sealed = overPicker(mouseX, mouseY);
        // The back button and the clear cross go dead while the strip is under the cursor.
        overBack = !sealed && in(mouseX, mouseY, backX(), top, 23, 23);
        overClear = !sealed && current().searchable() && !search.isEmpty()
                && in(mouseX, mouseY, clearX(), fieldY() + 5, 14, 14);
        // Cells are tested even while sealed, since they lie inside the strip; with no suggestions
        // the loop leaves overCell at -1.
        overCell = -1;
        for (int i = 0; i < suggestions.size(); i++) {
            if (in(mouseX, mouseY, cellX(i), cellY(i), CELL, CELL)) overCell = i;
        }
        // A play button is looked for only outside the strip and off every cell.
        overPlay = !sealed && overCell < 0 ? playAt(mouseX, mouseY) : null;
    }

    /**
     * Paints the field frame, then either the pinned item's icon or a magnifier, the clear cross
     * while any text is present, and finally the drop strip when pickerShowing allows it.
     */
    private void drawPicker(GuiGraphicsExtractor graphics) {
        int x = fieldX();
        int y = fieldY();
        int width = fieldWidth();
        boolean pinned = !pinnedItem.isEmpty();
        Theme.roundedBox(graphics, x, y, width, FIELD_H, 5, 0xFF111214);
        Theme.roundedBoxOutline(graphics, x, y, width, FIELD_H, 5,
                pinned ? Theme.withAlpha(band.color(), 204) : 0xFF555659);
        if (pinned) {
            drawStack(graphics, this.pinned == null ? null : this.pinned.displayStack(), x + 5, y + 4);
        } else {
            magnifier(graphics, x + 9, y + 8, 0xFF6E6E6E);
        }
        if (!search.isEmpty()) {
            cross(graphics, clearX(), fieldY() + 5, overClear ? 0xFFE0523C : 0xFF6E6E6E);
        }
        if (!pickerShowing()) return;
        int panelY = y + FIELD_H + 4;
        int panelW = pickerWidth();
        int panelH = pickerPanelHeight();
        // A 3-pixel shadow under the drop strip, inset 3 pixels at each end.
        Theme.fill(graphics, x + 3, panelY + panelH, x + panelW - 3, panelY + panelH + 3, 0x66000000);
        // Forced fully opaque so the rows beneath do not show through the strip.
        Theme.roundedBox(graphics, x, panelY, panelW, panelH, 5, Theme.withAlpha(0xFF1E1F22, 255));
        Theme.roundedBoxOutline(graphics, x, panelY, panelW, panelH, 5, 0xFF77777A);
        if (suggestions.isEmpty()) {
            // Typed text that matches nothing says so rather than showing an empty strip.
            graphics.text(font, Component.translatable("cyrilix.leaderboards.no_items"),
                    x + 10, panelY + 8, 0xFF6E6E6E);
            return;
        }
        for (int i = 0; i < suggestions.size(); i++) {
            int cx = cellX(i);
            int cy = cellY(i);
            boolean over = i == overCell;
            Theme.roundedBox(graphics, cx, cy, CELL, CELL, 4,
                    over ? Theme.mix(0xFF111214, band.color(), 0.35F) : 0xFF111214);
            if (over) Theme.roundedBoxOutline(graphics, cx, cy, CELL, CELL, 4, Theme.withAlpha(band.color(), 204));
            // The 16-pixel item sits centred in the 30-pixel cell, 7 pixels from each edge.
            drawStack(graphics, suggestions.get(i).displayStack(), cx + 7, cy + 7);
        }
    }

    /**
     * Skips null and empty stacks, so a target with no display item leaves its cell blank.
     */
    private void drawStack(GuiGraphicsExtractor graphics, ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        graphics.item(stack, x, y);
    }

    /** A small lens and handle. */
    private void magnifier(GuiGraphicsExtractor graphics, int x, int y, int color) {
        // Four one-pixel edges form a 6-by-6 ring with open corners, and a 3-by-3 block at its
        // lower right makes the handle.
        Theme.fill(graphics, x + 1, y, x + 5, y + 1, color);
        Theme.fill(graphics, x + 1, y + 5, x + 5, y + 6, color);
        Theme.fill(graphics, x, y + 1, x + 1, y + 5, color);
        Theme.fill(graphics, x + 5, y + 1, x + 6, y + 5, color);
        Theme.fill(graphics, x + 5, y + 5, x + 8, y + 8, color);
    }

    private void cross(GuiGraphicsExtractor graphics, int x, int y, int color) {
        // Two diagonals of eight single pixels, one falling left to right and one right to left,
        // crossing inside an 8-by-8 area inset 3 pixels.
        for (int i = 0; i < 8; i++) {
            Theme.fill(graphics, x + 3 + i, y + 3 + i, x + 4 + i, y + 4 + i, color);
            Theme.fill(graphics, x + 10 - i, y + 3 + i, x + 11 - i, y + 4 + i, color);
        }
    }

    /** Mouse events arrive in GUI coordinates; the screen lays out at its own UI scale. */
    private int scaled(double value) {
        // Rounds to the nearest layout pixel; at a UI scale of 2, a GUI x of 101 becomes 51.
        return (int) Math.round(value / uiScale());
    }

    /**
     * Half-open box: the left and top edges count as inside, the right and bottom edges do not.
     */
    private static boolean in(int mouseX, int mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Tests targets in priority order and returns true on the first hit: back, clear, a suggestion
     * cell, the strip itself, a play button, then a row's profile. Anything else goes to the
     * superclass, so the widgets still receive the click.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int x = scaled(event.x());
        int y = scaled(event.y());
        // Recomputed at the click's own scaled position rather than reusing the last frame's
        // hover.
        findHover(x, y);
        if (overBack) {
            onClose();
            return true;
        }
        if (overClear) {
            // Clearing the field also unpins the item and reloads the band's board.
            pinnedItem = "";
            clearSearch();
            reload();
            return true;
        }
        if (overCell >= 0 && overCell < suggestions.size()) {
            pick(suggestions.get(overCell));
            return true;
        }
        // A click inside the open picker stops there, never reaching the rows beneath it.
        if (overPicker(x, y)) return true;

        if (overPlay != null) {
            watch(overPlay);
            return true;
        }
        RankedApi.Row row = rowAt(x, y);
        // A row with no uuid has no profile to open.
        if (row != null && row.uuid != null && !row.uuid.isBlank()) {
            Cues.confirm();
            // Back returns to this board.
            minecraft.gui.setScreen(new ProfileScreen(this, row.uuid));
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /** Where the rows stand, with a lane held clear on the right for the scrollbar. */
    private int rowsLeft() { return boardLeft + 14; }

    /**
     * The 28 matches the panel's 14-pixel insets, and the extra 6 keep a lane free for the
     * scrollbar, which drawList places at x + width + 4.
     */
    private int rowsWidth() { return boardWidth - 28 - 6; }

    /** Hit-tests the laid rows by their drawn heights. */
    private RankedApi.Row rowAt(int mouseX, int mouseY) {
        int x = rowsLeft();
        if (mouseX < x || mouseX > x + rowsWidth()) return null;
        // A click outside the visible list window never reaches a row scrolled out of view.
        if (mouseY < listTop || mouseY >= listTop + listHeight) return null;
        // Walks the same layout as drawList, starting above the list top by the scroll offset.
        int y = listTop - scroll;
        for (RankedApi.Row row : rows()) {
            int height = heightOf(row);
            if (mouseY >= y && mouseY < y + height) return row;
            y += height + CARD_GAP;
        }
        return null;
    }

    /** Only the band board, unscoped to an item, offers replays. */
    private boolean watchable(RankedApi.Row row) {
        // A null replay means no play button at all; an empty replay still gets a dimmed button
        // whose click only plays the nothing-happened cue.
        return row.replay != null && "band".equals(current().id()) && pinnedItem.isEmpty();
    }

    /** The play button's corner: vertically centred at the right of a plain row,
     *  in the bottom-right corner of a card. */
    private int[] playBox(RankedApi.Row row, int x, int y, int width, int height) {
        // Plain rows are recognised by their height; in a 22-high row the 16-pixel button sits 3
        // pixels from the top and 4 from the right edge.
        if (height == ROW_H) return new int[] { x + width - 4 - PLAY, y + (ROW_H - PLAY) / 2 };
        return new int[] { x + width - 6 - PLAY, y + height - 6 - PLAY };
    }

    /**
     * Only positions inside the visible window count; rows without a play button are skipped,
     * though their heights still advance y.
     */
    private RankedApi.Row playAt(int mouseX, int mouseY) {
        if (mouseY < listTop || mouseY >= listTop + listHeight) return null;
        int x = rowsLeft();
        int width = rowsWidth();
        int y = listTop - scroll;
        for (RankedApi.Row row : rows()) {
            int height = heightOf(row);
            if (watchable(row)) {
                int[] box = playBox(row, x, y, width, height);
                if (in(mouseX, mouseY, box[0], box[1], PLAY, PLAY)) return row;
            }
            y += height + CARD_GAP;
        }
        return null;
    }

    /** A play arrow on every watchable row, dimmed when the row has no recording. */
    private void drawPlay(GuiGraphicsExtractor graphics, RankedApi.Row row, int x, int y, int width, int height) {
        int[] box = playBox(row, x, y, width, height);
        boolean live = !row.replay.isEmpty();
        // A button with no recording never highlights, even under the cursor.
        boolean over = live && overPlay == row;
        Theme.roundedBox(graphics, box[0], box[1], PLAY, PLAY, 3,
                over ? Theme.withAlpha(current().color(), 102) : Theme.withAlpha(0xFFFFFFFF, live ? 26 : 10));
        int colour = !live ? Theme.withAlpha(0xFF6E6E6E, 102) : over ? 0xFFF2F2F2 : 0xFFAAAAAA;
        int tx = box[0] + 6;
        int ty = box[1] + 4;
        // Five one-pixel columns, shrinking from 9 pixels tall to 1 while stepping right and down,
        // draw a right-pointing triangle.
        for (int i = 0; i < 5; i++) {
            Theme.fill(graphics, tx + i, ty + i, tx + i + 1, ty + 9 - i, colour);
        }
    }

    /**
     * Two chained async steps: fetch the match for the row's replay id, then open it. Either
     * failure clears the flag and plays the deny cue on the client thread.
     */
    private void watch(RankedApi.Row row) {
        // A row without a replay field is ignored silently, an empty id gets the nothing-happened
        // cue, and a fetch already under way swallows the click.
        if (row.replay == null) return;
        if (row.replay.isEmpty()) { Cues.nothingHappened(); return; }
        if (fetchingReplay) return;
        fetchingReplay = true;
        Cues.confirm();
        Consumer<String> failed = problem -> minecraft.execute(() -> {
            fetchingReplay = false;
            Cues.deny();
        });
        ReplayApi.loadMatch(row.replay, match ->
                ReplayApi.open(match, loaded -> minecraft.execute(() -> {
                    // Cleared before the screen check, so a replay that finishes after the player
                    // has left still frees the button.
                    fetchingReplay = false;
                    // The board may have been left mid-fetch; only open the replay over this screen.
                    if (minecraft.gui.screen() == this) {
                        minecraft.gui.setScreen(new ReplayViewScreen(this, loaded));
                    }
                }), failed), failed);
    }

    /** Placeholder text for a board that is not live yet. */
    private void drawComingSoon(GuiGraphicsExtractor graphics) {
        // Double-size text, centred horizontally in the board and vertically in the list area.
        Component soon = Component.translatable("cyrilix.leaderboards.soon");
        BigText.centered(graphics, font, soon, boardLeft + boardWidth / 2,
                listTop + listHeight / 2 - BigText.height(2) / 2, 0xFFAAAAAA, 2, 0);
    }

    /**
     * Shows exactly one of four states: loading (no board and no error), the error, an empty
     * notice, or the rows. A non-empty status hides the rows even while an older board is still
     * held.
     */
    private void drawList(GuiGraphicsExtractor graphics, Board board, int mouseX, int mouseY) {
        int x = rowsLeft();
        int width = rowsWidth();
        RankedApi.Board shown = this.board;
        if (shown == null && status.isEmpty()) {
            graphics.text(font, Component.translatable("cyrilix.leaderboards.loading"),
                    x, listTop + 6, 0xFF6E6E6E);
            return;
        }
        if (!status.isEmpty()) {
            graphics.textWithWordWrap(font, Component.literal(status),
                    x, listTop + 6, width, 0xFFE0523C);
            return;
        }
        List<RankedApi.Row> rows = rows();
        if (rows.isEmpty()) {
            graphics.text(font, Component.translatable("cyrilix.leaderboards.empty"),
                    x, listTop + 6, 0xFF6E6E6E);
            return;
        }
        // Clamped here as well as on scroll, because the list or window may have changed size
        // since the offset was set.
        scroll = Math.max(0, Math.min(scroll, maxScroll(rows)));
        // The player's own row is found through the cached identity.
        MojangAuth.Identity me = MojangAuth.identity();
        // With no cached identity, no row is marked as the player's own.
        String myUuid = me == null ? null : me.uuid;
        // Clip to the list area, positioning rows by their drawn heights and skipping the
        // ones lying fully outside it.
        Clip.on(graphics, x - 2, listTop, x + width + 8, listTop + listHeight);
        try {
            int y = listTop - scroll;
            for (RankedApi.Row row : rows) {
                int height = heightOf(row);
                // A row is drawn if any part of it falls inside the window, and the clip trims the
                // overlap.
                if (y + height >= listTop && y < listTop + listHeight) {
                    boolean mine = myUuid != null && myUuid.equals(row.uuid);
                    // The extra window check stops a row clipped at an edge from lighting up while
                    // the cursor is just outside the list.
                    boolean over = in(mouseX, mouseY, x, y, width, height)
                            && mouseY >= listTop && mouseY < listTop + listHeight;
                    // The drawn form follows the height: plain rows for ROW_H, podium cards for
                    // the rest.
                    if (height == ROW_H) {
                        drawRow(graphics, row, board, x, y, width, mine, over);
                    } else {
                        drawCard(graphics, row, board, x, y, width, height, mine, over);
                    }
                }
                y += height + CARD_GAP;
            }
        } finally {
            Clip.off(graphics);
        }
        // Drawn after the clip is lifted, since its lane lies outside the clipped row width.
        drawScrollbar(graphics, x + width + 4, rows);
    }

    /** A podium card for places one to three, its height set by the place (see
     *  {@link #heightOf}); first place gets the crown, a large name and its value centred. */
    private void drawCard(GuiGraphicsExtractor graphics, RankedApi.Row row, Board board,
                          int x, int y, int width, int height, boolean mine, boolean over) {
        // The accent comes from the place; the outline is at full strength on the player's own
        // card and softer on the others.
        int accent = placeColor(row.place);
        boolean first = row.place == 1;
        boolean second = row.place == 2;

        drawBackdrop(graphics, row.background, x, y, width, height);
        if (over) Theme.roundedBox(graphics, x, y, width, height, CARD_R, Theme.withAlpha(0xFFFFFFFF, 18));
        Theme.roundedBoxOutline(graphics, x, y, width, height, CARD_R,
                Theme.withAlpha(accent, mine ? 255 : 170));

        // First place takes RankEmblem's own size, second place 60 and third place 36.
        int emblem = first ? RankEmblem.size()
                : second ? EMBLEM_SECOND : EMBLEM;
        // The emblem is capped at the card's room and moves left to make way for the play button.
        int emblemBox = Math.min(emblem, height - 4);
        boolean watch = watchable(row);
        // Centre of the emblem: the right edge less 6, less the play button and its gap when
        // shown, less half the box. On a 52-high third-place card with a play button, the box is
        // 36 and emblemX = x + width - 6 - 22 - 18 = x + width - 46.
        int emblemX = x + width - 6 - (watch ? PLAY + 6 : 0) - emblemBox / 2;
        if (watch) drawPlay(graphics, row, x, y, width, height);
        // Only the rating board forces the rank emblem; the other boards show a worn cosmetic when
        // the row has one.
        drawEmblem(graphics, row, emblemX, y + height / 2, emblemBox,
                "rating".equals(board.id()));
        // Text must stop 6 pixels left of the emblem's left side.
        int rightEdge = emblemX - emblemBox / 2 - 6;

        String place = "#" + row.place;
        int placeScale = first ? 2 : 1;
        // Measured at the drawn scale, so the head follows the double-size number on the first
        // card.
        int placeWidth = BigText.width(font, Component.literal(place), placeScale);
        BigText.draw(graphics, font, Component.literal(place), x + 10,
                y + (height - BigText.height(placeScale)) / 2, 0xFFF2F2F2, placeScale, 0);

        int head = first ? HEAD_TOP : second ? HEAD_SECOND : HEAD;
        int headX = x + 10 + placeWidth + 10;
        PlayerHead.draw(graphics, row.name, row.uuid,
                headX, y + (height - head) / 2, head);

        int textLeft = headX + head + 10;
        Component value = valueOf(row, board);
        if (first) {
            // Crown over the name, then a rule, then the item and value.
            int cx = (textLeft + rightEdge) / 2;
            Component crown = crownOf(board, row);
            int crownScale = BigText.fit(font, crown, rightEdge - textLeft, 1);
            BigText.centered(graphics, font, crown, cx, y + 24, accent, crownScale, 0);
            // A name too wide for double size falls back to normal size.
            int room = rightEdge - textLeft;
            // Double size only if twice the measured width fits: a 100-wide name needs 200 pixels
            // of room.
            int scale = nameWidth(row) * 2 <= room ? 2 : 1;
            // A double-size name starts at 38, four pixels above the normal-size baseline at 42.
            int nameWidth = drawName(graphics, row, cx, y + (scale > 1 ? 38 : 42), scale, true);
            // The rule follows the drawn name's width.
            int rule = Math.min(nameWidth, room);
            Theme.fill(graphics, cx - rule / 2, y + 58,
                    cx + rule / 2, y + 59, Theme.withAlpha(accent, 204));
            Component item = cardItem(row, board);
            // With an item, the value moves to a second line at 78; without one, it takes the
            // item's slot at 64.
            if (item != null) {
                BigText.centered(graphics, font, item, cx, y + 64, 0xFF6E6E6E, 1, 0);
                BigText.centered(graphics, font, value, cx, y + 78, 0xFFF2F2F2, 1, 0);
            } else {
                BigText.centered(graphics, font, value, cx, y + 64, 0xFFF2F2F2, 1, 0);
            }
            return;
        }
        // Second and third place lay out in a single line: the value flush against the emblem, a
        // divider 7 pixels left of it, and the name filling the rest.
        int valueWidth = font.width(value);
        // Value vertically centred, level with the name.
        graphics.text(font, value, rightEdge - valueWidth, y + (height - 8) / 2, 0xFFF2F2F2);
        int right = rightEdge - valueWidth - 14;
        rule(graphics, rightEdge - valueWidth - 7, y + height / 2 - 5);
        // On the left-aligned path, drawName ignores the cx and scale arguments.
        int used = drawName(graphics, row, 0, y + (height - 8) / 2, 1, false,
                textLeft, right);
        Component item = cardItem(row, board);
        if (item != null) {
            int at = textLeft + used + 8;
            // The item is shown only when it fits whole before the divider; otherwise it is left
            // out rather than cut.
            if (at + font.width(item) < right) {
                graphics.text(font, item, at, y + (height - 8) / 2, 0xFF6E6E6E);
            }
        }
    }

    /** The item a band-board time was set with, unless the board is already scoped to one. */
    private Component cardItem(RankedApi.Row row, Board board) {
        // Null on every board but band, and also when the row has no item or an item is pinned.
        if (row.itemId == null || !"band".equals(board.id()) || !pinnedItem.isEmpty()) return null;
        return Component.literal(prettyId(row.itemId));
    }

    /** The row's worn emblem cosmetic when the board allows one, otherwise its rank emblem. */
    private void drawEmblem(GuiGraphicsExtractor graphics, RankedApi.Row row,
                            int cx, int cy, int box, boolean rankOnly) {
        // A worn emblem is looked up only when allowed and non-empty; if the lookup returns null,
        // the rank emblem is drawn instead.
        Wardrobe.Item worn = !rankOnly && row.emblem != null && !row.emblem.isEmpty()
                ? Wardrobe.item(row.emblem) : null;
        if (worn != null) {
            Cosmetics.ready(worn);
            Cosmetics.draw(graphics, font, worn, cx - box / 2, cy - box / 2, box, box,
                    System.currentTimeMillis(), true, false);
            return;
        }
        // With neither a cosmetic nor a rank, the emblem slot stays empty.
        if (row.rank == null || row.rank.isBlank()) return;
        // A missing placed flag counts as placed, and the size is capped at the emblem body size.
        RankEmblem.drawAt(graphics, cx, cy, shownRank(row),
                row.placed == null || row.placed, Math.min(box, RankEmblem.bodySize()));
    }

    /** A plain row below the podium: place, head, name and value. */
    private void drawRow(GuiGraphicsExtractor graphics, RankedApi.Row row, Board board,
                         int x, int y, int width, boolean mine, boolean over) {
        // The player's own row gets a tinted base, and a second tint laid after any hover fill
        // keeps it visible while hovered.
        Theme.roundedBox(graphics, x, y, width, ROW_H, 4,
                mine ? Theme.withAlpha(0xFF5AA9F0, 34) : 0xFF111214);
        if (over) Theme.roundedBox(graphics, x, y, width, ROW_H, 4, Theme.withAlpha(0xFFFFFFFF, 16));
        // The player's own row is tinted so it stands out without reading the names.
        if (mine) Theme.roundedBox(graphics, x, y, width, ROW_H, 4, Theme.withAlpha(0xFF5AA9F0, 30));
        String place = "#" + row.place;
        // The place number takes the podium colour, or grey beyond third.
        graphics.text(font, Component.literal(place), x + 9, y + 7, placeColor(row.place));

        int headX = x + 9 + font.width(place) + 8;
        PlayerHead.draw(graphics, row.name, row.uuid, headX, y + 3, HEAD);

        int textLeft = headX + HEAD + 8;
        boolean watch = watchable(row);
        if (watch) drawPlay(graphics, row, x, y, width, ROW_H);
        // The value's right edge moves left to clear the play button and a 6-pixel gap when the
        // row is watchable.
        int valueRight = watch ? x + width - 4 - PLAY - 6 : x + width - 8;
        Component value = valueOf(row, board);
        int valueWidth = font.width(value);
        graphics.text(font, value, valueRight - valueWidth, y + 7, mine ? 0xFF5AA9F0 : 0xFFAAAAAA);
        int right = valueRight - valueWidth - 8;
        int used = drawName(graphics, row, 0, y + 7, 1, false,
                textLeft, right);
        // Unlike cardItem, this shows the item on any timed board, not only the band board.
        if (row.itemId != null && board.times() && pinnedItem.isEmpty()) {
            Component item = Component.literal(prettyId(row.itemId));
            int at = textLeft + used + 8;
            if (at + font.width(item) < right) {
                graphics.text(font, item, at, y + 7, 0xFF6E6E6E);
            }
        }
    }

    /**
     * A 1-by-10 translucent divider.
     */
    private void rule(GuiGraphicsExtractor graphics, int x, int y) {
        Theme.fill(graphics, x, y, x + 1, y + 10, Theme.withAlpha(0xFFFFFFFF, 51));
    }

    /** Name and label drawn centred on {@code cx}. */
    private int drawName(GuiGraphicsExtractor graphics, RankedApi.Row row, int cx, int y, int scale, boolean centred) {
        // Left and right are passed as zero; the centred path never reads them.
        return drawName(graphics, row, cx, y, scale, centred, 0, 0);
    }

    /** The width {@link #drawName} draws at, measured without drawing: the first-place
     *  card needs it while picking the name's scale. */
    private int nameWidth(RankedApi.Row row) {
        // Sums the label tag width and the name run at scale 1, measuring a null name as "?" just
        // as drawName draws it. Measuring also calls labelOf, which records the rank title.
        String name = row.name == null ? "?" : row.name;
        NameLabel label = labelOf(row, name);
        return NameLabel.tagWidthOf(font, label, name) + NameLabel.runWidthOf(font, name);
    }

    /** The rank this row shows: the chosen speedrun title if it has one, else
     *  {@code speed_king} for the honour holder, else the base rank. */
    private static String shownRank(RankedApi.Row row) {
        if (row.speedTitle != null && !row.speedTitle.isBlank()) return row.speedTitle;
        // Without a title or the honour this returns rank as it is, possibly null; drawEmblem
        // checks rank before calling this.
        return row.speedKing ? "speed_king" : row.rank;
    }

    /** Remembers the player's rank title, then resolves their name label. */
    private static NameLabel labelOf(RankedApi.Row row, String name) {
        // Runs on every measure and draw of a name, so the remember call repeats each frame for
        // every visible row.
        RankTitle.remember(name, row.uuid, shownRank(row), row.rank != null && !row.rank.isBlank());
        // A row's own label id wins; without one, the label is looked up from the name.
        return row.label != null && !row.label.isBlank() ? NameLabel.byId(row.label) : NameLabel.of(name);
    }

    /** Draws the name centred on {@code cx} at the given scale, or, when not centred, left at
     *  {@code left} and scrolling anything that will not fit before {@code right}. Returns the
     *  width used. */
    private int drawName(GuiGraphicsExtractor graphics, RankedApi.Row row, int cx, int y, int scale,
                         boolean centred, int left, int right) {
        String name = row.name == null ? "?" : row.name;
        NameLabel label = labelOf(row, name);
        int width = nameWidth(row);
        // The left-aligned path returns what drawTaggedScrolling reports, and always gives it at
        // least 20 pixels of width.
        if (!centred) return NameLabel.drawTaggedScrolling(graphics, font, label, name, left, y,
                Math.max(20, right - left), 0xFFAAAAAA);
        // At scale 1 the name starts half its width left of cx.
        if (scale <= 1) {
            NameLabel.drawTaggedLeft(graphics, font, label, name, cx - width / 2, y, 0xFFF2F2F2);
            return width;
        }
        // Larger scales translate to the left edge of the scaled, centred name and then scale; a
        // name 80 wide at scale 2 starts 80 pixels left of cx.
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(cx - width * scale / 2.0F, y);
        pose.scale(scale, scale);
        try {
            NameLabel.drawTaggedLeft(graphics, font, label, name, 0, 0, 0xFFF2F2F2);
        } finally {
            pose.popMatrix();
        }
        // Reports the scaled width, which the first card uses to size its rule.
        return width * scale;
    }

    /** Paints a card's back, cropped to fill and washed so the name over it keeps its
     *  edges, or the ordinary plate when there is nothing to paint. */
    private void drawBackdrop(GuiGraphicsExtractor graphics, String cosmetic, int x, int y, int width, int height) {
        // A null or blank cosmetic, or one with no media, falls back to the plain card colour.
        String media = cosmetic == null || cosmetic.isBlank() ? null : Cosmetics.mediaOf(cosmetic);
        if (media == null) { Theme.roundedBox(graphics, x, y, width, height, CARD_R, 0xFF111214); return; }
        // Start loading the image before trying to draw it.
        MediaImages.prepare(media);
        // When draw reports that nothing was painted, the plain box is painted instead and no wash
        // is added.
        boolean drawn = RoundedPicture.draw(graphics, x, y, width, height, CARD_R,
                () -> MediaImages.cover(graphics, media, x, y, width, height, BACKDROP_TINT));
        if (!drawn) { Theme.roundedBox(graphics, x, y, width, height, CARD_R, 0xFF111214); return; }
        Theme.roundedBox(graphics, x, y, width, height, CARD_R, BACKDROP_WASH);
    }

    /** A scrollbar, shown only when the list scrolls. */
    private void drawScrollbar(GuiGraphicsExtractor graphics, int x, List<RankedApi.Row> rows) {
        // Thumb length is the visible share of the content, at least 14: a 200 track with 290 of
        // content gives 200 * 200 / 290 = 137.
        int limit = maxScroll(rows);
        if (limit <= 0) return;
        int track = listHeight;
        Theme.fill(graphics, x, listTop, x + 2, listTop + track, Theme.withAlpha(0xFFFFFFFF, 20));
        int thumb = Math.max(14, track * track / Math.max(1, contentHeight(rows)));
        // Maps scroll from 0 to limit onto 0 to track - thumb; limit is positive here, so the
        // division is defined. At scroll 45 of 90: 63 * 45 / 90 = 31.
        int offset = (track - thumb) * scroll / limit;
        Theme.fill(graphics, x, listTop + offset, x + 2, listTop + offset + thumb, Theme.withAlpha(current().color(), 170));
    }

    /** Gold, silver and bronze for the podium, grey for the rest. */
    private static int placeColor(int place) {
        return switch (place) {
            case 1 -> 0xFFE8C34A;
            case 2 -> 0xFFC8C8C8;
            case 3 -> 0xFFC06B3E;
            default -> 0xFF6E6E6E;
        };
    }

    /** What the first-place card is titled: on the ladder, the honour by name when the top
     *  player holds it and the plain title otherwise; on the band board, the band or the
     *  pinned item. */
    private Component crownOf(Board board, RankedApi.Row top) {
        if (board.id().equals("rating")) {
            return Component.translatable(top.speedKing
                    ? "cyrilix.leaderboards.crown.rating"
                    : "cyrilix.leaderboards.crown.rating_plain");
        }
        if (board.id().equals("band")) {
            return Component.translatable(board.crown(),
                    pinnedItem.isEmpty() ? band.displayName() : prettyId(pinnedItem));
        }
        return Component.translatable(board.crown());
    }

    /** A row's value as this board shows it: a precise or plain time, hours of playtime,
     *  or a counted number. */
    private Component valueOf(RankedApi.Row row, Board board) {
        if (row.centis != null) return Component.literal(Time.formatPrecise(row.centis));
        if (row.seconds != null) return Component.literal(Time.format(row.seconds));
        // Fields are tried in order: centis, seconds, then rating, then value, so a row carrying a
        // time is always shown as a time, whatever the board. A row with neither rating nor value
        // counts as 0.
        int value = row.rating != null ? row.rating.intValue() : row.value == null ? 0 : row.value.intValue();
        // On the playtime board the number is read as seconds.
        if (board.id().equals("playtime")) return Component.literal(hours(value));
        return board.unit().isEmpty()
                ? Component.literal(String.valueOf(value))
                : Plural.of(value, board.unit());
    }

    /**
     * Under an hour shows minutes only, with negatives floored to 0m; 3725 seconds gives 1h 2m.
     */
    private static String hours(int seconds) {
        if (seconds < 3600) return Math.max(0, seconds) / 60 + "m";
        return seconds / 3600 + "h " + seconds % 3600 / 60 + "m";
    }

    /**
     * Drops everything up to the first colon and lowercases the rest; an id without a colon is
     * used whole.
     */
    private static String pathOf(String id) {
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        return path.toLowerCase(Locale.ROOT);
    }

    /** {@code golden_apple} → {@code Golden Apple}: the id's path split on underscores and
     *  slashes, each word capitalised. */
    private static String prettyId(String id) {
        StringBuilder out = new StringBuilder();
        // Empty pieces from leading or doubled separators are skipped, so no double spaces appear.
        for (String word : pathOf(id).split("[_/]")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            // Only the first letter is raised; the rest is already lowercase from pathOf.
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /**
     * Returns straight to the parent screen.
     */
    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    /**
     * The game keeps running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
