/*
 * Shows the session roster with each racer's ready state, a ready/unready toggle for the local
 * player and, for the host only, a second button that starts the match. init lays the panel out
 * top-down with offsets relative to the panel, centres it, shifts the stored row positions onto
 * the screen and then builds the buttons. wasReady records the local ready state the buttons were
 * built for. tick rebuilds the widgets when Session reports a different state, and closes the
 * screen once the session phase is no longer READY_CHECK.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.ui.FlatButton;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.session.Racer;
import com.cyrilix.speedrun.session.Session;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The ready check screen. Lists the roster with each racer's ready state;
 * every racer can ready up or back out, and the host can start early.
 */
public class ReadyScreen extends CyrilixScreen {
    private static final int WIDTH = 280;
    private static final int PADDING = 18;
    private static final int ROW_H = 12;
    private static final int BUTTON_H = 20;

    private int left;
    private int top;
    private int panelHeight;
    private int rosterY;
    private int buttonsY;

    private boolean wasReady;
    private int builtRows;

    public ReadyScreen() {
        super(Component.translatable("cyrilix.screen.ready"));
    }

    @Override
    protected void init() {
        super.init();
        List<Racer> racers = Session.racers();
        int cursor = PADDING;
        cursor += 24; // title + spacing
        cursor += 16; // heading line
        rosterY = cursor;
        // At least one row is always reserved, so an empty roster still leaves room. With three
        // racers, rosterY = 18+24+16 = 58, buttonsY = 58+36+16 = 110 and panelHeight = 110+20+18 =
        // 148.
        builtRows = racers.size();
        cursor += Math.max(1, builtRows) * ROW_H;
        cursor += 16;
        buttonsY = cursor;
        cursor += BUTTON_H + 18;
        panelHeight = cursor;

        left = (width - WIDTH) / 2;
        // The clamp keeps a panel taller than the screen pinned to the top instead of starting at
        // a negative y.
        top = Math.max(0, (height - panelHeight) / 2);
        // rosterY and buttonsY were measured from the panel's top edge and become screen
        // coordinates only here, once top is known.
        rosterY += top;
        buttonsY += top;

        buildButtons();
    }

    private void buildButtons() {
        boolean host = Session.role() == Session.Role.HOST;
        wasReady = Session.isLocallyReady();
        int full = WIDTH - PADDING * 2;
        // For the host the row is split into two buttons with a 6 px gap: full = 280 - 36 = 244,
        // so each button is 119 wide and the second starts at x + 125.
        int width = host ? (full - 6) / 2 : full;
        int x = left + PADDING;

        addRenderableWidget(new FlatButton(x, buttonsY, width, BUTTON_H,
                Component.translatable(wasReady
                        ? "cyrilix.button.unready"
                        : "cyrilix.button.ready_up"),
                this::toggleReady,
                wasReady ? FlatButton.Style.GHOST : FlatButton.Style.PRIMARY));

        if (host) {
            addRenderableWidget(new FlatButton(x + width + 6, buttonsY, width, BUTTON_H,
                    Component.translatable("cyrilix.button.start_now"),
                    Session::beginMatch));
        }
    }

    private void toggleReady() {
        if (Session.isLocallyReady()) {
            Session.unready();
        } else {
            Session.readyUp();
        }
        // The rebuild happens at once so the button's label and style match the new state without
        // waiting for the next tick.
        rebuild();
    }

    private void rebuild() {
        // Widgets must be cleared before init runs again, or each rebuild would stack another set
        // of buttons.
        clearWidgets();
        init();
    }

    @Override
    public void tick() {
        super.tick();
        // Close as soon as the session leaves the ready check.
        if (Session.phase() != Session.Phase.READY_CHECK) {
            onClose();
            return;
        }
        // This catches ready-state changes that did not come from this screen's button, and roster
        // size changes that need a new layout.
        if (Session.isLocallyReady() != wasReady || Session.racers().size() != builtRows) {
            rebuild();
        }
    }

    @Override
    protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Theme.fill(graphics, 0, 0, width, height, -938997752);
        Theme.panel(graphics, left, top, WIDTH, panelHeight);

        int centerX = left + WIDTH / 2;
        graphics.centeredText(font, title, centerX, top + PADDING, -855310);
        graphics.centeredText(font, Component.translatable("cyrilix.ready.heading"),
                centerX, top + PADDING + 18, -5592406);

        int y = rosterY;
        for (Racer racer : Session.racers()) {
            // The local racer is recognised by name equality and gets a "(you)" suffix.
            String name = racer.name.equals(Session.localName())
                    ? racer.name + " (you)" : racer.name;
            graphics.text(font, Component.literal(name),
                    left + PADDING, y,
                    racer.lobbyReady ? -10497185 : -5592406);
            String state = racer.lobbyReady
                    ? "ready" : "waiting";
            graphics.text(font, Component.literal(state),
                    left + WIDTH - PADDING - font.width(state), y,
                    racer.lobbyReady ? -10497185 : -9539986);
            y += ROW_H;
        }

        // This line sits 14 px above the buttons, inside the 16 px gap that init reserves after
        // the roster.
        graphics.centeredText(font,
                Component.translatable(Session.isLocallyReady()
                        ? "cyrilix.ready.you_are_ready" : "cyrilix.ready.waiting"),
                centerX, buttonsY - 14, -9539986);

        drawWidgets(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape does nothing here, so the screen closes only through tick when the phase changes.
        return false;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
