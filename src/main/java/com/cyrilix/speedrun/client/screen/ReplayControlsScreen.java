/*
 * Draws a panel anchored to the bottom of the screen over the live world, and turns pointer and
 * key input into calls on whatever ReplayPlayback.get() returns at that moment. init lays out the
 * pause button, speed chips and fly chips from the left, and the leave, inventory, events and
 * switch buttons from the right. Any control whose label or style depends on playback state calls
 * rebuild, which clears the widgets and reruns init. drawScaled paints the times, the seek bar
 * with its marks and the optional event list every frame, and closes the screen once playback is
 * gone. A seek-bar drag lives only in dragging and is applied on release; scrolledAt decides
 * whether the list follows the current time.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.CyrilixSpeedrunClient;
import com.cyrilix.speedrun.client.replay.ReplayPlayback;
import com.cyrilix.speedrun.client.replay.ReplayScreens;
import com.cyrilix.speedrun.client.replay.ReplayWords;
import com.cyrilix.speedrun.client.ui.Chip;
import com.cyrilix.speedrun.client.ui.Clip;
import com.cyrilix.speedrun.client.ui.FlatButton;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.client.ui.Tip;
import com.cyrilix.speedrun.game.Time;
import com.cyrilix.speedrun.replay.LoadedReplay;
import com.cyrilix.speedrun.replay.ReplayEvent;
import com.cyrilix.speedrun.replay.ReplayTrace;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * The in-replay control panel: a seek bar with event tick marks (hover names one, drag to seek), pause/resume,
 * speed chips, fly speed, leave, inventory, switch-perspective, and a collapsible <em>whole-race event list</em>
 * that auto-scrolls to now and lets you click any line to jump. Every control is pointer-operable; keys mirror some
 * of them (comma pauses, O/P skip, the controls key again to close). Drawn flat and rounded like the rest of the UI.
 */
public class ReplayControlsScreen extends CyrilixScreen {

    private static final int MAX_WIDTH = 540;
    private static final int PADDING = 10;
    /**
     * The panel's top edge sits HEIGHT + BOTTOM above the screen bottom, and the button row sits
     * PADDING + ROW_H above the panel's lower edge.
     */
    private static final int HEIGHT = 66;
    private static final int BOTTOM = 8;
    private static final int ROW_H = 18;
    /**
     * This is the seek bar's offset from the panel top; bar() gives the bar a fixed height of 6.
     */
    private static final int BAR_Y = 24;
    /**
     * flyLabelX repeats init's width sum over this array, so the chip width formula must stay the
     * same in both places or the fly caption will overlap the chips.
     */
    private static final int[] SPEEDS = {1, 2, 4, 8, 16};

    /**
     * This row height is used both for drawing the event list and for hit-testing clicks in
     * clickEvent.
     */
    private static final int LINE_H = 11;
    private static final int EVENTS_GAP = 6;
    /**
     * With the 8 px of padding, this cap leaves (150 - 8) / 11 = 12 visible rows.
     */
    private static final int EVENTS_MAX_H = 150;

    /** Remembered across screen rebuilds (closing with the list open reopens it). */
    private static boolean eventsOpen;

    /**
     * Panel geometry is computed in init and read by every draw and every hit test.
     */
    private int left;
    private int top;
    private int panelW;

    /** The seek bar being dragged, as a 0..1 fraction; negative when not dragging. */
    private float dragging = -1f;

    /** The race, as plain lines + names, built once and reused for the rebuilds the collapse triggers. */
    private final List<ReplayWords.EventLine> lines = new ArrayList<>();

    /**
     * This holds one display name per replay view, in view order; drawEvents indexes it with
     * EventLine.who().
     */
    private final List<String> names = new ArrayList<>();
    /** First visible event line. */
    private int linesScroll;
    /** When the list last scrolled or was clicked - auto-scroll to "now" stops while the racer is browsing. */
    private long scrolledAt;

    public ReplayControlsScreen() {
        super(Component.translatable("cyrilix.replay.controls"));
    }

    @Override
    protected void init() {
        // Without a playback, init adds no widgets and returns; drawScaled then closes the screen
        // on the next frame.
        super.init();
        final ReplayPlayback playback = ReplayPlayback.get();
        if (playback == null) return;

        // This keeps at least 8 px of margin on each side; for example, a width of 400 gives
        // panelW 384 and left 8.
        this.panelW = Math.min(MAX_WIDTH, this.width - 16);
        this.left = (this.width - this.panelW) / 2;
        this.top = this.height - HEIGHT - BOTTOM;

        // The lines are filled only on the first init, so rebuilds reuse them; names is appended
        // only here, which keeps both lists aligned with the views.
        if (this.lines.isEmpty()) {
            final List<ReplayTrace> traces = new ArrayList<>();
            for (final LoadedReplay.View v : playback.replay().views()) {
                traces.add(v.trace());
                this.names.add(v.name());
            }
            this.lines.addAll(ReplayWords.events(traces));
        }

        final int y = this.top + HEIGHT - PADDING - ROW_H;
        int x = this.left + PADDING;

        // The Play/Pause label is picked at build time, which is why toggling has to call rebuild
        // to relabel the button.
        this.addRenderableWidget(new FlatButton(x, y, 52, ROW_H,
                Component.translatable(playback.isPaused() ? "cyrilix.replay.play" : "cyrilix.replay.pause"),
                () -> {
                    playback.togglePause();
                    Cues.confirm();
                    this.rebuild();
                }, FlatButton.Style.PRIMARY));
        x += 52 + 6;

        for (final int speed : SPEEDS) {
            final Component label = Component.literal(speed + "x");
            // Each chip is 6 px narrower than Chip.widthFor suggests, and chips are separated by 3
            // px.
            final int w = Chip.widthFor(label) - 6;
            this.addRenderableWidget(new Chip(x, y + 1, w, ROW_H - 2, label, -10835472,
                    () -> playback.speed() == speed, () -> {
                while (playback.speed() != speed) playback.cycleSpeed(1);
                Cues.confirm();
            }));
            x += w + 3;
        }

        // This reserves room for the fly caption: an 8 px gap, the text width and 4 px; flyLabelX
        // places the caption 8 px past the same starting point.
        x += 8 + this.font.width(Component.translatable("cyrilix.replay.fly")) + 4;
        for (final int fly : ReplayPlayback.FLY_SPEEDS) {
            final Component label = Component.literal(fly + "x");
            final int w = Chip.widthFor(label) - 6;
            this.addRenderableWidget(new Chip(x, y + 1, w, ROW_H - 2, label, -10497185,
                    () -> playback.flySpeed() == fly, () -> {
                playback.setFlySpeed(fly);
                Cues.confirm();
            }));
            x += w + 3;
        }

        // Right side: leave, inventory, events, and - when there is another player and room - swap perspective.
        int rx = this.left + this.panelW - PADDING;
        final Component leave = Component.translatable("cyrilix.replay.leave");
        final int leaveW = this.font.width(leave) + 16;
        // The right-side buttons are placed from the panel's right edge leftward, and rx always
        // holds the left edge of the last button placed.
        rx -= leaveW;
        this.addRenderableWidget(new FlatButton(rx, y, leaveW, ROW_H, leave,
                () -> { Cues.confirm(); playback.leave(); }, FlatButton.Style.DANGER));

        final Component inv = Component.translatable("cyrilix.replay.inventory");
        final int invW = this.font.width(inv) + 16;
        rx -= invW + 4;
        this.addRenderableWidget(new FlatButton(rx, y, invW, ROW_H, inv,
                () -> { Cues.confirm(); ReplayScreens.open(); }, FlatButton.Style.SECONDARY));

        final Component tab = Component.translatable("cyrilix.replay.tab_events");
        final int tabW = this.font.width(tab) + 16;
        rx -= tabW + 4;
        this.addRenderableWidget(new FlatButton(rx, y, tabW, ROW_H, tab,
                () -> {
                    eventsOpen = !eventsOpen;
                    // Zeroing scrolledAt makes the 3-second browse window already expired, so the
                    // list centres on the current time on its next draw.
                    scrolledAt = 0L;
                    Cues.confirm();
                    this.rebuild();
                }, eventsOpen ? FlatButton.Style.PRIMARY : FlatButton.Style.SECONDARY));

        final String other = playback.otherName();
        // An empty other name means there is no second player, so no switch button is added.
        if (!other.isEmpty()) {
            final Component watch = Component.translatable("cyrilix.replay.watch_other", other);
            final int watchW = this.font.width(watch) + 16;
            // The switch button is added only if its left edge would stay more than 6 px right of
            // the last fly chip; otherwise it is left out.
            if (rx - watchW - 4 > x + 6) {
                rx -= watchW + 4;
                this.addRenderableWidget(new FlatButton(rx, y, watchW, ROW_H, watch,
                        () -> { playback.switchPlayer(); this.rebuild(); }, FlatButton.Style.SECONDARY));
            }
        }
    }

    /**
     * This rebuilds only the widgets; lines and names are kept because init refills them only when
     * lines is empty.
     */
    private void rebuild() {
        this.clearWidgets();
        this.init();
    }

    @Override
    protected void drawScaled(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float partialTicks) {
        final ReplayPlayback p = ReplayPlayback.get();
        if (p == null) { this.onClose(); return; }

        Theme.roundedBox(g, this.left, this.top, this.panelW, HEIGHT, 6, -14803166);
        Theme.roundedBoxOutline(g, this.left, this.top, this.panelW, HEIGHT, 6, -11184551);

        // Duration is in race centiseconds and is forced to at least 1, so every division by it
        // below is defined.
        final int duration = Math.max(1, p.raceCentisAt(p.durationMs()));
        // While dragging, this shows the dragged time rather than the playback time; for example,
        // 0.25 of 40000 shows 10000. Playback itself moves only on release.
        final int shown = this.dragging >= 0 ? Math.round(this.dragging * duration) : p.raceCentis();
        final String now = Time.formatPrecise(shown);
        final String end = Time.formatPrecise(duration);
        final int textY = this.top + PADDING;
        g.text(this.font, Component.literal(now), this.left + PADDING, textY, -855310);
        g.text(this.font, Component.literal(end), this.left + this.panelW - PADDING - this.font.width(end), textY, -9539986);
        final String watching = p.watchedName();
        g.centeredText(this.font, Component.literal(watching), this.left + this.panelW / 2, textY, -5592406);

        // ---- the seek bar -------------------------------------------------------------------------------------
        final int[] bar = this.bar();
        Theme.roundedRect(g, bar[0], bar[1], bar[2], bar[3], -15658476);
        Theme.roundedOutline(g, bar[0], bar[1], bar[2], bar[3], -11184551);
        final float fraction = Math.max(0f, Math.min(1f, (float) shown / duration));
        // The fill spans the inner width (w - 2); for example, a 520 px bar at fraction 0.5 fills
        // 259 px.
        final int fill = Math.round(fraction * (bar[2] - 2));
        if (fill > 0) Theme.roundedRect(g, bar[0] + 1, bar[1] + 1, fill, bar[3] - 2, -10835472);

        // One mark per event sample (plain samples and the start are skipped), at its race time.
        List<Tip.Line> tip = null;
        // Marks come only from p.trace(), while the event list is built from every view's trace.
        for (final ReplayTrace.Sample s : p.trace().samples()) {
            final ReplayEvent e = s.event();
            if (e == ReplayEvent.SAMPLE || e == ReplayEvent.START) continue;
            // This uses the same mapping as the fill, so a mark at the current time lines up with
            // the handle.
            final int x = bar[0] + 1 + Math.round((float) s.centis() / duration * (bar[2] - 2));
            final int colour = switch (e) {
                case DIED -> -2076100;
                case FOUND -> -10497185;
                default -> -1522870;
            };
            Theme.fill(g, x, bar[1] - 2, x + 1, bar[1] + bar[3] + 2, colour);
            // The first mark within 2 px horizontally and 4 px of the bar vertically wins the
            // tooltip; if describe returns null, that mark gives no tip and later marks can still
            // claim it.
            if (tip == null && Math.abs(mouseX - x) <= 2 && mouseY >= bar[1] - 4 && mouseY <= bar[1] + bar[3] + 4) {
                final Component what = ReplayWords.describe(s);
                if (what != null) {
                    tip = Tip.lines();
                    tip.add(new Tip.Line(Component.literal(Time.formatPrecise(s.centis())), -9539986));
                    tip.add(new Tip.Line(what, -855310));
                }
            }
        }
        // The 3 px handle is drawn at the end of the fill, on top of the marks.
        final int handle = bar[0] + 1 + fill;
        Theme.fill(g, handle - 1, bar[1] - 3, handle + 2, bar[1] + bar[3] + 3, -855310);

        g.text(this.font, Component.translatable("cyrilix.replay.fly"), this.flyLabelX(),
                this.top + HEIGHT - PADDING - ROW_H + 5, -9539986);

        if (eventsOpen) this.drawEvents(g, mouseX, mouseY, shown);
        // The list is drawn first, then the widgets, then the tooltip, so the tooltip always ends
        // up on top.
        this.drawWidgets(g, mouseX, mouseY, partialTicks);
        if (tip != null) Tip.draw(g, this.font, tip, mouseX, mouseY, this.width, this.height);
    }

    /** The x where the "fly" caption sits, after the speed chips. */
    private int flyLabelX() {
        // This mirrors init's x advance: the 52 px pause button plus a 6 px gap, each chip's width
        // plus 3, then the 8 px gap.
        int x = this.left + PADDING + 52 + 6;
        for (final int speed : SPEEDS) x += Chip.widthFor(Component.literal(speed + "x")) - 6 + 3;
        return x + 8;
    }

    /** The seek bar's rectangle: x, y, w, h. */
    private int[] bar() {
        return new int[]{this.left + PADDING, this.top + BAR_Y, this.panelW - PADDING * 2, 6};
    }

    /** The event list's rectangle - up from the control bar. */
    private int[] eventsBox() {
        // The height grows by LINE_H per line plus 8 up to the cap; for example, 5 lines give 63
        // and 20 lines are capped at 150. An empty list still gets one row so the no-events text
        // fits.
        final int h = Math.min(EVENTS_MAX_H, Math.max(1, this.lines.size()) * LINE_H + 8);
        // The box sits above the control panel, EVENTS_GAP higher than its top edge, and shares
        // its left edge and width.
        return new int[]{this.left, this.top - EVENTS_GAP - h, this.panelW, h};
    }

    private void drawEvents(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final int nowCentis) {
        final int[] box = this.eventsBox();
        Theme.roundedBox(g, box[0], box[1], box[2], box[3], 6, -14803166);
        Theme.roundedBoxOutline(g, box[0], box[1], box[2], box[3], 6, -11184551);

        if (this.lines.isEmpty()) {
            g.centeredText(this.font, Component.translatable("cyrilix.replay.no_events"),
                    box[0] + box[2] / 2, box[1] + (box[3] - 8) / 2, -9539986);
            return;
        }

        final int rows = Math.max(1, (box[3] - 8) / LINE_H);
        // This is -1 when no line is at or before the current time, and in that case auto-follow
        // is skipped.
        final int current = this.lineAt(nowCentis);
        // Follow the race unless the racer is reading back.
        if (System.currentTimeMillis() - this.scrolledAt > 3000 && current >= 0) {
            // This puts the current line mid-list; for example, current 20 with 12 rows gives
            // scroll 14.
            this.linesScroll = Math.max(0, current - rows / 2);
        }
        // The clamp keeps the last page full; for example, 30 lines and 12 rows cap scroll at 18.
        // It also absorbs overscroll from mouseScrolled.
        this.linesScroll = Math.max(0, Math.min(this.linesScroll, Math.max(0, this.lines.size() - rows)));

        // The time column is as wide as the widest formatted time, never narrower than the sample
        // string, plus 6 px.
        int timeW = this.font.width("00:00.00");
        for (final ReplayWords.EventLine l : this.lines) timeW = Math.max(timeW, this.font.width(Time.formatPrecise(l.centis())));
        timeW += 6;
        int nameW = 0;
        // The name column appears only when there is more than one player.
        if (this.names.size() > 1) {
            for (final String n : this.names) nameW = Math.max(nameW, this.font.width(n));
            nameW += 6;
        }

        // Clipping keeps long rows inside the box, and finally guarantees Clip.off runs even if
        // drawing throws.
        Clip.on(g, box[0] + 1, box[1] + 1, box[0] + box[2] - 1, box[1] + box[3] - 1);
        try {
            int y = box[1] + 4;
            for (int i = this.linesScroll; i < this.lines.size() && i < this.linesScroll + rows; i++, y += LINE_H) {
                final ReplayWords.EventLine l = this.lines.get(i);
                // Lines at or before now are drawn bright and future lines dimmed, both in the
                // time and text columns.
                final boolean past = l.centis() <= nowCentis;
                final boolean hovered = mouseX >= box[0] && mouseX < box[0] + box[2]
                        && mouseY >= y - 1 && mouseY < y + LINE_H - 1;
                // Hover uses a stronger highlight than the current line, and when both apply,
                // hover wins.
                if (i == current || hovered) {
                    Theme.fill(g, box[0] + 2, y - 1, box[0] + box[2] - 2, y + LINE_H - 1,
                            Theme.withAlpha(-1, hovered ? 28 : 16));
                }
                int x = box[0] + PADDING;
                g.text(this.font, Component.literal(Time.formatPrecise(l.centis())), x, y,
                        past ? -5592406 : -9539986);
                x += timeW;
                if (nameW > 0) {
                    // A player index beyond the palette reuses the last colour.
                    final int colour = ReplayWords.PLAYER_COLOURS[Math.min(l.who(), ReplayWords.PLAYER_COLOURS.length - 1)];
                    // An index without a name draws nothing instead of failing.
                    final String name = l.who() < this.names.size() ? this.names.get(l.who()) : "";
                    g.text(this.font, Component.literal(name), x, y, past ? colour : Theme.fade(colour, 0.45f));
                    x += nameW;
                }
                // The text is cut to the width left before the right padding, and Math.max stops a
                // negative width when the name column already fills the row.
                final String text = this.font.plainSubstrByWidth(l.text().getString(),
                        Math.max(0, box[0] + box[2] - PADDING - x));
                g.text(this.font, Component.literal(text), x, y, past ? -855310 : -9539986);
            }
        } finally {
            Clip.off(g);
        }
    }

    /** The last line at or before {@code nowCentis} - where the list is "now". */
    private int lineAt(final int nowCentis) {
        // This is a binary search, so it relies on lines being ordered by centis. For example,
        // with centis [0, 100, 250], now 120 gives 1 and now -5 gives -1.
        int lo = 0;
        int hi = this.lines.size() - 1;
        int found = -1;
        while (lo <= hi) {
            final int mid = (lo + hi) >>> 1;
            if (this.lines.get(mid).centis() <= nowCentis) {
                found = mid;
                lo = mid + 1;
            } else hi = mid - 1;
        }
        return found;
    }

    private boolean overEvents(final double mouseX, final double mouseY) {
        // A closed list never takes clicks or scrolls.
        if (!eventsOpen) return false;
        final int[] box = this.eventsBox();
        return mouseX >= box[0] && mouseX < box[0] + box[2] && mouseY >= box[1] && mouseY < box[1] + box[3];
    }

    /** Clicking a line jumps the race to it. */
    private boolean clickEvent(final double mouseX, final double mouseY) {
        if (!this.overEvents(mouseX, mouseY)) return false;
        final int[] box = this.eventsBox();
        // Rows are measured from box top + 3, matching drawEvents' rows that start at y - 1; for
        // example, an offset of 30 px gives (30 - 3) / 11 = 2 rows down.
        final int index = this.linesScroll + (int) ((mouseY - (box[1] + 3)) / LINE_H);
        final ReplayPlayback p = ReplayPlayback.get();
        // The extra mouseY check is needed because the int cast truncates toward zero, which would
        // otherwise map a click in the top 3 px to the first visible row.
        if (p != null && index >= 0 && index < this.lines.size() && mouseY >= box[1] + 3
                && index < this.linesScroll + Math.max(1, (box[3] - 8) / LINE_H)) {
            p.seekCentis(this.lines.get(index).centis());
            // Stamping the time stops auto-follow from recentring for 3 seconds after the jump.
            this.scrolledAt = System.currentTimeMillis();
            Cues.tick();
            this.rebuild();
        }
        // This returns true for any click inside the box, even on empty space, so the click does
        // not fall through and close the screen.
        return true;
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        // Raw coordinates are divided by uiScale to match the scaled layout used for drawing.
        final double mx = event.x() / this.uiScale();
        final double my = event.y() / this.uiScale();

        final int[] bar = this.bar();
        // The hit area reaches 4 px past each end of the bar and a few px above and below it, so
        // the thin bar is easier to grab.
        if (mx >= bar[0] - 4 && mx <= bar[0] + bar[2] + 4 && my >= bar[1] - 6 && my <= bar[1] + bar[3] + 5) {
            this.dragging = this.fractionAt(mx);
            return true;
        }
        if (this.clickEvent(mx, my)) return true;
        if (super.mouseClicked(event, doubleClick)) return true;

        final boolean onPanel = mx >= this.left && mx < this.left + this.panelW
                && my >= this.top && my < this.top + HEIGHT;
        // A click that no widget handles and that lands outside both the panel and the list closes
        // the screen, yet is still consumed.
        if (!onPanel) this.onClose();
        return true;
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY,
                                 final double scrollX, final double scrollY) {
        final double mx = mouseX / this.uiScale();
        final double my = mouseY / this.uiScale();
        if (this.overEvents(mx, my)) {
            // Any wheel movement counts as one notch of 3 lines; the upper bound is clamped by
            // drawEvents on the next draw.
            this.linesScroll = Math.max(0, this.linesScroll - (int) Math.signum(scrollY) * 3);
            this.scrolledAt = System.currentTimeMillis();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double dragX, final double dragY) {
        // Drag updates count only after a press on the bar set dragging to a value of 0 or more.
        if (this.dragging >= 0) {
            this.dragging = this.fractionAt(event.x() / this.uiScale());
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        final ReplayPlayback p = ReplayPlayback.get();
        if (this.dragging >= 0 && p != null) {
            // This recomputes duration the same way drawScaled does, so the seek lands on exactly
            // the time that was shown during the drag.
            final int duration = Math.max(1, p.raceCentisAt(p.durationMs()));
            p.seekCentis(Math.round(this.dragging * duration));
            this.dragging = -1;
            // Zeroing scrolledAt makes the list recentre on the new position.
            this.scrolledAt = 0;
            Cues.tick();
            this.rebuild();
            return true;
        }
        return super.mouseReleased(event);
    }

    private float fractionAt(final double mouseX) {
        final int[] bar = this.bar();
        // This maps the pointer across the bar's inner width, clamped to 0..1; for example, with
        // bar x 20 and width 520, mouse 279 gives (279 - 21) / 518 ≈ 0.498.
        return (float) Math.max(0, Math.min(1, (mouseX - bar[0] - 1.0) / Math.max(1, bar[2] - 2)));
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the replay running while the panel is open.
        return false;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        final ReplayPlayback p = ReplayPlayback.get();
        if (p != null) {
            // The key that opens the panel also closes it, and it is checked before the fixed
            // keys.
            if (CyrilixSpeedrunClient.REPLAY_CONTROLS.matches(event)) {
                this.onClose();
                return true;
            }
            switch (event.key()) {
                case GLFW.GLFW_KEY_COMMA -> {
                    p.togglePause();
                    Cues.confirm();
                    this.rebuild();
                    return true;
                }
                case GLFW.GLFW_KEY_O -> {
                    // Neither skip key rebuilds, since no widget's label depends on the position.
                    p.skip(5);
                    Cues.tick();
                    return true;
                }
                case GLFW.GLFW_KEY_P -> {
                    p.skip(-5);
                    Cues.tick();
                    return true;
                }
                default -> { }
            }
        }
        return super.keyPressed(event);
    }

    /** No background: the replayed world stays visible behind the panel. */
    @Override
    public void extractBackground(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float partialTicks) {}
}
