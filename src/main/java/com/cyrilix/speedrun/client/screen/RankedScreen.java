/*
 * Runs the ranked menu: a versus card that queues through a lobby `Matchmaker`, and a solo card
 * that asks `RankedApi` for a hosted solo match and may wait in `HostedQueue`. Sign-in happens
 * once per instance through `MojangAuth`, and only then is the lobby opened. Network callbacks hop
 * onto the client thread with `minecraft.execute` before touching state. Every state change ends
 * in `rebuild()`, which throws away all widgets and recreates them from the current fields. Static
 * fields let other code hand a status message or an automatic restart to the next instance, which
 * consumes them once.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.HostedConnect;
import com.cyrilix.speedrun.client.HostedLoading;
import com.cyrilix.speedrun.client.HostedRejoin;
import com.cyrilix.speedrun.client.LoadingTakeover;
import com.cyrilix.speedrun.client.ui.Dropdown;
import com.cyrilix.speedrun.client.ui.FlatButton;
import com.cyrilix.speedrun.client.ui.PickerRow;
import com.cyrilix.speedrun.client.ui.Pulse;
import com.cyrilix.speedrun.client.ui.RankBackdrop;
import com.cyrilix.speedrun.client.ui.RankBanner;
import com.cyrilix.speedrun.client.ui.Ranks;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.client.ui.UiButtons;
import com.cyrilix.speedrun.client.ui.VanillaIcon;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.config.ModConfig;
import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.game.Time;
import com.cyrilix.speedrun.p2p.HostedQueue;
import com.cyrilix.speedrun.p2p.Matchmaker;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.RankedApi;
import com.cyrilix.speedrun.session.Session;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * `stage` drives the versus card (browse, search, join) and `open` says which difficulty list, if
 * any, is unfolded. Button labels, enabled flags and click targets are all derived from these two
 * fields on each rebuild.
 */
public class RankedScreen extends CyrilixScreen {

    /**
     * Picks a card for `cardX` and tags carried status and queue-again requests with the card they
     * belong to.
     */
    public enum Mode { VERSUS, SOLO }

    /**
     * `panelHeight` becomes 112 (banner) + 8 + 164 + 52 = 336 pixels.
     */
    private static final int MAX_WIDTH = 440;
    private static final int GAP = 8;
    private static final int CARD_H = 164;
    private static final int FOOT_H = 52;

    /**
     * `ICON_CY` is the icon centre below the card top. The 58-pixel tile therefore spans from
     * `cardsY+25` to `cardsY+83`.
     */
    private static final int CARD_PAD = 10;
    private static final int ICON_CY = 54;
    private static final int ICON_TILE = 58;

    /**
     * Offsets are relative to `cardsY`. The dropdown sits right-aligned inside the card padding.
     */
    private static final int FIELD_Y = 86;
    private static final int FIELD_H = 20;
    private static final int FIELD_W = 130;

    /**
     * The seed row's hit area starts 2 pixels above `SEED_Y` and is 16 high.
     */
    private static final int SEED_Y = 112;
    private static final int CHECK = 12;

    /**
     * The play button spans `cardsY+136` to `cardsY+156`, inside the 164-pixel card.
     */
    private static final int PLAY_Y = 136;
    private static final int PLAY_H = 20;
    private static final int PLAY_W = 120;

    /**
     * Height of each row in the unfolded difficulty list.
     */
    private static final int OPTION_H = 20;

    /**
     * Checked on every frame in `drawScaled`. After 45 s in `JOINING`, the session is quit and the
     * match is reported as failed.
     */
    private static final long SETUP_TIMEOUT_MS = 45_000L;

    private final Screen parent;

    /**
     * Written from client-thread callbacks but read by widget suppliers and drawing, so they are
     * volatile. `signingIn` controls the banner text while no profile is known.
     */
    private volatile MojangAuth.Profile profile;
    private volatile String problem;
    private volatile boolean signingIn = true;
    /**
     * Set before sign-in starts, so the repeated `init` calls from `rebuild` do not start it
     * again. The retry button clears it.
     */
    private boolean signInTried;
    /** Whether this screen is shown: set by init, cleared by removed. */
    private boolean shown;

    /**
     * Cache of the rank backdrop, keyed by the rank text it was picked for.
     */
    private RankBackdrop.Choice background;
    private String backgroundFor;

    /**
     * Null while no lobby connection exists. `openLobby` refuses to create a second one.
     */
    private Matchmaker matchmaker;

    /**
     * `redialAt` of 0 means no reconnect is scheduled. `redialWaitMs` of 0 means the next backoff
     * starts fresh. `dropReason` holds the failure text so it can be cleared once the lobby
     * answers again.
     */
    private long redialAt;
    private long redialWaitMs;
    private String dropReason;

    private enum Stage { BROWSING, SEARCHING, JOINING }

    private enum Open { NONE, VERSUS_BAND, SOLO_BAND }

    /**
     * Shared across instances: the constructor copies a non-empty carried status into the matching
     * card and then empties it.
     */
    private static String carriedStatus = "";
    private static int carriedStatusColor = 0xFFAAAAAA;
    private static Mode carriedMode = Mode.VERSUS;

    /**
     * The static request is moved into the per-instance `autoStart` and cleared, so only the next
     * screen built acts on it. Solo starts in `init`; versus waits for the first lobby counts.
     */
    private static Mode queueAgainPending;
    private Mode autoStart;

    private volatile Stage stage = Stage.BROWSING;

    /**
     * Waiting counts per difficulty id from the lobby, replaced as a whole on each update.
     */
    private volatile Map<String, Integer> counts = new LinkedHashMap<>();
    private volatile boolean connected;
    private volatile long searchingSince;
    private volatile long joiningSince;
    private volatile String versusStatus = "";
    private volatile int versusStatusColor = 0xFFAAAAAA;
    /**
     * 0 means not in a line. A positive value replaces the searching timer in the status text.
     */
    private volatile int linePosition;
    private Difficulty band;

    private volatile boolean starting;
    private volatile String soloStatus = "";
    private volatile int soloStatusColor = 0xFFAAAAAA;
    private Difficulty soloBand;
    private boolean setSeed;

    private Open open = Open.NONE;
    /**
     * Computed while drawing and read by `mouseClicked`, since the back button is drawn rather
     * than added as a widget.
     */
    private boolean overBack;
    private boolean overCheck;

    /**
     * Layout values computed in `init`, so every rebuild follows the current window size.
     */
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private int cardW;
    private int cardsY;

    /**
     * Whether `HostedQueue` was waiting when the solo widgets were last built. `tick` rebuilds
     * once the real state differs from this snapshot.
     */
    private boolean shownWaiting;

    /**
     * Starts with the saved difficulty choices and any already known identity. With no identity,
     * the banner shows "Signing in..." until `signIn` finishes.
     */
    public RankedScreen(Screen parent) {
        super(Component.translatable("cyrilix.screen.ranked"));
        this.parent = parent;
        ModConfig config = ConfigManager.get();
        this.band = config.rankedBand;
        this.soloBand = config.rankedSoloBand;
        this.setSeed = config.rankedSoloSetSeed;
        MojangAuth.Identity known = MojangAuth.identity();
        this.profile = known == null ? null : known.profile;
        this.signingIn = known == null;
        if (!carriedStatus.isEmpty()) {
            if (carriedMode == Mode.SOLO) {
                soloStatus = carriedStatus;
                soloStatusColor = carriedStatusColor;
            } else {
                versusStatus = carriedStatus;
                versusStatusColor = carriedStatusColor;
            }
            carriedStatus = "";
        }
        autoStart = queueAgainPending;
        queueAgainPending = null;
    }

    /**
     * A null message is stored as empty, which the constructor treats as nothing carried.
     */
    public static void carryStatus(Mode mode, String message, int color) {
        carriedStatus = message == null ? "" : message;
        carriedStatusColor = color;
        carriedMode = mode;
    }

    public static void queueAgain(Mode mode) {
        queueAgainPending = mode;
    }

    /**
     * Builds a fresh ranked screen whose back button leads to a new title screen.
     */
    public static Screen returnDestination() {
        return new RankedScreen(new CyrilixTitleScreen());
    }

    /**
     * Runs on first show and again on every rebuild. Example: a width of 400 gives `panelWidth =
     * min(440, 400-82) = 318` and `cardW = (318-8)/2 = 155`. The 82 leaves room for margins plus
     * the 23-pixel back button and its gap on both sides of the centred panel. `autoStart` is
     * cleared before the solo start, because that start rebuilds and would otherwise run again.
     */
    @Override
    protected void init() {
        super.init();
        shown = true;
        panelWidth = Math.min(MAX_WIDTH, width - 16 - 2 * (23 + 10));
        panelHeight = 112 + GAP + CARD_H + FOOT_H;
        cardW = (panelWidth - GAP) / 2;
        left = (width - panelWidth) / 2;
        top = Math.max(0, (height - panelHeight) / 2);
        cardsY = top + 112 + GAP;
        buildControls();
        if (!signInTried) signIn();
        if (autoStart == Mode.SOLO) {
            autoStart = null;
            startSoloNow();
        }
    }

    /**
     * Versus takes the left card and solo takes the right, separated by `GAP`.
     */
    private int cardX(Mode mode) {
        return mode == Mode.VERSUS ? left : left + cardW + GAP;
    }

    /**
     * The back button sits 10 pixels to the right of the panel, level with its top.
     */
    private int backX() {
        return left + panelWidth + 10;
    }

    /**
     * Recreates every widget from the current state. This is how state changes reach enabled flags
     * and labels.
     */
    private void rebuild() {
        clearWidgets();
        init();
    }

    /**
     * The config request's callbacks do nothing here. The seed and item lines later read
     * `RankedApi.cachedConfig()`. If already signed in, the profile is refreshed in the background
     * and the lobby opens at once. Otherwise, success opens the lobby and failure stores the
     * reason, which also brings up the retry button.
     */
    private void signIn() {
        signInTried = true;
        RankedApi.loadConfig(config -> {}, reason -> {});
        if (MojangAuth.isSignedIn()) {
            signingIn = false;
            RankedApi.loadProfile(
                loaded -> minecraft.execute(() -> profile = loaded),
                reason -> minecraft.execute(() -> problem = reason));
            openLobby();
            return;
        }
        signingIn = true;
        MojangAuth.signIn(identity -> minecraft.execute(() -> {
            signingIn = false;
            problem = null;
            profile = identity.profile;
            // A screen left meanwhile signs in again, and so opens the lobby, when it is shown again.
            if (shown) openLobby(); else signInTried = false;
        }), reason -> minecraft.execute(() -> {
            signingIn = false;
            problem = reason;
            profile = null;
            rebuild();
        }));
    }

    /**
     * `connected` stays false until the first counts arrive through `Lobby.onCounts`.
     */
    private void openLobby() {
        if (matchmaker != null) return;
        matchmaker = new Matchmaker(new Lobby());
        matchmaker.connect();
        rebuild();
    }

    /**
     * A `bannedUntil` of 0 or less means the ban has no end. Otherwise it holds until that time
     * passes. For example, `bannedUntil = now - 1` is no longer banned.
     */
    private boolean banned() {
        MojangAuth.Profile current = profile;
        return current != null && current.banned
            && (current.bannedUntil <= 0 || current.bannedUntil > System.currentTimeMillis());
    }

    /**
     * The list widgets are added after both cards. Within `buildOptions` the rows come before the
     * full-screen catcher, so clicks inside the list reach a row and clicks elsewhere close it.
     */
    private void buildControls() {
        buildVersus();
        buildSolo();

        // The retry button clears `signInTried` and `problem`, so the `init` inside `rebuild`
        // calls `signIn` again.
        if (problem != null && !MojangAuth.isSignedIn()) {
            addRenderableWidget(new FlatButton(
                left + panelWidth - 10 - 92, top + 76, 92, 20,
                Component.translatable("cyrilix.ranked.retry_sign_in"),
                () -> { MojangAuth.retryNow(); signInTried = false; problem = null; rebuild(); },
                FlatButton.Style.SECONDARY));
        }

        if (open != Open.NONE) buildOptions();
    }

    /**
     * The difficulty can only change while browsing. The play button doubles as cancel while
     * searching or joining. Cancel during setup stays enabled even when disconnected, because the
     * lobby is already closed in that stage.
     */
    private void buildVersus() {
        int x = cardX(Mode.VERSUS);

        Dropdown picker = addRenderableWidget(new Dropdown(
            x + cardW - CARD_PAD - FIELD_W, cardsY + FIELD_Y, FIELD_W, FIELD_H, Component.empty(),
            () -> Component.literal(band.displayName()), () -> band.color(),
            () -> open == Open.VERSUS_BAND, () -> toggle(Open.VERSUS_BAND)));
        picker.active = stage == Stage.BROWSING;

        int px = x + (cardW - PLAY_W) / 2;
        int py = cardsY + PLAY_Y;
        // The label key follows `stage`, and the style turns to danger whenever the click would
        // cancel.
        String action = switch (stage) {
            case BROWSING -> "cyrilix.button.play";
            case SEARCHING -> "cyrilix.button.cancel_search";
            case JOINING -> "cyrilix.button.cancel_setup";
        };
        FlatButton play = addRenderableWidget(new FlatButton(
            px, py, PLAY_W, PLAY_H, Component.translatable(action),
            this::toggleSearch,
            stage == Stage.BROWSING ? FlatButton.Style.PRIMARY : FlatButton.Style.DANGER));
        play.active = (stage == Stage.JOINING || connected) && open == Open.NONE && !banned();
    }

    /**
     * The difficulty and seed are locked while a start is pending or while waiting in the hosted
     * line.
     */
    private void buildSolo() {
        int x = cardX(Mode.SOLO);

        Dropdown picker = addRenderableWidget(new Dropdown(
            x + cardW - CARD_PAD - FIELD_W, cardsY + FIELD_Y, FIELD_W, FIELD_H, Component.empty(),
            () -> Component.literal(soloBand.displayName()), () -> soloBand.color(),
            () -> open == Open.SOLO_BAND, () -> toggle(Open.SOLO_BAND)));
        picker.active = !starting && !HostedQueue.waiting();

        // Invisible hit area covering the monthly seed row.
        addRenderableWidget(new FlatButton(
            x + CARD_PAD, cardsY + SEED_Y - 2, cardW - 2 * CARD_PAD, 16,
            Component.empty(), this::toggleSeed, FlatButton.Style.INVISIBLE));

        boolean waiting = HostedQueue.waiting();
        // Records which label was built, so `tick` can tell when the line state changes underneath
        // it.
        shownWaiting = waiting;
        FlatButton play = addRenderableWidget(new FlatButton(
            x + (cardW - PLAY_W) / 2, cardsY + PLAY_Y, PLAY_W, PLAY_H,
            Component.translatable(waiting ? "cyrilix.button.cancel_search" : "cyrilix.button.play"),
            waiting ? this::leaveLine : this::startSolo,
            waiting ? FlatButton.Style.DANGER : FlatButton.Style.PRIMARY));
        play.active = MojangAuth.isSignedIn() && !starting && open == Open.NONE && !banned();
    }

    /**
     * Clears the solo status and rebuilds so the button turns back into Play.
     */
    private void leaveLine() {
        HostedQueue.leave();
        Cues.queueLeft();
        soloStatus = "";
        rebuild();
    }

    /**
     * Polls the hosted line each tick. A ready ticket wins and is started, then a failure is
     * shown, then the position text is refreshed. Example: position 3 shows "#3 in queue". The
     * status is only rewritten when that text changes.
     */
    @Override
    public void tick() {
        super.tick();

        redialIfDue();

        RankedApi.HostedTicket turn = HostedQueue.takeReady();
        if (turn != null) {
            Cues.queuePop();
            starting = true;
            soloStatus = "Starting...";
            soloStatusColor = 0xFF5AA9F0;
            hostedOpened(turn);
            return;
        }
        String failure = HostedQueue.takeFailure();
        if (failure != null) {
            Cues.queueLeft();
            soloFailed(failure);
            return;
        }
        if (HostedQueue.waiting()) {
            String line = "#" + HostedQueue.position() + " in queue";

            if (!line.equals(soloStatus)) {
                soloStatus = line;
                soloStatusColor = 0xFF5AA9F0;
            }
        }
        // Catches the line ending or starting outside this screen's own handlers and swaps the
        // play and cancel button.
        if (HostedQueue.waiting() != shownWaiting) rebuild();
    }

    /**
     * Rows stack from `cardsY + 108`, one every 20 pixels. Only versus rows show the live waiting
     * count, in that difficulty's colour, and they are highlighted when someone waits there. Solo
     * rows have no note and a grey colour.
     */
    private void buildOptions() {
        boolean versus = open == Open.VERSUS_BAND;
        int px = cardX(versus ? Mode.VERSUS : Mode.SOLO) + CARD_PAD;
        int innerW = cardW - 2 * CARD_PAD;
        int py = cardsY + FIELD_Y + FIELD_H + 2;
        sealUnderList();

        for (int i = 0; i < Difficulty.values().length; i++) {
            Difficulty option = Difficulty.values()[i];
            boolean isCurrent = option == (versus ? band : soloBand);
            addRenderableWidget(new PickerRow(
                px, py + i * OPTION_H, innerW, OPTION_H, Component.literal(option.displayName()),
                versus ? () -> queueNote(option) : () -> null,
                () -> versus ? queueNoteColor(option) : 0xFF6E6E6E,
                () -> versus && connected && waitingOn(option) > 0,
                option.color(), isCurrent, () -> choose(option)));
        }

        // Full-screen catcher: clicking outside the list closes it.
        addRenderableWidget(new FlatButton(
            0, 0, width, height, Component.empty(), () -> toggle(open), FlatButton.Style.INVISIBLE));
    }

    /**
     * Opening the same list twice closes it. The catcher calls `toggle(open)` to close whatever is
     * open. Versus is ignored outside browsing, and solo is ignored while a start is pending.
     */
    private void toggle(Open which) {
        if (which == Open.VERSUS_BAND && stage != Stage.BROWSING) return;
        if (which == Open.SOLO_BAND && starting) return;
        open = open == which ? Open.NONE : which;
        rebuild();
    }

    /**
     * Applies the pick to whichever list is open, persists it, and closes the list.
     */
    private void choose(Difficulty option) {
        if (open == Open.VERSUS_BAND) {
            band = option;
            ConfigManager.get().rankedBand = option;
        } else {
            soloBand = option;
            ConfigManager.get().rankedSoloBand = option;
        }
        open = Open.NONE;
        ConfigManager.save();
        Cues.tick();
        rebuild();
    }

    /**
     * Ignored while starting, while a list is open, or while in the hosted line, so the seed
     * choice cannot change under a pending request.
     */
    private void toggleSeed() {
        if (starting || open != Open.NONE || HostedQueue.waiting()) return;
        setSeed = !setSeed;
        ConfigManager.get().rankedSoloSetSeed = setSeed;
        ConfigManager.save();
        Cues.tick();
        rebuild();
    }

    private Component queueNote(Difficulty option) {
        return Component.literal(String.valueOf(waitingOn(option)));
    }

    /**
     * Grey while offline or when nobody waits on that difficulty.
     */
    private int queueNoteColor(Difficulty option) {
        if (!connected) return 0xFF6E6E6E;
        return waitingOn(option) > 0 ? option.color() : 0xFF6E6E6E;
    }

    /**
     * A difficulty missing from the counts map counts as 0.
     */
    private int waitingOn(Difficulty option) {
        Integer waiting = counts.get(option.id());
        return waiting == null ? 0 : waiting;
    }

    /**
     * Only keys matching a known difficulty id are summed.
     */
    private int totalWaiting() {
        int total = 0;
        for (Difficulty option : Difficulty.values()) total += waitingOn(option);
        return total;
    }

    /**
     * In `JOINING`, cancel quits the session and `matchFailed` reconnects the lobby. This is
     * checked before the null guard because joining has already closed the matchmaker. While
     * searching, it leaves the queue and goes back to browsing. Otherwise it starts a search.
     */
    private void toggleSearch() {
        if (stage == Stage.JOINING) {
            Session.quit();
            matchFailed("Match didn't start");
            return;
        }
        if (matchmaker == null) return;
        if (stage == Stage.SEARCHING) {
            matchmaker.unqueue();
            stage = Stage.BROWSING;
            linePosition = 0;
            versusStatus = "";
            Cues.queueLeft();
            rebuild();
            return;
        }
        startSearch();
    }

    /**
     * Resets the search timer and line position, so the status shows elapsed search time from
     * zero.
     */
    private void startSearch() {
        if (matchmaker == null) return;
        matchmaker.queue(band, true);
        stage = Stage.SEARCHING;
        searchingSince = System.currentTimeMillis();
        linePosition = 0;
        versusStatus = "";
        Cues.queueJoined();
        rebuild();
    }

    /**
     * Receives lobby events. Each handler moves its work onto the client thread before changing
     * screen state.
     */
    private final class Lobby implements Matchmaker.Listener {

        @Override
        public void onCounts(Map<String, Integer> casual, Map<String, Integer> ranked) {
            minecraft.execute(() -> {
                boolean first = !connected;
                counts = ranked;
                connected = true;
                redialWaitMs = 0L;
                if (first && dropReason != null && dropReason.equals(versusStatus)) versusStatus = "";
                dropReason = null;
                if (first && autoStart == Mode.VERSUS) {
                    autoStart = null;
                    if (banned()) { if (first) rebuild(); return; }
                    startSearch();
                    return;
                }
                if (first) rebuild();
            });
        }

        @Override
        public void onHostedMatched(Difficulty matchedBand, RankedApi.HostedTicket ticket) {
            Cues.queuePop();
            minecraft.execute(() -> {
                if (stage != Stage.SEARCHING || matchmaker == null) return;
                beginHostedMatch(matchedBand, ticket);
            });
        }

        @Override
        public void onLine(int position) {
            minecraft.execute(() -> {
                if (stage != Stage.SEARCHING) return;
                int was = linePosition;
                linePosition = position;
                if (was == 0 && position > 0) {
                    Cues.queueWaiting();
                } else if (was > 0 && position == 0) {
                    Cues.queueLeft();
                    searchingSince = System.currentTimeMillis();
                }
            });
        }

        @Override
        public void onBanned(long until, String reason) {
            minecraft.execute(() -> {
                stage = Stage.BROWSING;
                versusStatus = reason;
                versusStatusColor = 0xFFE0523C;
                MojangAuth.Profile current = profile;
                if (current != null) { current.banned = true; current.bannedUntil = until; }
                rebuild();
            });
        }

        @Override
        public void onRefused(String reason) {
            minecraft.execute(() -> {
                stage = Stage.BROWSING;
                versusStatus = reason;
                versusStatusColor = 0xFFE0523C;
                rebuild();
            });
        }

        @Override
        public void onFailed(String reason) {
            minecraft.execute(() -> {
                if (stage == Stage.JOINING) return;
                matchmaker = null;
                connected = false;
                stage = Stage.BROWSING;
                versusStatus = reason;
                versusStatusColor = 0xFFE0523C;
                dropReason = reason;
                scheduleRedial();
                rebuild();
            });
        }
    }

    // Exponential backoff starting at 2s, capped at 60s.
    private void scheduleRedial() {
        // Successive failures wait 2, 4, 8, 16, 32 and then 60 s each. The wait only resets to 0
        // when counts arrive.
        redialWaitMs = redialWaitMs == 0L ? 2_000L : Math.min(60_000L, redialWaitMs * 2);
        redialAt = System.currentTimeMillis() + redialWaitMs;
    }

    /**
     * Called every tick. A due reconnect is cancelled if a matchmaker already exists or the player
     * left browsing. While signed out, it stays due and is retried each tick.
     */
    private void redialIfDue() {
        if (redialAt == 0L || System.currentTimeMillis() < redialAt) return;
        if (matchmaker != null || stage != Stage.BROWSING) {
            redialAt = 0L;
            return;
        }
        if (!MojangAuth.isSignedIn()) return;
        redialAt = 0L;
        openLobby();
    }

    /**
     * Rebuilds first so the card shows the found match and the cancel-setup button, then closes
     * the lobby. `joiningSince` starts the setup timeout checked in `drawScaled`.
     */
    private void beginHostedMatch(Difficulty matchedBand, RankedApi.HostedTicket ticket) {
        stage = Stage.JOINING;
        joiningSince = System.currentTimeMillis();
        linePosition = 0;
        open = Open.NONE;
        band = matchedBand;
        versusStatus = "Match found!";
        versusStatusColor = 0xFF5FD35F;
        rebuild();
        if (matchmaker != null) { matchmaker.close(); matchmaker = null; }
        CyrilixSpeedrun.LOGGER.info("Ranked {} match on {}:{}", matchedBand.id(), ticket.host, ticket.port);
        HostedConnect.joinMatch(minecraft, this, matchedBand, ticket, false);
    }

    /**
     * Aborts any loading takeover and the session, then opens a new lobby connection at once.
     * `connected` stays false until its counts arrive.
     */
    private void matchFailed(String reason) {
        LoadingTakeover.abort();
        Session.stop();
        stage = Stage.BROWSING;
        linePosition = 0;
        versusStatus = reason;
        versusStatusColor = 0xFFE0523C;
        connected = false;
        matchmaker = new Matchmaker(new Lobby());
        matchmaker.connect();
        rebuild();
    }

    /**
     * Used for the automatic solo start: when signed out it shows a message instead of starting
     * silently.
     */
    private void startSoloNow() {
        if (!MojangAuth.isSignedIn()) {
            soloStatus = "Sign in to play Ranked.";
            soloStatusColor = 0xFFE0523C;
            rebuild();
            return;
        }
        startSolo();
    }

    /**
     * The `starting` guard prevents a double request. The tutorial pulse is switched off for good
     * on the first start.
     */
    private void startSolo() {
        if (starting || !MojangAuth.isSignedIn()) return;
        starting = true;
        if (ConfigManager.get().tutorialPlayPulse) {
            ConfigManager.get().tutorialPlayPulse = false;
            ConfigManager.save();
        }
        soloStatus = "Starting...";
        soloStatusColor = 0xFF5AA9F0;
        Cues.confirm();
        rebuild();
        RankedApi.startHostedSolo(soloBand, setSeed, ConfigManager.get().pitySystem,
            ticket -> minecraft.execute(() -> hostedOpened(ticket)),
            reason -> minecraft.execute(() -> soloFailed(reason)));
    }

    /**
     * Handles tickets from the start request and from `tick`. A queued ticket records the line and
     * shows the position, at least 1, so 0 shows "#1 in queue". A racing ticket rejoins the
     * existing match. A ticket with an error, no host or a non-positive port fails. Otherwise the
     * session begins and the game connects.
     */
    private void hostedOpened(RankedApi.HostedTicket ticket) {
        if (ticket.queued) {
            HostedQueue.joined(ticket.position, soloBand, setSeed);
            Cues.queueJoined();
            starting = false;
            soloStatus = "#" + Math.max(1, ticket.position) + " in queue";
            soloStatusColor = 0xFF5AA9F0;
            rebuild();
            return;
        }
        if (ticket.racing) {
            soloStatus = "Rejoining...";
            soloStatusColor = 0xFF5AA9F0;
            HostedRejoin.rejoin(minecraft, this, this::soloFailed);
            return;
        }
        if (ticket.error != null || ticket.host == null || ticket.port <= 0) {
            soloFailed(ticket.error == null ? "Couldn't start. Try again." : ticket.error);
            return;
        }
        if (minecraft.getUser() != null) Session.setLocalName(minecraft.getUser().getName());
        CyrilixSpeedrun.LOGGER.info("Ranked solo {} on {}:{}", soloBand.id(), ticket.host, ticket.port);
        Session.beginHostedSolo(setSeed);
        starting = false;
        HostedRejoin.joined(ticket, soloBand, setSeed);
        HostedConnect.join(minecraft, this, ticket);
        HostedLoading.begin(minecraft, this);
    }

    /**
     * Stops any session and shows the reason in red on the solo card.
     */
    private void soloFailed(String reason) {
        Session.stop();
        starting = false;
        soloStatus = reason;
        soloStatusColor = 0xFFE0523C;
        rebuild();
    }

    /**
     * Null when no config is cached or the seed is blank. Otherwise the seed is trimmed.
     */
    private String monthSeed() {
        RankedApi.Config config = RankedApi.cachedConfig();
        return config == null || config.setSeed == null || config.setSeed.isBlank() ? null
            : config.setSeed.trim();
    }

    /**
     * The item is looked up by the solo difficulty id. A blank entry counts as none.
     */
    private String monthItem() {
        RankedApi.Config config = RankedApi.cachedConfig();
        if (config == null || config.setSeedItems == null) return null;
        String id = config.setSeedItems.get(soloBand.id());
        return id == null || id.isBlank() ? null : id;
    }

    // Turns "minecraft:ender_pearl" into "Ender Pearl".
    private static String prettyId(String id) {
        // Only text after the first colon is used. Underscores and slashes split words, and empty
        // pieces are skipped, so "a:b__c" becomes "B C".
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        StringBuilder out = new StringBuilder();
        for (String word : path.split("[_/]")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /**
     * The setup timeout is checked here, once per frame. The banner text prefers the sign-in
     * problem, then "Signing in...", then "Not signed in".
     */
    @Override
    protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Theme.fill(graphics, 0, 0, width, height, 0xC8080808);

        MojangAuth.Profile shown = profile;
        refreshBackground(shown);
        Component waiting = Component.literal(problem != null ? problem
            : signingIn ? "Signing in..." : "Not signed in");
        RankBanner.draw(graphics, font, left, top, panelWidth,
            Component.translatable("cyrilix.ranked.banner"), shown, background, waiting,
            problem != null ? 0xFFE0523C : 0xFFAAAAAA);

        if (stage == Stage.JOINING && System.currentTimeMillis() - joiningSince > SETUP_TIMEOUT_MS) {
            Session.quit();
            matchFailed("Your opponent didn't show up");
        }

        drawVersusCard(graphics);
        drawSoloCard(graphics, mouseX, mouseY);

        overBack = in(mouseX, mouseY, backX(), top, 23, 23);
        UiButtons.button(graphics, UiButtons.Kind.BACK, backX(), top, overBack, true, false);

        if (open != Open.NONE) drawOpenListFrame(graphics);
        drawWidgets(graphics, mouseX, mouseY, partialTick);

        // The tutorial pulse around the solo play button is hidden while a list is open or the
        // player waits in line.
        if (ConfigManager.get().tutorialPlayPulse && open == Open.NONE && !shownWaiting) {
            Pulse.around(graphics, cardX(Mode.SOLO) + (cardW - PLAY_W) / 2, cardsY + PLAY_Y, PLAY_W, PLAY_H, 3);
        }
    }

    /**
     * Unplaced or missing profiles get no backdrop. A new backdrop is only picked when the
     * displayed rank text changes, not every frame.
     */
    private void refreshBackground(MojangAuth.Profile shown) {
        String rank = shown == null || !shown.placed ? null : Ranks.displayRank(shown);
        if (rank == null) { background = null; backgroundFor = null; return; }
        if (rank.equals(backgroundFor)) return;
        backgroundFor = rank;
        background = RankBackdrop.pick(rank);
    }

    /**
     * Draws the frame shared by both cards: title and rule, a divider above the play button, the
     * difficulty label, and an accent-tinted icon tile.
     */
    private void card(GuiGraphicsExtractor graphics, int x, Component title, int accent) {
        Theme.roundedBox(graphics, x, cardsY, cardW, CARD_H, 4, 0xFF1E1F22);
        Theme.roundedBoxOutline(graphics, x, cardsY, cardW, CARD_H, 4, 0xFF555659);
        graphics.text(font, title.copy().withStyle(ChatFormatting.BOLD),
            x + CARD_PAD, cardsY + 7, 0xFFF2F2F2);
        Theme.fill(graphics, x + CARD_PAD, cardsY + 19, x + cardW - CARD_PAD, cardsY + 20, 0xFF555659);

        Theme.divider(graphics, x + CARD_PAD, cardsY + 128, cardW - 2 * CARD_PAD);
        graphics.text(font, Component.translatable("cyrilix.random_match.difficulty"),
            x + CARD_PAD, cardsY + FIELD_Y + 6, 0xFFAAAAAA);

        int tileX = x + (cardW - ICON_TILE) / 2;
        int tileY = cardsY + ICON_CY - ICON_TILE / 2;
        Theme.roundedBox(graphics, tileX, tileY, ICON_TILE, ICON_TILE, 4, Theme.withAlpha(accent, 30));
        Theme.roundedBoxOutline(graphics, tileX, tileY, ICON_TILE, ICON_TILE, 4, Theme.withAlpha(accent, 170));
    }

    /**
     * Lines under the card start 6 pixels below it, in the footer band. The message prefers the
     * line position, then the search timer, then any stored status. With none of these, nothing is
     * drawn.
     */
    private void drawVersusCard(GuiGraphicsExtractor graphics) {
        int x = cardX(Mode.VERSUS);
        card(graphics, x, Component.translatable("cyrilix.ranked.versus"), 0xFF5AA9F0);
        VanillaIcon.draw(graphics, VanillaIcon.Kind.SWORD, x + cardW / 2, cardsY + ICON_CY, 48);

        int y = cardsY + CARD_H + 6;
        int total = totalWaiting();
        boolean anybody = connected && total > 0;
        Component label = !connected ? Component.translatable("cyrilix.random_match.offline")
            : Component.translatable("cyrilix.ranked.in_queue", total);
        Theme.liveDot(graphics, x + CARD_PAD, y + 2, anybody ? 0xFF5FD35F : 0xFFAAAAAA, anybody);
        graphics.text(font, label, x + CARD_PAD + 8, y,
            !connected ? 0xFF6E6E6E : anybody ? 0xFF5FD35F : 0xFFAAAAAA);

        int color = versusStatusColor;
        Component message;
        if (stage == Stage.SEARCHING && linePosition > 0) {
            message = Component.translatable("cyrilix.random_match.in_line", linePosition);
            color = band.color();
        } else if (stage == Stage.SEARCHING) {
            // Elapsed search seconds are truncated. For example, 65 400 ms gives 65.
            int seconds = (int) ((System.currentTimeMillis() - searchingSince) / 1000L);
            message = Component.translatable("cyrilix.random_match.searching",
                band.displayName(), Time.format(seconds));
            color = band.color();
        } else if (!versusStatus.isEmpty()) {
            message = Component.literal(versusStatus);
        } else {
            return;
        }
        graphics.textWithWordWrap(font, message, x + CARD_PAD, y + 12, cardW - 2 * CARD_PAD, color);
    }

    /**
     * `overCheck` uses the same rectangle as the invisible seed-row button, so the hover highlight
     * matches the clickable area.
     */
    private void drawSoloCard(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int x = cardX(Mode.SOLO);
        card(graphics, x, Component.translatable("cyrilix.ranked.solo"), 0xFF5FD35F);
        VanillaIcon.draw(graphics, VanillaIcon.Kind.CLOCK, x + cardW / 2, cardsY + ICON_CY, 48);

        int px = x + cardW - CARD_PAD - CHECK;
        int py = cardsY + SEED_Y;
        overCheck = in(mouseX, mouseY, x + CARD_PAD, py - 2, cardW - 2 * CARD_PAD, 16);
        graphics.text(font, Component.translatable("cyrilix.ranked.monthly_seed"),
            x + CARD_PAD, py + 2, overCheck ? 0xFFF2F2F2 : 0xFFAAAAAA);
        drawCheck(graphics, px, py);

        int y = cardsY + CARD_H + 6;
        // With the set seed on, two 11-pixel lines show the seed and item, falling back to
        // "Monthly". The status is pushed 23 pixels down.
        if (setSeed) {
            String seed = monthSeed();
            String item = monthItem();
            graphics.text(font, Component.translatable("cyrilix.ranked.seed_line", seed == null ? "Monthly" : seed),
                x + CARD_PAD, y, soloBand.color());
            graphics.text(font, Component.translatable("cyrilix.ranked.item_line", item == null ? "Monthly" : prettyId(item)),
                x + CARD_PAD, y + 11, soloBand.color());
            y += 23;
        }
        if (!soloStatus.isBlank()) {
            graphics.textWithWordWrap(font, Component.literal(soloStatus),
                x + CARD_PAD, y, cardW - 2 * CARD_PAD, soloStatusColor);
        }
    }

    /**
     * The box outline turns green when checked, and lighter when hovered while unchecked.
     */
    private void drawCheck(GuiGraphicsExtractor graphics, int x, int y) {
        int edge = overCheck ? 0xFF77777A : 0xFF555659;
        Theme.roundedRect(graphics, x, y, CHECK, CHECK, 0xFF111214);
        Theme.roundedOutline(graphics, x, y, CHECK, CHECK, setSeed ? 0xFF5FD35F : edge);
        if (!setSeed) return;
        // Tick mark: short down stroke, then longer up stroke.
        for (int i = 0; i < 3; i++) Theme.fill(graphics, x + 3 + i, y + 5 + i, x + 4 + i, y + 7 + i, 0xFF5FD35F);
        for (int i = 0; i < 4; i++) Theme.fill(graphics, x + 5 + i, y + 7 - i, x + 6 + i, y + 9 - i, 0xFF5FD35F);
    }

    /**
     * The frame is 1 pixel larger on each side than the option rows, starting one row of pixels
     * above them. It is `n * 20 + 2` pixels high, with a 3-pixel shadow inset by 2 below it.
     */
    private void drawOpenListFrame(GuiGraphicsExtractor graphics) {
        boolean versus = open == Open.VERSUS_BAND;
        int px = cardX(versus ? Mode.VERSUS : Mode.SOLO) + CARD_PAD - 1;
        int py = cardsY + FIELD_Y + FIELD_H + 1;
        int listW = cardW - 2 * CARD_PAD + 2;
        int listH = Difficulty.values().length * OPTION_H + 2;
        Theme.fill(graphics, px + 2, py + listH, px + listW - 2, py + listH + 3, 0x66000000);
        Theme.fill(graphics, px, py, px + listW, py + listH, Theme.withAlpha(0xFF1E1F22, 255));
        Theme.roundedOutline(graphics, px, py, listW, listH, 0xFF77777A);
    }

    /**
     * The right and bottom edges are excluded.
     */
    private static boolean in(int mouseX, int mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /**
     * The back button only reacts while no list is open, so a click there still reaches the
     * catcher and closes the list.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (overBack && open == Open.NONE) { onClose(); return true; }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Closes the lobby, saves the config, and shows the screen this one was opened from.
     */
    @Override
    public void onClose() {
        if (matchmaker != null) { matchmaker.close(); matchmaker = null; }
        ConfigManager.save();
        minecraft.gui.setScreen(parent);
    }

    /**
     * Leaving the screen also leaves the hosted solo line. The lobby is closed unless a versus
     * match is being joined.
     */
    @Override
    public void removed() {
        super.removed();
        shown = false;
        if (HostedQueue.waiting()) { HostedQueue.leave(); Cues.queueLeft(); }
        if (stage != Stage.JOINING && matchmaker != null) { matchmaker.close(); matchmaker = null; }
    }

    /**
     * Returns false, so the game is not paused while this menu is open.
     */
    @Override public boolean isPauseScreen() {
        return false;
    }

    /**
     * True only while queued in the versus lobby, not while joining or during solo.
     */
    public boolean searching() {
        return stage == Stage.SEARCHING;
    }

}
