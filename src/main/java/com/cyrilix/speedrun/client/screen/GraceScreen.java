/*
 * Presents a blocking choice after a run's grace point: keep hunting on the carry-on clock, or
 * leave now. init lays out a fixed-size panel centred on screen and places two full-width buttons,
 * and drawScaled reuses the same vertical positions to draw explanatory notes beneath each button.
 * Either button goes through answer, which reports the choice to Session once, dismisses the
 * results prompt and closes the screen.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.ClientState;
import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.ResultsPrompt;
import com.cyrilix.speedrun.client.ui.FlatButton;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.game.Time;
import com.cyrilix.speedrun.session.Session;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The grace decision: the elapsed time and a single choice between keeping on hunting,
 * on the carry-on clock, and leaving now.
 */
public class GraceScreen extends CyrilixScreen {

    private static final int WIDTH = 340;
    private static final int PADDING = 18;
    private static final int BUTTON_H = 20;
    private static final int NOTE_H = 13;
    private static final int OPTION_GAP = 10;
    /** Height of one explanatory line under an option button. */
    private static final int NOTE_TWO_H = 11;
    private static final int FOOTER_H = 15;

    private final Difficulty band;

    private int left;
    private int top;
    private int panelHeight;
    private int optionsY;
    private boolean answered;

    public GraceScreen(Difficulty band) {
        super(Component.translatable("cyrilix.grace.title"));
        // A null band falls back to EXTREME so drawScaled can always call band.color() for the
        // title accent.
        this.band = band == null ? Difficulty.EXTREME : band;
    }

    @Override
    protected void init() {
        super.init();
        // Both option buttons with their notes, plus the footer line.
        int options = BUTTON_H + NOTE_H + NOTE_TWO_H + OPTION_GAP + BUTTON_H + NOTE_H + FOOTER_H;
        // With options at 102, the panel is 18 + 62 + 102 + 18 = 200 px tall.
        panelHeight = PADDING + 62 + options + PADDING;
        left = (width - WIDTH) / 2;
        // Clamped to 0 so that a window shorter than the panel pins it to the top rather than
        // pushing the header above the screen.
        top = Math.max(0, (height - panelHeight) / 2);

        // Anchors the options to the panel bottom: top + 200 - 18 - 102 = top + 80, which leaves
        // the header text above them.
        optionsY = top + panelHeight - PADDING - options;
        // The inner width, 340 - 36 = 304 px, so both buttons span the panel between the paddings.
        int half = WIDTH - PADDING * 2;

        addRenderableWidget(new FlatButton(left + PADDING, optionsY, half, BUTTON_H,
                Component.translatable("cyrilix.grace.keep_hunting"),
                () -> answer(true), FlatButton.Style.PRIMARY));
        addRenderableWidget(new FlatButton(left + PADDING, secondOptionY(), half, BUTTON_H,
                Component.translatable("cyrilix.grace.leave"),
                () -> answer(false), FlatButton.Style.SECONDARY));
    }

    private void answer(boolean keepPlaying) {
        // Guards against a second answer, such as a double click or the other button being pressed
        // before the screen closes, which would report to Session twice.
        if (answered) return;
        answered = true;

        Session.answerGrace(keepPlaying);
        // Only leaving plays the confirm cue; keeping on hunting closes silently.
        if (!keepPlaying) Cues.confirm();

        ResultsPrompt.dismiss();
        minecraft.gui.setScreen(null);
    }

    private int secondOptionY() {
        // The second button sits below the first button, its two note lines and the gap: optionsY
        // + 20 + 13 + 11 + 10 = optionsY + 54.
        return optionsY + BUTTON_H + NOTE_H + NOTE_TWO_H + OPTION_GAP;
    }

    @Override
    protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Theme.fill(graphics, 0, 0, width, height, -938997752);

        int accent = band.color();
        Theme.panel(graphics, left, top, WIDTH, panelHeight);

        int cx = left + WIDTH / 2;
        int y = top + PADDING;

        graphics.centeredText(font, title, cx, y, accent);
        y += 22;
        graphics.centeredText(font, Component.translatable("cyrilix.grace.line"), cx, y, -855310);
        y += 16;
        graphics.centeredText(font, Component.translatable("cyrilix.grace.elapsed",
                Time.formatPrecise(ClientState.elapsedCentis())), cx, y, -9539986);
        y += 16;
        Theme.divider(graphics, left + PADDING, y, WIDTH - PADDING * 2);

        // Buttons are drawn after the header and before the notes, so the notes are painted last.
        drawWidgets(graphics, mouseX, mouseY, partialTick);

        int carrySeconds = Session.carryOnSeconds();
        // With no carry-on time left, both notes under the first button are skipped and that space
        // stays blank.
        if (carrySeconds > 0) {
            drawNote(graphics, Component.translatable("cyrilix.grace.keep_hunting.note",
                    Time.format(carrySeconds)), optionsY + BUTTON_H + 3, -10497185);
            drawNote(graphics, Component.translatable("cyrilix.grace.keep_hunting.drain"),
                    optionsY + BUTTON_H + NOTE_H + 2, -5592406);
        }

        drawNote(graphics, Component.translatable("cyrilix.grace.leave.note"),
                secondOptionY() + BUTTON_H + 3, -5592406);
        drawNote(graphics, Component.translatable("cyrilix.grace.anytime"),
                secondOptionY() + BUTTON_H + NOTE_H + 5, -9539986);
    }

    private void drawNote(GuiGraphicsExtractor graphics, Component line, int y, int color) {
        graphics.centeredText(font, line, left + WIDTH / 2, y, color);
    }

    /**
     * There is no Back here: the choice has to be answered with one of the buttons,
     * so escape does nothing.
     */
    @Override
    public void onClose() {
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the choice instead of pausing it.
        return false;
    }
}
