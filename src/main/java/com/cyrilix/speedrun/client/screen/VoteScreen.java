/*
 * Shows the session's open vote as a centred panel over a darkened screen, with the question, its
 * proposer and yes and no buttons. The title and proposer are copied from the vote at
 * construction. The screen returns to its parent when either button casts a vote, or when tick
 * finds the session has no open vote any more.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.ui.FlatButton;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.session.Session;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The session's open vote: the question, who proposed it, and yes and no buttons. */
public class VoteScreen extends CyrilixScreen {
    /**
     * The panel size; init centres it, and the buttons and divider are placed from its bottom
     * edge.
     */
    private static final int WIDTH = 260;
    private static final int HEIGHT = 116;

    private final Screen parent;
    private final String question;
    private final String proposer;

    /**
     * Computed in init, so they follow resizes, and read by drawScaled.
     */
    private int left;
    private int top;

    public VoteScreen(Screen parent, Session.Vote vote) {
        super(Component.literal(vote.title()));
        this.parent = parent;
        this.question = vote.title();
        this.proposer = vote.proposer;
    }

    @Override
    protected void init() {
        super.init();
        left = (width - WIDTH) / 2;
        top = (height - HEIGHT) / 2;

        // Two buttons of 106 with an 8 gap start 20 in: 20 + 106 + 8 + 106 = 240, leaving a
        // matching 20 margin in the 260 panel.
        int w = 106;
        // Buttons start 42 above the panel bottom, 10 below the divider at HEIGHT - 52.
        int y = top + HEIGHT - 42;
        // Yes and no side by side below the divider.
        addRenderableWidget(new FlatButton(left + 20, y, w, 20,
                Component.translatable("cyrilix.button.vote_yes"),
                () -> answer(true), FlatButton.Style.PRIMARY));
        addRenderableWidget(new FlatButton(left + 20 + 8 + w, y, w, 20,
                Component.translatable("cyrilix.button.vote_no"),
                () -> answer(false), FlatButton.Style.DANGER));
    }

    private void answer(boolean yes) {
        // The vote is cast before closing, and closing returns to the parent.
        Session.castVote(yes);
        onClose();
    }

    @Override
    public void tick() {
        // Also closes if the vote ends while the screen is open, whether or not this player
        // answered.
        super.tick();
        // The vote is no longer open.
        if (Session.openVote() == null) onClose();
    }

    @Override
    protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // A translucent dark wash over the whole screen behind the panel.
        Theme.fill(graphics, 0, 0, width, height, 0xC8080808);
        Theme.panel(graphics, left, top, WIDTH, HEIGHT);
        graphics.centeredText(font, Component.translatable("cyrilix.vote.heading"),
                left + WIDTH / 2, top + 18, 0xFFAAAAAA);
        graphics.centeredText(font, Component.literal(question),
                left + WIDTH / 2, top + 38, 0xFFF2F2F2);
        graphics.centeredText(font, Component.translatable("cyrilix.vote.proposed_by", proposer),
                left + WIDTH / 2, top + 54, 0xFF6E6E6E);
        Theme.divider(graphics, left + 20, top + HEIGHT - 52, WIDTH - 40);
        drawWidgets(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Used by both buttons and by tick, always restoring the screen this one was opened from.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
