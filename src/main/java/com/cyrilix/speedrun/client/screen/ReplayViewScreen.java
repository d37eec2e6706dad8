/*
 * Plays back a loaded recording on a millisecond clock turned into centiseconds, and shows it
 * three ways: top-down route trails, the gear a runner wore at the playhead, or a timed list of
 * events. The constructor builds one Route per recorded view and the event lines once. init()
 * works out the layout, rebuilds the widgets for the current view and projects the routes into the
 * body box; changing view, dimension or watched player clears the widgets and runs init() again.
 * Each frame advances the playhead first, then draws the head, the current view, the scrubber, the
 * footer, the widgets and at most one tooltip. "Watch in world" fetches world recordings through
 * ReplayApi and opens playback from a task queued with minecraft.execute.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.replay.GearPicture;
import com.cyrilix.speedrun.client.replay.ReplayPlayback;
import com.cyrilix.speedrun.client.replay.ReplayWords;
import com.cyrilix.speedrun.client.replay.WorldRecording;
import com.cyrilix.speedrun.client.ui.Chip;
import com.cyrilix.speedrun.client.ui.Clip;
import com.cyrilix.speedrun.client.ui.FlatButton;
import com.cyrilix.speedrun.client.ui.PlayerHead;
import com.cyrilix.speedrun.client.ui.Plural;
import com.cyrilix.speedrun.client.ui.RailRow;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.client.ui.Tip;
import com.cyrilix.speedrun.client.ui.UiButtons;
import com.cyrilix.speedrun.client.ui.VanillaIcon;
import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.game.ItemTiers;
import com.cyrilix.speedrun.game.Target;
import com.cyrilix.speedrun.game.Time;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.ReplayApi;
import com.cyrilix.speedrun.replay.LoadedReplay;
import com.cyrilix.speedrun.replay.ReplayEvent;
import com.cyrilix.speedrun.replay.ReplayMatch;
import com.cyrilix.speedrun.replay.ReplayTrace;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.SharedConstants;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/**
 * Replay viewer. Three views share one panel: the recorded routes seen from
 * above, the gear a runner wore, and the recording told as words. A tab rail
 * sits to the left of the panel, the back control to its right, and the
 * scrubber, playback controls and player rows below the body.
 */
public class ReplayViewScreen extends CyrilixScreen {
    /**
     * Layout sizes in scaled screen pixels. SCRUB_DROP and FOOT_DROP are measured down from the
     * body's bottom edge, and PLAYER_ROW_STEP is PLAYER_ROW_H plus a 5-pixel gap between player
     * rows.
     */
    private static final int MAX_WIDTH = 440, MIN_WIDTH = 260, MARGIN_X = 6, MARGIN_Y = 8,
        RAIL_GAP = 8, PADDING = 12, PANEL_R = 8,
        RAIL_W = 88, RAIL_MIN = 58, RAIL_H = 26, RAIL_STEP = 4,
        HEAD_H = 44, TILE = 30, BODY_MAX = 196, BODY_MIN = 150, TAIL_H = 78,
        SCRUB_DROP = 12, SCRUB_H = 6, ROW_DROP = 28, ROW_H = 18, FOOT_DROP = 56,
        PLAYER_ROW_H = 24, PLAYER_ROW_STEP = 29, ROW_FACE = 12;
    private static final float CLOCK_SCALE = 1.6f;
    /**
     * Colours are picked by recording order; the constructor clamps the index, so recordings past
     * the end of this array all reuse its last colour.
     */
    private static final int[] ROUTE_COLOURS = ReplayWords.PLAYER_COLOURS;
    /**
     * Playback multipliers chosen by speedIndex; index 0 is real time.
     */
    private static final int[] SPEEDS = {1, 2, 4, 8, 16};
    /**
     * Milliseconds the playhead rests on the end before playback stops and the button goes back to
     * "play".
     */
    private static final long END_HOLD_MS = 700;
    /**
     * Row pitch of the event list. clickLine divides the click offset by it, so drawing and hit
     * testing stay in step.
     */
    private static final int LINE_H = 11;

    /**
     * The order of the constants sets the top-to-bottom order of the rail rows; each one carries
     * the translation key, icon and accent colour for its row.
     */
    private enum View {
        ROUTE("cyrilix.replay.tab_route", VanillaIcon.Kind.MAP, 0xFF5AA9F0),
        GEAR("cyrilix.replay.tab_gear", VanillaIcon.Kind.ARMOUR_STAND, 0xFFE8C34A),
        EVENTS("cyrilix.replay.tab_events", VanillaIcon.Kind.BOOK, 0xFF5FD35F);

        private final String key;
        private final VanillaIcon.Kind icon;
        private final int accent;

        View(String key, VanillaIcon.Kind icon, int accent) {
            this.key = key;
            this.icon = icon;
            this.accent = accent;
        }
    }

    /**
     * Static, so the chosen view outlives this screen and the next replay opened starts on it.
     */
    private static View lastView = View.ROUTE;

    /**
     * Geometry and picture for one recorded player's route on the map.
     */
    private static final class Route {
        final LoadedReplay.View view;
        final int colour;

        /** Map pixels for the chosen dimension (blank for the others), in order. */
        int[] xs = {}, ys = {}, centis = {};
        /**
         * One event kind per kept point, parallel to xs, ys and centis; project() always fills all
         * four arrays to the same length.
         */
        ReplayEvent[] events = {};

        /**
         * The geometry arrays stay empty until project() fills them for the chosen dimension.
         */
        Route(LoadedReplay.View view, int colour) {
            this.view = view;
            this.colour = colour;
        }

        ReplayTrace trace() { return view.trace(); }

        String name() { return view.name(); }
    }

    private final Screen parent;
    private final LoadedReplay replay;
    private final ReplayMatch match;
    /**
     * One entry per replay view, in the same order, so an index here also serves as pov, gearIndex
     * and an event line's who().
     */
    private final List<Route> routes = new ArrayList<>();
    /**
     * Built once in the constructor. lineAt's binary search and drawRoute's scan both assume
     * ascending centis.
     */
    private final List<ReplayWords.EventLine> lines = new ArrayList<>();

    private View view = lastView;
    /** Dimension id the map is drawn for. */
    private int dimension;
    /**
     * Index into SPEEDS; starts at 0, which is 1x.
     */
    private int speedIndex;
    private boolean playing;
    /** Which recording the gear view shows. */
    private int gearIndex;
    /** Whose view the recording plays back from, one of the recordings. */
    private int pov;
    /** Row under the cursor in the player footer, or -1. */
    private int overRow = -1;
    /** Playhead, centiseconds into the run. */
    private int playhead;
    /**
     * Wall-clock time of the last advanceClock call. togglePlay resets it, so a paused stretch is
     * never added on resume.
     */
    private long lastFrameMs;
    /** Milliseconds times speed left over from the last advance, carried into the next one. */
    private long clockRemainder;
    /**
     * When the playhead first hit the end, or 0 when it has not. Seeking resets it so the end hold
     * starts over.
     */
    private long finishedAt;
    /**
     * True from a press on the scrubber until any mouse release. While set, the clock is frozen
     * and drags seek.
     */
    private boolean scrubbing;
    /**
     * Hover state for the back control, updated in mouseMoved.
     */
    private boolean overBack;
    /** Event list scroll position and when the player last moved it. */
    private int linesScroll;
    /**
     * Autoscroll in the event list waits 3 seconds after this before it takes over again.
     */
    private long scrolledAt;

    // Layout, set by init() so a resize redraws on the right footprint.
    private int railW, panelX, panelY, panelW, panelH, bodyX, bodyY, bodyW, bodyH;
    /** Map pixels per world block, for the scale bar. */
    private double projectedScale = 1;

    /**
     * Kept so its label can change to "play" when playback runs out; a new one is made on every
     * init().
     */
    private FlatButton playButton;
    /**
     * Null unless the replay has a world and no level is loaded; while a download runs, its label
     * shows the progress.
     */
    private FlatButton worldButton;
    /** The stack under the cursor, for its tooltip. */
    private ItemStack hovered = ItemStack.EMPTY;
    /** The scrubber mark under the cursor, for its tooltip, built in draw. */
    private List<Tip.Line> markTip;
    /**
     * Guards against a second download while one is running; only changed on the render thread.
     */
    private boolean fetching;
    /**
     * Download progress from 0 to 1. It is volatile because the ReplayApi progress callback writes
     * it and each frame reads it.
     */
    private volatile float fetched;

    /**
     * Starts playing at playhead 0 on the dimension with the most samples.
     */
    public ReplayViewScreen(Screen parent, LoadedReplay replay) {
        super(Component.translatable("cyrilix.screen.replay"));
        this.parent = parent;
        this.replay = replay;
        this.match = replay.match();
        for (int i = 0; i < replay.views().size(); i++)
            routes.add(new Route(replay.views().get(i),
                ROUTE_COLOURS[Math.min(i, ROUTE_COLOURS.length - 1)]));
        // Chosen before init() runs, because the dimension chips and project() both read it.
        dimension = busiestDimension();
        buildLines();
        this.playing = true;
        // Seeds the frame clock so the first frame's dt is measured from construction;
        // advanceClock caps dt at one second in any case.
        this.lastFrameMs = System.currentTimeMillis();
        Cues.replayOpened();
    }

    /**
     * Traces go in route order, so each resulting line's who() indexes back into routes.
     */
    private void buildLines() {
        List<ReplayTrace> traces = new ArrayList<>();
        for (Route r : routes) traces.add(r.trace());
        lines.addAll(ReplayWords.events(traces));
    }

    /**
     * Runs when the screen opens, when the window is resized, and from rebuild(); it recomputes
     * all geometry from width and height.
     */
    @Override
    protected void init() {
        super.init();

        // The panel is centred as a cluster with the tab rail to its left and
        // the back control to its right; the body takes what height is left.
        int gutter = RAIL_GAP + 23;
        // The rail shrinks first, down to RAIL_MIN, so the panel can keep MIN_WIDTH. Example,
        // width 600: railW = max(58, min(88, 600-12-31-8-260=289)) = 88, then panelW = max(260,
        // min(440, 600-12-31-8-88=461)) = 440.
        railW = Math.max(RAIL_MIN, Math.min(RAIL_W, width - MARGIN_X * 2 - gutter - RAIL_GAP - MIN_WIDTH));
        panelW = Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, width - MARGIN_X * 2 - gutter - RAIL_GAP - railW));
        int furniture = PADDING + HEAD_H + PADDING + tailHeight();
        // The body takes what height is left, held between 150 and 196. Example, one player and
        // height 400: furniture = 12+44+12+80 = 148, so bodyH = min(196, 400-16-148=236) = 196 and
        // panelH = 344.
        bodyH = Math.max(BODY_MIN, Math.min(BODY_MAX, height - MARGIN_Y * 2 - furniture));
        panelH = furniture + bodyH;
        int clusterW = railW + RAIL_GAP + panelW + gutter;
        // The cluster is centred and the panel starts after the rail and its gap. With the numbers
        // above, clusterW = 88+8+440+31 = 567, so panelX = max(6, 16) + 96 = 112.
        panelX = Math.max(MARGIN_X, (width - clusterW) / 2) + railW + RAIL_GAP;
        panelY = Math.max(MARGIN_Y, (height - panelH) / 2);

        bodyX = panelX + PADDING;
        bodyY = panelY + PADDING + HEAD_H;
        bodyW = panelW - PADDING * 2;

        // Widgets first; project() runs last because it fits the routes into the body box computed
        // above.
        buildRail();
        buildBodyChips();
        buildControls();
        project();
    }

    /** The controls line plus however many player footers hang under it. */
    private int tailHeight() {
        int players = Math.max(1, routes.size());
        return Math.max(TAIL_H, FOOT_DROP - 4 + (players - 1) * PLAYER_ROW_STEP + PLAYER_ROW_H + 4);
    }

    /**
     * Rows stack down from the panel top every 30 pixels, right-aligned to the panel edge minus
     * RAIL_GAP; the selected state is read through a supplier on each draw.
     */
    private void buildRail() {
        View[] all = View.values();
        for (int i = 0; i < all.length; i++) {
            View v = all[i];
            addRenderableWidget(new RailRow(panelX - RAIL_GAP - railW, panelY + i * (RAIL_H + RAIL_STEP),
                railW, RAIL_H, Component.translatable(v.key), null, v.icon, v.accent,
                () -> view == v, () -> switchTo(v)));
        }
    }

    /**
     * Chips run left to right from the body's top-left corner: dimension chips in the route view,
     * and one chip per recording in the gear view when there is more than one.
     */
    private void buildBodyChips() {
        int x = bodyX + 6;
        int y = bodyY + 6;
        if (view == View.ROUTE) {
            // Only dimension ids 0 to 2 get chips, the same range busiestDimension clamps into;
            // unvisited ones are skipped.
            for (int i = 0; i < 3; i++) {
                if (!visits(i)) continue;
                final int dim = i;
                Component name = ReplayWords.dimensionName(i);
                int w = Chip.widthFor(name);
                addRenderableWidget(new Chip(x, y, w, 16, name, 0xFF5AA9F0,
                    () -> dimension == dim, () -> {
                        // A repeat click does nothing, so it neither plays the cue nor reprojects.
                        if (dimension == dim) return;
                        dimension = dim;
                        Cues.confirm();
                        // rebuild() runs init(), which calls project() again for the new
                        // dimension.
                        rebuild();
                    }));
                x += w + 4;
            }
        } else if (view == View.GEAR && routes.size() > 1) {
            for (int i = 0; i < routes.size(); i++) {
                final int which = i;
                Route r = routes.get(i);
                Component name = Component.literal(r.name());
                int w = Chip.widthFor(name);
                addRenderableWidget(new Chip(x, y, w, 16, name, r.colour, () -> gearIndex == which, () -> {
                    if (gearIndex == which) return;
                    gearIndex = which;
                    // Choosing whose gear to show also moves the point of view, so the map, footer
                    // and world playback follow the same runner.
                    pov = which;
                    Cues.watchSwitched();
                    rebuild();
                }));
                x += w + 4;
            }
        }
    }

    private void buildControls() {
        // One line in every view: the playback controls, then the other
        // buttons floated to the right edge.
        int y = bodyY + bodyH + 28;
        int x = panelX + PADDING;

        playButton = addRenderableWidget(new FlatButton(x, y, 52, 18,
            Component.translatable(playing ? "cyrilix.replay.pause" : "cyrilix.replay.play"),
            this::togglePlay, FlatButton.Style.SECONDARY));
        // Past the 52-wide play button plus a 6-pixel gap.
        x += 58;

        // The buttons sit at the right edge; speeds fill the middle. Built and
        // laid out right to left so each next one knows where to stop.
        int right = panelX + panelW - PADDING;
        // Offered only when the replay carries a world and no level is loaded.
        if (replay.hasWorld() && minecraft.level == null) {
            Component label = worldLabel();
            // Sized for the larger of the label at 100% and the current label, so the button does
            // not grow while the percentage climbs.
            int w = Math.max(font.width(Component.translatable("cyrilix.replays.downloading", 100)) + 16, font.width(label) + 16);
            right -= w;
            worldButton = addRenderableWidget(new FlatButton(right, y, w, 18, label,
                this::watchInWorld, FlatButton.Style.PRIMARY));
            // A world recorded under another protocol version keeps the button, but disabled and
            // with a tooltip giving the reason.
            if (replay.worldFromAnotherVersion(SharedConstants.getCurrentVersion().protocolVersion())) {
                worldButton.active = false;
                worldButton.setTooltip(Tooltip.create(Component.translatable("cyrilix.replay.other_version")));
            }
        }
        if (ReportScreen.canReport(match)) {
            // The report screen gets the opponent's name, or an empty string when opponentOf finds
            // none.
            ReplayMatch.Player you = match.opponentOf(myUuid());
            Component label = Component.translatable("cyrilix.report.button");
            int w = font.width(label) + 16;
            // Each right-side button steps the right edge left by its width plus a 6-pixel gap.
            right -= w + 6;
            addRenderableWidget(new FlatButton(right, y, w, 18, label,
                () -> minecraft.gui.setScreen(new ReportScreen(this, match.match, you == null ? "" : you.name)),
                FlatButton.Style.GHOST));
        }

        // Speed chips fill from the left and stop at the first one that would come within 6 pixels
        // of the right-side buttons; the later speeds are left out.
        for (int i = 0; i < SPEEDS.length; i++) {
            final int which = i;
            Component name = Component.literal(SPEEDS[i] + "x");
            // Speed chips are 6 pixels narrower than a standard chip for the same text.
            int w = Chip.widthFor(name) - 6;
            if (x + w > right - 6) break;
            addRenderableWidget(new Chip(x, y + 1, w, 16, name, 0xFF5AA9F0, () -> speedIndex == which, () -> {
                speedIndex = which;
                Cues.confirm();
            }));
            x += w + 3;
        }
    }

    private Component worldLabel() {
        // fetched runs from 0 to 1, so 0.75 shows as 75.
        return fetching
            ? Component.translatable("cyrilix.replays.downloading", Math.round(fetched * 100))
            : Component.translatable("cyrilix.replay.watch_in_world");
    }

    /**
     * Also stores the view in lastView, so the next replay opens on it.
     */
    private void switchTo(View v) {
        if (view == v) return;
        view = v;
        lastView = v;
        Cues.confirm();
        rebuild();
    }

    /**
     * init() adds every widget again, so the old ones must be cleared first to avoid duplicates;
     * playback state stays as it is.
     */
    private void rebuild() {
        clearWidgets();
        init();
    }

    /**
     * Pressing play after the end rewinds to 0. Resetting lastFrameMs keeps the paused stretch out
     * of the next advance.
     */
    private void togglePlay() {
        playing = !playing;
        if (playing && playhead >= duration()) playhead = 0;
        finishedAt = 0;
        lastFrameMs = System.currentTimeMillis();
        playButton.setMessage(Component.translatable(playing ? "cyrilix.replay.pause" : "cyrilix.replay.play"));
        Cues.confirm();
    }

    private void watchInWorld() {
        // Refused, with the deny cue, while a download is already running or when there is no
        // world.
        if (fetching || !replay.hasWorld()) {
            Cues.deny();
            return;
        }
        fetching = true;
        fetched = 0;
        Cues.confirm();
        // pov and from are captured now, so moving the playhead during the download does not
        // change where playback opens.
        int pov = Math.min(this.pov, Math.max(0, routes.size() - 1));
        // A replay watched to its end opens back at the start, not on the last
        // frame standing still.
        int from = playhead >= duration() ? 0 : playhead;
        // Progress example: 3 of 4 received gives 0.75. A total of 0 divides by 1, and the result
        // is capped at 1.
        ReplayApi.fetchWorlds(replay, (got, total) -> fetched = Math.min(1f, got / (float) Math.max(1, total)),
            recordings -> {
                int ours = SharedConstants.getCurrentVersion().protocolVersion();
                List<WorldRecording> opened = new ArrayList<>();
                boolean any = false;
                // opened keeps one slot per returned path, null where the path is null or open
                // gives null, so positions stay aligned with the recordings.
                for (Path file : recordings) {
                    WorldRecording w = file == null ? null : WorldRecording.open(file, ours);
                    opened.add(w);
                    any |= w != null;
                }
                // An effectively final copy so the queued lambda can capture it.
                boolean shown = any;
                minecraft.execute(() -> {
                    fetching = false;
                    // Only open while this screen is still the one showing.
                    boolean ok = shown && minecraft.gui.screen() == this
                        && ReplayPlayback.open(minecraft, replay, opened, pov, from, this);
                    if (!ok) {
                        for (WorldRecording w : opened) if (w != null) w.close();
                        Cues.deny();
                        if (worldButton != null) worldButton.setMessage(worldLabel());
                    }
                });
            });
    }

    /** The local player's uuid, or empty when nobody is signed in. */
    private static String myUuid() {
        MojangAuth.Identity id = MojangAuth.identity();
        return id == null || id.uuid == null ? "" : id.uuid;
    }

    /** Project every route top-down into the body box, one shared fit. */
    private void project() {
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (Route r : routes) {
            for (ReplayTrace.Sample s : r.trace().samples()) {
                if (s.dimension() != dimension) continue;
                minX = Math.min(minX, s.blockX());
                maxX = Math.max(maxX, s.blockX());
                minZ = Math.min(minZ, s.blockZ());
                maxZ = Math.max(maxZ, s.blockZ());
            }
        }
        // If the sentinel is still in place, no sample fell on this dimension, so every route is
        // emptied.
        if (minX == Double.MAX_VALUE) {
            // Nothing on this dimension.
            for (Route r : routes) {
                r.xs = r.ys = r.centis = new int[0];
                r.events = new ReplayEvent[0];
            }
            return;
        }

        // Floored at 1 so a route that never leaves one block does not divide by zero.
        double spanX = Math.max(1, maxX - minX);
        double spanZ = Math.max(1, maxZ - minZ);
        double scale = Math.min((bodyW - 28) / spanX, (bodyH - 44) / spanZ);
        double midX = (minX + maxX) / 2, midZ = (minZ + maxZ) / 2;
        // The centre sits 10 pixels below the body's middle, leaving room for the dimension chips
        // at the top.
        int cx = bodyX + bodyW / 2, cy = bodyY + 10 + bodyH / 2;
        projectedScale = scale;

        for (Route r : routes) {
            List<int[]> pixels = new ArrayList<>();
            List<ReplayEvent> tags = new ArrayList<>();
            // Sentinels that no pixel can equal, so the first sample is always kept.
            int lastX = Integer.MIN_VALUE, lastY = Integer.MIN_VALUE;
            for (ReplayTrace.Sample s : r.trace().samples()) {
                if (s.dimension() != dimension) continue;
                int x = cx + (int) Math.round((s.blockX() - midX) * scale);
                int y = cy + (int) Math.round((s.blockZ() - midZ) * scale);
                // Drop doubled-up samples, but never an event with it.
                boolean plain = s.event() == ReplayEvent.SAMPLE;
                // Consecutive plain samples on the same pixel collapse into one point; event
                // samples are kept even on a repeated pixel.
                if (plain && x == lastX && y == lastY) continue;
                pixels.add(new int[]{x, y, s.centis()});
                tags.add(s.event());
                lastX = x;
                lastY = y;
            }
            r.xs = new int[pixels.size()];
            r.ys = new int[pixels.size()];
            r.centis = new int[pixels.size()];
            r.events = tags.toArray(new ReplayEvent[0]);
            for (int i = 0; i < pixels.size(); i++) {
                r.xs[i] = pixels.get(i)[0];
                r.ys[i] = pixels.get(i)[1];
                r.centis[i] = pixels.get(i)[2];
            }
        }
    }

    /**
     * True if any route has any sample in the dimension.
     */
    private boolean visits(int dimension) {
        for (Route r : routes)
            for (ReplayTrace.Sample s : r.trace().samples()) if (s.dimension() == dimension) return true;
        return false;
    }

    /**
     * Counts are clamped into 0 to 2. Ties go to the lower id because only a strictly larger count
     * wins, and with no samples the result is 0.
     */
    private int busiestDimension() {
        int[] count = new int[3];
        for (Route r : routes)
            for (ReplayTrace.Sample s : r.trace().samples()) count[Math.min(2, Math.max(0, s.dimension()))]++;
        int best = 0;
        for (int i = 1; i < count.length; i++) if (count[i] > count[best]) best = i;
        return best;
    }

    private int duration() {
        // The recording's own clock.
        return replay.duration();
    }

    /**
     * The clock advances first so everything this frame shows the same playhead. hovered and
     * markTip are cleared before the views set them again, and tooltips are drawn last so they sit
     * on top, in the order worn item, scrubber mark, player row.
     */
    @Override
    protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        advanceClock();
        // Refreshes the percentage on the download button every frame while fetching.
        if (fetching && worldButton != null) worldButton.setMessage(worldLabel());

        Theme.fill(graphics, 0, 0, width, height, 0xC8080808);
        Theme.roundedBox(graphics, panelX, panelY, panelW, panelH, PANEL_R, 0xFF1E1F22);
        Theme.roundedBoxOutline(graphics, panelX, panelY, panelW, panelH, PANEL_R, 0xFF555659);

        drawHead(graphics);
        hovered = ItemStack.EMPTY;
        markTip = null;
        switch (view) {
            case ROUTE -> drawMap(graphics);
            case GEAR -> drawGear(graphics, mouseX, mouseY);
            case EVENTS -> drawLines(graphics, mouseX, mouseY);
        }
        drawScrubber(graphics, mouseX, mouseY);
        drawFooter(graphics, mouseX, mouseY);

        drawWidgets(graphics, mouseX, mouseY, partialTick);
        // The back control's 23-pixel square, placed RAIL_GAP to the right of the panel as the hit
        // tests expect.
        UiButtons.button(graphics, UiButtons.Kind.BACK, panelX + panelW + RAIL_GAP, panelY, overBack, true, false);

        // Hovering a worn piece names it.
        if (!hovered.isEmpty()) {
            List<Tip.Line> tip = Tip.lines();
            tip.add(new Tip.Line(Component.literal(hovered.getHoverName().getString()), 0xFFF2F2F2));
            Tip.draw(graphics, font, tip, mouseX, mouseY, width, height);
        } else if (markTip != null) {
            Tip.draw(graphics, font, markTip, mouseX, mouseY, width, height);
        } else if (overRow >= 0) {
            List<Tip.Line> tip = Tip.lines();
            tip.add(new Tip.Line(Component.translatable("cyrilix.replay.tip.pov"), 0xFFF2F2F2));
            Tip.draw(graphics, font, tip, mouseX, mouseY, width, height);
        }
    }

    /**
     * dt is clamped to 0 to 1000 ms so a stall or a clock stepping back cannot jump the playhead.
     * Example: 50 ms at 4x adds 50*4/10 = 20 centiseconds.
     */
    private void advanceClock() {
        long now = System.currentTimeMillis();
        long dt = Math.max(0, Math.min(1000, now - lastFrameMs));
        // Updated even while paused or scrubbing, so the waiting time is never counted once
        // playback resumes.
        lastFrameMs = now;
        // Held while you drag the scrubber, or the bar chases the cursor while
        // you aim it.
        if (!playing || scrubbing) return;
        long step = dt * SPEEDS[speedIndex] + clockRemainder;
        playhead += step / 10;
        clockRemainder = step % 10;
        // The first frame at the end records finishedAt; once more than 700 ms have passed,
        // playback stops and finishedAt goes back to 0.
        if (playhead >= duration()) {
            playhead = duration();
            if (finishedAt == 0) finishedAt = now;
            else if (now - finishedAt > END_HOLD_MS) {
                finishedAt = 0;
                playing = false;
                Cues.replayEnded();
                if (playButton != null) playButton.setMessage(Component.translatable("cyrilix.replay.play"));
            }
        }
    }

    private void drawHead(GuiGraphicsExtractor graphics) {
        int x = panelX + PADDING;
        int y = panelY + PADDING;

        // An unknown item id leaves the tile empty and shows the unknown-item label.
        Target target = ItemTiers.byId(match.itemId);
        // The target item in its square at scale 1.5, three pixels in.
        Theme.roundedRect(graphics, x, y, TILE, TILE, 0xFF111214);
        Theme.roundedOutline(graphics, x, y, TILE, TILE, 0xFF555659);
        ItemStack icon = target == null ? ItemStack.EMPTY : target.displayStack();
        if (!icon.isEmpty()) {
            float s = 1.5f;
            Matrix3x2fStack pose = graphics.pose();
            pose.pushMatrix();
            pose.translate(x + 3, y + 3);
            pose.scale(s, s);
            graphics.item(icon, 0, 0);
            pose.popMatrix();
        }

        int textX = x + TILE + 8;
        Component name = target == null ? Component.translatable("cyrilix.replays.unknown_item") : target.displayName();
        graphics.text(font, name.copy().withStyle(ChatFormatting.BOLD), textX, y + 2, 0xFFF2F2F2);

        // The difficulty badge is optional; the mode label starts after it when it is drawn, or at
        // textX when it is not.
        Difficulty band = Difficulty.byId(match.band);
        int labelX = textX;
        if (band != null) {
            String word = band.displayName();
            int bw = font.width(word) + 14;
            Theme.badge(graphics, labelX, y + 15, bw, 13, band.color());
            graphics.text(font, Component.literal(word), labelX + 7, y + 18, band.color());
            labelX += bw + 6;
        }
        graphics.text(font, Component.literal(match.mode().displayName()), labelX, y + 18, 0xFF6E6E6E);

        // The playhead clock at 1.6x, right-aligned at its scaled width.
        String clock = Time.formatPrecise(playhead);
        int clockRight = panelX + panelW - PADDING;
        float k = CLOCK_SCALE;
        int w = Math.round(font.width(clock) * k);
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(clockRight - w, y);
        pose.scale(k, k);
        graphics.text(font, Component.literal(clock), 0, 0, 0xFFF2F2F2);
        pose.popMatrix();

        // The total length, in grey under the big clock and right-aligned to the same edge.
        String total = Time.formatPrecise(duration());
        graphics.text(font, Component.literal(total),
            clockRight - font.width(total), y + 18, 0xFF6E6E6E);

        // The divider sits 8 pixels above the top of the body.
        Theme.divider(graphics, panelX + PADDING, y + HEAD_H - 8, panelW - PADDING * 2);
    }

    private void drawBodyBox(GuiGraphicsExtractor graphics) {
        Theme.roundedBox(graphics, bodyX, bodyY, bodyW, bodyH, 5, 0xFF111214);
        Theme.roundedBoxOutline(graphics, bodyX, bodyY, bodyW, bodyH, 5, 0xFF555659);
    }

    /**
     * A route needs at least two points to count; if none has two, the box shows a message naming
     * the dimension instead.
     */
    private void drawMap(GuiGraphicsExtractor graphics) {
        drawBodyBox(graphics);
        boolean any = false;
        for (Route r : routes) if (r.xs.length >= 2) any = true;
        if (!any) {
            graphics.centeredText(font, Component.translatable("cyrilix.replay.nothing_here",
                ReplayWords.dimensionName(dimension)), bodyX + bodyW / 2, bodyY + bodyH / 2 - 4, 0xFF6E6E6E);
            return;
        }

        // Every trail is clipped to the box.
        Clip.on(graphics, bodyX + 1, bodyY + 1, bodyX + bodyW - 1, bodyY + bodyH - 1);
        try {
            // Everyone else first, the watched recording last, so its trail always lands on top.
            for (int i = routes.size() - 1; i >= 0; i--) if (i != pov) drawRoute(graphics, routes.get(i));
            // Guarded in case pov is out of range.
            if (pov < routes.size()) drawRoute(graphics, routes.get(pov));
        } finally {
            Clip.off(graphics);
        }

        drawScaleBar(graphics);
    }

    /** One recording's trail up to the playhead, older parts dimmer, in its own colour. */
    private void drawRoute(GuiGraphicsExtractor graphics, Route r) {
        // Skipped until the route's first point is reached.
        if (r.xs.length < 2 || r.centis[0] > playhead) return;
        int shown = 0;
        while (shown < r.centis.length && r.centis[shown] <= playhead) shown++;
        shown--;
        for (int i = 1; i <= shown; i++) {
            // Brightness follows each point's index across the whole route, not the playhead. For
            // 11 points, segment 1 is 0.37 and segment 10 is 1.0.
            float age = 0.30f + 0.70f * (i / (float) Math.max(1, r.xs.length - 1));
            line(graphics, r.xs[i - 1], r.ys[i - 1], r.xs[i], r.ys[i], Theme.fade(r.colour, age));
        }
        // Landmarks up to where you are: deaths red, finds green.
        for (int i = 0; i <= shown; i++) {
            ReplayEvent e = r.events[i];
            if (e == ReplayEvent.SAMPLE || e == ReplayEvent.START) continue;
            int c = switch (e) {
                case DIED -> 0xFFE0523C;
                case FOUND -> 0xFF5FD35F;
                default -> r.colour;
            };
            // Deaths and finds get the bigger square.
            int r_ = e == ReplayEvent.DIED || e == ReplayEvent.FOUND ? 3 : 2;
            Theme.fill(graphics, r.xs[i] - r_, r.ys[i] - r_, r.xs[i] + r_, r.ys[i] + r_, c);
        }
        // The head, their face.
        PlayerHead.draw(graphics, r.name(), r.view.uuid(), r.xs[shown] - 4, r.ys[shown] - 4, 8);
    }

    /** A one-pixel line. Bresenham would be exact; this never needs to be. */
    private void line(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int color) {
        int dx = x1 - x0, dy = y1 - y0;
        // Steps are capped at 512, so a longer segment is drawn as 513 evenly spaced pixels;
        // integer division places each one.
        int steps = Math.min(512, Math.max(Math.abs(dx), Math.abs(dy)));
        // A zero-length segment still draws one pixel.
        if (steps == 0) {
            Theme.fill(graphics, x0, y0, x0 + 1, y0 + 1, color);
            return;
        }
        for (int i = 0; i <= steps; i++) {
            int px = x0 + dx * i / steps;
            int py = y0 + dy * i / steps;
            Theme.fill(graphics, px, py, px + 1, py + 1, color);
        }
    }

    private void drawScaleBar(GuiGraphicsExtractor graphics) {
        // A bar long enough to be about eighty pixels, rounded to something a human wants to read.
        int blocks = niceRound(80 / Math.max(0.0001, projectedScale));
        int px = (int) Math.round(blocks * projectedScale);
        // The bar is hidden when it would be under 8 pixels or wider than the body minus 40.
        if (px < 8 || px > bodyW - 40) return;
        int x = bodyX + 10, y = bodyY + bodyH - 12;
        Theme.fill(graphics, x, y, x + px, y + 1, 0xFF6E6E6E);
        graphics.text(font, Plural.of(blocks, "cyrilix.replay.blocks"), x, y - 10, 0xFF6E6E6E);
    }

    /**
     * Returns the largest 1, 2 or 5 times a power of ten that does not exceed the value; for
     * example 82.5 gives 50 and 340 gives 200. Values below 1 give 1.
     */
    private static int niceRound(double value) {
        double mag = Math.pow(10, Math.floor(Math.log10(Math.max(1, value))));
        double n = value / mag;
        double step = n >= 5 ? 5 : n >= 2 ? 2 : 1;
        return (int) Math.max(1, step * mag);
    }

    private void drawGear(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (routes.isEmpty()) return;
        // gearIndex is clamped to the last route, and the sample shown is the trace at the
        // playhead.
        Route r = routes.get(Math.min(gearIndex, routes.size() - 1));
        ReplayTrace.Sample now = r.trace().at(playhead);
        int x = bodyX + (bodyW - 176) / 2;
        // The 176 by 166 picture is centred in the body and moved down 8 pixels when the recording
        // chips take the top.
        int y = bodyY + Math.max(0, (bodyH - 166) / 2) + (routes.size() > 1 ? 8 : 0);
        // GearPicture returns the stack under the cursor, which drawScaled names in a tooltip.
        hovered = GearPicture.draw(graphics, font, x, y, now, r.name(), r.view.uuid(), mouseX, mouseY);
    }

    private void drawLines(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        drawBodyBox(graphics);
        if (lines.isEmpty()) {
            graphics.centeredText(font, Component.translatable("cyrilix.replay.no_events"),
                bodyX + bodyW / 2, bodyY + bodyH / 2 - 4, 0xFF6E6E6E);
            return;
        }

        // -1 when the playhead is before the first line, so nothing is highlighted and autoscroll
        // waits.
        int current = lineAt(playhead);
        // Example: bodyH 196 gives 188/11 = 17 rows.
        int visible = Math.max(1, (bodyH - 8) / LINE_H);
        // Keep the current line in the middle while playing, but let you scroll back.
        if (playing && System.currentTimeMillis() - scrolledAt > 3000 && current >= 0)
            linesScroll = Math.max(0, Math.min(current - visible / 2, Math.max(0, lines.size() - visible)));
        // Clamped every frame because mouseScrolled only floors the scroll at 0.
        linesScroll = Math.max(0, Math.min(linesScroll, Math.max(0, lines.size() - visible)));

        // Columns sized from the whole list.
        int timeW = font.width("00:00.00");
        // The time column starts from a fixed pattern's width and grows to the widest real time,
        // plus a 6-pixel gap.
        for (ReplayWords.EventLine l : lines) timeW = Math.max(timeW, font.width(Time.formatPrecise(l.centis())));
        timeW += 6;
        int nameW = 0;
        // The name column appears only when there is more than one recording.
        if (routes.size() > 1) {
            for (Route r : routes) nameW = Math.max(nameW, font.width(r.name()));
            nameW += 6;
        }
        Clip.on(graphics, bodyX + 1, bodyY + 1, bodyX + bodyW - 1, bodyY + bodyH - 1);
        try {
            int y = bodyY + 4;
            for (int i = linesScroll; i < lines.size() && i < linesScroll + visible; i++, y += LINE_H) {
                ReplayWords.EventLine line = lines.get(i);
                boolean past = line.centis() <= playhead;
                // The hover band covers the same rows as the highlight drawn below it.
                boolean hover = mouseX >= bodyX && mouseX < bodyX + bodyW
                    && mouseY >= y - 1 && mouseY < y + LINE_H - 1;
                if (i == current || hover)
                    Theme.fill(graphics, bodyX + 2, y - 1, bodyX + bodyW - 2, y + LINE_H - 1,
                        Theme.withAlpha(0xFFFFFFFF, hover ? 28 : 16));
                // Time, who, then the words.
                int x = bodyX + 6;
                graphics.text(font, Component.literal(Time.formatPrecise(line.centis())), x, y,
                    past ? 0xFFAAAAAA : 0xFF6E6E6E);
                x += timeW;
                if (nameW > 0) {
                    // who() indexes routes, which buildLines keeps in trace order.
                    Route r = routes.get(line.who());
                    graphics.text(font, Component.literal(r.name()), x, y,
                        past ? r.colour : Theme.fade(r.colour, 0.45f));
                    x += nameW;
                }
                // Truncated to fit inside the box.
                String words = font.plainSubstrByWidth(line.text().getString(), Math.max(0, bodyX + bodyW - 6 - x));
                graphics.text(font, Component.literal(words), x, y, past ? 0xFFF2F2F2 : 0xFF6E6E6E);
            }
        } finally {
            Clip.off(graphics);
        }
    }

    /** Index of the last line at or before the playhead, or -1. */
    private int lineAt(int centis) {
        int found = -1;
        int lo = 0, hi = lines.size() - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (lines.get(mid).centis() <= centis) {
                found = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return found;
    }

    /** Jump the playhead to a clicked line. */
    private boolean clickLine(int mouseX, int mouseY) {
        if (view != View.EVENTS || lines.isEmpty()) return false;
        // Only clicks from 3 pixels below the body's top count, which lines up with the first
        // row's band at bodyY + 3.
        if (mouseX < bodyX || mouseX >= bodyX + bodyW || mouseY < bodyY + 3 || mouseY >= bodyY + bodyH) return false;
        int index = linesScroll + (mouseY - (bodyY + 3)) / LINE_H;
        // A click in the body below the last drawn line is consumed without seeking.
        if (index < 0 || index >= lines.size() || index >= linesScroll + Math.max(1, (bodyH - 8) / LINE_H)) return true;
        playhead = Math.max(0, Math.min(duration(), lines.get(index).centis()));
        finishedAt = 0;
        // Counts as a scroll, so autoscroll does not pull the list away for 3 seconds.
        scrolledAt = System.currentTimeMillis();
        Cues.tick();
        return true;
    }

    private void drawScrubber(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int[] scrub = scrubberBounds();
        Theme.roundedRect(graphics, scrub[0], scrub[1], scrub[2], scrub[3], 0xFF111214);
        Theme.roundedOutline(graphics, scrub[0], scrub[1], scrub[2], scrub[3], 0xFF555659);
        // The fill spans the bar minus a 1-pixel border on each side. Example: 3000 of 12000
        // centis on a 392-wide bar gives 0.25 * 390 = 97 pixels.
        float frac = Math.max(0, Math.min(1, playhead / (float) duration()));
        int fillW = (int) (frac * (scrub[2] - 2));
        if (fillW > 0)
            Theme.roundedRect(graphics, scrub[0] + 1, scrub[1] + 1, fillW, scrub[3] - 2, 0xFF5AA9F0);
        // Event marks, sitting on the bar.
        for (Route r : routes) for (ReplayTrace.Sample s : r.trace().samples()) {
            ReplayEvent e = s.event();
            if (e == ReplayEvent.SAMPLE || e == ReplayEvent.START) continue;
            int mx = scrub[0] + 1 + (int) (s.centis() / (float) duration() * (scrub[2] - 2));
            int c = switch (e) {
                case DIED -> 0xFFE0523C;
                case FOUND -> 0xFF5FD35F;
                default -> r.colour;
            };
            Theme.fill(graphics, mx, scrub[1] - 2, mx + 1, scrub[1] + scrub[3] + 2, c);
            // Hover names the moment.
            if (markTip == null && Math.abs(mouseX - mx) <= 2
                && mouseY >= scrub[1] - 4 && mouseY <= scrub[1] + scrub[3] + 4) {
                Component said = ReplayWords.describe(s);
                if (said != null) {
                    markTip = Tip.lines();
                    markTip.add(new Tip.Line(Component.literal(Time.formatPrecise(s.centis())), 0xFF6E6E6E));
                    markTip.add(new Tip.Line(routes.size() > 1 ? Component.literal(r.name() + " ").append(said) : said, 0xFFF2F2F2));
                }
            }
        }
        // Thumb at the playhead.
        int thumbX = scrub[0] + 1 + fillW;
        Theme.fill(graphics, thumbX - 1, scrub[1] - 3, thumbX + 2, scrub[1] + scrub[3] + 3, 0xFFF2F2F2);
    }

    /**
     * Shared by drawing, grabbing and seeking, so the hit area follows the drawn bar.
     */
    private int[] scrubberBounds() {
        return new int[]{panelX + PADDING, bodyY + bodyH + SCRUB_DROP, panelW - PADDING * 2, SCRUB_H};
    }

    /**
     * Rows get a box, hover and the opponent caption only when there are several recordings. The
     * watched row cannot be hovered, and overRow, reset each frame, drives the point-of-view
     * tooltip.
     */
    private void drawFooter(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        boolean multi = routes.size() > 1;
        overRow = -1;
        for (int i = 0; i < routes.size(); i++) {
            Route r = routes.get(i);
            int[] slot = rowBounds(i);
            int x = slot[0], y = slot[1];
            if (multi) {
                boolean watched = i == pov;
                boolean hover = !watched && in(mouseX, mouseY, slot[0], slot[1], slot[2], slot[3]);
                if (hover) overRow = i;
                // The watched recording's row is tinted in its own colour.
                Theme.roundedBox(graphics, x, y, slot[2], slot[3], 4,
                    watched ? Theme.mix(0xFF2B2D31, r.colour, 0.18f) : hover ? 0xFF2B2D31 : 0xFF1E1F22);
                Theme.roundedBoxOutline(graphics, x, y, slot[2], slot[3], 4,
                    watched ? Theme.withAlpha(r.colour, 0xDD) : hover ? 0xFF8C8D90 : 0xFF424346);
                x += 5;
            }
            int textY = y + (slot[3] - font.lineHeight) / 2 + 1;

            int face = PlayerHead.framedSize(ROW_FACE);
            PlayerHead.drawFramed(graphics, r.name(), r.view.uuid(), x, y + (slot[3] - face) / 2,
                ROW_FACE, multi ? r.colour : 0xFF555659);
            int nameX = x + face + 6;
            Component who = Component.literal(r.name());
            graphics.text(font, who, nameX, textY, multi ? r.colour : 0xFFF2F2F2);
            int timeX = nameX + font.width(who) + 6;
            String time = Time.formatPrecise(r.trace().endCentis());
            graphics.text(font, Component.literal(time), timeX, textY, 0xFF6E6E6E);

            // Every row but your own is marked as the opponent.
            if (multi && !myUuid().isEmpty() && !myUuid().equals(r.view.uuid())) {
                Component hint = Component.translatable("cyrilix.replay.opponent");
                graphics.text(font, hint, slot[0] + slot[2] - 6 - font.width(hint), textY, i == pov ? 0xFFAAAAAA : 0xFF6E6E6E);
            }
        }

        // The seed, unless the match was played on a set seed.
        Long seed = replay.seed();
        // The seed shares the first row's line, right-aligned, and is drawn only if it clears the
        // row by more than 8 pixels.
        if (seed != null && !match.setSeed) {
            int[] slot = rowBounds(0);
            Component note = Component.translatable("cyrilix.replay.seed", String.valueOf(seed));
            int textX = panelX + panelW - PADDING - font.width(note);
            int textY = slot[1] + (slot[3] - font.lineHeight) / 2 + 1;
            if (textX > slot[0] + slot[2] + 8) graphics.text(font, note, textX, textY, 0xFF6E6E6E);
        }
    }

    /** One footer row's bounds: x, y, width, height. */
    private int[] rowBounds(int index) {
        int x = panelX + PADDING;
        int y = bodyY + bodyH + FOOT_DROP - 4 + index * PLAYER_ROW_STEP;
        // Wide enough for the widest name, clock and opponent caption, at
        // least 180 and never wider than the panel's inside.
        int w = 0;
        for (Route r : routes) {
            // The opponent caption's width is always included, even on rows that do not show it,
            // so every row has the same width.
            int needed = 5 + PlayerHead.framedSize(ROW_FACE) + 6 + font.width(r.name())
                + 6 + font.width(Time.formatPrecise(r.trace().endCentis()))
                + 12 + font.width(Component.translatable("cyrilix.replay.opponent")) + 8;
            w = Math.max(w, needed);
        }
        w = Math.min(panelW - PADDING * 2, Math.max(180, w));
        return new int[]{x, y, w, PLAYER_ROW_H};
    }

    /**
     * Ignores the current pov and any out-of-range index. gearIndex follows the new pov, and the
     * rebuild refreshes the chips' selected state.
     */
    private void watchPov(int index) {
        if (index == pov || index < 0 || index >= routes.size()) return;
        pov = index;
        gearIndex = index;
        Cues.watchSwitched();
        rebuild();
    }

    /** Window mouse coordinates to this screen's scaled coordinates. */
    private int scaled(double gui) {
        return (int) Math.round(gui / uiScale());
    }

    /**
     * Half-open rectangle test: the left and top edges are inside, the right and bottom edges are
     * not.
     */
    private static boolean in(int px, int py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        // Hover is tested in scaled coordinates; super still gets the raw window coordinates.
        overBack = in(scaled(mouseX), scaled(mouseY), panelX + panelW + RAIL_GAP, panelY, 23, 23);
        super.mouseMoved(mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Clicks go in order to the back control, the scrubber, the player rows, the widgets and
        // the event list, and the first match wins.
        int mx = scaled(event.x());
        int my = scaled(event.y());

        if (in(mx, my, panelX + panelW + RAIL_GAP, panelY, 23, 23)) {
            onClose();
            return true;
        }

        // The scrubber comes before the widgets; its grab area reaches 4 pixels beyond the bar's
        // ends and 6 above and below it.
        if (grabScrubber(mx, my)) return true;

        // The watched row is not clickable, so a click on it falls through to the checks below.
        if (routes.size() > 1) for (int i = 0; i < routes.size(); i++) {
            int[] slot = rowBounds(i);
            if (i != pov && in(mx, my, slot[0], slot[1], slot[2], slot[3])) {
                watchPov(i);
                return true;
            }
        }

        // Widgets next, then the event list. Anywhere else on the panel is
        // consumed so it does not reach what lies behind it.
        if (super.mouseClicked(event, doubleClick)) return true;
        if (clickLine(mx, my)) return true;
        return in(mx, my, panelX, panelY, panelW, panelH);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (scrubbing) {
            // Only x matters, so a drag that wanders off the bar vertically keeps seeking.
            seekTo(event.x() / uiScale());
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any button's release ends scrubbing.
        scrubbing = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (view == View.EVENTS) {
            // Three lines per notch, and scrolling up moves back. This applies anywhere on screen
            // while the event view is shown, and drawLines sets the upper bound.
            linesScroll = Math.max(0, linesScroll - (int) Math.signum(scrollY) * 3);
            scrolledAt = System.currentTimeMillis();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private boolean grabScrubber(double mx, double my) {
        int[] scrub = scrubberBounds();
        // Presses in the slack beyond the ends still grab; seekTo clamps them to the start or the
        // end.
        if (mx < scrub[0] - 4 || mx > scrub[0] + scrub[2] + 4) return false;
        if (my < scrub[1] - 6 || my > scrub[1] + scrub[3] + 6) return false;
        scrubbing = true;
        seekTo(mx);
        return true;
    }

    private void seekTo(double mx) {
        int[] scrub = scrubberBounds();
        // Example: a point 195 pixels into a 390-pixel inner bar on a 12000-centi replay seeks to
        // 6000.
        float frac = (float) ((mx - scrub[0] - 1) / Math.max(1, scrub[2] - 2));
        playhead = Math.max(0, Math.min(duration(), Math.round(frac * duration())));
        // Clearing finishedAt restarts the end hold if the seek lands on the end.
        finishedAt = 0;
    }

    @Override
    public void onClose() {
        // Returns to the screen this one was opened from.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game from pausing while this screen is open.
        return false;
    }
}
