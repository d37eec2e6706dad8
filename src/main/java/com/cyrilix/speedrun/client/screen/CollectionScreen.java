/*
 * Lists a player's collection: every collectible from ItemTiers.collection, in its order, with the
 * finishes and best time held for it. Your own entries come from CollectionBook, someone else's
 * from Visits.collection; both are read afresh each frame and asked after again on every tick.
 * Until an answer is held a single line says why the list is empty. On your own collection a left
 * click on a row chooses that item for practice and opens the practice page over this screen.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.ui.Clip;
import com.cyrilix.speedrun.client.ui.FlatButton;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.game.ItemTiers;
import com.cyrilix.speedrun.game.Practice;
import com.cyrilix.speedrun.game.Time;
import com.cyrilix.speedrun.p2p.CollectionBook;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.RankedApi;
import com.cyrilix.speedrun.p2p.Visits;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * A player's collection: each collectible with its finishes and best time.
 */
public class CollectionScreen extends CyrilixScreen {
    private static final int MAX_WIDTH = 360;
    private static final int PADDING = 12;
    private static final int ROW_H = 12;
    /** Title, found line and column heads above the list. */
    private static final int HEAD_H = 46;
    private static final int BUTTON_H = 20;

    /** The screen that onClose shows again. */
    private final Screen parent;
    /** Whose collection: null for your own. */
    private final String uuid;
    private final String name;
    /** Their collection as Visits holds it; null for your own. */
    private Visits.Book book;

    private int left;
    private int top;
    private int panelW;
    private int panelH;
    /** Pixels the list is scrolled down by. */
    private int scroll;

    /** Opens your own collection. */
    public CollectionScreen(Screen parent) {
        this(parent, null, null);
    }

    /** A null uuid opens your own collection; any other opens that player's, read-only. */
    public CollectionScreen(Screen parent, String uuid, String name) {
        super(Component.translatable("cyrilix.collection.title"));
        this.parent = parent;
        this.uuid = uuid;
        this.name = name == null ? "" : name;
    }

    private boolean mine() {
        return uuid == null;
    }

    /** The held entry for a rating key, or null. */
    private RankedApi.Found found(String key) {
        return mine() ? CollectionBook.get(key) : book.get(key);
    }

    private boolean known() {
        return mine() ? CollectionBook.known() : book.known();
    }

    /** Asks again when due; each cache keeps its own wait, so this is cheap to call often. */
    private void refresh() {
        if (mine()) {
            CollectionBook.refresh();
        } else {
            book = Visits.collection(uuid);
        }
    }

    @Override
    protected void init() {
        super.init();
        refresh();
        panelW = Math.min(MAX_WIDTH, width - 16);
        panelH = height - 16;
        left = (width - panelW) / 2;
        top = 8;
        addRenderableWidget(new FlatButton(left + panelW - PADDING - 60, top + PADDING - 4, 60, BUTTON_H,
                Component.translatable("cyrilix.collection.back"), this::onClose, FlatButton.Style.GHOST));
    }

    @Override
    public void tick() {
        super.tick();
        refresh();
    }

    private int listTop() {
        return top + PADDING + HEAD_H;
    }

    private int listBottom() {
        return top + panelH - PADDING;
    }

    private int maxScroll() {
        return Math.max(0, ItemTiers.collection().size() * ROW_H - (listBottom() - listTop()));
    }

    /** Why nothing is listed yet: refused, signed out, or still waiting. */
    private Component waitingLine() {
        if (!mine() && book.refused()) {
            return Component.translatable("cyrilix.collection.private", name);
        }
        if (MojangAuth.token() == null) {
            return Component.translatable("cyrilix.collection.signed_out");
        }
        return Component.translatable("cyrilix.collection.loading");
    }

    @Override
    protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Theme.fill(graphics, 0, 0, width, height, 0xC8080808);
        Theme.panel(graphics, left, top, panelW, panelH);
        int x = left + PADDING;
        int y = top + PADDING;
        Component heading = mine() ? title : Component.translatable("cyrilix.collection.title.theirs", name);
        graphics.text(font, heading, x, y, 0xFFF2F2F2);

        List<ItemTiers.Entry> entries = ItemTiers.collection();
        y += 14;
        if (!known()) {
            graphics.text(font, waitingLine(), x, y, 0xFF6E6E6E);
            drawWidgets(graphics, mouseX, mouseY, partialTick);
            return;
        }
        int have = 0;
        for (ItemTiers.Entry entry : entries) {
            RankedApi.Found f = found(entry.key());
            if (f != null && f.finishes != null && f.finishes > 0) have++;
        }
        graphics.text(font, Component.translatable("cyrilix.collection.found", have, entries.size()), x, y,
                0xFFAAAAAA);
        // Columns: name on the left, finishes and best time right-aligned at the far edge.
        int right = left + panelW - PADDING;
        int finishesX = right - 70;
        y += 18;
        graphics.text(font, Component.translatable("cyrilix.collection.item"), x, y, 0xFF6E6E6E);
        Component finishesHead = Component.translatable("cyrilix.collection.finishes");
        graphics.text(font, finishesHead, finishesX - font.width(finishesHead), y, 0xFF6E6E6E);
        Component bestHead = Component.translatable("cyrilix.collection.best");
        graphics.text(font, bestHead, right - font.width(bestHead), y, 0xFF6E6E6E);
        Theme.divider(graphics, x, listTop() - 3, panelW - PADDING * 2);

        scroll = Math.max(0, Math.min(maxScroll(), scroll));
        Clip.on(graphics, x, listTop(), right, listBottom());
        try {
            for (int i = 0; i < entries.size(); i++) {
                int rowY = listTop() - scroll + i * ROW_H;
                if (rowY + ROW_H < listTop() || rowY > listBottom()) continue;
                ItemTiers.Entry entry = entries.get(i);
                RankedApi.Found f = found(entry.key());
                int finishes = f == null || f.finishes == null ? 0 : f.finishes;
                boolean hover = mine() && mouseY >= rowY && mouseY < rowY + ROW_H
                        && mouseX >= x && mouseX < right && mouseY >= listTop() && mouseY < listBottom();
                if (hover) Theme.fill(graphics, x, rowY, right, rowY + ROW_H, 0x22FFFFFF);
                int colour = finishes > 0 ? 0xFFF2F2F2 : 0xFF6E6E6E;
                String itemName = font.plainSubstrByWidth(entry.target().displayName().getString(),
                        finishesX - x - 40);
                graphics.text(font, Component.literal(itemName), x + 2, rowY + 2, colour);
                String count = String.valueOf(finishes);
                graphics.text(font, Component.literal(count), finishesX - font.width(count), rowY + 2, colour);
                // Best times are held in hundredths; 0 or none reads as a dash.
                String best = f == null || f.best == null || f.best <= 0 ? "-"
                        : Time.formatPrecise(f.best);
                graphics.text(font, Component.literal(best), right - font.width(best), rowY + 2, colour);
            }
        } finally {
            Clip.off(graphics);
        }
        drawWidgets(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        int mx = (int) Math.round(event.x() / uiScale());
        int my = (int) Math.round(event.y() / uiScale());
        // Only your own rows are picked, with the left button, inside the list's clip.
        if (!mine() || !known() || event.button() != GLFW.GLFW_MOUSE_BUTTON_LEFT
                || my < listTop() || my >= listBottom()
                || mx < left + PADDING || mx >= left + panelW - PADDING) {
            return false;
        }
        int i = (my - listTop() + scroll) / ROW_H;
        List<ItemTiers.Entry> entries = ItemTiers.collection();
        if (i < 0 || i >= entries.size()) return false;
        Cues.confirm();
        Practice.choose(entries.get(i).target().id());
        minecraft.gui.setScreen(new PracticeScreen(this));
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Three rows per notch; positive deltaY scrolls up.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(deltaY) * ROW_H * 3));
        return true;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
