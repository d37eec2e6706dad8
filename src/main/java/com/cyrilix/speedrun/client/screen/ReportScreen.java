/*
 * A modal form that reports either a match's opponent or a player by uuid: it picks one reason,
 * takes an optional note and submits through Reports. init sizes the panel from its wrapped text
 * and lays out the reason chips, note box and button row, storing the y positions that drawScaled
 * later reads. Choosing a reason or finishing a send calls rebuild, which re-runs init and carries
 * the typed note across. send marks the screen busy and hands Reports a callback, and that
 * callback records the outcome and rebuilds on the client thread.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.ui.FlatButton;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.Reports;
import com.cyrilix.speedrun.replay.ReplayMatch;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** The in-game report form -- the player reports the opponent of a match, or an
 *  account directly. One reason at a time, a note (optional), one button. */
public class ReportScreen extends CyrilixScreen {

    /**
     * Panel width and inner padding; every chip, the note box and the wrapped text span 300 - 2*16
     * = 268 pixels.
     */
    private static final int WIDTH = 300, PADDING = 16, LINE_H = 10;

    /** The reason keys, in the order {@link #SHOWN} refers to them. */
    private static final String[] REASONS = {
            "cyrilix.report.reason_cheating", "cyrilix.report.reason_chat",
            "cyrilix.report.reason_other", "cyrilix.report.reason_boosting"
    };

    /** The order the reasons are listed in; each entry is an index into
     *  {@link #REASONS}, and the click remembers that index. */
    private static final int[] SHOWN = {0, 3, 1, 2};

    private final Screen parent;
    private final String matchId;
    private final String opponent;
    /** If non-empty, the report targets THIS player (by uuid) instead of a match.
     *  Carried alongside opponent for display. */
    private final String accused;
    /** Which reason is selected -- an index into {@link #REASONS}. */
    private int reason;
    private EditBox note;

    private int left, top, panelHeight;
    /**
     * Offset from the panel top to the first reason chip, which leaves room for the title drawn at
     * top + PADDING.
     */
    private static final int HEAD = 39;
    /**
     * Set by init and read by drawScaled, so the text lines up with the widgets init placed.
     */
    private int warningY, outcomeY;
    /**
     * True from send until its callback runs; it blocks a second send and switches the send button
     * to the busy label and ghost style.
     */
    private boolean sending;
    /**
     * Empty when nothing is shown, else the success key or the error text; both go through
     * Component.translatable for display.
     */
    private String outcome = "";

    public ReportScreen(Screen parent, String matchId, String opponent) {
        this(parent, matchId, opponent, "");
    }

    /**
     * A null or empty opponent gets the same fallback in both the title and the field, and null
     * ids become empty so later checks need only isEmpty.
     */
    private ReportScreen(Screen parent, String matchId, String opponent, String accused) {
        super(Component.translatable("cyrilix.report.title",
                opponent != null && !opponent.isEmpty() ? opponent : "your opponent"));
        this.parent = parent;
        this.matchId = matchId == null ? "" : matchId;
        this.opponent = (opponent != null && !opponent.isEmpty()) ? opponent : "your opponent";
        this.accused = accused == null ? "" : accused;
    }

    /** Report an account directly by name+uuid, independent of any match. */
    public static ReportScreen aboutPlayer(Screen parent, String uuid, String name) {
        return new ReportScreen(parent, "", name, uuid == null ? "" : uuid);
    }

    private boolean aboutSomebody() { return !accused.isEmpty(); }

    /** Only a non-solo match the local player took part in, against a known opponent. */
    public static boolean canReport(ReplayMatch m) {
        if (m == null || m.isSolo()) return false;
        MojangAuth.Identity me = MojangAuth.identity();
        String mine = me == null ? "" : me.uuid;
        return m.played(mine) && m.opponentOf(mine) != null;
    }

    @Override
    protected void init() {
        super.init();
        final int chipW = WIDTH - PADDING * 2;

        // height from content: head, one row per reason, the note,
        // the warning, the buttons row, the outcome
        int warnLines = font.split(Component.translatable("cyrilix.report.warning"), chipW).size();
        int outLines  = outcome.isEmpty() ? 1 : Math.max(1, font.split(Component.translatable(outcome), chipW).size());
        int outH = outcome.isEmpty() ? 0 : 5 + outLines * LINE_H;
        // With a two-line warning and no outcome: 39 + 4*24 + 32 + 2*10 + 6 + 20 + 0 + 16 = 229
        // pixels.
        panelHeight = HEAD + REASONS.length * 24 + 32 + warnLines * LINE_H + 6 + 20 + outH + PADDING;

        left = (this.width - WIDTH) / 2;
        // Clamped at 0 so a panel taller than the screen starts at the top edge rather than above
        // it.
        top = Math.max(0, (this.height - panelHeight) / 2);

        int x = left + PADDING, y0 = top + HEAD;
        // reason chips: one per row, in SHOWN order; the click records the reason it names
        int y = y0;
        for (int i : SHOWN) {
            // The click stores the REASONS index, not the row position; the second row stores 3,
            // the boosting key.
            final int pick = i;
            addRenderableWidget(new FlatButton(x, y, chipW, 20,
                    Component.translatable(REASONS[i]),
                    () -> { reason = pick; Cues.confirm(); rebuild(); },
                    pick == reason ? FlatButton.Style.READY : FlatButton.Style.GHOST));
            y += 24;
        }
        // Directly below the last chip, at y0 + 4*24.
        int noteY = y;
        note = new EditBox(font, x, noteY + 6, chipW, 18, Component.translatable("cyrilix.report.note"));
        note.setBordered(false); note.setMaxLength(200); note.setTextColor(0xFFF2F2F2);
        note.setHint(Component.translatable("cyrilix.report.note").copy().withStyle(ChatFormatting.ITALIC));
        addRenderableWidget(note);

        // warning + buttons (drawn as text; the buttons are real widgets)
        warningY = noteY + 32;
        int by = warningY + warnLines * LINE_H + 6;
        // Two equal buttons with a 6-pixel gap: (268 - 6) / 2 = 131 pixels each.
        int half = (chipW - 6) / 2;
        addRenderableWidget(new FlatButton(x, by, half, 20, Component.translatable("cyrilix.button.cancel"),
                this::onClose, FlatButton.Style.GHOST));
        addRenderableWidget(new FlatButton(x + half + 6, by, half, 20,
                Component.translatable(sending ? "cyrilix.report.sending" : "cyrilix.report.send"),
                this::send, sending ? FlatButton.Style.GHOST : FlatButton.Style.PRIMARY));
        // 25 below the button row, matching the 20-pixel row plus the 5-pixel gap counted in outH.
        outcomeY = by + 25;
    }

    private void rebuild() {
        // re-init would drop the note's text; keep it across the rebuild
        String keep = note == null ? "" : note.getValue();
        // Clearing first stops init from stacking duplicate widgets; init then creates a fresh,
        // empty note box, which is why the text is restored afterwards.
        clearWidgets(); init();
        if (note != null) note.setValue(keep);
    }

    private void send() {
        if (sending) return;
        // Clearing outcome removes an earlier error so the panel shrinks while the report is in
        // flight.
        sending = true; outcome = ""; Cues.confirm();
        String text = note == null ? "" : note.getValue();
        Consumer<String> cb = err -> {
            if (minecraft == null) return;
            // execute runs the update on the client's main thread, so state changes and the
            // rebuild happen there whichever thread invokes the callback.
            minecraft.execute(() -> {
                // A null or empty error string counts as success.
                boolean ok = err == null || err.isEmpty();
                sending = false;
                outcome = ok ? "cyrilix.report.sent" : err;
                if (ok) Cues.confirm(); else Cues.deny();
                rebuild();
            });
        };
        // post the account report, or the match report
        if (aboutSomebody()) Reports.reportPlayer(accused, reason, text, cb);
        else Reports.report(matchId, reason, text, cb);
        // Rebuilds at once so the send button shows the busy label before any reply arrives.
        rebuild();
    }

    @Override
    protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        Theme.fill(graphics, 0, 0, width, height, 0xC8080808);
        Theme.panel(graphics, left, top, WIDTH, panelHeight);

        int x = left + PADDING, y = top + PADDING;
        graphics.text(font, title.copy().withStyle(ChatFormatting.BOLD), x, y, 0xFFF2F2F2);

        // Wraps at the same 268-pixel width init used, so the line count matches the space
        // reserved by warnLines.
        int wy = warningY;
        for (FormattedCharSequence line
                : font.split(Component.translatable("cyrilix.report.warning"), WIDTH - PADDING * 2)) {
            graphics.text(font, line, x, wy, 0xFF6E6E6E); wy += LINE_H;
        }
        if (!outcome.isEmpty()) {
            // Green only for the success key; any other outcome is an error and drawn red.
            int oc = "cyrilix.report.sent".equals(outcome) ? 0xFF5FD35F : 0xFFE0523C;
            int oy = outcomeY;
            for (FormattedCharSequence ln
                    : font.split(Component.translatable(outcome), WIDTH - PADDING * 2)) {
                graphics.text(font, ln, x, oy, oc); oy += LINE_H;
            }
        }
        // Widgets are drawn last so they sit above the backdrop, panel and text.
        drawWidgets(graphics, mouseX, mouseY, partialTicks);
    }

    @Override
    public void onClose() {
        // Cancel and close both return to the screen that opened the form.
        minecraft.gui.setScreen(parent);
    }
}
