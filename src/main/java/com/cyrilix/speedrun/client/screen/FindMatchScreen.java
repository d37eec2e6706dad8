/*
 * Runs the unranked lobby as a small state machine, BROWSING then SEARCHING then JOINING. Button
 * handlers move it forward, and so do Matchmaker.Listener events, which Lobby moves onto the
 * client thread with minecraft.execute. Every state change ends in rebuild(), which clears the
 * widgets and reruns init. init recomputes the layout, rebuilds both panes and any open option
 * rows, and opens the matchmaker whenever none is held. A drop schedules a redial with backoff
 * that tick() carries out. A found match closes the lobby and hands off to HostedConnect, and
 * drawScaled enforces the setup timeout. Two static fields pass a status message and a pending
 * re-queue on to the next instance.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.HostedConnect;
import com.cyrilix.speedrun.client.LoadingTakeover;
import com.cyrilix.speedrun.client.ui.Dropdown;
import com.cyrilix.speedrun.client.ui.FlatButton;
import com.cyrilix.speedrun.client.ui.PickerRow;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.client.ui.UiButtons;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.game.Time;
import com.cyrilix.speedrun.p2p.InviteCode;
import com.cyrilix.speedrun.p2p.Matchmaker;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.RankedApi;
import com.cyrilix.speedrun.session.Session;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * The lobby screen: unranked quick play with a difficulty picker, private
 * matches by invite code, and a back arrow. A signed-in player connects to the
 * matchmaker on arrival; otherwise one sign-in attempt is made per visit.
 */
public class FindMatchScreen extends CyrilixScreen {

    /**
     * init narrows the panel below this cap on small windows, so the back arrow's gutter always
     * fits.
     */
    private static final int MAX_WIDTH = 330;
    private static final int GAP = 10;

    // Pane geometry (relative to the panel's top).
    private static final int QUEUE_H = 118; // quick play pane
    /**
     * Together with QUEUE_H and GAP these give panelHeight: 118 + 10 + 62 + 26 = 216.
     */
    private static final int PRIVATE_H = 62;
    private static final int FOOT_H = 26; // room for the status line

    private static final int CARD_PAD = 10;
    /**
     * Shared by both panes, so the header divider sits at the same offset in each card.
     */
    private static final int RULE_Y = 19; // divider under every card header

    // Quick play interior (positions from the panel top).
    private static final int FIELD_Y = 34; // the difficulty field
    /**
     * The option rows begin at FIELD_Y + FIELD_H + 2 = 54 below the panel top, right under this
     * field.
     */
    private static final int FIELD_H = 18;
    private static final int FIELD_W = 120;
    /**
     * The quick play divider is drawn 8 above this, at 62.
     */
    private static final int PLAY_Y = 70; // the play button
    private static final int PLAY_H = 20;
    private static final int PLAY_W = 120;
    /**
     * The live dot is drawn 2 below this line's text top so that it centres beside the text.
     */
    private static final int COUNT_Y = 98; // the live-population line

    // Private session interior, relative to the private pane's top.
    private static final int ROW_Y = 30;
    private static final int ROW_H = 20;
    /**
     * JOIN_W and CREATE_W feed separatorX and codeWidth, so changing either reflows the code box.
     */
    private static final int JOIN_W = 46;
    private static final int CREATE_W = 62;

    /**
     * The open list's frame is Difficulty.values().length * OPTION_H + 2 tall.
     */
    private static final int OPTION_H = 20;

    /** The most a player waits for an opponent once a match is found - past this
     *  the match is presumed dead and the queue reopens instead of wedging. */
    private static final long SETUP_TIMEOUT_MS = 45_000L;

    /** The screen to return to when backing out. */
    private final Screen parent;

    /**
     * Only BROWSING lets the difficulty list open. JOINING starts in beginHostedMatch and returns
     * to BROWSING through matchFailed.
     */
    private enum Stage { BROWSING, SEARCHING, JOINING }

    /** A status blurb waiting for the next lobby to open. One read, then
     *  forgotten. */
    private static String carriedStatus = "";
    /**
     * Copied into statusColor by every constructor, even when carriedStatus is empty.
     */
    private static int carriedStatusColor = 0xFFAAAAAA;

    /**
     * Written by button handlers and by Lobby callbacks once those have hopped to the client
     * thread.
     */
    private volatile Stage stage = Stage.BROWSING;
    /**
     * Null until openLobby or matchFailed creates one. leaveQueue, onFailed, beginHostedMatch and
     * removed set it back to null, and init opens a lobby whenever it is null.
     */
    private Matchmaker matchmaker;
    /** When set (millis), a not-yet-opened lobby tries again. Paced in tick,
     *  never rendered: backing off only helps if it actually waits. */
    private long redialAt;
    /**
     * The last backoff step in millis. Zero makes the next drop start at 2 s, and onCounts resets
     * it to zero once a lobby reports.
     */
    private long redialWaitMs;
    /** The reason the current connection died. A successful reconnect clears
     *  the status line only if it still shows this reason and leaves any other
     *  (a refusal, a queue fact) alone. */
    private String dropReason;
    /**
     * Casual waiting counts keyed by Difficulty.id(), replaced whole on each onCounts. A missing
     * key reads as 0 in waitingOn.
     */
    private volatile Map<String, Integer> counts = new LinkedHashMap<>();
    /**
     * Set by the first onCounts and cleared by onFailed, matchFailed and leaveQueue. It gates the
     * Play button, the row notes and the status fallback.
     */
    private volatile boolean connected;
    private volatile String status = "";
    private volatile int statusColor = 0xFFAAAAAA;
    /**
     * The start of the elapsed search readout. It is reset on queue and again whenever the
     * server's line position falls back to 0.
     */
    private volatile long searchingSince;
    /** When the match was found - the start of the setup timeout. */
    private volatile long joiningSince;
    private volatile int linePosition; // the server's line spot (0 = not waiting in line)

    /**
     * Each new instance starts false, so one automatic sign-in happens per visit. Later rebuilds
     * after a failure do not retry.
     */
    private boolean signInTried;

    /** Whether this screen is currently shown: set by init, cleared by removed. */
    private boolean shown;

    // Quick play: the difficulty you'll enter the line for, remembered in the
    // config.
    private Difficulty band;

    // Whether the difficulty list is open over the lobby.
    private boolean expanded;

    // The private-session code box, and whatever's typed in it.
    private EditBox codeBox;
    /**
     * Survives rebuilds. Each buildPrivate makes a new EditBox seeded from this string, and the
     * responder writes every edit back into it.
     */
    private String typedCode = "";

    // Painted-button geometry from the last layout pass, for click hit-tests.
    private boolean overBack, overCode;
    /**
     * overBack and overCode are refreshed on every frame by drawScaled and read by mouseClicked.
     * The geometry fields are set by init and read by every build and draw method.
     */
    private int left, top, panelWidth, panelHeight, privateY;

    /** Whether the closed state was shown at the last build - rebuild when it
     *  changes. */
    private boolean closedShown;

    /**
     * Set to queue a new search as soon as the next lobby connects. Static for
     * the same reason as {@link #carriedStatus}: the next FindMatchScreen is a
     * fresh instance.
     */
    private static boolean searchAgainPending;

    public FindMatchScreen(Screen parent) {
        super(Component.translatable("cyrilix.screen.find_match"));
        this.parent = parent;
        // The band comes from the config, so the last choice persists across visits.
        band = ConfigManager.get().publicBand;
        // A reason the last screen left lands in the status line, harvested and
        // cleared so it speaks exactly once.
        status = carriedStatus;
        // Reading and clearing carriedStatus makes a carried message show in exactly one lobby.
        statusColor = carriedStatusColor;
        carriedStatus = "";
    }

    /** Leave a word for the next lobby that opens - see {@link #carriedStatus}. */
    public static void carryStatus(String message, int color) {
        // Null becomes "", so drawStatus's isEmpty check never sees a null status.
        carriedStatus = message == null ? "" : message;
        carriedStatusColor = color;
    }

    /** A fresh lobby that leads back to the title screen. */
    public static Screen returnDestination() {
        return new FindMatchScreen(new CyrilixTitleScreen());
    }

    @Override
    protected void init() {
        super.init();
        shown = true;

        // The back arrow owns the gutter right of the panel; the pane narrows to
        // leave it room.
        panelWidth = Math.min(MAX_WIDTH, width - 16 - 23 - GAP);
        panelHeight = QUEUE_H + GAP + PRIVATE_H + FOOT_H;
        left = (width - panelWidth) / 2;
        // Clamped at 0 so that a short window pins the panel to the top instead of pushing it off
        // screen.
        top = Math.max(0, (height - panelHeight) / 2);
        // The private pane sits QUEUE_H + GAP = 128 below the panel top.
        privateY = top + QUEUE_H + GAP;

        buildQueue();
        buildPrivate();

        // The option rows only exist while the list is open.
        if (expanded) buildOptions();

        // Open the line on arrival, signing in first if needed (once per visit).
        if (matchmaker == null) {
            // While a matchmaker is held this block does nothing, so repeated rebuilds never
            // reconnect.
            if (MojangAuth.isSignedIn()) openLobby();
            else if (!signInTried) ensureSignedIn();
        }
    }

    /**
     * The arrow sits GAP to the right of the panel, which is the room that panelWidth reserves.
     */
    private int backX() { return left + panelWidth + GAP; }

    /**
     * All state changes funnel through here. The whole of init reruns, including the connect
     * check.
     */
    private void rebuild() {
        clearWidgets();
        init();
    }

    private void buildQueue() {
        // The difficulty field: shows the band, click to open the list.
        Dropdown field = addRenderableWidget(new Dropdown(
                left + panelWidth - CARD_PAD - FIELD_W, top + FIELD_Y, FIELD_W, FIELD_H,
                Component.empty(), () -> Component.literal(band.displayName()),
                () -> band.color(), () -> expanded, this::toggleExpanded));
        // Locked outside BROWSING so the band can't change under a search or a setup.
        // toggleExpanded enforces the same rule.
        field.active = stage == Stage.BROWSING;

        // The play button; its label rides the state machine.
        boolean closed = stage == Stage.BROWSING && Matchmaker.casualClosed();
        // Stores the raw flag regardless of stage, so onCounts can rebuild when the flag flips.
        closedShown = Matchmaker.casualClosed();
        // Centred: at panelWidth 330 this is left + (330 - 120) / 2 = left + 105.
        int playX = left + (panelWidth - PLAY_W) / 2;
        int playY = top + PLAY_Y;
        String label = closed ? "cyrilix.find_match.closed" : switch (stage) {
            case BROWSING -> "cyrilix.button.play";
            case SEARCHING -> "cyrilix.button.cancel_search";
            case JOINING -> "cyrilix.button.cancel_setup"; // Until the connect lands.
        };
        FlatButton play = addRenderableWidget(new FlatButton(playX, playY, PLAY_W, PLAY_H,
                Component.translatable(label), this::toggleSearch,
                stage == Stage.BROWSING ? FlatButton.Style.PRIMARY : FlatButton.Style.DANGER));
        // Cancelling a setup needs no lobby; everything else waits on the
        // matchmaker connect.
        play.active = (stage == Stage.JOINING || connected) && !expanded && !closed;
    }

    private void buildPrivate() {
        int rowY = privateY + ROW_Y;
        int textLeft = left + CARD_PAD;
        int codeW = codeWidth();

        // At panelWidth 330, separatorX is left + 247, so Join starts at left + 190 and Create at
        // left + 258.
        int joinX = separatorX() - (GAP + 1) - JOIN_W;
        int createX = left + panelWidth - CARD_PAD - CREATE_W;

        // The text sits 7 in from each side of the frame painted in drawPrivateCard, hence the
        // width codeW - 14 and the unbordered box.
        codeBox = new EditBox(font, textLeft + 7, Theme.textTop(rowY, ROW_H),
                codeW - 14, 10, Component.translatable("cyrilix.find_match.code"));
        codeBox.setBordered(false);
        // Long entries are allowed, and InviteCode.normalize decides validity when Join runs.
        codeBox.setMaxLength(64);
        codeBox.setTextColor(0xFFF2F2F2);
        codeBox.setHint(Component.translatable("cyrilix.find_match.code_hint"));
        codeBox.setValue(typedCode);
        codeBox.setResponder(value -> typedCode = value);
        addRenderableWidget(codeBox);

        addRenderableWidget(new FlatButton(joinX, rowY, JOIN_W, ROW_H,
                Component.translatable("cyrilix.button.join"), this::joinPrivate,
                FlatButton.Style.SECONDARY));
        addRenderableWidget(new FlatButton(createX, rowY, CREATE_W, ROW_H,
                Component.translatable("cyrilix.button.create"), this::createPrivate,
                FlatButton.Style.SECONDARY));
    }

    private int separatorX() {
        return left + panelWidth - CARD_PAD - CREATE_W - GAP - 1;
    }

    private int codeWidth() {
        // At panelWidth 330 this is 247 - 11 - 46 - 6 - 10 = 174. The floor of 40 keeps the box
        // usable when the panel gets narrow.
        return Math.max(40, separatorX() - (GAP + 1) - JOIN_W - 6 - (left + CARD_PAD));
    }

    // The open options list: one PickerRow per difficulty.
    private void buildOptions() {
        int optX = left + CARD_PAD;
        int optW = panelWidth - CARD_PAD * 2;
        // Two below the field's bottom edge, one inside the frame drawn by drawOpenListFrame.
        int optY = top + FIELD_Y + FIELD_H + 2;

        sealUnderList();

        // Row i sits at optY + i * OPTION_H. The notes and the lit state are suppliers that follow
        // counts live, but the selected flag is fixed at build time, which is why choose rebuilds.
        for (int i = 0; i < Difficulty.values().length; i++) {
            Difficulty option = Difficulty.values()[i];
            addRenderableWidget(new PickerRow(optX, optY + i * OPTION_H, optW, OPTION_H,
                    Component.literal(option.displayName()),
                    () -> queueNote(option), () -> queueNoteColor(option),
                    () -> connected && waitingOn(option) > 0,
                    option.color(), option == band, () -> choose(option)));
        }

        // A click anywhere else closes the list, the selection unchanged.
        addRenderableWidget(new FlatButton(0, 0, width, height, Component.empty(),
                this::toggleExpanded, FlatButton.Style.INVISIBLE));
    }

    private void toggleExpanded() {
        // Blocks opening and closing during a search or setup, matching the inactive field.
        if (stage != Stage.BROWSING) return;
        expanded = !expanded;
        rebuild();
    }

    private void choose(Difficulty option) {
        band = option;
        expanded = false;
        // Saved at once, so the next lobby and the next session start from this band.
        ConfigManager.get().publicBand = option;
        ConfigManager.save();
        Cues.tick();
        rebuild(); // The field re-reads the band at render; the row states re-light.
    }

    private void joinPrivate() {
        // A null result means the entry is not a valid code. Otherwise the normalized form is the
        // one handed on.
        String code = InviteCode.normalize(typedCode);
        if (code == null) {
            status = "Invalid code. Codes look like CYRILIX-XXXXX-XXXXX";
            statusColor = 0xFFE0523C;
            Cues.deny();
            return;
        }
        Cues.confirm();
        // The lobby connection and any search are dropped before moving away, and this screen
        // becomes the session screen's parent.
        leaveQueue();
        minecraft.gui.setScreen(SessionScreen.joining(this, code));
    }

    private void createPrivate() {
        Cues.confirm();
        leaveQueue();
        minecraft.gui.setScreen(SessionScreen.creating(this));
    }

    /** Close the lobby connection and drop any search. */
    private void leaveQueue() {
        if (matchmaker != null) {
            matchmaker.close();
            matchmaker = null;
        }
        // Resets to BROWSING even mid-search, so a later return shows the Play button.
        stage = Stage.BROWSING;
        linePosition = 0;
        connected = false;
    }

    /** Sign in only if we're not already, then open the lobby. */
    private void ensureSignedIn() {
        // One try per lobby visit.
        signInTried = true;
        if (MojangAuth.isSignedIn()) {
            openLobby();
            return;
        }
        status = "Signing in...";
        statusColor = 0xFF6E6E6E;
        // Both callbacks hop to the client thread. On success openLobby runs while the screen is
        // still shown, and it ignores the call if a lobby already exists.
        MojangAuth.signIn(identity -> minecraft.execute(() -> {
                    if (shown) openLobby();
                }),
                reason -> minecraft.execute(() -> {
                    status = reason;
                    statusColor = 0xFFE0523C;
                    rebuild();
                }));
    }

    /** Open the connection to the matchmaker. */
    private void openLobby() {
        // Guards against a double connect when both init and the sign-in callback reach here.
        if (matchmaker != null) return;
        matchmaker = new Matchmaker(new Lobby());
        matchmaker.connect();
        rebuild();
    }

    /** The number of players waiting on a difficulty, as the row's note. */
    private Component queueNote(Difficulty option) {
        return Component.literal(String.valueOf(waitingOn(option)));
    }

    private int queueNoteColor(Difficulty option) {
        // Offline rows are always dimmed, whatever stale counts remain.
        if (!connected) return 0xFF6E6E6E;
        return waitingOn(option) > 0 ? option.color() : 0xFF6E6E6E;
    }

    private int waitingOn(Difficulty option) {
        Integer waiting = counts.get(option.id());
        return waiting == null ? 0 : waiting;
    }

    private int totalWaiting() {
        // Sums only keys that match a Difficulty id, so an unknown key in counts is not counted.
        int total = 0;
        for (Difficulty option : Difficulty.values()) {
            total += waitingOn(option);
        }
        return total;
    }

    /** The play button: cancel a setup, leave the line, or join it. */
    private void toggleSearch() {
        // Cancelling a setup quits the session and reconnects to the lobby through matchFailed, so
        // no matchmaker is needed here.
        if (stage == Stage.JOINING) {
            Session.quit();
            matchFailed("Match didn't start");
            return;
        }
        // Without a lobby there is nothing to queue or unqueue. The button is inactive then
        // anyway, except during JOINING.
        if (matchmaker == null) return;
        if (stage == Stage.SEARCHING) {
            matchmaker.unqueue();
            stage = Stage.BROWSING;
            linePosition = 0;
            status = "";
            Cues.queueLeft();
            rebuild();
            return;
        }
        matchmaker.queue(band);
        stage = Stage.SEARCHING;
        // Starts the elapsed clock that drawStatus shows while the line position is 0.
        searchingSince = System.currentTimeMillis();
        linePosition = 0;
        status = "";
        Cues.queueJoined();
        rebuild();
    }

    /** The matchmaker's events, handed to the client thread. */
    private final class Lobby implements Matchmaker.Listener {
        @Override
        public void onCounts(Map<String, Integer> casual, Map<String, Integer> ranked) {
            minecraft.execute(() -> {
                // True on the first report since connected was last cleared, that is, right after
                // a connect or reconnect.
                boolean first = !connected;
                // The casual half only: this pane shows the unranked population.
                counts = casual;
                connected = true;
                redialWaitMs = 0;
                // A reconnect clears the line the drop left - but only that line:
                // anything a later event wrote over it still stands.
                if (first && dropReason != null && dropReason.equals(status)) status = "";
                dropReason = null;
                // A pending "search again" queues as soon as the lobby is up.
                if (first && searchAgainPending && stage == Stage.BROWSING
                        && !Matchmaker.casualClosed()) {
                    searchAgainPending = false;
                    toggleSearch();
                } else if (first || closedShown != Matchmaker.casualClosed()) {
                    rebuild();
                }
            });
        }

        @Override
        public void onHostedMatched(Difficulty matchedBand, RankedApi.HostedTicket ticket) {
            // The cue plays on the callback's thread right away. The state change waits for the
            // client thread.
            Cues.queuePop();
            minecraft.execute(() -> {
                // A match for a search that was cancelled or left is ignored.
                if (stage != Stage.SEARCHING || matchmaker == null) return;
                beginHostedMatch(matchedBand, ticket);
            });
        }

        @Override
        public void onLine(int position) {
            minecraft.execute(() -> {
                // Stale line updates that arrive after a cancel or a match are dropped.
                if (stage != Stage.SEARCHING) return;
                int was = linePosition;
                linePosition = position;
                // A move from 0 to a position means entering the line, and a move from a position
                // back to 0 means leaving it.
                if (was == 0 && position > 0) Cues.queueWaiting();
                else if (was > 0 && position == 0) {
                    Cues.queueLeft();
                    searchingSince = System.currentTimeMillis(); // The search clock restarts.
                }
            });
        }

        @Override
        public void onRefused(String reason) {
            minecraft.execute(() -> {
                // The matchmaker is kept, so the player can queue again without reconnecting.
                stage = Stage.BROWSING;
                status = reason;
                statusColor = 0xFFE0523C;
                rebuild();
            });
        }

        @Override
        public void onFailed(String reason) {
            minecraft.execute(() -> {
                // Ignored while JOINING, because beginHostedMatch has already closed and released
                // the lobby.
                if (stage == Stage.JOINING) return;
                matchmaker = null;
                connected = false;
                stage = Stage.BROWSING;
                status = reason;
                statusColor = 0xFFE0523C;
                // Remembered so onCounts can tell whether the status line still shows this drop.
                dropReason = reason;
                scheduleRedial();
                rebuild(); // The play button greys out under the drop.
            });
        }
    }

    /**
     * Dial again with capped backoff (2s, then doubling up to a minute) so a
     * flapping server never gets hammered. Paced in tick, so it only runs while
     * this screen is live.
     */
    private void scheduleRedial() {
        // Successive drops wait 2 s, 4 s, 8 s, 16 s, 32 s, then 60 s (64 s capped), and 60 s after
        // that. The step resets only when a lobby reports counts.
        redialWaitMs = redialWaitMs == 0 ? 2_000 : Math.min(60_000, redialWaitMs * 2);
        redialAt = System.currentTimeMillis() + redialWaitMs;
    }

    private void redialIfDue() {
        if (redialAt == 0 || System.currentTimeMillis() < redialAt) return;
        // Nothing to redial once a lobby is open again or the screen has moved on.
        if (matchmaker != null || stage != Stage.BROWSING) {
            redialAt = 0;
            return;
        }
        // redialAt is left set, so the check repeats every tick until sign-in succeeds.
        if (!MojangAuth.isSignedIn()) return; // Stays due until signed in.
        redialAt = 0;
        openLobby();
    }

    @Override
    public void tick() {
        super.tick();
        redialIfDue();
    }

    // ----- The match-found handoff -----

    /**
     * Match found: stop searching, close the lobby connection, show it, and
     * hand off to the hosted connect.
     */
    private void beginHostedMatch(Difficulty matchedBand, RankedApi.HostedTicket ticket) {
        stage = Stage.JOINING;
        // The timeout counts from this moment, not from when the search began.
        joiningSince = System.currentTimeMillis(); // Starts the setup timeout.
        linePosition = 0;
        expanded = false;
        band = matchedBand;
        status = "Match found!";
        statusColor = 0xFF5FD35F;
        // Must run while matchmaker is still set. init opens a lobby whenever matchmaker is null,
        // so rebuilding after the close would reconnect.
        rebuild(); // Swap the play button to cancel.
        if (matchmaker != null) {
            matchmaker.close();
            matchmaker = null;
        }
        CyrilixSpeedrun.LOGGER.info("Unranked {} match on {}:{}",
                matchedBand.id(), ticket.host, ticket.port);
        HostedConnect.joinMatch(minecraft, this, matchedBand, ticket, false);
    }

    /** Queue a new search as soon as the next lobby connects. */
    public static void searchAgain() {
        // Static so the flag reaches the next instance. onCounts consumes it on that lobby's first
        // report.
        searchAgainPending = true;
    }

    /** Fail a match we're {@link Stage#JOINING}: tear down the loading takeover
     *  and the session, show {@code reason} and reconnect to the lobby. */
    private void matchFailed(String reason) {
        // Tears down the loading view and the session before the lobby state is reset.
        LoadingTakeover.abort();
        Session.stop();

        stage = Stage.BROWSING;
        linePosition = 0;
        status = reason;
        statusColor = 0xFFE0523C;
        // Keeps the Play button greyed until the new lobby's first onCounts, which also handles
        // any searchAgainPending.
        connected = false;
        // Connects directly, skipping openLobby's null guard and any sign-in check.
        matchmaker = new Matchmaker(new Lobby());
        matchmaker.connect();

        rebuild();
    }

    @Override
    protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Theme.fill(graphics, 0, 0, width, height, 0xC8080808);

        // Give up on a match whose opponent never arrived.
        if (stage == Stage.JOINING && System.currentTimeMillis() - joiningSince > SETUP_TIMEOUT_MS) {
            Session.quit();
            matchFailed("Your opponent didn't show up");
        }

        drawQueueCard(graphics);
        drawPrivateCard(graphics);

        drawStatus(graphics);

        // The hover tests are redone every frame so mouseClicked acts on the latest pointer
        // position.
        overCode = in(mouseX, mouseY, left + CARD_PAD, privateY + ROW_Y, codeWidth(), ROW_H);
        overBack = in(mouseX, mouseY, backX(), top, 23, 23);
        UiButtons.button(graphics, UiButtons.Kind.BACK, backX(), top, overBack, true, false);

        // The frame is painted before the widgets, so the option rows land on top of it.
        if (expanded) drawOpenListFrame(graphics);

        drawWidgets(graphics, mouseX, mouseY, partialTick);
    }

    /** One pane: a bold header above a divider. */
    private void card(GuiGraphicsExtractor graphics, int top, int height, Component title) {
        Theme.roundedBox(graphics, left, top, panelWidth, height, 4, 0xFF1E1F22);
        Theme.roundedBoxOutline(graphics, left, top, panelWidth, height, 4, 0xFF555659);
        graphics.text(font, title.copy().withStyle(ChatFormatting.BOLD),
                left + CARD_PAD, top + 7, 0xFFF2F2F2);
        Theme.fill(graphics, left + CARD_PAD, top + RULE_Y,
                left + panelWidth - CARD_PAD, top + RULE_Y + 1, 0xFF555659);
    }

    /** The Quick play pane: the band field, the play button, and one line of
     *  occupancy. */
    private void drawQueueCard(GuiGraphicsExtractor graphics) {
        card(graphics, top, QUEUE_H, Component.translatable("cyrilix.find_match.unranked"));

        // The field's label, to its left.
        graphics.text(font, Component.translatable("cyrilix.find_match.difficulty"),
                left + CARD_PAD, top + FIELD_Y + 5, 0xFFAAAAAA);

        Theme.divider(graphics, left + CARD_PAD, top + PLAY_Y - 8, panelWidth - CARD_PAD * 2);

        int total = totalWaiting();
        boolean anybody = connected && total > 0;
        // Exactly one waiting player selects the singular key; zero and every other count use the
        // plural one.
        Component line = !connected ? Component.translatable("cyrilix.random_match.offline")
                : Component.translatable(total == 1 ? "cyrilix.random_match.total_one"
                        : "cyrilix.random_match.total", total);
        // Green only while there's actually another player to meet.
        int color = !connected ? 0xFF6E6E6E : anybody ? 0xFF5FD35F : 0xFFAAAAAA;
        Theme.liveDot(graphics, left + CARD_PAD, top + COUNT_Y + 2, color, anybody);
        graphics.text(font, line, left + CARD_PAD + 9, top + COUNT_Y, color);
    }

    /** The Private match pane: create hosts a fresh match, join redeems a code. */
    private void drawPrivateCard(GuiGraphicsExtractor graphics) {
        card(graphics, privateY, PRIVATE_H, Component.translatable("cyrilix.find_match.private"));

        // The capacity note, right-aligned in the header.
        Component rule = Component.translatable("cyrilix.find_match.capacity");
        // Right-aligned by subtracting the rendered text width from the inner right edge.
        graphics.text(font, rule, left + panelWidth - CARD_PAD - font.width(rule),
                privateY + 7, 0xFF6E6E6E);

        // The code box: painted, with a lit border while it has the keyboard.
        int rowY = privateY + ROW_Y;
        int textLeft = left + CARD_PAD;
        int codeW = codeWidth();
        Theme.roundedBox(graphics, textLeft, rowY, codeW, ROW_H, 4, 0xFF111214);
        // The frame outline lights up whenever the EditBox holds focus, since the box itself draws
        // no border.
        Theme.roundedBoxOutline(graphics, textLeft, rowY, codeW, ROW_H, 4,
                codeBox != null && codeBox.isFocused() ? 0xFF77777A : 0xFF555659);

        // The hairline dividing field and buttons.
        Theme.fill(graphics, separatorX(), rowY + 1, separatorX() + 1, rowY + ROW_H - 1, 0xFF555659);
    }

    /** The status line: position or elapsed time while searching, otherwise the
     *  transient message or connection state. */
    private void drawStatus(GuiGraphicsExtractor graphics) {
        // At privateY + 70, inside the FOOT_H strip under the private pane.
        int lineY = privateY + PRIVATE_H + 8;
        Component line;
        int color = statusColor;
        // Precedence: line position while searching, then elapsed time, then any status message,
        // then nothing when connected, then "connecting".
        if (stage == Stage.SEARCHING && linePosition > 0) {
            line = Component.translatable("cyrilix.random_match.in_line", linePosition);
            color = band.color();
        } else if (stage == Stage.SEARCHING) {
            // Whole seconds since searchingSince; for example, 75,400 ms becomes 75, which is
            // passed to Time.format.
            int seconds = (int) ((System.currentTimeMillis() - searchingSince) / 1000);
            line = Component.translatable("cyrilix.random_match.searching", band.displayName(),
                    Time.format(seconds));
            color = band.color();
        } else if (!status.isEmpty()) {
            line = Component.literal(status);
        } else if (connected) {
            return;
        } else {
            line = Component.translatable("cyrilix.random_match.connecting");
            color = 0xFF6E6E6E;
        }
        graphics.textWithWordWrap(font, line, left + CARD_PAD, lineY,
                panelWidth - CARD_PAD * 2, color);
    }

    /** The dropdown's painted frame, flush with the field it opened from. */
    private void drawOpenListFrame(GuiGraphicsExtractor graphics) {
        // The frame reaches one pixel past the rows on each side and on top, which is why width
        // and height each add 2.
        int panelX = left + CARD_PAD - 1;
        int panelY = top + FIELD_Y + FIELD_H + 1;
        int panelW = panelWidth - CARD_PAD * 2 + 2;
        int panelH = Difficulty.values().length * OPTION_H + 2;
        // A short shadow under the frame so it reads as a floating layer.
        Theme.fill(graphics, panelX + 2, panelY + panelH, panelX + panelW - 2, panelY + panelH + 3, 0x66000000);
        Theme.fill(graphics, panelX, panelY, panelX + panelW, panelY + panelH,
                Theme.withAlpha(0xFF1E1F22, 0xFF));
        Theme.roundedOutline(graphics, panelX, panelY, panelW, panelH, 0xFF77777A);
    }

    private static boolean in(int mouseX, int mouseY, int bx, int by, int bw, int bh) {
        // Half-open bounds: a point at bx + bw or by + bh counts as outside.
        return mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // While the list is open the back arrow is ignored, and the close catcher handles the
        // click instead.
        if (overBack && !expanded) { onClose(); return true; }
        // A click anywhere in the box's frame takes the keyboard.
        if (overCode && !expanded && codeBox != null) setFocused(codeBox);
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter or keypad Enter counts as submit. With the code box focused it takes the same path as
        // the Join button.
        boolean enter = event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER;
        if (enter && codeBox != null && codeBox.isFocused()) {
            joinPrivate();
            return true;
        }
        return super.keyPressed(event);
    }

    /** Leave the queue when backing out. */
    @Override
    public void onClose() {
        // Drops the lobby and any search, and saves the config before returning to the parent
        // screen.
        leaveQueue();
        ConfigManager.save();
        minecraft.gui.setScreen(parent);
    }

    /** Close the lobby matchmaker connection when leaving this screen, except
     *  while {@link Stage#JOINING}. */
    @Override
    public void removed() {
        super.removed();
        shown = false;
        // During JOINING the connection is left alone here, since the match handoff owns the
        // screen's transitions.
        if (stage != Stage.JOINING && matchmaker != null) {
            matchmaker.close();
            matchmaker = null;
        }
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /** Whether a search is in progress. */
    public boolean searching() {
        return stage == Stage.SEARCHING;
    }
}
