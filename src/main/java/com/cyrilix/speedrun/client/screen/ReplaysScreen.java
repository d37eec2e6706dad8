/*
 * Fetches replay matches from ReplayApi for one of three pages and draws them in a centred panel
 * as clipped, scrollable two-line cards, with a page rail shown only to staff. init() computes all
 * geometry, copies the current list and records ReplayApi.stamp(); tick() compares the stamp and
 * rebuilds the widgets whenever the data has changed, carrying the search text and focus across.
 * Clicking a card starts an asynchronous open whose callbacks run through minecraft.execute, then
 * either switch to ReplayViewScreen or mark the card unavailable for a few seconds. Page and
 * search query are static, so a new instance starts where the last one left off.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.ui.Clip;
import com.cyrilix.speedrun.client.ui.PlayerHead;
import com.cyrilix.speedrun.client.ui.RailRow;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.client.ui.UiButtons;
import com.cyrilix.speedrun.client.ui.VanillaIcon;
import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.game.ItemTiers;
import com.cyrilix.speedrun.game.Target;
import com.cyrilix.speedrun.game.Time;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.ReplayApi;
import com.cyrilix.speedrun.replay.LoadedReplay;
import com.cyrilix.speedrun.replay.ReplayMatch;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Replays screen: lists recorded matches as cards, one per row, with a
 * staff-only page rail. Opening a card loads it into ReplayViewScreen.
 */
public class ReplaysScreen extends CyrilixScreen {

    /**
     * Each page carries the translation key, rail icon and accent colour passed to its RailRow.
     * MINE reads ReplayApi.mine(); EVERYONE and REPORTED both read ReplayApi.everyone(), which
     * ask() fills with either the search query or the reported flag.
     */
    private enum Page {
        MINE("cyrilix.replays.page_mine", VanillaIcon.Kind.ENDER_EYE, 0xFF5AA9F0),
        EVERYONE("cyrilix.replays.page_everyone", VanillaIcon.Kind.HEAD, 0xFF5FD35F),
        REPORTED("cyrilix.replays.page_reported", VanillaIcon.Kind.BOOK, 0xFFE8C34A);

        private final String key;
        private final VanillaIcon.Kind icon;
        private final int accent;

        Page(String key, VanillaIcon.Kind icon, int accent) {
            this.key = key;
            this.icon = icon;
            this.accent = accent;
        }
    }

    private static final int MAX_WIDTH = 340, MIN_WIDTH = 230;
    private static final int MARGIN_X = 6, MARGIN_Y = 8;
    private static final int RAIL_GAP = 8, PADDING = 10;
    private static final int RAIL_W = 104, RAIL_MIN = 70, RAIL_H = 26, RAIL_STEP = 4;
    private static final int PANEL_R = 8, HEAD_H = 26;
    // Two-line replay cards.
    private static final int CARD_H = 36, CARD_GAP = 4;
    private static final int CARD_R = 5;
    private static final int CARD_PAD = 7;
    // Desired height reserves room for seven cards; short screens show fewer.
    private static final int WANTED_CARDS = 7;
    /**
     * BAR_W is the drawn width of the scrollbar; BAR_GRAB widens its hit area by that many pixels
     * on each side, giving a grab zone of 4 + 2 * 7 = 18 pixels.
     */
    private static final int BAR_ROOM = 10, BAR_W = 4, BAR_GRAB = 7;
    // How long the unavailable note lingers on a card (milliseconds).
    private static final long FAILED_MS = 3000;

    // Remembered across opens so the player lands where they left off.
    private static Page lastPage = Page.MINE;
    /**
     * Starts empty, so the first EVERYONE load sends an empty query; the search responder keeps it
     * in step with every keystroke.
     */
    private static String lastQuery = "";

    private final Screen parent;
    /**
     * init() forces this back to MINE whenever the viewer is not staff, but leaves lastPage
     * untouched.
     */
    private Page page = lastPage;
    private List<ReplayMatch> matches = List.of();
    /**
     * The ReplayApi stamp the widgets were last built from; -1 means init() has never run, which
     * is the only case where init() itself calls ask().
     */
    private long builtFrom = -1;

    // Panel geometry, set in init().
    private boolean staff;
    private int railW, panelX, panelY, panelW, panelH;
    private int listLeft, listTop, listWidth, listHeight, barX;
    /**
     * scroll is a pixel offset into the card list, kept within 0..maxScroll(); only switchTo
     * resets it, so it survives data-driven rebuilds.
     */
    private int scroll, contentHeight;
    private boolean draggingBar;
    private boolean overBack;
    private EditBox search;

    // Which card is opening right now, and which attempt just failed.
    private String opening = "";   // match code
    /**
     * An empty string means no card; while opening is non-empty, open() ignores further clicks.
     */
    private String failed = "";    // match code
    private long failedAt;

    public ReplaysScreen(Screen parent) {
        super(Component.translatable("cyrilix.screen.replays"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        // Staff status is re-read on every init, so a rebuild after losing it drops the rail and
        // returns to MINE.
        staff = ReplayApi.isStaff();
        if (!staff) page = Page.MINE;
        // Later inits come from rebuild(), where data has already been requested by switchTo or
        // has just arrived, so they must not ask again.
        if (builtFrom < 0) ask();
        matches = listed();
        // The stamp is recorded after reading the list; tick() rebuilds as soon as ReplayApi
        // reports a different one.
        builtFrom = ReplayApi.stamp();

        // Room for the back button beside the panel.
        int gutter = 23 + RAIL_GAP;
        // The rail shrinks before the panel does. At width 480: 480 - 12 - 31 - 8 - 230 = 199,
        // capped to 104; at width 380 it is 99; at width 300 the result is negative and the floor
        // of 70 applies.
        railW = staff ? Math.max(RAIL_MIN,
                Math.min(RAIL_W, width - MARGIN_X * 2 - gutter - RAIL_GAP - MIN_WIDTH)) : 0;
        int rail = staff ? railW + RAIL_GAP : 0;
        // With width 480 and the rail: 480 - 12 - 31 - 112 = 325, which lies inside 230..340. The
        // MIN_WIDTH floor can make the cluster wider than a very narrow screen.
        panelW = Math.max(MIN_WIDTH,
                Math.min(MAX_WIDTH, width - MARGIN_X * 2 - gutter - rail));
        int furniture = PADDING * 2 + HEAD_H;
        // furniture is 20 + 26 = 46, so wanted is 46 + 7 * 40 - 4 = 322; panelH is then the
        // smaller of that and the screen height minus 16, e.g. 224 on a 240-high screen.
        int wanted = furniture + WANTED_CARDS * (CARD_H + CARD_GAP) - CARD_GAP;
        panelH = Math.min(height - MARGIN_Y * 2, Math.max(furniture + CARD_H, wanted));
        int cluster = rail + panelW + gutter;
        // Rail, panel and back gutter are centred as one cluster, and the panel sits after the
        // rail. Width 480: cluster 112 + 325 + 31 = 468, (480 - 468) / 2 = 6, so panelX = 6 + 112
        // = 118.
        panelX = Math.max(MARGIN_X, (width - cluster) / 2) + rail;
        panelY = Math.max(MARGIN_Y, (height - panelH) / 2);

        // Cards are inset 20 pixels on each side; the scrollbar at barX, 10 to 14 pixels from the
        // right edge, sits inside that inset.
        int room = RAIL_STEP * 5;
        listLeft = panelX + room;
        listWidth = panelW - room * 2;
        listTop = panelY + PADDING + HEAD_H;
        listHeight = panelH - PADDING * 2 - HEAD_H;
        barX = panelX + panelW - PADDING - BAR_W;

        // n cards take n * 40 - 4 pixels. For example, 10 cards give 396; with listHeight 322 - 46
        // = 276, maxScroll is 120.
        contentHeight = matches.isEmpty() ? 0
                : matches.size() * (CARD_H + CARD_GAP) - CARD_GAP;
        // Re-clamped because the list may have shrunk since the last build.
        scroll = Math.max(0, Math.min(maxScroll(), scroll));

        if (staff) buildRail();
        buildSearch();
    }

    private void buildRail() {
        Page[] pages = Page.values();
        for (int i = 0; i < pages.length; i++) {
            final Page value = pages[i];
            // Rows stack 30 pixels apart to the left of the panel. The highlight supplier reads
            // page live, and clicking a row goes through switchTo.
            addRenderableWidget(new RailRow(
                    panelX - RAIL_GAP - railW, panelY + i * (RAIL_H + RAIL_STEP),
                    railW, RAIL_H,
                    Component.translatable(value.key), null, value.icon, value.accent,
                    () -> page == value, () -> switchTo(value)));
        }
    }

    /** The padded header holds the title or the search field. */
    private void buildSearch() {
        // A null search tells drawHead to draw the page title instead, so it must be cleared on
        // every build.
        search = null;
        if (page != Page.EVERYONE) return;
        int left = panelX + PADDING * 2;
        // Capped at 160 but never wider than the panel minus 40 pixels of padding.
        int width = Math.min(160, panelW - PADDING * 2 - PADDING * 2);
        search = new EditBox(font, left, panelY + PADDING - 1, width, 12,
                Component.translatable("cyrilix.replays.search"));
        search.setBordered(false);
        search.setMaxLength(16);
        search.setTextColor(0xFFF2F2F2);
        search.setHint(Component.translatable("cyrilix.replays.search")
                .copy().withStyle(ChatFormatting.ITALIC));
        search.setValue(lastQuery);
        // rebuild() calls setValue with the same text after init, so without this guard it would
        // fire a duplicate load. Each real change re-queries the whole string with the reported
        // flag off.
        search.setResponder(typed -> {
            if (typed.equals(lastQuery)) return;
            lastQuery = typed;
            ReplayApi.loadEveryone(typed, false);
        });
        addRenderableWidget(search);
    }

    /**
     * Clicking the current page does nothing. Otherwise the page is remembered, scroll resets,
     * data is requested and the widgets are rebuilt, so the search field appears or disappears.
     */
    private void switchTo(Page next) {
        if (page == next) return;
        page = next;
        lastPage = next;
        scroll = 0;
        Cues.confirm();
        ask();
        rebuild();
    }

    /**
     * EVERYONE and REPORTED share the everyone() list, so forgetEveryone is called before each of
     * their loads; MINE has its own list.
     */
    private void ask() {
        switch (page) {
            case MINE -> ReplayApi.loadMine();
            case EVERYONE -> {
                ReplayApi.forgetEveryone();
                ReplayApi.loadEveryone(lastQuery, false);
            }
            case REPORTED -> {
                ReplayApi.forgetEveryone();
                ReplayApi.loadEveryone("", true);
            }
            default -> {
            }
        }
    }

    private List<ReplayMatch> listed() {
        List<ReplayMatch> found = page == Page.MINE ? ReplayApi.mine()
                : ReplayApi.everyone();
        // A null list means the data has not arrived; it is shown as empty, and loading() decides
        // which message appears.
        return found == null ? List.of() : found;
    }

    /**
     * Loading means the page's list is still null, except on MINE once mineFailed() reports a
     * failure. Everyone lists consult no failure flag, so a null there always reads as loading.
     */
    private boolean loading() {
        return (page == Page.MINE ? ReplayApi.mine() : ReplayApi.everyone()) == null
                && !(page == Page.MINE && ReplayApi.mineFailed());
    }

    private int backX() {
        return panelX + panelW + RAIL_GAP;
    }

    private void rebuild() {
        // init() builds a fresh EditBox seeded from lastQuery, so the current text and focus are
        // captured first and put back afterwards.
        String typed = search == null ? null : search.getValue();
        boolean focused = search != null && search.isFocused();
        clearWidgets();
        init();
        if (search != null && typed != null) {
            search.setValue(typed);
            if (focused) setInitialFocus(search);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // One rebuild per stamp change, because the init it triggers records the new stamp.
        if (ReplayApi.stamp() != builtFrom) rebuild();
    }

    /** Draw y of card i, accounting for scroll. */
    private int cardY(int index) {
        // With listTop 100 and scroll 30, card 2 lands at 100 - 30 + 2 * 40 = 150.
        return listTop - scroll + index * (CARD_H + CARD_GAP);
    }

    @Override
    protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        // Draw order: dim backdrop, panel, header, widgets, back button, clipped list, then the
        // scrollbar outside the clip.
        Theme.fill(graphics, 0, 0, width, height, 0xC8080808);
        Theme.roundedBox(graphics, panelX, panelY, panelW, panelH,
                PANEL_R, 0xFF1E1F22);
        Theme.roundedBoxOutline(graphics, panelX, panelY, panelW, panelH,
                PANEL_R, 0xFF555659);
        drawHead(graphics);

        drawWidgets(graphics, mouseX, mouseY, partialTick);
        UiButtons.button(graphics, UiButtons.Kind.BACK, backX(), panelY,
                overBack, true, false);

        // The list clips itself to the panel.
        Clip.on(graphics, panelX + 1, listTop, panelX + panelW - 1, listTop + listHeight);
        if (matches.isEmpty()) {
            // Precedence: loading, then failure (only MINE can fail), then empty.
            String key = loading() ? "cyrilix.replays.loading"
                    : page == Page.MINE && ReplayApi.mineFailed()
                    ? "cyrilix.replays.failed" : "cyrilix.replays.empty";
            graphics.centeredText(font, Component.translatable(key),
                    panelX + panelW / 2, listTop + listHeight / 2 - 4, 0xFF6E6E6E);
        } else {
            for (int i = 0; i < matches.size(); i++) {
                int y = cardY(i);
                // Cards wholly outside the list area are skipped; partly visible ones are drawn
                // and the clip trims them.
                if (y + CARD_H < listTop || y > listTop + listHeight) continue;
                drawCard(graphics, matches.get(i), y, mouseX, mouseY);
            }
        }
        Clip.off(graphics);
        drawBar(graphics, mouseX, mouseY);
    }

    private void drawHead(GuiGraphicsExtractor graphics) {
        int y = panelY + PADDING;
        int left = panelX + PADDING * 2;
        if (search == null) {
            Component title = page == Page.MINE
                    ? this.title : Component.translatable(page.key);
            graphics.text(font, title, left, y, 0xFFF2F2F2);
        }
        Theme.divider(graphics, panelX + PADDING, y + 14, panelW - PADDING * 2);
    }

    /** One two-line replay card: item tile, outcome and time, then who. */
    private void drawCard(GuiGraphicsExtractor graphics, ReplayMatch match,
            int y, int mouseX, int mouseY) {
        int x = listLeft;
        int width = listWidth;
        // The hover test is limited to the visible list band, so a card's clipped part never
        // lights up.
        boolean over = mouseX >= x && mouseX < x + width
                && mouseY >= Math.max(y, listTop)
                && mouseY < Math.min(y + CARD_H, listTop + listHeight);
        Theme.roundedBox(graphics, x, y, width, CARD_H, CARD_R,
                over ? 0xFF2B2D31 : 0xFF1E1F22);
        Theme.roundedBoxOutline(graphics, x, y, width, CARD_H, CARD_R,
                over ? 0xFF8C8D90 : 0xFF424346);

        int left = x + CARD_PAD;
        int right = x + width - CARD_PAD;
        Difficulty band = Difficulty.byId(match.band);
        // A band id that Difficulty.byId does not know falls back to a grey accent and no badge.
        int accent = band == null ? 0xFFAAAAAA : band.color();

        // Item tile.
        int tile = 3 * 8 + 2;
        int tileY = y + CARD_PAD - 2;
        Theme.roundedRect(graphics, left, tileY, tile, tile, 0xFF111214);
        Theme.roundedOutline(graphics, left, tileY, tile, tile, 0xFF555659);
        Target target = ItemTiers.byId(match.itemId);
        ItemStack stack = target == null ? ItemStack.EMPTY : target.displayStack();
        if (!stack.isEmpty()) {
            graphics.item(stack, left + (tile - 16) / 2, tileY + (tile - 16) / 2);
        }

        int textLeft = left + tile + RAIL_STEP * 2;

        // Top line: item name on the left, result and clock on the right.
        Component name = target == null
                ? Component.translatable("cyrilix.replays.unknown_item")
                : target.displayName();
        graphics.text(font, name.copy().withStyle(ChatFormatting.BOLD),
                textLeft, y + CARD_PAD - 1, 0xFFF2F2F2);

        String clock = Time.formatPrecise(clockOf(match));
        Component result;
        int colour;
        // The opening state wins over the failure note. The note expires by comparing times on
        // each frame, with no timer, after FAILED_MS.
        if (match.match.equals(opening)) {
            result = Component.translatable("cyrilix.replays.opening");
            colour = 0xFF5AA9F0;
        } else if (match.match.equals(failed)
                && System.currentTimeMillis() - failedAt < FAILED_MS) {
            result = Component.translatable("cyrilix.replays.unavailable");
            colour = 0xFFE0523C;
        } else {
            result = resultWord(match);
            colour = resultColour(match, accent);
        }
        graphics.text(font, result, right - font.width(result),
                y + CARD_PAD - 1, colour);
        graphics.text(font, Component.literal(clock), right - font.width(clock),
                y + CARD_PAD + 13, 0xFFAAAAAA);

        // Bottom line: tier badge and mode, then the opponent (own page) or
        // all player names (the other pages).
        int at = textLeft;
        // The bottom line must stop 8 pixels before the clock, which shares its row.
        int limit = right - font.width(clock) - RAIL_STEP * 2;
        String bandName = band == null ? "" : band.displayName();
        if (!bandName.isEmpty()) {
            int badge = font.width(bandName) + 10;
            Theme.badge(graphics, at, y + CARD_PAD + 10, badge, 12, accent);
            graphics.text(font, Component.literal(bandName), at + 5,
                    y + CARD_PAD + 12, accent);
            at += badge + RAIL_STEP + 1;
        }
        String mode = match.mode().displayName();
        // The mode is left out entirely when it does not fit, rather than cut short.
        if (at + font.width(mode) < limit) {
            graphics.text(font, Component.literal(mode), at,
                    y + CARD_PAD + 12, 0xFFAAAAAA);
            at += font.width(mode) + RAIL_STEP + 2;
        }

        // On MINE, multiplayer cards show the opponent's head and name; other pages use the joined
        // names from whoLine. If "vs " plus the head does not fit, the head is skipped but the
        // name is still trimmed in.
        ReplayMatch.Player other = page == Page.MINE && !match.isSolo()
                ? match.opponentOf(myUuid()) : null;
        String who = whoLine(match);
        if (other != null) {
            String vs = "vs ";
            if (at + font.width(vs) + 12 < limit) {
                graphics.text(font, Component.literal(vs), at,
                        y + CARD_PAD + 12, 0xFF6E6E6E);
                at += font.width(vs);
                PlayerHead.draw(graphics, other.name, other.uuid,
                        at, y + CARD_PAD + 11, 8);
                at += 11;
            }
            who = other.name;
        }
        if (!who.isEmpty()) {
            // The text is trimmed to the width left; when nothing is left the cut is empty and
            // nothing is drawn.
            String cut = font.plainSubstrByWidth(who, Math.max(0, limit - at));
            if (!cut.isEmpty()) {
                graphics.text(font, Component.literal(cut), at,
                        y + CARD_PAD + 12, 0xFF6E6E6E);
            }
        }
    }

    /** Player names joined by "vs" for the other pages; empty on the own page. */
    private String whoLine(ReplayMatch match) {
        if (page == Page.MINE) return "";
        StringBuilder names = new StringBuilder();
        for (ReplayMatch.Player player : match.players) {
            if (names.length() > 0) names.append(" vs ");
            names.append(player.name);
        }
        return names.toString();
    }

    // The clock shown: the winner's time when there is one, else the
    // match's own time.
    private static int clockOf(ReplayMatch match) {
        // winnerCentis may be null; null or zero falls back to centis().
        return match.winnerCentis != null && match.winnerCentis > 0
                ? match.winnerCentis : match.centis();
    }

    /** What the card's result column reads. */
    private Component resultWord(ReplayMatch match) {
        // On the shared pages the column names the winner rather than judging the result from the
        // viewer's side.
        if (page != Page.MINE) {
            if ("draw".equals(match.outcome)) return Component.translatable("cyrilix.logs.draw");
            if (!match.winnerName.isEmpty()) return Component.literal(match.winnerName);
            return Component.translatable("cyrilix.replays.no_finish");
        }
        // Judged for the signed-in viewer, whose uuid is empty when there is no identity.
        String result = match.resultFor(myUuid());
        if (match.isSolo()) {
            return Component.translatable("won".equals(result)
                    ? "cyrilix.replays.found" : "cyrilix.replays.no_finish");
        }
        return switch (result) {
            case "won" -> Component.translatable("cyrilix.logs.win");
            case "lost" -> Component.translatable("cyrilix.logs.loss");
            case "draw" -> Component.translatable("cyrilix.logs.draw");
            default -> Component.translatable("cyrilix.replays.no_finish");
        };
    }

    /**
     * fallback is the band accent, used only for solo wins on MINE.
     */
    private int resultColour(ReplayMatch match, int fallback) {
        if (page != Page.MINE) {
            return match.winnerName.isEmpty() ? 0xFF6E6E6E : 0xFFAAAAAA;
        }
        String result = match.resultFor(myUuid());
        if (match.isSolo()) return "won".equals(result) ? fallback : 0xFF6E6E6E;
        return switch (result) {
            case "won" -> 0xFF5FD35F;
            case "lost" -> 0xFFE0523C;
            case "draw" -> 0xFFAAAAAA;
            default -> 0xFF6E6E6E;
        };
    }

    /**
     * Returns the empty string when there is no identity or no uuid.
     */
    private static String myUuid() {
        MojangAuth.Identity identity = MojangAuth.identity();
        return identity == null || identity.uuid == null ? "" : identity.uuid;
    }

    private void open(ReplayMatch match) {
        if (!opening.isEmpty()) return;
        opening = match.match;
        failed = "";
        Cues.confirm();
        // Both callbacks go through minecraft.execute before touching screen fields or switching
        // screens. On failure the card shows the unavailable note and opening clears, allowing
        // another attempt.
        ReplayApi.open(match,
                loaded -> minecraft.execute(() -> opened(loaded)),
                problem -> minecraft.execute(() -> {
                    opening = "";
                    failed = match.match;
                    failedAt = System.currentTimeMillis();
                    Cues.deny();
                }));
    }

    private void opened(LoadedReplay loaded) {
        opening = "";
        // If the player has moved to another screen in the meantime, the loaded replay is dropped.
        // Otherwise this screen becomes the viewer's parent.
        if (minecraft.gui.screen() != this) return;
        minecraft.gui.setScreen(new ReplayViewScreen(this, loaded));
    }

    private int maxScroll() {
        return Math.max(0, contentHeight - listHeight);
    }

    private void drawBar(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (maxScroll() <= 0) return;
        boolean lit = draggingBar || overBar(mouseX, mouseY);
        Theme.roundedBox(graphics, barX, listTop, BAR_W, listHeight,
                2, Theme.withAlpha(0xFFFFFFFF, 18));
        Theme.roundedBox(graphics, barX, listTop + thumbOffset(), BAR_W,
                thumbHeight(), 2, Theme.withAlpha(0xFFFFFFFF, lit ? 187 : 85));
    }

    private int thumbHeight() {
        // The thumb is proportional to the visible fraction, with a minimum of 18: 276 * 276 / 396
        // = 192.
        return Math.max(18, listHeight * listHeight / Math.max(1, contentHeight));
    }

    private int thumbOffset() {
        int travel = listHeight - thumbHeight();
        // With travel 276 - 192 = 84, scroll 60 and maxScroll 120, the thumb sits 42 pixels down.
        return maxScroll() <= 0 ? 0 : travel * scroll / maxScroll();
    }

    private boolean overBar(int mouseX, int mouseY) {
        return mouseX >= barX - BAR_GRAB && mouseX <= barX + BAR_W + BAR_GRAB
                && mouseY >= listTop && mouseY < listTop + listHeight;
    }

    private void dragTo(int mouseY) {
        int travel = Math.max(1, listHeight - thumbHeight());
        // Centres the thumb on the cursor: want is clamped to 0..travel and then mapped linearly
        // back to 0..maxScroll(), so with travel 84 and want 42 the scroll becomes 60.
        int want = Math.max(0, Math.min(travel, mouseY - listTop - thumbHeight() / 2));
        scroll = Math.max(0, Math.min(maxScroll(), Math.round((float) maxScroll() * want / travel)));
    }

    private int scaled(double value) {
        // Converts raw mouse coordinates into this screen's layout units by dividing by uiScale()
        // and rounding.
        return (int) Math.round(value / uiScale());
    }

    private static boolean in(int mouseX, int mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        overBack = in(scaled(mouseX), scaled(mouseY), backX(), panelY, 23, 23);
        super.mouseMoved(mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int x = scaled(event.x());
        int y = scaled(event.y());
        // Click order matters: back button, then scrollbar, then the list area, then widgets; the
        // rail and search field are reached only after the list check.
        if (in(x, y, backX(), panelY, 23, 23)) {
            onClose();
            return true;
        }
        if (maxScroll() > 0 && overBar(x, y)) {
            draggingBar = true;
            dragTo(y);
            return true;
        }
        if (in(x, y, panelX, listTop, panelW, listHeight)) {
            // Clicks in the side insets or in the gaps between cards are consumed by the return
            // below without opening anything.
            if (x >= listLeft && x < listLeft + listWidth) {
                for (int i = 0; i < matches.size(); i++) {
                    int top = cardY(i);
                    if (y >= top && y < top + CARD_H) {
                        open(matches.get(i));
                        return true;
                    }
                }
            }
            return true;
        }
        if (super.mouseClicked(event, doubleClick)) return true;
        // Otherwise unhandled clicks inside the panel still count as handled.
        return in(x, y, panelX, panelY, panelW, panelH);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        draggingBar = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (draggingBar) {
            dragTo(scaled(event.y()));
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (maxScroll() > 0) {
            // Only the sign of deltaY is used, so each wheel event moves 18 pixels whatever its
            // magnitude, clamped to the scroll range.
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(deltaY) * 18));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public void onClose() {
        // Returns to the screen this one was opened from rather than closing to the game.
        minecraft.gui.setScreen(parent);
    }

    public boolean isPauseScreen() {
        return false;
    }
}
