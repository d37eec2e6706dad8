/*
 * Builds a practice dialog on the static Practice state. init sizes and centers the panel from the
 * height of its content, and build adds the world dropdown, the seed field when it is needed and
 * the start button. drawScaled then paints the item, the times and the back button around those
 * widgets. Toggling the world list only rebuilds the widgets, while picking a world reruns init
 * because the seed field changes the panel height. Starting hands the Minecraft instance to the
 * launcher installed by bindStart, and closing clears Practice before returning to the parent.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.ui.Dropdown;
import com.cyrilix.speedrun.client.ui.FlatButton;
import com.cyrilix.speedrun.client.ui.PickerRow;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.client.ui.UiButtons;
import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.game.ItemTiers;
import com.cyrilix.speedrun.game.Practice;
import com.cyrilix.speedrun.game.Target;
import com.cyrilix.speedrun.game.Time;
import com.cyrilix.speedrun.p2p.CollectionBook;
import com.cyrilix.speedrun.p2p.RankedApi;
import com.cyrilix.speedrun.session.Session;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * The practice page: the chosen target with its times, the world choice and
 * the start button, with a back button beside the panel.
 */
public class PracticeScreen extends CyrilixScreen {

    /** Past this the panel stops growing and leaves wasted space at either side. */
    private static final int MAX_WIDTH = 320;
    /** The gutter between the panel and its edges. */
    private static final int PADDING = 16;
    /** The gap between the panel and the back column. */
    private static final int RAIL_GAP = 10;
    /** One stacked line of text. */
    private static final int LINE = 14;
    /** The world field. */
    private static final int FIELD_H = 18;
    /** The start button. */
    private static final int PLAY_H = 22;
    /** One row of the unrolled world list. */
    private static final int OPTION_H = 20;

    /** What starting a run does; set through {@link #bindStart}. */
    private static Consumer<Minecraft> launcher = minecraft -> {};

    /** Sets what starting a run does. */
    public static void bindStart(Consumer<Minecraft> start) {
        // The field is static, so this replaces the launcher for every practice page. Until it is
        // called, starting a run does nothing, because the default consumer ignores its argument.
        launcher = start;
    }

    /** Hands over to the run, if a practice target is set. */
    public static void start(Minecraft minecraft) {
        // Without an active practice target the launcher is never reached, whatever it was bound
        // to.
        if (Practice.isActive()) launcher.accept(minecraft);
    }

    /** A fresh practice page, backed by the collection and title screens. */
    public static Screen returnDestination() {
        // Each new screen is passed as the constructor argument of the one wrapping it: the title
        // screen goes into the collection screen, and that goes into this page.
        return new PracticeScreen(
                new CollectionScreen(
                        new CyrilixTitleScreen()));
    }

    /**
     * The screen that onClose shows again.
     */
    private final Screen parent;

    public PracticeScreen(Screen parent) {
        super(Component.translatable("cyrilix.screen.practice"));
        this.parent = parent;
    }

    /**
     * The panel's top-left corner, recomputed by init. Every drawn or hit-tested position is
     * offset from left and top.
     */
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    /**
     * Refreshed each frame in drawScaled and used only to draw the back button's hover state.
     */
    private boolean overBack;
    /** The seed field, present only while a set world is chosen. */
    private EditBox seedBox;
    /** Whether the world options are unrolled. */
    private boolean worldListOpen;

    @Override
    protected void init() {
        super.init();
        // Center the whole assembly: panel and back column together.
        panelWidth = Math.min(MAX_WIDTH, width - PADDING - 23 - RAIL_GAP);
        panelHeight = contentHeight();
        left = (width - panelWidth - 23 - RAIL_GAP) / 2;
        top = (height - panelHeight) / 2;
        build();
    }

    /** The height the content actually needs, so the panel can shrink around it. */
    private int contentHeight() {
        // Counts the name line, plus one line when a practice best exists and one when a last run
        // exists. Worked total, with a best, no last run and a fresh world: 16 + 34 + 10 + 2·14 +
        // 12 + 18 + 0 + 14 + 22 + 16 = 170.
        int lines = 1 // the item's name
                + (bestCentis() >= 0 ? 1 : 0)
                + (Practice.hasLastRun() ? 1 : 0);
        // The dropdown, and the seed box when a set world is chosen.
        return PADDING + 34 + 10 + lines * LINE + 12 + FIELD_H + (typingSeed() ? FIELD_H + 6 : 0)
                + LINE + PLAY_H + PADDING;
    }

    private void build() {
        // Drops every widget, including the world rows and the click catcher from an earlier
        // build. seedBox is reset so that drawSeedFrame never frames a field that is no longer
        // added.
        clearWidgets();
        seedBox = null;
        int inner = left + PADDING;
        int innerWidth = panelWidth - PADDING * 2;
        // The dropdown's label and open state are suppliers, so it reads Practice.world() and
        // worldListOpen whenever it asks for them, not once here.
        int y = fieldTop();

        // The closed face names the chosen world.
        addRenderableWidget(new Dropdown(inner, y, innerWidth, FIELD_H, Component.empty(),
                () -> Component.translatable(worldKey(Practice.world())),
                () -> -855310, () -> worldListOpen, this::toggleWorldList));
        y += FIELD_H + 6;

        // The seed field exists only for a SET world; that matches the extra FIELD_H + 6 in
        // contentHeight.
        if (typingSeed()) {
            // Inset 6 on each side and 12 tall, placed inside a FIELD_H row by Theme.textTop.
            // drawSeedFrame undoes the same inset to draw the plate.
            seedBox = new EditBox(font, inner + 6,
                    Theme.textTop(y, FIELD_H), innerWidth - 12, 12,
                    Component.translatable("cyrilix.practice.seed"));
            seedBox.setBordered(false);
            seedBox.setMaxLength(64);
            seedBox.setTextColor(-855310);
            seedBox.setHint(Component.translatable("cyrilix.practice.seed")
                    .copy().withStyle(ChatFormatting.ITALIC));
            // A null seed shows an empty field, so the italic hint is what appears.
            seedBox.setValue(Practice.seed() == null ? "" : String.valueOf(Practice.seed()));
            // Every edit is written straight to Practice, so nothing has to be collected from the
            // box later.
            seedBox.setResponder(text -> Practice.setSeed(Practice.parseSeed(text)));
            addRenderableWidget(seedBox);
            y += FIELD_H + 6;
        }
        // One LINE of space before the play button, counted by the LINE term in contentHeight.
        y += LINE;

        // Labelled retry once Practice holds a last run, and play otherwise.
        FlatButton play = addRenderableWidget(new FlatButton(inner, y, innerWidth, PLAY_H,
                Component.translatable(Practice.hasLastRun()
                        ? "cyrilix.button.retry" : "cyrilix.button.play"),
                this::start, FlatButton.Style.PRIMARY));
        // Disabled with no target, while the world list is unrolled, or when Session refuses a
        // local start. start() still rechecks the target itself.
        play.active = Practice.isActive() && !worldListOpen
                && Session.canStartLocally();

        if (worldListOpen) buildWorldList(inner, innerWidth);
    }

    /**
     * Unrolls the world options below the field, with a full-screen catcher
     * behind them that folds the list on a click elsewhere.
     */
    private void buildWorldList(int x, int width) {
        sealUnderList();
        // Rows hang 2 pixels below the field and step down by OPTION_H, one for each World value
        // in declaration order.
        int y = fieldTop() + FIELD_H + 2;
        for (Practice.World option : Practice.World.values()) {
            addRenderableWidget(new PickerRow(x, y, width, OPTION_H,
                    Component.translatable(worldKey(option)), () -> null,
                    () -> -9539986, () -> false, -10835472,
                    option == Practice.world(), () -> chooseWorld(option)));
            y += OPTION_H;
        }
        // An invisible button covering the whole screen. Any click that reaches it folds the list
        // through the same toggle.
        addRenderableWidget(new FlatButton(0, 0, this.width, height, Component.empty(),
                this::toggleWorldList, FlatButton.Style.INVISIBLE));
    }

    /** Where the world field sits below the stats. */
    private int fieldTop() {
        // This must repeat contentHeight's stat-line count. If the two disagree, the field and
        // button drift off the text drawn by drawTimes.
        int lines = 1 + (bestCentis() >= 0 ? 1 : 0) + (Practice.hasLastRun() ? 1 : 0);
        return top + PADDING + 34 + 10 + lines * LINE + 12;
    }

    private static String worldKey(Practice.World option) {
        // A switch expression over the enum must be exhaustive, so a new World constant fails to
        // compile until it gets a key here.
        return switch (option) {
            case FRESH -> "cyrilix.practice.world_fresh";
            case SET -> "cyrilix.practice.world_set";
        };
    }

    /** Whether the chosen world asks for a seed, which shows the seed box. */
    private boolean typingSeed() {
        return Practice.world() == Practice.World.SET;
    }

    private void toggleWorldList() {
        // Only the widgets are rebuilt. The rows overlay the panel instead of growing it, so the
        // size stays the same.
        worldListOpen = !worldListOpen;
        Cues.unfolded(worldListOpen);
        build();
    }

    private void chooseWorld(Practice.World option) {
        Practice.setWorld(option);
        // The list is closed before init, so the build it triggers does not re-add the rows.
        worldListOpen = false;
        Cues.confirm();
        // A full init, so the panel resizes for the seed box.
        init();
    }

    private void start() {
        // This guards the button path too, in case a click arrives while no target is set.
        if (!Practice.isActive()) return;
        Cues.confirm();
        launcher.accept(minecraft);
    }

    @Override
    protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Hover is taken from the frame's own coordinates, unlike mouseClicked, which scales raw
        // event positions itself.
        overBack = onBack(mouseX, mouseY);

        // Dims the whole screen before the panel and its contents are drawn over it.
        Theme.fill(graphics, 0, 0, width, height, -938997752);

        // The page is a dialog, and a dialog stands on its panel.
        Theme.panel(graphics, left, top, panelWidth, panelHeight);
        drawItem(graphics);
        drawTimes(graphics);
        drawSeedFrame(graphics);
        UiButtons.button(graphics, UiButtons.Kind.BACK, backX(), top,
                overBack, true, false);

        // Widgets are drawn last, so they sit on top of the panel plate.
        drawWidgets(graphics, mouseX, mouseY, partialTick);
    }

    private void drawItem(GuiGraphicsExtractor graphics) {
        Target target = Practice.target();
        // With no target nothing is drawn here, not even the divider.
        if (target == null) return;

        int x = left + PADDING;
        int y = top + PADDING;
        ItemStack stack = target.displayStack();
        if (!stack.isEmpty()) {
            // Double size.
            Matrix3x2fStack pose = graphics.pose();
            // The push and pop keep the 2x scale from leaking into later drawing. The doubled
            // 16-pixel item spans 32 pixels, and textX leaves 40.
            pose.pushMatrix();
            pose.translate(x, y);
            pose.scale(2.0F, 2.0F);
            graphics.item(stack, 0, 0);
            pose.popMatrix();
        }

        Difficulty band = ItemTiers.classify(target);
        int textX = x + 40;
        graphics.text(font, target.displayName().copy().withStyle(ChatFormatting.BOLD),
                textX, y + 3, -855310);
        graphics.text(font, Component.literal(band.displayName()), textX, y + 17, band.color());

        // The divider sits at y + 34, the same 34 that contentHeight and fieldTop skip.
        Theme.divider(graphics, x, y + 34, panelWidth - PADDING * 2);
    }

    /**
     * The session's best, the player's recorded best for this item, and how
     * the last run ended.
     */
    private void drawTimes(GuiGraphicsExtractor graphics) {
        int x = left + PADDING;
        // The stats start below the divider plus a 10 gap, the same offset fieldTop begins with.
        int y = top + PADDING + 34 + 10;

        int best = bestCentis();
        if (best >= 0) {
            graphics.text(font, Component.translatable("cyrilix.practice.best",
                    Time.formatPrecise(best)), x, y, -855310);
            y += LINE;
        }
        // The recorded best is drawn only when it is above zero, because realBestCentis uses 0 for
        // none.
        int real = realBestCentis();
        if (real > 0) {
            graphics.text(font, Component.translatable("cyrilix.practice.your_best",
                    Time.formatPrecise(real)), x, y, -1522870);
            y += LINE;
        }
        // A finish carries its time and whether it was a best;
        // a gave-up carries only its marker.
        int last = Practice.lastCentis();
        // A last run shows either its time, marked best or not, or the gave-up message. The time
        // is only formatted for a finish.
        if (Practice.hasLastRun()) {
            Component line = Practice.lastFinished()
                    ? Component.translatable(Practice.lastWasBest()
                            ? "cyrilix.practice.last_best" : "cyrilix.practice.last",
                            Time.formatPrecise(last))
                    : Component.translatable("cyrilix.practice.last_gave_up");
            // The colour follows lastWasBest even on a gave-up line.
            graphics.text(font, line, x, y,
                    Practice.lastWasBest() ? -10497185 : -5592406);
        }
    }

    /**
     * Draw the seed box's frame. The EditBox is drawn without a border, so it
     * needs a plate of its own to read as a field.
     */
    private void drawSeedFrame(GuiGraphicsExtractor graphics) {
        if (seedBox == null) return;
        // The x offset of 6 and the 12 extra width mirror the inset from build. Subtracting
        // textTop(0, FIELD_H) takes away the vertical offset that build added inside the FIELD_H
        // row.
        Theme.panel(graphics, seedBox.getX() - 6, seedBox.getY() - Theme.textTop(0, FIELD_H),
                seedBox.getWidth() + 12, FIELD_H, -15658476);
    }

    /** The practice best in centiseconds, below zero when there is none. */
    private int bestCentis() {
        return Practice.bestCentis();
    }

    /** The player's recorded best for the chosen item, or 0 when there is none. */
    private int realBestCentis() {
        Target target = Practice.target();
        if (target == null) return 0;
        // Looks the item up in the collection by its rating key. A missing entry or a null best
        // both give 0.
        RankedApi.Found found = CollectionBook.get(ItemTiers.ratingKey(target));
        return (found != null && found.best != null) ? found.best.intValue() : 0;
    }

    /** The back column, beside the panel. */
    private int backX() {
        return left + panelWidth + RAIL_GAP;
    }

    private boolean onBack(int mouseX, int mouseY) {
        // A 23 by 23 square at the top of the back column, the same 23 that init reserves.
        return mouseX >= backX() && mouseX < backX() + 23
                && mouseY >= top && mouseY < top + 23;
    }

    /** Screen coordinates brought into the scaled UI's space. */
    private int scaled(double value) {
        // The cast truncates toward zero. At a UI scale of 2, a raw 45.0 becomes 22.
        return (int) (value / uiScale());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The back button only answers while the world list is folded.
        if (!worldListOpen && onBack(scaled(event.x()), scaled(event.y()))) {
            Cues.confirm();
            onClose();
            return true;
        }
        // Clicks that miss the back button, or arrive while the list is open, go to the widgets,
        // including the world rows and the catcher.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // This key folds an open world list before anything else handles it.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE && worldListOpen) {
            // The key is consumed while the list is open, so it does not reach the default screen
            // handling.
            toggleWorldList();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Leaving the screen drops the practice selection.
        Practice.clear();
        // The selection is already cleared by this point, so the parent no longer sees a practice
        // target.
        minecraft.gui.setScreen(parent);
    }
}
