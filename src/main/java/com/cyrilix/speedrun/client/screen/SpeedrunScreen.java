/*
 * Builds and draws the mod's main panel, with a layout that depends on the current run mode. init
 * picks a Plan of visible parts for the mode, sizes and centres the panel, then adds the header
 * buttons, the tab buttons and the footer buttons. Each frame drawScaled re-syncs button labels
 * and enabled states with ClientState and Session, draws the header, then draws one of three
 * things: the practice card, a compact card with a floating back button, or the full lobby. The
 * lobby has a target card on the left and, on the right, the opponent card, multiplayer standings
 * or single-player run history. Every layout helper measures from the left, top, panelWidth and
 * panelHeight fields set in init, so init must run before drawing or input. Switching the
 * right-hand tab clears and re-runs init, and the chosen tab lives in a static flag.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.ClientState;
import com.cyrilix.speedrun.client.Network;
import com.cyrilix.speedrun.client.hud.ItemRoll;
import com.cyrilix.speedrun.client.ui.Bar;
import com.cyrilix.speedrun.client.ui.Clip;
import com.cyrilix.speedrun.client.ui.FlatButton;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.client.ui.UiButtons;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.config.ModConfig;
import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.game.ItemTiers;
import com.cyrilix.speedrun.game.Practice;
import com.cyrilix.speedrun.game.RunMode;
import com.cyrilix.speedrun.game.RunRecord;
import com.cyrilix.speedrun.game.Target;
import com.cyrilix.speedrun.game.Time;
import com.cyrilix.speedrun.p2p.CollectionBook;
import com.cyrilix.speedrun.p2p.RankedApi;
import com.cyrilix.speedrun.session.Racer;
import com.cyrilix.speedrun.session.Session;
import com.cyrilix.speedrun.session.SessionMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/**
 * The unified Cyrilix panel — one surface for every mode, showing only what that mode needs.
 * <ul>
 *   <li>{@link RunMode#SOLO SOLO}    — the practice card with a settings button.</li>
 *   <li>{@link RunMode#PRIVATE PRIVATE} — the full lobby: target card, standings or history,
 *       Start/Stop, reroll (a vote in multiplayer), draw and settings.</li>
 *   <li>{@link RunMode#PUBLIC PUBLIC} — a compact card with reroll, give up and draw.</li>
 *   <li>{@link RunMode#RANKED_MATCH RANKED_MATCH} — a compact card with give up and draw.</li>
 *   <li>{@link RunMode#RANKED_SOLO RANKED_SOLO} — a compact card with only give up.</li>
 * </ul>
 */
public class SpeedrunScreen extends CyrilixScreen {

    /** Which parts of the panel a mode shows. */
    private record Plan(boolean body, boolean settings, boolean findMatch, boolean startStop,
                        boolean reroll, boolean draw, boolean card) {}

    // ---------- panel ----------
    private static final int WIDTH = 440;
    /**
     * The lobby's fixed height. bodyTop adds 54, the body is 194 tall and the footer row starts 34
     * above the bottom, so the body ends at top + 248 and the 20-tall footer spans top + 258 to
     * 278, all inside this height.
     */
    private static final int HEIGHT = 292;

    /** Height of the compact card used when a mode has neither the lobby body nor the practice card. */
    private static final int COMPACT_HEIGHT = 80;

    /** Inset from each edge, so contents clear the border with breathing room. */
    private static final int MARGIN = 16;

    /** Gap between the card and the back button that floats clear of it. */
    private static final int BACK_GAP = 6;

    /** Floor for the hugged width, so the chrome never crushes into the strip. */
    private static final int COMPACT_MIN_WIDTH = 168;

    /** Width of the practice card — the target panel grown to lead the surface. */
    private static final int PRACTICE_WIDTH = 232;

    /** The big target item's scale within {@link #PRACTICE_WIDTH}. */
    private static final int PRACTICE_ITEM_SCALE = 4;

    // Action buttons in the pinned bottom row.
    private static final int GIVE_UP_W = 68;
    /**
     * Footer button widths shared by both layouts. compactActionsWidth sums the same constants
     * that buildCompactActions steps by, so the measured footer width matches where the buttons
     * are actually placed.
     */
    private static final int REROLL_W = 68;
    private static final int DRAW_W = 62;

    /** Breathing gap between side-by-side footer buttons, so they cannot touch. */
    private static final int ACTION_GAP = 8;

    // Hosted lobby: target card on the left, standings on the right.
    private static final int LEFT_CARD = 180;
    /**
     * Lobby column arithmetic: the right column starts at left + 16 + 180 + 12 = left + 208 and,
     * at the 440 width, is 440 - 32 - 180 - 12 = 216 pixels wide.
     */
    private static final int GUTTER = 12;

    /** History row height — roomier than a plain label so it reads as a table. */
    private static final int ROW_HEIGHT = 26;

    /** The two tabs above the right card: standings and the opponent's collection. */
    private static final int CARD_TAB_HEIGHT = 16;
    /** How far the right card moves down to clear the tab row. */
    private static final int CARD_TAB_GAP = 20;

    /**
     * Which tab the right card shows in a live match. Static, so it survives rebuilding the screen.
     */
    private static boolean showingOpponent;

    /**
     * Top-left corner of the panel in scaled UI coordinates. It is recomputed in every init to
     * centre the current panel size, and every layout helper measures from it.
     */
    private int left, top;
    /**
     * How far the history list is scrolled up, in pixels. mouseScrolled clamps it between 0 and
     * the rows' overflow beyond the card, and drawHistory subtracts it from the first row's y.
     */
    private int scrollOffset;

    /**
     * Footer buttons whose label or enabled state refreshButtons rewrites. Start and reroll are
     * reset to null on every build and stay null when the mode hides them, which is why
     * refreshButtons null-checks them.
     */
    private FlatButton startButton;
    private FlatButton rerollButton;
    /**
     * Both footer builders always assign this one, so refreshButtons uses it without a null check.
     */
    private FlatButton giveUpButton;

    /**
     * Visibility plan for the current mode, chosen in init. It stays null until the first init, so
     * the input handlers check it before use.
     */
    private Plan plan;

    // Live panel size — the compact card hugs its content; the lobby keeps full size.
    private int panelWidth;
    /**
     * Set in init from the plan. For compact cards it comes from compactWidth, so it changes with
     * the mode's name and the buttons shown.
     */
    private int panelHeight;
    /**
     * Whether the pointer was over the floating back button this frame; it is used only for the
     * button's hover look.
     */
    private boolean overBack;

    /**
     * The translated title is what drawHeader prints at the top of the lobby.
     */
    public SpeedrunScreen() {
        super(Component.translatable("cyrilix.screen.title"));
    }

    /**
     * Maps each mode to a Plan. The flags follow the record order body, settings, findMatch,
     * startStop, reroll, draw, card, so SOLO gets only settings and the practice card, and PRIVATE
     * gets the whole lobby.
     */
    private static Plan planFor(RunMode mode) {
        return switch (mode) {
            case SOLO -> new Plan(false, true, false, false, false, false, true);
            case PRIVATE -> new Plan(true, true, false, true, true, true, false);
            case PUBLIC -> new Plan(false, false, false, false, true, true, false);
            case RANKED_MATCH -> new Plan(false, false, false, false, false, true, false);
            // Judged performance — the locked run has no vote buttons at all, and no draw.
            case RANKED_SOLO -> new Plan(false, false, false, false, false, false, false);
        };
    }

    @Override
    protected void init() {
        super.init();
        // The plan must be set before sizing, because compactWidth measures the footer through the
        // plan's reroll and draw flags.
        plan = planFor(RunMode.current());
        if (plan.card()) {
            // Practice: a fixed-width target card, as tall as its content.
            panelWidth = PRACTICE_WIDTH;
            // practiceHeight counts only the best-time lines that will be drawn, so the card grows
            // by 20 pixels for one best and 32 for two.
            panelHeight = practiceHeight();
        } else {
            // Without a practice card, the lobby takes the fixed 440 by 292 size and every other
            // mode gets the 80-tall compact card, hugged to its content.
            panelWidth = plan.body() ? WIDTH : compactWidth();
            panelHeight = plan.body() ? HEIGHT : COMPACT_HEIGHT;
        }
        // Integer centring; for example, a 440-wide panel on a 960-wide scaled screen gets left =
        // 260.
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
        // Only the lobby gets the standings and opponent tabs. The practice card gets just the
        // header buttons, and compact cards get neither.
        if (plan.body()) {
            buildHeaderButtons();
            buildCardTabs();
        } else if (plan.card()) {
            buildHeaderButtons();
        }
        // The footer is built last, and each footer builder ends with refreshButtons, so the first
        // frame already shows the final buttons in their correct state.
        buildActionBar();
    }

    /**
     * The card hugs its content: wide enough for the title and for the footer's buttons, laid
     * edge to edge with their gaps, but never narrower than {@link #COMPACT_MIN_WIDTH}.
     */
    private int compactWidth() {
        // Worked example: PUBLIC in multiplayer measures 68 + 68 + 62 + 2 × 8 = 214, and adding 32
        // of margins gives 230. RANKED_SOLO measures 68 + 32 = 100 and rises to the 168 floor
        // unless the mode's name is wider.
        int actions = compactActionsWidth();
        int titleContent = font.width(RunMode.current().displayName()) + MARGIN * 2;
        int actionsContent = actions + MARGIN * 2;
        return Math.max(Math.max(actionsContent, titleContent), COMPACT_MIN_WIDTH);
    }

    /** The footer's true width: every shown button, laid edge to edge with their gaps. */
    private int compactActionsWidth() {
        int actions = 0;
        int buttons = 0;
        actions += GIVE_UP_W; buttons++; // give-up is always shown
        if (plan.reroll()) { actions += REROLL_W; buttons++; }
        if (plan.draw() && Session.isMultiplayer()) { actions += DRAW_W; buttons++; }
        // There is one gap fewer than there are buttons. Give up keeps the button count at least
        // 1, so the gap term is never negative.
        return actions + ACTION_GAP * (buttons - 1);
    }

    /** The back button's left edge — clear of the card, so it never reads as part of it. */
    private int backX() {
        // The back button is 23 pixels square and aligned with the card's top edge. drawScaled and
        // mouseClicked use this same x, so the drawn button and its hit area coincide.
        return left + panelWidth + BACK_GAP;
    }

    // =====================================================================
    // Right-card tabs — standings, or the opponent's collection mid-match.
    // =====================================================================

    /** The opponent card appears only when someone else is in the match with you. */
    private boolean hasOpponentCard() {
        // True when any racer's name is not the local player's. This also shifts cardTop and
        // cardHeight by CARD_TAB_GAP, so it is evaluated fresh at every call.
        return !opponentName().isEmpty();
    }

    /** Your rival in this match (the local player is matched by name). */
    private String opponentName() {
        // Returns the first non-local racer in Session.racers() order, so with several rivals only
        // that first one is shown. An empty string means there is none.
        for (Racer racer : Session.racers()) {
            if (!Session.isLocalName(racer.name)) return racer.name;
        }
        return "";
    }

    /** Standings | Opponent tabs above the right card — shown only once there is an opponent. */
    private void buildCardTabs() {
        // Clearing the static flag here makes a later match with a new opponent open on standings
        // instead of on a stale opponent view.
        if (!hasOpponentCard()) {
            showingOpponent = false; // back to standings once they leave
            return;
        }
        int width = rightColumnWidth();
        // Two equal tabs with a 4-pixel gap; in the 216-wide column each tab is (216 - 4) / 2 =
        // 106 pixels.
        int tabWidth = (width - 4) / 2;
        int x = rightColumnX();
        int y = bodyTop();

        // The selected tab is drawn PRIMARY and the other GHOST. The styles are fixed when the
        // buttons are constructed, which is why selectCard rebuilds the widgets instead of
        // restyling them.
        addRenderableWidget(new FlatButton(x, y, tabWidth, CARD_TAB_HEIGHT,
                Component.translatable("cyrilix.screen.tab_standings"),
                () -> selectCard(false),
                showingOpponent ? FlatButton.Style.GHOST : FlatButton.Style.PRIMARY));
        addRenderableWidget(new FlatButton(x + tabWidth + 4, y, tabWidth, CARD_TAB_HEIGHT,
                Component.translatable("cyrilix.screen.tab_opponent"),
                () -> selectCard(true),
                showingOpponent ? FlatButton.Style.PRIMARY : FlatButton.Style.GHOST));
    }

    /** Switch the right card — opening the opponent tab requests their card. */
    private void selectCard(boolean opponent) {
        // The static flag is set before rebuild because buildCardTabs reads it while re-creating
        // the tabs with swapped styles.
        showingOpponent = opponent;
        // The request is sent once, when the tab is opened, not on every frame the card is drawn.
        if (opponent) OpponentCard.request(opponentName());
        rebuild();
    }

    /** Tear down and re-init so the tab row and the card's geometry agree. */
    private void rebuild() {
        // Widgets must be cleared first; otherwise init would add a second copy of every button on
        // top of the old ones.
        clearWidgets();
        // Re-running init also recomputes the panel's size and position, so the geometry reflects
        // whether an opponent is present now.
        init();
    }

    private void buildHeaderButtons() {
        // Settings and find-match are claimed in turn from the bar's right end, so settings ends
        // up rightmost.
        Bar bar = new Bar(left + MARGIN, panelWidth - MARGIN * 2, 6);
        // Header buttons are 18 tall and start 12 below the panel top, level with the title at top
        // + 14.
        int y = top + 12;
        if (plan.settings()) {
            Component settings = label("cyrilix.button.settings");
            // Width is the label's measured width plus 18 of padding, so labels of any length fit.
            int sw = font.width(settings) + 18;
            addRenderableWidget(new FlatButton(bar.right(sw), y, sw, 18, settings,
                    () -> minecraft.gui.setScreen(new SettingsScreen(this)),
                    FlatButton.Style.GHOST));
        }
        if (plan.findMatch()) {
            Component match = label("cyrilix.button.friends");
            int mw = font.width(match) + 18;
            addRenderableWidget(new FlatButton(bar.right(mw), y, mw, 18, match,
                    () -> minecraft.gui.setScreen(new FindMatchScreen(this)),
                    FlatButton.Style.GHOST));
        }
    }

    private void buildActionBar() {
        if (!plan.body()) {
            buildCompactActions();
            return;
        }
        Bar bar = new Bar(left + MARGIN, panelWidth - MARGIN * 2, 8);
        // The footer row sits 34 pixels above the bottom. At the lobby's 292 height that is top +
        // 258, leaving 14 pixels under the 20-tall buttons.
        int y = top + panelHeight - 34;
        boolean running = ClientState.isRunning();

        // Start/Stop, reroll and give up fill the bar from the left; done and draw from the right.
        startButton = null;
        rerollButton = null;
        // Start/Stop appears only when the session lets this client start. Its label is picked
        // here and then kept current by refreshButtons.
        if (plan.startStop() && Session.canStartLocally()) {
            Component start = Component.translatable(running ? "cyrilix.button.stop" : "cyrilix.button.start");
            startButton = addRenderableWidget(new FlatButton(bar.left(96), y, 96, 20, start,
                    Network::toggleRun, FlatButton.Style.PRIMARY));
        }
        if (plan.reroll()) {
            // Uses the default style, unlike the PRIMARY and DANGER buttons beside it.
            rerollButton = addRenderableWidget(new FlatButton(bar.left(REROLL_W), y, REROLL_W, 20,
                    Component.translatable("cyrilix.button.reroll"), SpeedrunScreen.this::requestReroll));
        }

        // Give up is added in every lobby after start and reroll, so it lands third from the left
        // when both of those are shown.
        giveUpButton = addRenderableWidget(new FlatButton(bar.left(GIVE_UP_W), y, GIVE_UP_W, 20,
                Component.translatable("cyrilix.button.give_up"), this::giveUp,
                FlatButton.Style.DANGER));

        // Done closes the panel, at the far right edge of the bar.
        if (plan.body()) {
            // Done is 58 wide and only closes the panel; it sends nothing to the network.
            int doneW = 58;
            addRenderableWidget(new FlatButton(bar.right(doneW), y, doneW, 20,
                    Component.translatable("cyrilix.button.done"), this::onClose,
                    FlatButton.Style.GHOST));
        }

        // Draw sits beside done when the bar still has room.
        if (plan.draw() && Session.isMultiplayer() && bar.fits(DRAW_W)) {
            // Draw goes to the session as a DRAW vote proposal, not as a direct network request.
            addRenderableWidget(new FlatButton(bar.right(DRAW_W), y, DRAW_W, 20,
                    Component.translatable("cyrilix.button.draw"),
                    () -> Session.proposeVote(SessionMessage.VoteKind.DRAW)));
        }

        // Applies the running state, open vote and reroll count straight away, so the new buttons
        // are correct before the first frame.
        refreshButtons();
    }

    /** Reroll, give up and draw, packed left to right and centred on the card. */
    private void buildCompactActions() {
        // For the 80-tall card this is top + 46, just below the title divider at top + 30.
        int y = top + panelHeight - 34;
        // Centred on the measured footer, so the group stays centred when a button is absent.
        int x = left + (panelWidth - compactActionsWidth()) / 2;
        startButton = null;
        rerollButton = null;

        if (plan.reroll()) {
            rerollButton = addRenderableWidget(new FlatButton(x, y, REROLL_W, 20,
                    Component.translatable("cyrilix.button.reroll"),
                    SpeedrunScreen.this::requestReroll));
            x += REROLL_W + ACTION_GAP;
        }

        giveUpButton = addRenderableWidget(new FlatButton(x, y, GIVE_UP_W, 20,
                Component.translatable("cyrilix.button.give_up"), this::giveUp,
                FlatButton.Style.DANGER));
        // x only matters for the draw button that may follow.
        x += GIVE_UP_W + ACTION_GAP;

        // Draw is proposed as a session vote.
        if (plan.draw() && Session.isMultiplayer()) {
            addRenderableWidget(new FlatButton(x, y, DRAW_W, 20,
                    Component.translatable("cyrilix.button.draw"),
                    () -> Session.proposeVote(SessionMessage.VoteKind.DRAW)));
        }
        refreshButtons();
    }

    /** In multiplayer a reroll is put to a vote; otherwise it is requested directly. */
    private void requestReroll() {
        // In multiplayer the reroll becomes a REROLL vote proposal; playing alone, it goes
        // straight to the network.
        if (Session.isMultiplayer()) {
            Session.proposeVote(SessionMessage.VoteKind.REROLL);
        } else {
            Network.reroll();
        }
        // Re-syncs immediately so the reroll button can grey out as soon as a vote opens, without
        // waiting for the next frame.
        refreshButtons();
    }

    /** Forfeit the run and close the panel. */
    private void giveUp() {
        // The forfeit is sent before closing. The panel closes regardless, but the button is only
        // enabled while a run is active.
        Network.forfeit();
        onClose();
    }

    /**
     * Sync the action buttons' labels, styles and enabled state with the current run and session.
     */
    private void refreshButtons() {
        // Called at the end of each build and again every frame from drawScaled, so labels and
        // enabled states track run and session changes without a rebuild.
        boolean running = ClientState.isRunning();
        if (startButton != null) {
            startButton.setMessage(Component.translatable(running ? "cyrilix.button.stop" : "cyrilix.button.start"));
        }
        if (rerollButton != null) {
            // Reroll is enabled only mid-run, when ClientState allows it and no session vote is
            // already open.
            rerollButton.active = running && ClientState.canReroll() && Session.openVote() == null;
            // A negative count falls back to the bare reroll label, while zero or more shows the
            // count. This local left shadows the panel's left field only inside this block.
            int left = Session.rerollsLeft();
            rerollButton.setMessage(left < 0
                    ? Component.translatable("cyrilix.button.reroll")
                    : Component.translatable("cyrilix.button.reroll_left", left));
        }
        // Give up is clickable only while a run is active.
        giveUpButton.active = running;
        // While carrying on alone, give up becomes a plain leave button.
        boolean carryingOn = Session.isCarryingOn();
        // Label and style switch together, so the leave button drops the red DANGER look while
        // Session reports carrying on.
        giveUpButton.setMessage(Component.translatable(carryingOn
                ? "cyrilix.grace.leave" : "cyrilix.button.give_up"));
        giveUpButton.setStyle(carryingOn
                ? FlatButton.Style.SECONDARY : FlatButton.Style.DANGER);
    }

    // =====================================================================
    // Rendering
    // =====================================================================

    @Override
    protected void drawScaled(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Dim the world behind and lay the shared panel.
        Theme.fill(g, 0, 0, width, height, 0xC8080808);
        // The full-screen dimming fill is drawn first, so the panel and everything after it draw
        // on top.
        Theme.panel(g, left, top, panelWidth, panelHeight);

        // Refreshed before any widget draws, so this frame shows the current labels and enabled
        // states.
        refreshButtons();
        drawHeader(g);

        // Practice has no body, so after its card is drawn the compact branch below still adds the
        // widgets and the back button.
        if (plan.card()) {
            drawPracticeCard(g);
        }

        if (!plan.body()) {
            // No lobby body: just the widgets and a back button beside the card.
            drawWidgets(g, mouseX, mouseY, partialTick);
            // Hover uses the scaled mouse coordinates passed in here, the same space as the
            // 23-pixel hit box in mouseClicked.
            overBack = in(mouseX, mouseY, backX(), top, 23, 23);
            UiButtons.button(g, UiButtons.Kind.BACK, backX(), top, overBack, true, false);
            return;
        }

        // Left: the target card.
        drawTargetCard(g);

        // Right: the opponent's card if its tab is chosen, else standings or run history.
        if (showingOpponent && hasOpponentCard()) {
            // The opponent card gets the same tab-shortened box from cardTop and cardHeight that
            // standings and history use.
            OpponentCard.draw(g, font, rightColumnX(), cardTop(), rightColumnWidth(), cardHeight(),
                    opponentName());
        } else if (Session.isMultiplayer()) {
            drawStandings(g);
        } else {
            drawHistory(g, mouseX, mouseY);
        }

        // Widgets are drawn last so the buttons sit above the cards.
        drawWidgets(g, mouseX, mouseY, partialTick);
    }

    private void drawHeader(GuiGraphicsExtractor g) {
        // Compact cards and practice centre the mode's name at top + 14 with a divider at top +
        // 30. The lobby instead prints its title, a stats line at top + 28 and a divider at top +
        // 44.
        if (!plan.body()) {
            // Without the lobby body the header is just the mode's name.
            g.centeredText(font, Component.literal(RunMode.current().displayName()),
                    left + panelWidth / 2, top + 14, 0xFFF2F2F2);
            Theme.divider(g, left + MARGIN, top + 30, panelWidth - MARGIN * 2);
            return;
        }
        g.text(font, title, left + MARGIN, top + 14, 0xFFF2F2F2);

        // Rebuilt every frame from the history. For example, a history of win, win, win, loss
        // reads 3W 1L Streak 3.
        String stats = "%dW   %dL   Streak %d".formatted(countWins(), countLosses(), streak());
        g.text(font, Component.literal(stats), left + MARGIN, top + 28, 0xFF6E6E6E);

        Theme.divider(g, left + MARGIN, top + 44, panelWidth - MARGIN * 2);
    }

    /**
     * top + 54 leaves 10 pixels below the lobby divider at top + 44. The tab buttons sit here, and
     * the right card moves down when they are shown.
     */
    private int bodyTop() {
        // Leaves room above the cards for the standings | opponent tab row.
        return top + 54;
    }

    /**
     * Fixed body height: bodyTop + 194 = top + 248, ten pixels above the footer row at top + 258.
     */
    private int bodyHeight() {
        return 194;
    }

    /** The cards sit below the tab row, so they give up the tabs' height. */
    private int cardTop() {
        // With an opponent the right card starts 20 lower, at top + 74, clearing the 16-tall tab
        // row.
        return bodyTop() + (hasOpponentCard() ? CARD_TAB_GAP : 0);
    }

    /**
     * The matching loss of height, 194 - 20 = 174, keeps the card's bottom at top + 248 either
     * way.
     */
    private int cardHeight() {
        return bodyHeight() - (hasOpponentCard() ? CARD_TAB_GAP : 0);
    }

    // =====================================================================
    // Target card
    // =====================================================================

    private void drawTargetCard(GuiGraphicsExtractor g) {
        // The left card always spans the full body height, because the tab row sits only above the
        // right column.
        int x = left + MARGIN;
        int y = bodyTop();
        int h = bodyHeight();
        // Accent follows the run's tier while racing, else the configured difficulty.
        int accent = ClientState.isRunning() ? ClientState.difficulty().color()
                : ConfigManager.get().difficulty.color();

        Theme.panel(g, x, y, LEFT_CARD, h, 0xFF2B2D31);

        // Idle is decided by ClientState alone, not by the mode.
        if (!ClientState.isRunning()) {
            // No run: show the configured difficulty and its item pool.
            drawIdleCard(g, x, y, h);
            return;
        }

        // While ItemRoll is concealing, both the icon and the name are replaced by question marks.
        boolean concealing = ItemRoll.isConcealing();
        int scale = 4;
        // A 16-pixel item drawn at 4x is 64 pixels wide; centred in the 180-wide card, it starts
        // 58 pixels in.
        int iconSize = 16 * scale;
        int ix = x + (LEFT_CARD - iconSize) / 2;
        int iy = y + 18;
        if (concealing) {
            // Hide the rolling target behind a question mark.
            Theme.roundedRect(g, ix, iy, iconSize, iconSize, 0xFF111214);
            Theme.roundedOutline(g, ix, iy, iconSize, iconSize, 0xFF555659);
            Matrix3x2fStack pose = g.pose();
            pose.pushMatrix();
            // The pose is translated to the box centre before the 3x scale, so the -4 text offset
            // is scaled too and lifts the glyph by 12 pixels.
            pose.translate(ix + iconSize / 2f, iy + iconSize / 2f);
            pose.scale(3f, 3f);
            g.centeredText(font, Component.literal("?"), 0, -4, 0xFF6E6E6E);
            pose.popMatrix();
        } else {
            Matrix3x2fStack pose = g.pose();
            pose.pushMatrix();
            // Translate, then scale, so the item drawn at 0,0 lands at ix, iy at four times its
            // size. The pop restores the pose for later drawing.
            pose.translate(ix, iy);
            pose.scale(scale, scale);
            g.item(ClientState.target(), 0, 0);
            pose.popMatrix();
        }

        // The text column under the icon holds the name, then the tier chip 16 lower, then the
        // elapsed time 22 below that, with its caption beneath.
        int ty = iy + iconSize + 12;
        g.centeredText(font, concealing ? Component.literal("???") : ClientState.targetName(),
                x + LEFT_CARD / 2, ty, concealing ? 0xFF6E6E6E : 0xFFF2F2F2);
        ty += 16;

        // Tier as a coloured chip — reads above the gray list text.
        String tier = ClientState.difficulty().displayName();
        int chipW = font.width(tier) + 16;
        int chipX = x + (LEFT_CARD - chipW) / 2;
        // The chip is the tier text's width plus 16, centred in the card, and tinted with the
        // accent chosen above.
        Theme.badge(g, chipX, ty, chipW, 13, accent);
        g.centeredText(font, Component.literal(tier), x + LEFT_CARD / 2, ty + 3, accent);
        ty += 22;

        // Elapsed time in whole seconds, unlike the practice card, which shows hundredths.
        g.centeredText(font, Component.literal(Time.format(ClientState.elapsedSeconds())),
                x + LEFT_CARD / 2, ty, 0xFFF2F2F2);
        g.centeredText(font, Component.literal("elapsed"),
                x + LEFT_CARD / 2, ty + 12, 0xFF6E6E6E);
    }

    // =====================================================================
    // Practice card
    // =====================================================================

    /** Top of the practice card's stripe — below the shared header and its divider. */
    private int practiceTop() {
        // top + 38 sits just below the header divider at top + 30.
        return top + 38;
    }

    /**
     * The card sizes to what it holds: the header, the fixed target block, the best-time lines
     * actually shown, and the footer.
     */
    private int practiceHeight() {
        // These figures must mirror the advances in drawPracticeCard: 64 + 12 for the item, 18 for
        // the name, 18 + 9 for the chip, and 10 and 12 for the time, for 143 in all.
        int fixed = PRACTICE_ITEM_SCALE * 16 + 12   // item and breathing room
                + 18                                 // its centred name
                + 27                                 // tier chip
                + 10 + 12;                           // elapsed time and its caption
        int lines = 0;
        // These two tests match the ones in drawPracticeCard, so the height counts exactly the
        // best-time lines it draws.
        if (Practice.bestCentis() >= 0) lines++;        // practice best
        if (practiceRealBest() > 0) lines++;            // judged run
        if (lines > 0) fixed += 8 + lines * 12;         // divider breathing grows with it
        // Worked example: with no bests the card is 38 + 143 + 42 = 223 tall; with both bests the
        // middle becomes 143 + 8 + 24 = 175, giving 255.
        return 38 + fixed + 42;                          // header above, footer below
    }

    /**
     * The practice target, its tier, the elapsed time and any best times for it.
     */
    private void drawPracticeCard(GuiGraphicsExtractor g) {
        int cx = left + panelWidth / 2;
        int y = practiceTop();

        // The target itself, drawn large when there is one.
        ItemStack hero = ClientState.isRunning() ? ClientState.target() : practiceTargetStack();
        int iconSize = 16 * PRACTICE_ITEM_SCALE;
        if (!hero.isEmpty()) {
            Matrix3x2fStack pose = g.pose();
            pose.pushMatrix();
            pose.translate(cx - iconSize / 2f, y);
            pose.scale(PRACTICE_ITEM_SCALE, PRACTICE_ITEM_SCALE);
            g.item(hero, 0, 0);
            pose.popMatrix();
        }
        y += iconSize + 12;

        Target target = Practice.target();
        // Name and tier come from the practice target whenever one is chosen, even during a run,
        // and fall back to ClientState only when there is none.
        Component name = target != null ? target.displayName() : ClientState.targetName();
        g.centeredText(font, name, cx, y, 0xFFF2F2F2);
        y += 18;

        // ItemTiers.classify derives the tier from the target itself rather than from the
        // configured difficulty.
        Difficulty tier = target != null ? ItemTiers.classify(target) : ClientState.difficulty();
        String tierText = tier.displayName();
        int chipW = font.width(tierText) + 16;
        Theme.badge(g, cx - chipW / 2, y, chipW, 13, tier.color());
        g.centeredText(font, Component.literal(tierText), cx, y + 3, tier.color());
        y += 18 + 9;

        // Elapsed time, to the hundredth.
        g.centeredText(font, Component.literal(Time.formatPrecise(ClientState.elapsedCentis())),
                cx, y, 0xFFF2F2F2);
        y += 10;
        g.centeredText(font, Component.translatable("cyrilix.screen.elapsed"), cx, y, 0xFF6E6E6E);
        y += 12;

        // A practice best of 0 or more counts as present, but a judged best must be above 0,
        // because practiceRealBest returns 0 to mean none.
        int personal = Practice.bestCentis();
        int real = practiceRealBest();
        // The divider appears only when at least one best-time line follows it.
        if (personal >= 0 || real > 0) {
            Theme.divider(g, left + MARGIN, y, panelWidth - MARGIN * 2);
            y += 8;
        }
        if (personal >= 0) {
            g.centeredText(font, Component.translatable("cyrilix.practice.best",
                    Time.formatPrecise(personal)), cx, y, 0xFFAAAAAA);
            y += 12;
        }
        if (real > 0) {
            // A judged personal best is a real result — say so in the accent.
            g.centeredText(font, Component.translatable("cyrilix.practice.your_best",
                    Time.formatPrecise(real)), cx, y, 0xFFE8C34A);
        }
    }

    /** The practice target's display stack, or empty when none is chosen. */
    private ItemStack practiceTargetStack() {
        Target target = Practice.target();
        return target == null ? ItemStack.EMPTY : target.displayStack();
    }

    /** A judged personal best for the same item, or 0 if there is none. */
    private int practiceRealBest() {
        // With no practice target there is no rating key to look up.
        Target target = Practice.target();
        if (target == null) return 0;
        // The collection book is keyed by the target's ItemTiers.ratingKey; a missing entry and a
        // null best both read as 0.
        RankedApi.Found entry = CollectionBook.get(ItemTiers.ratingKey(target));
        return entry == null || entry.best == null ? 0 : entry.best.intValue();
    }

    private void drawIdleCard(GuiGraphicsExtractor g, int x, int y, int h) {
        ModConfig cfg = ConfigManager.get();
        int cx = x + LEFT_CARD / 2;
        // Centres the three-line block by starting 30 above mid-card; at the lobby's 194 height
        // the first line lands at y + 67.
        int ty = y + h / 2 - 30;
        g.centeredText(font, Component.translatable("cyrilix.screen.idle"),
                cx, ty, 0xFFAAAAAA);
        ty += 18;
        g.centeredText(font, Component.literal(cfg.difficulty.displayName()),
                cx, ty, cfg.difficulty.color());
        ty += 14;
        // The pool count uses the configured difficulty, the easier-items toggle and the dimension
        // pool, so it follows changes made in settings.
        int pool = ItemTiers.countFor(cfg.difficulty, cfg.includeEasierItems, cfg.dimensionPool);
        g.centeredText(font, Component.literal(pool + " items"), cx, ty, 0xFF6E6E6E);
    }

    private int rightColumnX() {
        return left + MARGIN + LEFT_CARD + GUTTER;
    }

    private int rightColumnWidth() {
        // Derived from panelWidth, so it gives 216 only at the lobby's 440 width.
        return panelWidth - MARGIN * 2 - LEFT_CARD - GUTTER;
    }

    // =====================================================================
    // Standings  (multiplayer lobby)
    // =====================================================================

    private void drawStandings(GuiGraphicsExtractor g) {
        int x = rightColumnX();
        int y = cardTop();
        int w = rightColumnWidth();
        int h = cardHeight();
        Theme.roundedRect(g, x, y, w, h, 0xFF111214);
        Theme.roundedOutline(g, x, y, w, h, 0xFF555659);
        g.text(font, Component.translatable("cyrilix.screen.standings"), x + 10, y + 8, 0xFFAAAAAA);

        // The roster starts 24 below the card top, under the standings heading at y + 8.
        int row = y + 24;
        // Clip the roster and the chat feed to the card.
        Clip.on(g, x + 1, y + 1, x + w - 1, y + h - 1);
        for (Racer r : Session.racers()) {
            // Stops listing racers once the next row would start within 12 pixels of the card's
            // bottom.
            if (row > y + h - 12) break;
            int color = switch (r.status) {
                case FINISHED -> 0xFF5FD35F;
                case OUT, DISCONNECTED -> 0xFF6E6E6E;
                case RACING -> 0xFFF2F2F2;
            };
            // The local player is marked by comparing with Session.localName, whereas opponentName
            // uses Session.isLocalName.
            String label = r.name.equals(Session.localName()) ? r.name + " (you)" : r.name;
            g.text(font, Component.literal(label), x + 10, row, color);
            // Finished racers show their time; every other racer shows their status text.
            String right = r.status == Racer.Status.FINISHED ? Time.format(r.seconds) : r.statusText();
            // Right-aligned by measured width, so it never runs off the card's right edge.
            g.text(font, Component.literal(right),
                    x + w - 10 - font.width(right), row, color);
            // Each racer takes 11 pixels, another 11 with a milestone, and 4 of spacing: 15 or 26
            // in total.
            row += 11;
            // The racer's most recent route step; only the latest step shows, not the trail.
            if (!r.milestones.isEmpty()) {
                String step = r.milestones.get(r.milestones.size() - 1);
                g.text(font, Component.literal("  " + step), x + 10, row, 0xFF6E6E6E);
                row += 11;
            }
            row += 4;
        }
        // Chat feed at the foot of the card, showing the latest lines that fit.
        List<String> feed = Session.feed();
        // The feed is skipped unless at least 24 pixels remain below the roster.
        if (!feed.isEmpty() && row < y + h - 24) {
            Theme.divider(g, x + 10, row, w - 20);
            row += 6;
            int first = Math.max(0, feed.size() - ((y + h - row) / 10));
            for (int i = first; i < feed.size() && row <= y + h - 10; i++, row += 10) {
                g.text(font, Component.literal(feed.get(i)), x + 10, row, 0xFF6E6E6E);
            }
        }
        Clip.off(g);
    }

    // =====================================================================
    // History  (single player)
    // =====================================================================

    private void drawHistory(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int x = rightColumnX();
        int y = cardTop();
        int w = rightColumnWidth();
        int h = cardHeight();
        Theme.roundedRect(g, x, y, w, h, 0xFF111214);
        Theme.roundedOutline(g, x, y, w, h, 0xFF555659);

        List<RunRecord> history = ClientState.history();
        // With no runs the card shows a centred message, and no clip is set.
        if (history.isEmpty()) {
            g.centeredText(font, Component.translatable("cyrilix.screen.no_history"),
                    x + w / 2, y + h / 2 - 4, 0xFF6E6E6E);
            return;
        }

        Clip.on(g, x + 1, y + 1, x + w - 1, y + h - 1);
        // Rows start 5 pixels into the card and move up by the scroll offset.
        int row = y + 5 - scrollOffset;
        for (RunRecord record : history) {
            // Rows wholly above or below the card are skipped; partly visible rows still draw, and
            // the clip cuts them.
            if (row + ROW_HEIGHT >= y && row <= y + h) {
                drawHistoryRow(g, record, x + 5, row, w - 10, mouseX, mouseY);
            }
            row += ROW_HEIGHT;
        }
        Clip.off(g);
    }

    private void drawHistoryRow(GuiGraphicsExtractor g, RunRecord record, int x, int y, int w,
                                int mouseX, int mouseY) {
        // Hover covers the row's 24 drawn pixels, leaving a 2-pixel gap before the next 26-pixel
        // row.
        boolean hover = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + ROW_HEIGHT - 2;
        if (hover) Theme.roundedRect(g, x, y, w, ROW_HEIGHT - 2, Theme.withAlpha(0xFFFFFFFF, 16));

        int accent = switch (record.outcome) {
            case WON -> 0xFF5FD35F;
            case LOST -> 0xFFE0523C;
            case DRAW -> 0xFF5AA9F0;
            case IN_PROGRESS -> 0xFFE8C34A;
        };
        // Every row gets a faint tint of its outcome colour, drawn over any hover highlight.
        Theme.roundedRect(g, x, y, w, ROW_HEIGHT - 2, Theme.withAlpha(accent, 20));

        // An unknown item id yields no target, so the row shows the raw id as its name and draws
        // no icon.
        Target target = ItemTiers.byId(record.itemId);
        ItemStack stack = target == null ? ItemStack.EMPTY : target.displayStack();
        if (!stack.isEmpty()) g.item(stack, x + 8, y + 4);

        // Right-aligned time, with the date right-aligned below it.
        String rightText = Time.format(record.seconds);
        int rightW = font.width(rightText);
        String itemName = target == null ? record.itemId : target.displayName().getString();
        // The name gets the row width minus 32 on the left, minus the time's width and 8 of
        // spacing. For example, a 200-wide row with a 40-wide time leaves 120 pixels.
        itemName = trim(itemName, w - 32 - rightW - 8);
        g.text(font, Component.literal(itemName), x + 30, y + 4, 0xFFF2F2F2);
        g.text(font, Component.literal(record.difficulty.displayName()),
                x + 30, y + 14, 0xFF6E6E6E);

        g.text(font, Component.literal(rightText), x + w - 8 - rightW, y + 4, accent);
        // Formats the record's timestamp as day and abbreviated month, in the default locale and
        // time zone.
        String date = new SimpleDateFormat("d MMM").format(new Date(record.date));
        g.text(font, Component.literal(date), x + w - 8 - font.width(date), y + 14, 0xFF6E6E6E);

        if (hover && !stack.isEmpty()) {
            // The mouse position is multiplied back by uiScale, undoing the division that scaled()
            // applies to reach the layout space.
            float k = uiScale();
            g.setTooltipForNextFrame(font, stack, Math.round(mouseX * k), Math.round(mouseY * k));
        }
    }

    private String trim(String text, int maxWidth) {
        // Text that already fits is returned unchanged.
        if (font.width(text) <= maxWidth) return text;
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Adds characters while the prefix plus the ellipsis still fits. If not even one
            // character fits, the result is just the ellipsis.
            if (font.width(out.toString() + c + "...") > maxWidth) break;
            out.append(c);
        }
        return out + "...";
    }

    // =====================================================================
    // Input — scroll the history; everything else bubbles to the widgets.
    // =====================================================================

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling applies only to the lobby. Every branch returns true, so the scroll event is
        // never passed on.
        if (plan != null && plan.body()) {
            // The standings board in multiplayer never scrolls.
            if (Session.isMultiplayer()) return true;
            // Example: 10 runs make 270 pixels of content; against a 194-tall card the offset is
            // clamped to 0..76, and each step of scrollY = 1 lowers it by 14, toward the top.
            int contentHeight = ClientState.history().size() * ROW_HEIGHT + 10;
            int maxScroll = Math.max(0, contentHeight - cardHeight());
            scrollOffset = (int) Math.max(0, Math.min(maxScroll, scrollOffset - scrollY * 14));
            return true;
        }
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The back button beside a card without the lobby body.
        if (plan != null && !plan.body()) {
            // Event coordinates are in screen pixels and are divided by uiScale to match the
            // scaled layout in which the back button was drawn.
            int mx = scaled(event.x()), my = scaled(event.y());
            if (in(mx, my, backX(), top, 23, 23)) {
                onClose();
                return true;
            }
        }
        // All other clicks, including the lobby's buttons, go to the widgets.
        return super.mouseClicked(event, doubleClick);
    }

    private int scaled(double screenPx) {
        // Rounds to the nearest scaled pixel before the half-open hit test.
        return (int) Math.round(screenPx / uiScale());
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the panel is open.
        return false;
    }

    private static boolean in(int mx, int my, int x, int y, int w, int h) {
        // Half-open box: the right and bottom edges are excluded, so x + w is just outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private Component label(String key) {
        return Component.translatable(key);
    }

    private int countWins() {
        // Counts wins across the whole history using RunRecord.isWin.
        return (int) ClientState.history().stream().filter(RunRecord::isWin).count();
    }

    private int countLosses() {
        // Only LOST outcomes count as losses; draws and runs in progress appear in neither total.
        return (int) ClientState.history().stream().filter(r -> r.outcome == RunRecord.Outcome.LOST).count();
    }

    private int streak() {
        // Counts wins from the start of the history list, skipping runs in progress and stopping
        // at the first finished run that is not a win. For win, in-progress, win, draw, win, the
        // streak is 2.
        int n = 0;
        for (RunRecord record : ClientState.history()) {
            if (record.isInProgress()) continue;
            if (record.isWin()) n++;
            else break;
        }
        return n;
    }
}
