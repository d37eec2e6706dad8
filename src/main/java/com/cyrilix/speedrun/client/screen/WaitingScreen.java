/*
 * Shows a panel to a player whose own run is over, with their time, a wrapped heading, one row per
 * racer and an optional spectate button. init measures first: it wraps the heading, stacks fixed
 * row heights into panel-local offsets, centres the panel, and stores the absolute roster and
 * button positions that drawScaled and drawRoster read later. Session is queried again on every
 * frame, so statuses update live while the layout keeps the sizes fixed at init. Esc is ignored
 * and the game is not paused.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.Network;
import com.cyrilix.speedrun.client.ResultsPrompt;
import com.cyrilix.speedrun.client.ui.FlatButton;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.game.Time;
import com.cyrilix.speedrun.session.Racer;
import com.cyrilix.speedrun.session.Session;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The holding card for a player who is no longer running: their own time
 * on top, then the roster below with statuses so it's clear who's still
 * going. Esc doesn't dismiss it.
 */
public class WaitingScreen extends CyrilixScreen {
    private static final int WIDTH = 300;
    private static final int PADDING = 18;
    private static final int ROW_H = 12;
    private static final int BUTTON_H = 20;

    /**
     * Seconds of the local player's run, formatted by Time for the second line.
     */
    private final int yourSeconds;
    /**
     * Picks the accent colour and which time caption is shown, and in ranked sessions decides
     * whether the spectate button appears.
     */
    private final boolean youFinished;

    private int left, top, panelHeight;
    private int rosterY, buttonsY;
    /**
     * Starts empty, so a draw before init renders no heading lines.
     */
    private List<FormattedCharSequence> headingLines = List.of();

    public WaitingScreen(int yourSeconds, boolean youFinished) {
        super(Component.translatable("cyrilix.screen.waiting"));
        this.yourSeconds = yourSeconds;
        this.youFinished = youFinished;
    }

    /**
     * Offsets accumulate from the panel's top. With one heading line and three racers the roster
     * sits at 72, the buttons at 122 and the panel is 160 high; on a 240-high screen top becomes
     * 40.
     */
    @Override
    protected void init() {
        super.init();
        List<Racer> racers = Session.racers();

        // Wraps to the panel's inner width of 264 pixels, and each wrapped line takes 10 pixels
        // below.
        headingLines = font.split(headingText(), WIDTH - PADDING * 2);

        int cursor = PADDING;
        cursor += 24;                                     // title
        cursor += 16;                                     // your time
        cursor += 4 + headingLines.size() * 10;            // heading + gap
        rosterY = cursor;
        // An empty roster still reserves one row, which keeps the button clear of the heading.
        cursor += Math.max(1, racers.size()) * ROW_H;
        cursor += 14;
        buttonsY = cursor;
        cursor += BUTTON_H + 18;
        panelHeight = cursor;

        left = (width - WIDTH) / 2;
        // Clamped at zero, so a panel taller than the screen pins to the top instead of starting
        // above it; left has no such clamp.
        top = Math.max(0, (height - panelHeight) / 2);
        // The stored offsets become screen coordinates only after top is known.
        rosterY += top;
        buttonsY += top;

        // In a ranked session only a player who finished may spectate.
        if (Session.isRanked() && !youFinished) {
            // The button's rows stay in panelHeight, so the panel keeps the same size with or
            // without the button.
            return;
        }

        addRenderableWidget(new FlatButton(
                left + PADDING, buttonsY, WIDTH - PADDING * 2, BUTTON_H,
                Component.translatable("cyrilix.button.spectate"),
                this::spectate, FlatButton.Style.SECONDARY
        ));
    }

    private void spectate() {
        // Tell the server we're watching.
        Network.spectate();
        // Runs after the server has been told, in that order.
        ResultsPrompt.park();
    }

    @Override
    protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the whole screen before the panel, so the panel is drawn over the dimming.
        Theme.fill(graphics, 0, 0, width, height, 0xC8080808);
        Theme.panel(graphics, left, top, WIDTH, panelHeight);

        int accent = youFinished ? 0xFF5FD35F : 0xFFE8C34A;
        int center = left + WIDTH / 2;
        graphics.centeredText(font, title, center, top + PADDING, accent);
        graphics.centeredText(font,
                Component.translatable(youFinished
                        ? "cyrilix.waiting.your_time"
                        : "cyrilix.waiting.your_run", Time.format(yourSeconds)),
                center, top + PADDING + 20, 0xFFF2F2F2);

        // Starts 40 below the title line, matching the 24 plus 16 that init reserved for the title
        // and the time.
        int y = top + PADDING + 20 + 20;
        for (FormattedCharSequence line : headingLines) {
            graphics.centeredText(font, line, center, y, 0xFF6E6E6E);
            y += 10;
        }

        drawRoster(graphics);
        drawWidgets(graphics, mouseX, mouseY, partialTick);
    }

    private void drawRoster(GuiGraphicsExtractor graphics) {
        int y = rosterY;

        // Reads the list afresh each frame; rows are laid ROW_H apart from rosterY whatever count
        // init measured.
        for (Racer racer : Session.racers()) {
            boolean done = racer.isDone();
            // A racer can be done without having finished, and only FINISHED shows a time.
            boolean finished = racer.status == Racer.Status.FINISHED;

            int nameColor = done ? 0xFFF2F2F2 : 0xFFAAAAAA;
            // Compared by name against the local player's name, so the suffix goes on that row
            // only.
            String name = racer.name.equals(Session.localName())
                    ? racer.name + " (you)" : racer.name;
            graphics.text(font, Component.literal(name), left + PADDING, y, nameColor);

            // Finished racers get their time; everyone else their status words.
            String status = finished
                    ? Time.format(racer.seconds)
                    : done ? racer.statusText() : "Still playing";
            int color = finished ? 0xFF5FD35F : done ? 0xFF6E6E6E : 0xFFAAAAAA;
            // Right-aligned by subtracting the status width from the panel's inner right edge.
            graphics.text(font, Component.literal(status),
                    left + WIDTH - PADDING - font.width(status), y, color);

            y += ROW_H;
        }
    }

    private Component headingText() {
        if (Session.playsToLastFinisher()) {
            return Component.translatable("cyrilix.waiting.heading_last");
        }
        return Component.translatable("cyrilix.waiting.heading");
    }

    /**
     * Keeps Esc from dismissing the card; onClose handles any other close path.
     */
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void onClose() {
        // Bare removal — this isn't a pause menu.
        minecraft.gui.setScreen(null);
    }

    public boolean isPauseScreen() {
        return false;
    }
}
