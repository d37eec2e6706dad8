/*
 * Draws and drives the social screen: a rail of page buttons left of a rounded panel, a back
 * button to its right, and one or two lanes of scrolling player rows inside the panel. init sizes
 * the panel, refills the sections for the current page from Social, Watching and Notices data, and
 * lays the lanes out. tick compares those sources' stamps with the ones saved at build time and
 * calls rebuild (clearWidgets then init) when any has moved, carrying the search text and focus
 * across. Each frame and each click, findHover records what lies under the pointer in the over*
 * fields, and drawing, tooltips and mouseClicked all read them, so the button layout in drawRow
 * and buttonAt must stay in step. Scroll positions live in one array indexed by lane ordinal,
 * survive page switches and rebuilds, and are clamped after every layout.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.Spectating;
import com.cyrilix.speedrun.client.hud.Notices;
import com.cyrilix.speedrun.client.ui.Cosmetics;
import com.cyrilix.speedrun.client.ui.NameLabel;
import com.cyrilix.speedrun.client.ui.PlayerHead;
import com.cyrilix.speedrun.client.ui.RankTitle;
import com.cyrilix.speedrun.client.ui.RoundedPicture;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.client.ui.UiButtons;
import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.game.Time;
import com.cyrilix.speedrun.media.MediaImages;
import com.cyrilix.speedrun.p2p.Hub;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.Social;
import com.cyrilix.speedrun.p2p.Watching;
import com.cyrilix.speedrun.session.Session;

import java.util.ArrayList;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * The social hub: a rail of pages (search, friends, requests, blocked, and
 * live matches for staff), each showing one or two scrolling lists of players.
 */
public class SocialScreen extends CyrilixScreen {

    /**
     * Layout sizes in gui pixels. The rail and back buttons are 23 square, a literal used
     * throughout, so with RAIL_PITCH at 28 the rail buttons sit 5 pixels apart.
     */
    private static final int MAX_WIDTH = 396, MIN_WIDTH = 244, MARGIN_X = 6, MARGIN_Y = 8;
    private static final int RAIL_GAP = 7, RAIL_PITCH = 28;
    /**
     * One row plus its gap is 34 pixels, so a lane of n rows is 34n - 4 tall; five rows come to
     * 166.
     */
    private static final int PADDING = 12, PANEL_R = 8, ROW_H = 30, ROW_GAP = 4, ROW_R = 5;
    private static final int FACE = 24, BTN_GAP = 3;
    private static final int TITLE_H = 12, TITLE_GAP = 5, SECTION_GAP = 11;
    /**
     * BAR_ROOM is kept free to the right of every row for the scrollbar. BAR_GRAB widens the bar's
     * hit band by 7 on each side, so the grab band is 18 wide.
     */
    private static final int BAR_ROOM = 10, BAR_W = 4, BAR_GRAB = 7;
    /** Row caps per lane: one for sizing the panel, one for the layout inside it. */
    private static final int LANE_ROWS = 5, MAX_ROWS = 20;
    /**
     * Tint passed to the backdrop media draw, and the translucent wash painted over the media
     * afterwards; see drawBackdrop.
     */
    private static final int BACKDROP_TINT = 0xFF7A7A7A, BACKDROP_WASH = 0x88000000;
    /** Radius of the online dot on the face. */
    private static final int DOT_R = 3;
    /**
     * press handles these action strings itself. Every other action string goes to Social.act
     * unchanged.
     */
    private static final String INVITE = "invite", JOIN = "join", MESSAGE = "message";
    private static final String WATCH = "watch";

    /** One rail location. Its order here is the order the rail draws them. */
    private enum Page {
        /**
         * pages() gives staff Page.values() unchanged, so for them the rail follows this
         * declaration order.
         */
        SEARCH, FRIENDS, REQUESTS, BLOCKED, LIVE;

        /**
         * Icon for the page's rail button.
         */
        private UiButtons.Kind icon() {
            return switch (this) {
                case SEARCH -> UiButtons.Kind.SEARCH;
                case FRIENDS -> UiButtons.Kind.PEOPLE;
                case REQUESTS -> UiButtons.Kind.PERSON_PLUS;
                case BLOCKED -> UiButtons.Kind.BLOCK;
                case LIVE -> UiButtons.Kind.WATCH;
            };
        }

        /**
         * Tooltip key from the lowercased name; for example FRIENDS gives
         * cyrilix.social.tip.friends. Locale.ROOT keeps the lowercasing the same whatever the
         * player's locale.
         */
        private String tip() {
            return "cyrilix.social.tip." + name().toLowerCase(Locale.ROOT);
        }
    }

    /** What the rail offers. Staff also get the Live page; everyone else gets the other four. */
    private static java.util.List<Page> pages() {
        // Checked on every call, so the rail's contents, hover and layout always follow the
        // current staff status.
        return Hub.isStaff()
                ? java.util.List.of(Page.values())
                : java.util.List.of(Page.SEARCH, Page.FRIENDS, Page.REQUESTS, Page.BLOCKED);
    }

    /** One list on a page; a page shows one or two. */
    private enum Lane {
        /**
         * The ordinal indexes the scrolls array, which is sized from values(), so every lane
         * always has a slot.
         */
        FRIENDS, FOLLOWING, INCOMING, OUTGOING, BLOCKED, RESULTS, LIVE;

        private String title() {
            // For example INCOMING gives cyrilix.social.section.incoming.
            return "cyrilix.social.section." + name().toLowerCase(Locale.ROOT);
        }

        private String empty() {
            // For example BLOCKED gives cyrilix.social.no_blocked; emptyKey chooses when this key is
            // used.
            return "cyrilix.social.no_" + name().toLowerCase(Locale.ROOT);
        }
    }

    /** One row button: icon, action sent on press, tooltip key, and whether it is usable. */
    private record Btn(UiButtons.Kind kind, String action, String tip, boolean live) {}

    /** One lane as laid out: its people, its position and how many rows it shows. */
    private static final class Section {
        private final Lane lane;
        private final java.util.List<Social.Person> people = new ArrayList<>();
        /**
         * Set by init after the section is built; they stay zero until then.
         */
        private int titleY, listY, rows;

        private Section(Lane lane) {
            this.lane = lane;
        }

        /**
         * Pixel height of the visible list. With rows at 3 it is 3*34 - 4 = 98; init always sets
         * rows to at least 1.
         */
        private int height() {
            return rows * (ROW_H + ROW_GAP) - ROW_GAP;
        }

        /**
         * Largest first-visible index. With 12 people and 5 rows it is 7; with fewer people than
         * rows it is 0, and the lane cannot scroll.
         */
        private int maxScroll() {
            return Math.max(0, people.size() - rows);
        }
    }

    /** The live match each racer on the Live lane is in. */
    private final java.util.Map<String, Watching.Match> liveMatchOf = new java.util.HashMap<>();
    /**
     * Starts at -1 and is overwritten by buildSections, which init runs before tick first compares
     * it.
     */
    private long builtLive = -1;

    private final Screen parent;

    /**
     * Starting page. init moves back to it when the current page is not in pages().
     */
    private Page page = Page.FRIENDS;
    /** Scroll per lane, kept across page switches. */
    private final int[] scrolls = new int[Lane.values().length];
    /**
     * Emptied and refilled by buildSections on every init.
     */
    private final java.util.List<Section> sections = new ArrayList<>();

    private EditBox searchBox;
    /**
     * Stamps saved at build time. tick compares them with the live stamps to decide on a rebuild.
     */
    private long builtFrom = -1, builtSearch = -1, builtNotices = -1;
    /**
     * Hover state. findHover rewrites it on every draw and every click.
     */
    private Page overRail;
    private boolean overBack;
    private Section overSection;
    private int overRow = -1, overBtn = -1;
    /**
     * Set when the bar is pressed on a scrollable lane and cleared on any mouse release.
     */
    private Section dragging;
    private Section overBarSection;

    /**
     * Panel rectangle, worked out in init.
     */
    private int panelX, panelY, panelW, panelH;
    /**
     * rowX and rowW give the row rectangle inside the padding; barX is the scrollbar's left edge.
     */
    private int rowX, rowW, barX;
    /** Search bar, only laid out when it is actually showing. */
    private int fieldY;

    /**
     * parent is where onClose returns, and it is handed on to any SessionScreen opened from here.
     */
    public SocialScreen(Screen parent) {
        super(Component.translatable("cyrilix.screen.social"));
        this.parent = parent;
    }

    /**
     * Runs on first open and on every rebuild. It lays the panel out from width and height, then
     * places the title, list and search field of each lane in turn.
     */
    @Override
    protected void init() {
        super.init();
        // Social is asked to refresh each time the layout is built, rebuilds included.
        Social.refresh();

        // Leave room for the rail on the left and the back button on the right.
        int side = RAIL_GAP + 23;
        // side is 30. On a 500-wide screen, 500 - 12 - 60 = 428, capped to 396; on a 300-wide
        // screen the result is 228, raised to MIN_WIDTH 244.
        panelW = Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, width - MARGIN_X * 2 - side * 2));
        panelX = (width - panelW) / 2;
        rowX = panelX + PADDING;
        // Padding on both sides plus the scrollbar room; a 396 panel gives 396 - 24 - 10 = 362.
        rowW = panelW - PADDING * 2 - BAR_ROOM;
        // The bar sits inside the right padding, at panelX + panelW - 16.
        barX = panelX + panelW - PADDING - BAR_W;

        // Sections are built first because the lane count they give drives the height share below.
        buildSections();

        int tallest = height - MARGIN_Y * 2;
        // The height always comes from a two-lane page, so switching pages keeps the panel the
        // same size.
        panelH = tallestPanel(tallest);
        if (!pages().contains(page)) page = Page.FRIENDS; // ordinary players have no Live Now
        // Grow the panel to the rail's height when the screen has room for it.
        int rail = RAIL_PITCH * (pages().size() - 1) + 23;
        if (tallest >= rail) panelH = Math.max(panelH, rail);
        // Centre it, but keep the top margin.
        panelY = Math.max(MARGIN_Y, (height - panelH) / 2);

        // Share the panel's height between the lanes.
        int lanes = sections.size();
        // On Search the field row takes ROW_H + 5 = 35 pixels.
        int field = page == Page.SEARCH ? ROW_H + 5 : 0;
        // Title line and the gap under it per lane, plus the gaps between lanes.
        int furniture = field + lanes * (TITLE_H + 5) + (lanes - 1) * SECTION_GAP;
        // Floored at ROW_H so a cramped panel still fits one row per lane.
        int perLane = Math.max(ROW_H, (panelH - PADDING * 2 - furniture) / lanes);
        // At least one row, at most MAX_ROWS.
        int rows = Math.max(1, Math.min(MAX_ROWS, (perLane + ROW_GAP) / (ROW_H + ROW_GAP)));
        // Every lane on the page gets the same row count.
        for (Section s : sections) s.rows = rows;

        // Used to centre the block. For the two-lane example it is 45 + 2*166 = 377, which leaves
        // (401 - 377) / 2 = 12 above.
        int content = furniture + lanes * (rows * (ROW_H + ROW_GAP) - ROW_GAP);
        // The top offset never drops below PADDING, even when the content overflows.
        int y = panelY + Math.max(PADDING, (panelH - content) / 2);
        if (page == Page.SEARCH) {
            // fieldY is only read while the page is Search, since drawField and buildSearch both
            // check it.
            fieldY = y;
            y += ROW_H + 5;
        }
        for (Section s : sections) {
            s.titleY = y;
            // The list starts 17 pixels below the title line.
            s.listY = y + TITLE_H + TITLE_GAP;
            // The next lane's title starts SECTION_GAP below this lane's last row.
            y = s.listY + s.height() + SECTION_GAP;
            clampScroll(s); // rows may have changed under a kept scroll
        }

        // Built last because the field needs rowX, rowW and fieldY from above.
        buildSearch();
    }

    /** Panel height for a two-lane page of at most LANE_ROWS rows each, fitted into the given height. */
    private int tallestPanel(int tallest) {
        // With tallest at 224, perLane is (224 - 24 - 45) / 2 = 77, so rows is 81 / 34 = 2 and the
        // result is 69 + 2*64 = 197. On a tall screen rows caps at 5 and the result is 401.
        int furniture = 2 * (TITLE_H + TITLE_GAP) + SECTION_GAP;
        int perLane = Math.max(ROW_H, (tallest - PADDING * 2 - furniture) / 2);
        int rows = Math.max(1, Math.min(LANE_ROWS, (perLane + ROW_GAP) / (ROW_H + ROW_GAP)));
        return PADDING * 2 + furniture + 2 * (rows * (ROW_H + ROW_GAP) - ROW_GAP);
    }

    /** Rebuild this page's sections from fresh data. Keeps existing scrolls. */
    private void buildSections() {
        // Only the section list is rebuilt. The scrolls array is untouched, so positions carry
        // over, and init clamps them afterwards.
        sections.clear();
        // All four stamps are saved on every build, whatever the page, and tick compares them.
        builtFrom = Social.stamp();
        builtSearch = Social.searchStamp();
        builtNotices = Notices.stamp();
        builtLive = Watching.stamp();
        for (Lane lane : lanesOf(page)) {
            Section s = new Section(lane);
            // Each section takes its own copy of the references, so the rows stay fixed until the
            // next rebuild.
            s.people.addAll(peopleOf(lane));
            sections.add(s);
        }
    }

    /** Which lanes a page shows. */
    private static java.util.List<Lane> lanesOf(Page page) {
        // Friends and Requests are the two-lane pages; the rest have one lane.
        return switch (page) {
            case SEARCH -> java.util.List.of(Lane.RESULTS);
            case FRIENDS -> java.util.List.of(Lane.FRIENDS, Lane.FOLLOWING);
            case REQUESTS -> java.util.List.of(Lane.INCOMING, Lane.OUTGOING);
            case BLOCKED -> java.util.List.of(Lane.BLOCKED);
            case LIVE -> java.util.List.of(Lane.LIVE);
        };
    }

    /** Players currently racing in a live match, each mapped to that match. */
    private java.util.List<Social.Person> livePeople() {
        // Cleared on each build so racers from finished matches do not stay in the map.
        liveMatchOf.clear();
        java.util.List<Social.Person> people = new ArrayList<>();
        for (Watching.Match match : Watching.liveMatches()) {
            // Matches that are null or have no racer list are skipped.
            if (match == null || match.racers == null) continue;
            for (Social.Person p : match.racers) {
                if (p == null || p.uuid == null) continue;
                people.add(p);
                // A racer listed in two matches appears twice in the lane but maps to the later
                // match only.
                liveMatchOf.put(p.uuid, match);
            }
        }
        return people;
    }

    /**
     * Source list for each lane. LIVE is assembled here and fills liveMatchOf as a side effect.
     */
    private java.util.List<Social.Person> peopleOf(Lane lane) {
        return switch (lane) {
            case FRIENDS -> Social.friends();
            case FOLLOWING -> Social.following();
            case INCOMING -> Social.incoming();
            case OUTGOING -> Social.outgoing();
            case BLOCKED -> Social.blocked();
            case RESULTS -> Social.results();
            case LIVE -> livePeople();
        };
    }

    /** The search field, only present while Search is the page. */
    private void buildSearch() {
        // On other pages the field is dropped, so tick and the draw code see null.
        if (page != Page.SEARCH) {
            searchBox = null;
            return;
        }
        // The box is inset 10 pixels on each side of the field row and is 10 tall, placed
        // vertically by Theme.textTop.
        searchBox = new EditBox(this.font, rowX + 10, Theme.textTop(fieldY, ROW_H), rowW - 20, 10,
                Component.translatable("cyrilix.social.search"));
        searchBox.setBordered(false);
        // Input is limited to 16 characters.
        searchBox.setMaxLength(16);
        searchBox.setTextColor(0xFFF2F2F2);
        searchBox.setHint(Component.translatable("cyrilix.social.search")
                .copy().withStyle(ChatFormatting.ITALIC));
        // Keep what was being searched when the page comes back.
        searchBox.setValue(Social.resultsFor());
        // Every edit goes to Social as it is typed.
        searchBox.setResponder(Social::typed);
        // Registered as a widget so drawWidgets draws it over the field backdrop painted by
        // drawField.
        addRenderableWidget(searchBox);
        // Whenever Search is laid out, focus goes to the field.
        setInitialFocus(searchBox);
    }

    /**
     * Switches the rail page. Asking for a page already showing does nothing, except Live, which
     * always reloads.
     */
    private void show(Page wanted) {
        if (wanted == Page.LIVE) {
            // The cached live list is dropped before a reload, so choosing Live again fetches a
            // fresh one.
            Watching.forgetLive();
            Watching.loadLive();
            if (page == wanted) {
                rebuild();
                Cues.confirm();
                return;
            }
        }
        if (page == wanted) return;
        page = wanted;
        // Social's search is cleared whenever any page other than Search is shown.
        if (wanted != Page.SEARCH) Social.clearSearch();
        rebuild();
        Cues.confirm();
    }

    /** Swap this page's widgets. Everything else is kept. */
    private void rebuild() {
        // clearWidgets removes the old search box; init makes a new one if needed. page, scrolls
        // and the stamps stay.
        clearWidgets();
        init();
    }

    private void clampScroll(Section s) {
        int max = s.maxScroll();
        // With a saved scroll of 9 and a max of 7 the result is 7; a negative value becomes 0.
        scrolls[s.lane.ordinal()] = Math.max(0, Math.min(max, scrolls[s.lane.ordinal()]));
    }

    private int scrollOf(Section s) {
        return scrolls[s.lane.ordinal()];
    }

    @Override
    public void tick() {
        super.tick();
        Social.refresh();
        Social.pump();
        // Warm every row's backdrop before the draw that can paint it.
        for (Section s : sections) for (Social.Person p : s.people) MediaImages.prepare(Cosmetics.mediaOf(p.background));
        // The Live stamp is only checked on the Live page; other pages ignore Watching changes.
        if (Social.stamp() != builtFrom || Social.searchStamp() != builtSearch
                || Notices.stamp() != builtNotices
                || (page == Page.LIVE && Watching.stamp() != builtLive)) {
            // rebuild replaces the EditBox, so the typed text and focus are saved first and put
            // back on the new box.
            boolean focused = searchBox != null && searchBox.isFocused();
            String typed = searchBox == null ? "" : searchBox.getValue();
            rebuild();
            if (searchBox != null) {
                searchBox.setValue(typed);
                if (focused) setInitialFocus(searchBox);
            }
        }
    }

    @Override
    protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Theme.fill(graphics, 0, 0, width, height, 0xC8080808);
        // Hover is worked out before drawing, so row highlights and the tooltip use the current
        // pointer.
        findHover(mouseX, mouseY);

        Theme.roundedBox(graphics, panelX, panelY, panelW, panelH, PANEL_R, 0xFF1E1F22);
        Theme.roundedBoxOutline(graphics, panelX, panelY, panelW, panelH, PANEL_R, 0xFF77777A);

        drawRail(graphics);
        if (page == Page.SEARCH) drawField(graphics);

        // With no auth token, every lane is replaced by a single message over the panel's inner
        // height.
        if (MojangAuth.token() == null) {
            drawNothing(graphics, "cyrilix.social.signed_out", panelY + PADDING, panelH - PADDING * 2);
        } else {
            for (Section s : sections) drawSection(graphics, s);
        }

        drawWidgets(graphics, mouseX, mouseY, partialTick);
        drawTip(graphics, mouseX, mouseY);
    }

    /**
     * The page rail left of the panel, with the showing page drawn lit, and the
     * back button to the panel's right.
     */
    private void drawRail(GuiGraphicsExtractor graphics) {
        // The rail column starts 30 pixels left of the panel, one 23 button plus RAIL_GAP.
        int x = panelX - RAIL_GAP - 23;
        int y = panelY;
        for (Page p : pages()) {
            UiButtons.button(graphics, p.icon(), x, y, overRail == p, true, page == p);
            y += RAIL_PITCH;
        }
        // The back button mirrors the rail on the panel's right, level with its top.
        UiButtons.button(graphics, UiButtons.Kind.BACK, panelX + panelW + RAIL_GAP, panelY, overBack, true, false);
    }

    private void drawField(GuiGraphicsExtractor graphics) {
        Theme.roundedBox(graphics, rowX, fieldY, rowW, ROW_H, ROW_R, 0xFF111214);
        // The outline lightens while Social reports a search in progress.
        Theme.roundedBoxOutline(graphics, rowX, fieldY, rowW, ROW_H, ROW_R,
                Social.searching() ? 0xFF8C8D90 : 0xFF424346);
    }

    private void drawSection(GuiGraphicsExtractor graphics, Section s) {
        int scroll = scrollOf(s);
        // The divider sits on the bottom pixel of the 12-pixel title band.
        int rule = s.titleY + TITLE_H - 1;
        // Centred in the space between what is above and the rule under it.
        int head = headingY(s, rule);
        graphics.text(this.font, Component.translatable(s.lane.title()).copy().withStyle(ChatFormatting.BOLD),
                rowX, head, 0xFFF2F2F2, true);
        Component note = noteOf(s);
        if (note != null) {
            // The note's right edge lines up with the row's right edge.
            graphics.text(this.font, note, rowX + rowW - this.font.width(note), head, 0xFF5FD35F, true);
        }
        // The divider also spans the scrollbar room, so it reaches the bar.
        Theme.divider(graphics, rowX, rule, rowW + BAR_ROOM);

        // Slots past the end of the list are drawn as faint outlines, so the lane keeps its shape.
        for (int slot = 0; slot < s.rows; slot++) {
            int y = s.listY + slot * (ROW_H + ROW_GAP);
            int index = scroll + slot;
            if (index >= s.people.size()) {
                Theme.roundedBoxOutline(graphics, rowX, y, rowW, ROW_H, ROW_R, Theme.withAlpha(0xFF424346, 0x44));
                continue;
            }
            // A row is lit only when findHover picked this section and this slot.
            drawRow(graphics, s, s.people.get(index), slot, y, overSection == s && overRow == slot);
        }

        // The empty message is drawn over the blank slot outlines.
        if (s.people.isEmpty()) drawNothing(graphics, emptyKey(s.lane), s.listY, s.height());
        drawBar(graphics, s);
    }

    private static final int RULE_ROOM = 11;

    /**
     * Where a heading's text sits: centred between whatever is above it (the
     * previous list, the search field, or the panel top) and its rule.
     */
    private int headingY(Section s, int rule) {
        // Position of s in the page; only lanes after the first have a previous list above them.
        int above = sections.indexOf(s);
        int gapTop;
        if (above > 0) {
            Section previous = sections.get(above - 1);
            gapTop = previous.listY + previous.height();
        } else if (page == Page.SEARCH) {
            gapTop = fieldY + ROW_H;
        } else {
            gapTop = panelY;
        }
        // For the first lane off the Search page, the heading is centred between panelY and titleY
        // + 11.
        return Theme.textTop(gapTop, rule - gapTop);
    }

    /** "N online" on the Friends lane. Null anywhere it does not belong. */
    private Component noteOf(Section s) {
        // Online status is read again for each friend on every frame.
        if (s.lane != Lane.FRIENDS) return null;
        int online = 0;
        for (Social.Person p : s.people) {
            if (Hub.isOnline(p.uuid)) online++;
        }
        return Component.translatable("cyrilix.social.online", online);
    }

    private void drawRow(GuiGraphicsExtractor graphics, Section s, Social.Person p, int slot, int y, boolean hovered) {
        // Base fill, then backdrop, then outline, so the border stays visible over the media.
        Theme.roundedBox(graphics, rowX, y, rowW, ROW_H, ROW_R, hovered ? 0xFF2B2D31 : 0xFF111214);
        drawBackdrop(graphics, p, y);
        Theme.roundedBoxOutline(graphics, rowX, y, rowW, ROW_H, ROW_R, hovered ? 0xFF8C8D90 : 0xFF424346);

        // "?" stands in for a missing name, both for the head and for the label.
        String name = p.name == null ? "?" : p.name;
        // A 24 face inset by 3 leaves 3 pixels above and below in the 30-pixel row.
        int faceX = rowX + 3, faceY = y + 3;
        PlayerHead.draw(graphics, name, p.uuid, faceX, faceY, FACE);
        // Online players get a green dot on the top-left of the face.
        if (Hub.isOnline(p.uuid)) drawLive(graphics, faceX + DOT_R, faceY + DOT_R);

        // Actions first, text into what is left. Written the other way round the
        // text walks under the buttons whenever it is long enough to reach them.
        java.util.List<Btn> buttons = buttonsFor(s.lane, p);
        // Each button takes 23 plus BTN_GAP 3. A Friends row with five buttons ends with right at
        // rowX + rowW - 135, or 161 with Watch shown.
        int right = rowX + rowW - 5;
        int btnY = y + 3;
        // Walking from the last button puts it at the far right, so list order reads left to
        // right. buttonAt walks the same way, so hover indices match.
        for (int i = buttons.size() - 1; i >= 0; i--) {
            Btn b = buttons.get(i);
            right -= 23;
            boolean hot = hovered && overBtn == i;
            UiButtons.draw(graphics, b.kind(), right, btnY,
                    UiButtons.toneOf(b.kind(), hot, b.live()));
            right -= BTN_GAP;
        }

        // Text starts 7 pixels past the face.
        int textX = faceX + FACE + 7;
        int lineY = y + (ROW_H - this.font.lineHeight) / 2 + 1;
        // Text may run to 4 pixels short of the leftmost button.
        int room = right - textX - 4;
        drawFacts(graphics, s, p, name, textX, lineY, room);
    }

    /** What we know about a person, set out after the name. */
    private void drawFacts(GuiGraphicsExtractor graphics, Section s, Social.Person p, String name,
            int x, int lineY, int room) {
        java.util.List<Component> facts = new ArrayList<>();
        // The match is only looked up on the Live lane, so other lanes always fall to the level
        // branch.
        Watching.Match match = s.lane == Lane.LIVE ? liveMatchOf.get(p.uuid) : null;
        if (match != null) {
            // Live lane: match kind, difficulty band and how long it has been running.
            facts.add(Component.translatable(
                    "ranked".equals(match.kind) ? "cyrilix.watch.mode.ranked"
                            : "solo".equals(match.kind) ? "cyrilix.watch.mode.solo" : "cyrilix.watch.mode.unranked"));
            // There is no band fact when the band id is null or Difficulty.byId gives null.
            Difficulty band = match.band == null ? null : Difficulty.byId(match.band);
            if (band != null) facts.add(Component.literal(band.displayName()));
            long running = Watching.runningFor(match);
            // The value is divided by 1000 before Time.format, and nothing is shown unless it is
            // positive.
            if (running > 0) facts.add(Component.literal(Time.format((int) (running / 1000))));
        } else if (p.level != null && p.level > 0) {
            facts.add(Component.translatable("cyrilix.social.level", p.level));
        }
        // Place only on the Following lane.
        if (s.lane == Lane.FOLLOWING && p.place != null && p.place > 0) {
            facts.add(Component.translatable("cyrilix.social.place", p.place));
        }

        int tail = 0;
        // Each fact reserves its width plus 11 for the separator and spacing; facts 30 and 40 wide
        // reserve 92.
        for (Component fact : facts) tail += this.font.width(fact) + 11;

        // Remember the rank title so the name label can draw it beside the name.
        RankTitle.remember(name, p.uuid, p.rank, p.placed);
        // A curated label when one is set, otherwise the default for the name.
        NameLabel label = p.label == null || p.label.isBlank() ? NameLabel.of(name) : NameLabel.byId(p.label);
        // The name gets what the facts leave, never under 12, and returns the width it took, so
        // the facts start right after it.
        int took = NameLabel.drawTaggedScrolling(graphics, this.font, label, name, x, lineY, Math.max(12, room - tail), 0xFFF2F2F2);

        int at = x + took;
        for (Component fact : facts) {
            // The separator sits 5 pixels past the previous text, and the fact starts 11 past it.
            rule(graphics, at + 5, lineY);
            at += 11;
            graphics.text(this.font, fact, at, lineY, 0xFFAAAAAA, true);
            at += this.font.width(fact);
        }
    }

    /** The thin separator between facts. */
    private void rule(GuiGraphicsExtractor graphics, int x, int lineY) {
        // One pixel wide and one line tall, in faint white.
        Theme.fill(graphics, x, lineY - 1, x + 1, lineY + this.font.lineHeight - 1,
                Theme.withAlpha(0xFFFFFFFF, 0x33));
    }

    /**
     * Paint the row's backdrop media clipped to the row's rounded corners, then
     * darken it so the text on top stays readable.
     */
    private void drawBackdrop(GuiGraphicsExtractor graphics, Social.Person p, int y) {
        // People without background media get no backdrop.
        String media = Cosmetics.mediaOf(p.background);
        if (media == null) return;
        // When RoundedPicture.draw returns false, the wash is skipped as well.
        if (!RoundedPicture.draw(graphics, rowX, y, rowW, ROW_H, ROW_R,
                () -> MediaImages.cover(graphics, media, rowX, y, rowW, ROW_H, BACKDROP_TINT))) return;
        Theme.roundedBox(graphics, rowX, y, rowW, ROW_H, ROW_R, BACKDROP_WASH);
    }

    /** The green online dot, on a dark ring so it stands out from the face. */
    private void drawLive(GuiGraphicsExtractor graphics, int cx, int cy) {
        // The ring is 10 pixels square under a 6-pixel dot, both centred on cx, cy. drawRow
        // centres it 3 pixels inside the face corner, so the ring overhangs the face by 2.
        int outline = DOT_R + 2;
        Theme.roundedBox(graphics, cx - outline, cy - outline, outline * 2, outline * 2, outline, 0xFF111214);
        Theme.roundedBox(graphics, cx - DOT_R, cy - DOT_R, DOT_R * 2, DOT_R * 2, DOT_R, 0xFF5FD35F);
    }

    /** A section's scrollbar. The thumb is sized by how much of the list shows. */
    private void drawBar(GuiGraphicsExtractor graphics, Section s) {
        int y = s.listY, h = s.height();
        // The track spans the whole list height.
        Theme.roundedBox(graphics, barX, y, BAR_W, h, BAR_W / 2, Theme.withAlpha(0xFFFFFFFF, 0x12));
        // The thumb brightens while it is dragged or hovered.
        boolean active = dragging == s || overBarSection == s;
        int tall = thumbHeight(s, h);
        Theme.roundedBox(graphics, barX, y + thumbOffset(s, h, tall), BAR_W, tall, BAR_W / 2,
                Theme.withAlpha(0xFFFFFFFF, active ? 0xBB : 0x55));
    }

    private int thumbHeight(Section s, int height) {
        // The total is at least rows, so the thumb is never longer than the track.
        int total = Math.max(s.rows, s.people.size());
        // With h 166, 5 rows and 20 people, the thumb is 166*5/20 = 41; with 100 people it would
        // be 8, so it is raised to 16.
        return Math.max(16, height * s.rows / Math.max(1, total));
    }

    private int thumbOffset(Section s, int height, int tall) {
        int max = s.maxScroll();
        // In the example above, with max 15 the thumb travels 125 pixels; at scroll 15 it rests at
        // the track bottom.
        return max <= 0 ? 0 : (height - tall) * scrollOf(s) / max;
    }

    private void drawNothing(GuiGraphicsExtractor graphics, String key, int top, int height) {
        // Wrapped 8 pixels short of each row edge.
        java.util.List<String> lines = wrap(Component.translatable(key).getString(), rowW - 16);
        // The text block is centred vertically, each line taking lineHeight + 2.
        int y = top + (height - lines.size() * (this.font.lineHeight + 2)) / 2;
        for (String line : lines) {
            graphics.text(this.font, Component.literal(line),
                    rowX + (rowW - this.font.width(line)) / 2, y, 0xFF6E6E6E, false);
            y += this.font.lineHeight + 2;
        }
    }

    /** What an empty lane says. Search and Live Now need their own. */
    private String emptyKey(Lane lane) {
        // Live shows loading until Watching reports that the live list is known.
        if (lane == Lane.LIVE) return Watching.liveKnown() ? lane.empty() : "cyrilix.social.loading";
        if (lane == Lane.RESULTS) {
            if (Social.searching()) return "cyrilix.social.searching";
            // With no query the lane shows a hint; with a query and no hits it says no players.
            return Social.resultsFor().isEmpty() ? "cyrilix.social.find_hint" : "cyrilix.social.no_players";
        }
        // Other lanes show loading until Social reports its lists are known.
        return Social.known() ? lane.empty() : "cyrilix.social.loading";
    }

    private java.util.List<String> wrap(String text, int maxWidth) {
        java.util.List<String> lines = new ArrayList<>();
        // A width of zero or less gives no lines, so drawNothing draws nothing.
        if (maxWidth <= 0) return lines;
        StringBuilder line = new StringBuilder();
        // Split on single spaces; the empty pieces left by runs of spaces are skipped.
        for (String word : text.split(" ")) {
            if (word.isEmpty()) continue;
            String candidate = line.isEmpty() ? word : line + " " + word;
            // The check needs a non-empty line, so a single word wider than maxWidth still gets
            // its own line, unbroken.
            if (!line.isEmpty() && this.font.width(candidate) > maxWidth) {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    // ------------------------------------------------------------ buttons

    private java.util.List<Btn> buttonsFor(Lane lane, Social.Person person) {
        // The order of this list is the left-to-right button order and the index used by hover,
        // tooltips and press.
        java.util.List<Btn> buttons = new ArrayList<>();
        // A null person gives a null uuid, which holds and inviteFrom treat as a match for
        // nothing.
        String uuid = person == null ? null : person.uuid;
        switch (lane) {
            case FRIENDS -> {
                // Watch comes first, when this friend is in a watchable match.
                if (Hub.isWatchable(uuid)) {
                    buttons.add(new Btn(UiButtons.Kind.WATCH, WATCH, "cyrilix.social.act.watch", canWatch()));
                }
                // A pending invite from this person turns the button into Join in place.
                Hub.Invite waiting = inviteFrom(uuid);
                if (waiting != null) {
                    // Join is usable only with no active session; joinRoom checks this again.
                    buttons.add(new Btn(UiButtons.Kind.PLUS, JOIN, "cyrilix.social.act.join", !Session.isActive()));
                } else {
                    buttons.add(new Btn(UiButtons.Kind.PLUS, INVITE, "cyrilix.social.act.invite",
                            Hub.isOnline(uuid) && canInvite()));
                }
                buttons.add(new Btn(UiButtons.Kind.MESSAGE, MESSAGE, "cyrilix.social.act.message", true));
                buttons.add(new Btn(UiButtons.Kind.REMOVE, "unadd", "cyrilix.social.act.unadd", true));
                buttons.add(followToggle(uuid));
                buttons.add(blockToggle(uuid));
            }
            case FOLLOWING -> {
                buttons.add(new Btn(UiButtons.Kind.MINUS, "unfollow", "cyrilix.social.act.unfollow", true));
                buttons.add(blockToggle(uuid));
            }
            case INCOMING -> {
                buttons.add(new Btn(UiButtons.Kind.ADD, "accept", "cyrilix.social.act.accept", true));
                buttons.add(new Btn(UiButtons.Kind.REMOVE, "reject", "cyrilix.social.act.reject", true));
                buttons.add(blockToggle(uuid));
            }
            case OUTGOING -> {
                buttons.add(new Btn(UiButtons.Kind.REMOVE, "cancel", "cyrilix.social.act.cancel", true));
                buttons.add(blockToggle(uuid));
            }
            case BLOCKED -> buttons.add(blockToggle(uuid));
            case RESULTS -> {
                // A blocked result gets only the unblock button and returns early.
                if (holds(Social.blocked(), uuid)) {
                    buttons.add(blockToggle(uuid));
                    return buttons;
                }
                // Friends is checked first, then outgoing, then incoming, so a uuid in several
                // lists gets the first matching button.
                if (holds(Social.friends(), uuid)) {
                    buttons.add(new Btn(UiButtons.Kind.REMOVE, "unadd", "cyrilix.social.act.unadd", true));
                } else if (holds(Social.outgoing(), uuid)) {
                    buttons.add(new Btn(UiButtons.Kind.REMOVE, "cancel", "cyrilix.social.act.cancel", true));
                } else if (holds(Social.incoming(), uuid)) {
                    buttons.add(new Btn(UiButtons.Kind.ADD, "accept", "cyrilix.social.act.accept", true));
                } else {
                    buttons.add(new Btn(UiButtons.Kind.ADD, "add", "cyrilix.social.act.add", true));
                }
                buttons.add(followToggle(uuid));
                buttons.add(blockToggle(uuid));
            }
            case LIVE -> buttons.add(new Btn(UiButtons.Kind.WATCH, WATCH, "cyrilix.social.act.watch", canWatch()));
        }
        return buttons;
    }

    private Btn blockToggle(String uuid) {
        // Read from Social.blocked() on every call, so the button flips as soon as Social's list
        // changes.
        boolean blocked = holds(Social.blocked(), uuid);
        return new Btn(UiButtons.blockSign(blocked), blocked ? "unblock" : "block",
                blocked ? "cyrilix.social.act.unblock" : "cyrilix.social.act.block", true);
    }

    private static Btn followToggle(String uuid) {
        // Follow or unfollow, depending on whether Social.following() holds the uuid.
        return holds(Social.following(), uuid)
                ? new Btn(UiButtons.Kind.MINUS, "unfollow", "cyrilix.social.act.unfollow", true)
                : new Btn(UiButtons.Kind.PLUS, "follow", "cyrilix.social.act.follow", true);
    }

    /** Watching needs to be out of any world and not already spectating. */
    private boolean canWatch() {
        // A null level means no world is loaded.
        return minecraft != null && minecraft.level == null && !Spectating.isActive();
    }

    /** The pending invite from this person, if one is cached. */
    private static Hub.Invite inviteFrom(String uuid) {
        // The first cached invite whose uuid matches wins.
        if (uuid == null) return null;
        for (Hub.Invite invite : Hub.invites()) {
            if (uuid.equals(invite.uuid())) return invite;
        }
        return null;
    }

    /** No invites from ranked or public matches; otherwise an open room, or no session at all. */
    private boolean canInvite() {
        // Ranked or public means no invites; no session means the player can host; a session needs
        // a non-blank room code.
        if (Session.isRanked() || Session.isPublicMatch()) return false;
        if (!Session.isActive()) return true;
        return !Session.roomCode().isBlank();
    }

    private void invite(Social.Person person) {
        String uuid = person == null ? null : person.uuid;
        // A missing uuid does nothing, not even a cue.
        if (uuid == null) return;
        Cues.confirm();
        String open = Session.roomCode();
        // With a room already open, the invite is sent at once and this screen stays open.
        if (!open.isBlank()) {
            Hub.invite(uuid, open);
            return;
        }
        // Otherwise a new room is hosted. On success the invite goes out with the new code and
        // SessionScreen opens over this screen's parent; on failure the deny cue plays. Both
        // callbacks run through minecraft.execute on the client thread.
        Session.startHosting(code -> minecraft.execute(() -> {
            Hub.invite(uuid, code);
            minecraft.gui.setScreen(new SessionScreen(parent));
        }), reason -> minecraft.execute(Cues::deny));
    }

    /** Accept a cached invite from this person and go to their room. */
    private void joinRoom(Social.Person person) {
        Hub.Invite invite = inviteFrom(person == null ? null : person.uuid);
        if (invite == null) return;
        // Checked again because a session may have started since the button was drawn.
        if (Session.isActive()) {
            Cues.nothingHappened();
            return;
        }
        Cues.confirm();
        // The invite and its notice are dropped before joining, so they are gone whether or not
        // the join succeeds.
        Hub.dropInvite(invite);
        Notices.dismiss(invite.uuid());
        Session.join(invite.room(),
                () -> minecraft.execute(() -> minecraft.gui.setScreen(new SessionScreen(parent))),
                reason -> minecraft.execute(Cues::deny));
    }

    /**
     * A null uuid never matches, and null entries are skipped.
     */
    private static boolean holds(java.util.List<Social.Person> list, String uuid) {
        if (uuid == null) return false;
        for (Social.Person p : list) {
            if (p != null && uuid.equals(p.uuid)) return true;
        }
        return false;
    }

    // ------------------------------------------------------------ tooltips

    private void drawTip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Tooltip order: rail, then back, then a row button, then the row card itself.
        String key = null;
        if (overRail != null) key = overRail.tip();
        else if (overBack) key = "cyrilix.social.tip.back";
        else if (overSection != null && overRow >= 0) {
            Social.Person p = personAt(overSection, overRow);
            if (p != null && overBtn >= 0) {
                java.util.List<Btn> buttons = buttonsFor(overSection.lane, p);
                // A button index past the list gives no tooltip.
                if (overBtn < buttons.size()) key = buttons.get(overBtn).tip();
            } else if (p != null) {
                key = "cyrilix.social.tip.card";
            }
        }
        if (key == null) return;
        java.util.List<com.cyrilix.speedrun.client.ui.Tip.Line> lines = com.cyrilix.speedrun.client.ui.Tip.lines();
        com.cyrilix.speedrun.client.ui.Tip.wrap(lines, Component.translatable(key), 0xFFAAAAAA, this.font);
        com.cyrilix.speedrun.client.ui.Tip.draw(graphics, this.font, lines, mouseX, mouseY, width, height);
    }

    // ------------------------------------------------------------ geometry

    private void findHover(int mouseX, int mouseY) {
        // Everything is reset first, so nothing stays lit once the pointer has moved off it.
        overRail = null;
        overBack = false;
        overSection = null;
        overRow = -1;
        overBtn = -1;
        // Worked out before the early returns, so the bar highlight holds wherever else the
        // pointer is.
        overBarSection = barAt(mouseX, mouseY);

        int x = panelX - RAIL_GAP - 23;
        int y = panelY;
        for (Page p : pages()) {
            if (in(mouseX, mouseY, x, y, 23, 23)) overRail = p;
            y += RAIL_PITCH;
        }
        overBack = in(mouseX, mouseY, panelX + panelW + RAIL_GAP, panelY, 23, 23);
        // The rail and back button win; rows are not checked under them.
        if (overRail != null || overBack) return;

        for (Section s : sections) {
            for (int slot = 0; slot < s.rows; slot++) {
                int ry = s.listY + slot * (ROW_H + ROW_GAP);
                if (!in(mouseX, mouseY, rowX, ry, rowW, ROW_H)) continue;
                Social.Person p = personAt(s, slot);
                // An empty slot leaves nothing hovered.
                if (p == null) return;
                overSection = s;
                overRow = slot;
                // -1 when the pointer is on the row but on none of its buttons.
                overBtn = buttonAt(s, p, ry, mouseX, mouseY);
                return;
            }
        }
    }

    /**
     * Same walk as drawRow, right to left, returning the list index of the button under the
     * pointer.
     */
    private int buttonAt(Section s, Social.Person p, int ry, int mouseX, int mouseY) {
        // Must match the layout drawRow uses, right to left.
        java.util.List<Btn> buttons = buttonsFor(s.lane, p);
        int right = rowX + rowW - 5;
        int btnY = ry + 3;
        for (int i = buttons.size() - 1; i >= 0; i--) {
            right -= 23;
            if (in(mouseX, mouseY, right, btnY, 23, 23)) return i;
            right -= BTN_GAP;
        }
        return -1;
    }

    private Social.Person personAt(Section s, int slot) {
        int index = scrollOf(s) + slot;
        // Null for empty slots and for any index out of range.
        return index >= 0 && index < s.people.size() ? s.people.get(index) : null;
    }

    private static boolean in(int mouseX, int mouseY, int x, int y, int w, int h) {
        // Half-open: the right and bottom edges fall outside.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /** Screen to gui pixels. */
    private int scaled(double guiPixels) {
        // With a scale of 2, 301.0 becomes 150.5, which rounds to 151.
        return (int) Math.round(guiPixels / uiScale());
    }

    /** A widened band around the thin bar so it is easy to grab. */
    private Section barAt(int mouseX, int mouseY) {
        for (Section s : sections) {
            // The band runs from barX - 7 to barX + 11 inclusive, over the list's height only.
            if (mouseX >= barX - BAR_GRAB && mouseX <= barX + BAR_W + BAR_GRAB
                    && mouseY >= s.listY && mouseY < s.listY + s.height()) return s;
        }
        return null;
    }

    private Section listAt(int mouseX, int mouseY) {
        for (Section s : sections) {
            // The whole panel width counts, so the wheel works anywhere over a lane's rows.
            if (mouseX >= panelX && mouseX < panelX + panelW
                    && mouseY >= s.listY && mouseY < s.listY + s.height()) return s;
        }
        return null;
    }

    // -------------------------------------------------------------- input

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Event coordinates are scaled to gui pixels and hover is redone, so the click acts on
        // exactly what lies under it.
        int mouseX = scaled(event.x());
        int mouseY = scaled(event.y());
        findHover(mouseX, mouseY);

        if (overRail != null) {
            show(overRail);
            return true;
        }
        if (overBack) {
            Cues.confirm();
            onClose();
            return true;
        }
        if (overSection != null && overRow >= 0) {
            Social.Person p = personAt(overSection, overRow);
            // A click on an empty slot is still consumed.
            if (p == null) return true;
            if (overBtn >= 0) press(overSection, p, overBtn);
            else {
                // Clicking the row itself opens the player's profile.
                Cues.confirm();
                // The profile opens with this screen as its parent.
                minecraft.gui.setScreen(new ProfileScreen(this, p.uuid));
            }
            return true;
        }
        Section bar = barAt(mouseX, mouseY);
        // Dragging starts only when the lane overflows, and the thumb jumps under the pointer at
        // once.
        if (bar != null && bar.maxScroll() > 0) {
            dragging = bar;
            dragTo(bar, mouseY);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    private void press(Section s, Social.Person p, int index) {
        // The list is rebuilt at press time, in the same order buttonAt measured.
        java.util.List<Btn> buttons = buttonsFor(s.lane, p);
        if (index >= buttons.size()) return;
        Btn b = buttons.get(index);
        // A disabled button plays the nothing-happened cue and does nothing else.
        if (!b.live()) {
            Cues.nothingHappened();
            return;
        }
        if (MESSAGE.equals(b.action())) {
            Cues.confirm();
            minecraft.gui.setScreen(new ChatScreen(this, p.uuid));
        } else if (WATCH.equals(b.action())) {
            Spectating.start(minecraft, this, p.uuid, p.name);
        } else if (INVITE.equals(b.action())) {
            invite(p);
        } else if (JOIN.equals(b.action())) {
            joinRoom(p);
        } else {
            Cues.confirm();
            // Any other action string goes straight to Social.act with the person's uuid.
            Social.act(b.action(), p.uuid);
        }
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any release ends a drag, wherever the pointer is.
        dragging = null;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (dragging != null) {
            // Dragged positions are scaled the same way as clicks.
            dragTo(dragging, scaled(event.y()));
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    private void dragTo(Section s, int mouseY) {
        // With h 166 the thumb is 41 and travel is 125, with max 15. A pointer 100 below listY
        // gives want = 100 - 20 = 80, so the scroll becomes round(15*80/125) = round(9.6) = 10.
        int h = s.height();
        int tall = thumbHeight(s, h);
        int travel = Math.max(1, h - tall);
        int max = s.maxScroll();
        // want stays between 0 and travel, so the result stays between 0 and max.
        int want = Math.max(0, Math.min(travel, mouseY - s.listY - tall / 2));
        scrolls[s.lane.ordinal()] = Math.round((float) max * want / travel);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Only lanes that can scroll take the wheel; anything else goes to super with the unscaled
        // coordinates.
        Section s = listAt(scaled(mouseX), scaled(mouseY));
        if (s == null || s.maxScroll() <= 0) return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
        // One row per event whatever the delta's size; a positive deltaY moves toward the top of
        // the list.
        int at = scrollOf(s) - (int) Math.signum(deltaY);
        scrolls[s.lane.ordinal()] = Math.max(0, Math.min(s.maxScroll(), at));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Back to the Friends page from any other page before the key goes on.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE && page != Page.FRIENDS) {
            // Returning true keeps the key from super.keyPressed on those pages; on Friends it
            // falls through.
            show(Page.FRIENDS);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Goes back to parent instead of simply closing.
        minecraft.gui.setScreen(parent);
    }

    public boolean isPauseScreen() {
        // The game is not paused while this screen is open.
        return false;
    }
}
