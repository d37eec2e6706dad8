/*
 * Holds the player on a countdown after a hosted match drops, retrying the rejoin on a timer and
 * letting them retry at once or give up. The retry count and next-attempt time are static, so a
 * new instance continues the same schedule. tick drives the automatic attempts from that clock and
 * polls HostedRejoin to learn when the window has ended. Every exit goes through done, which
 * clears the shared clock and switches to HostedConnect.destination().
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.HostedConnect;
import com.cyrilix.speedrun.client.HostedRejoin;
import com.cyrilix.speedrun.client.WorldActions;
import com.cyrilix.speedrun.client.ui.Bar;
import com.cyrilix.speedrun.client.ui.FlatButton;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.game.Time;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Shown when a hosted match drops mid-run. Counts the rejoin window down, retries the
 * connection on its own, and offers to give the race up immediately.
 */
public class HostedDroppedScreen extends CyrilixScreen {

    private static final int WIDTH = 320;
    private static final int PADDING = 18;
    private static final int BUTTON_H = 20;

    /** Delay before the first retry. */
    private static final long FIRST_TRY_MS = 2000;
    /**
     * The spacing between later retries; it is also applied after each manual or automatic
     * attempt.
     */
    private static final long RETRY_MS = 5000;

    /** Persists across instances of this screen. */
    private static int attempts;
    /**
     * Wall-clock millis of the next automatic try; 0 means no schedule yet.
     */
    private static long nextAttemptAt;

    private String status = "Reconnecting...";
    /**
     * True while a rejoin request is in flight, which blocks further attempts until its callback
     * runs.
     */
    private boolean asking;
    /**
     * Set by done; afterwards tick, attempt and giveUp all return early.
     */
    private boolean finished;
    /**
     * Makes sure the final attempt after a missed window is made only once.
     */
    private boolean askedLast;

    private int left;
    private int top;
    private int panelHeight;

    public HostedDroppedScreen() {
        super(Component.translatable("cyrilix.rejoin.title"));
        // Keep the clock across instances rather than restarting it.
        long now = System.currentTimeMillis();
        // Example: opened fresh with attempts at 0, the first try is due in 2000 ms. Reopened
        // after an attempt with the old time already past, the next try is due in 5000 ms. A time
        // still in the future is kept as it is.
        if (nextAttemptAt == 0L || nextAttemptAt < now)
            nextAttemptAt = now + (attempts == 0 ? FIRST_TRY_MS : RETRY_MS);
        if (attempts > 0) status = "Couldn't reconnect. Retrying...";
    }

    @Override
    protected void init() {
        super.init();
        panelHeight = 128;
        left = (width - WIDTH) / 2;
        top = (height - panelHeight) / 2;

        Bar bar = new Bar(left + PADDING, WIDTH - PADDING * 2, 8);
        int y = top + panelHeight - PADDING - BUTTON_H;

        addRenderableWidget(new FlatButton(bar.left(150), y, 150, BUTTON_H,
                Component.translatable("cyrilix.rejoin.now"), this::attempt, FlatButton.Style.PRIMARY));

        addRenderableWidget(new FlatButton(bar.right(120), y, 120, BUTTON_H,
                Component.translatable("cyrilix.rejoin.give_up"), this::giveUp, FlatButton.Style.GHOST));
    }

    @Override
    public void tick() {
        super.tick();
        if (finished) return;

        // The drop is no longer pending.
        if (!HostedRejoin.pending()) {
            // A missed window still gets one attempt before the screen closes.
            if (HostedRejoin.missed() != null && !askedLast) {
                // One last attempt after the window has been missed.
                askedLast = true;
                attempt();
                return;
            }
            // While a request is in flight, this waits for its callback, which calls done itself.
            if (!asking) done();
            return;
        }

        if (!asking && System.currentTimeMillis() >= nextAttemptAt) attempt();
    }

    private void attempt() {
        if (finished || asking) return;
        asking = true;
        attempts++;
        // Pushing the deadline here stops tick from firing another automatic attempt right after a
        // manual one.
        nextAttemptAt = System.currentTimeMillis() + RETRY_MS;
        status = "Reconnecting... (" + attempts + ")";

        Minecraft minecraft = Minecraft.getInstance();
        // The callback receives a reason string. It clears asking, shows the reason as the status,
        // plays the deny cue and leaves the screen through done.
        HostedRejoin.rejoin(minecraft, this, reason -> {
            asking = false;
            status = reason;
            Cues.deny();
            done();
        });
    }

    private void giveUp() {
        if (finished) return;
        HostedRejoin.giveUp();
        done();
    }

    private void done() {
        WorldActions.trace("rejoin window closed");
        finished = true;
        // Resetting before leaving means the next drop starts again at attempt 0 with the 2000 ms
        // first delay.
        reset();
        Minecraft.getInstance().gui.setScreen(HostedConnect.destination());
    }

    /** Call when a drop is fully handled so the next one starts its clock fresh. */
    public static void reset() {
        attempts = 0;
        nextAttemptAt = 0L;
    }

    @Override
    protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Theme.fill(graphics, 0, 0, width, height, -938997752);
        Theme.panel(graphics, left, top, WIDTH, panelHeight);

        int cx = left + WIDTH / 2;
        int y = top + PADDING;

        graphics.centeredText(font, title, cx, y, -2076100);
        y += 22;

        int left = HostedRejoin.secondsLeft();
        graphics.centeredText(font, Component.translatable("cyrilix.rejoin.countdown", Time.format(left)),
                cx, y, left <= 15 ? -2076100 : -1522870);
        y += 16;

        graphics.centeredText(font, Component.translatable("cyrilix.rejoin.note"), cx, y, -5592406);
        y += 18;
        graphics.centeredText(font, Component.literal(status), cx, y, -9539986);

        drawWidgets(graphics, mouseX, mouseY, partialTick);
    }

    /** Esc does not dismiss this screen. */
    @Override
    public boolean shouldCloseOnEsc() { return false; }
}
