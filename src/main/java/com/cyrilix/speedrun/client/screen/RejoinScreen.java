/*
 * Runs the reconnect dialog after a drop: a countdown from droppedAt against
 * Session.rejoinWindowMs, plus repeated Session.rejoin attempts. tick drives the loop, calling
 * attempt whenever no attempt is in flight and nextAttemptAt has passed. The failure callback
 * clears connecting and schedules the next try RETRY_MS later, while success closes the screen.
 * finished is a one-way latch set by success, by giving up or by the window closing. After that,
 * tick and both buttons do nothing.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.LoadingTakeover;
import com.cyrilix.speedrun.client.WorldActions;
import com.cyrilix.speedrun.client.ui.Bar;
import com.cyrilix.speedrun.client.ui.FlatButton;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.game.Time;
import com.cyrilix.speedrun.session.Session;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The rejoin dialog. Counts down the rejoin window and keeps retrying the
 * reconnect until it succeeds, the window closes, or the player gives up.
 */
public class RejoinScreen extends CyrilixScreen {
    private static final int WIDTH = 320;
    private static final int PADDING = 18;
    private static final int BUTTON_H = 20;
    /** Delay between reconnect attempts. */
    private static final long RETRY_MS = 3000L;

    /**
     * This is the moment of the drop in epoch milliseconds; the no-argument constructor uses the
     * construction time.
     */
    private final long droppedAt;
    /**
     * It stays zero until the first failure, so the first tick starts an attempt straight away.
     */
    private long nextAttemptAt;
    private int attempts;
    private String status = "Reconnecting...";
    private boolean connecting;
    private boolean finished;

    private int left;
    private int top;
    private int panelHeight;

    public RejoinScreen() {
        this(System.currentTimeMillis());
    }

    public RejoinScreen(long droppedAt) {
        super(Component.translatable("cyrilix.rejoin.title"));
        this.droppedAt = droppedAt;
    }

    @Override
    protected void init() {
        super.init();
        panelHeight = 128;
        left = (width - WIDTH) / 2;
        top = (height - panelHeight) / 2;

        Bar bar = new Bar(left + PADDING, WIDTH - PADDING * 2, 8);
        // The buttons sit on the bottom padding line: y = top + 128 - 18 - 20 = top + 90.
        int y = top + panelHeight - PADDING - BUTTON_H;
        addRenderableWidget(new FlatButton(bar.left(150), y, 150, BUTTON_H,
                Component.translatable("cyrilix.rejoin.now"), this::attempt,
                FlatButton.Style.PRIMARY));
        addRenderableWidget(new FlatButton(bar.right(120), y, 120, BUTTON_H,
                Component.translatable("cyrilix.rejoin.give_up"), this::giveUp,
                FlatButton.Style.GHOST));
    }

    private boolean windowStillOpen() {
        // The window counts as closed either when Session has no rejoin target left or when the
        // countdown reaches zero.
        return Session.rejoinable() != null && secondsLeft() > 0;
    }

    private int secondsLeft() {
        long spent = System.currentTimeMillis() - droppedAt;
        // Division floors to whole seconds, so with 500 ms of the window remaining this returns 0
        // and windowStillOpen turns false. The max keeps an overrun from producing a negative
        // count.
        return (int) Math.max(0L, (Session.rejoinWindowMs() - spent) / 1000L);
    }

    @Override
    public void tick() {
        super.tick();
        if (finished) {
            return;
        }
        // Rejoin window closed: forget the rejoin and leave the race.
        if (!windowStillOpen()) {
            // finished is set before quitting so that later ticks and button presses return early.
            finished = true;
            Session.forgetRejoin();
            WorldActions.quitRace(Minecraft.getInstance());
            return;
        }
        // Keep retrying until a reconnect succeeds.
        if (!connecting && System.currentTimeMillis() >= nextAttemptAt) {
            attempt();
        }
    }

    private void attempt() {
        // The manual button and tick share this method; the guards stop a second rejoin while one
        // is in flight or after the screen is done.
        if (finished || connecting) {
            return;
        }
        connecting = true;
        attempts++;
        status = "Reconnecting... (" + attempts + ")";
        LoadingTakeover.suppressNext();
        Session.rejoin(() -> {
            finished = true;
            Cues.opponentReturned();
            Minecraft.getInstance().gui.setScreen(null);
        }, reason -> {
            connecting = false;
            status = reason == null ? "Couldn't reconnect." : reason;
            nextAttemptAt = System.currentTimeMillis() + RETRY_MS;
        });
    }

    private void giveUp() {
        if (finished) {
            return;
        }
        finished = true;
        Session.forgetRejoin();
        WorldActions.quitRace(Minecraft.getInstance());
    }

    @Override
    protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Theme.fill(graphics, 0, 0, width, height, -938997752);
        Theme.panel(graphics, left, top, WIDTH, panelHeight);

        int centre = left + WIDTH / 2;
        int cursor = top + PADDING;
        graphics.centeredText(font, title, centre, cursor, -2076100);

        cursor += 22;
        // This local holds the seconds remaining and shadows the panel's left field for the rest
        // of the method.
        int left = secondsLeft();
        graphics.centeredText(font,
                Component.translatable("cyrilix.rejoin.countdown",
                        Time.format(left)),
                centre, cursor, left <= 15 ? -2076100 : -1522870);

        cursor += 16;
        graphics.centeredText(font, Component.translatable("cyrilix.rejoin.note"), centre, cursor, -5592406);

        cursor += 18;
        graphics.centeredText(font, Component.literal(status), centre, cursor, -9539986);

        drawWidgets(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape is disabled, so the dialog ends only by reconnecting, giving up or the window
        // running out.
        return false;
    }
}
