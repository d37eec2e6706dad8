/*
 * Builds and runs the mod's settings screen: a rail of page buttons to the left of a rounded panel
 * that holds a scrolling list of setting rows, with a back button to the right. Each init lays out
 * the geometry, adds rail widgets, then builds the current page's rows at positions already
 * shifted by the scroll offset. Any change that moves or replaces rows (page switch, scroll, drag,
 * pick, reset) goes through rebuild, which clears every widget and reruns init. An open pick list
 * is plain state drawn on top, and it takes the next click or scroll. Config edits apply live
 * through suppliers and consumers and are saved when the screen closes.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.EasterEgg;
import com.cyrilix.speedrun.client.Network;
import com.cyrilix.speedrun.client.discord.RichPresence;
import com.cyrilix.speedrun.client.ui.Clip;
import com.cyrilix.speedrun.client.ui.RailRow;
import com.cyrilix.speedrun.client.ui.SettingAction;
import com.cyrilix.speedrun.client.ui.SettingChip;
import com.cyrilix.speedrun.client.ui.SettingChoice;
import com.cyrilix.speedrun.client.ui.SettingField;
import com.cyrilix.speedrun.client.ui.SettingHeading;
import com.cyrilix.speedrun.client.ui.SettingSwitch;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.client.ui.UiButtons;
import com.cyrilix.speedrun.client.ui.VanillaIcon;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.config.ModConfig;
import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.game.DimensionPool;
import com.cyrilix.speedrun.game.ItemTiers;
import com.cyrilix.speedrun.game.Modifiers;
import com.cyrilix.speedrun.game.WorldRule;
import com.cyrilix.speedrun.session.Session;
import com.cyrilix.speedrun.update.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The settings screen: a rail of pages beside a panel holding one scrolling list of rows.
 *
 * <ul>
 *   <li><b>General</b>: audio, pity, Discord status, updates.</li>
 *   <li><b>Private</b>: difficulty, dimension pool, world difficulty, rerolls and what follows a run.</li>
 *   <li><b>Modifiers</b>: the rules, in two categories, Easy and Hard.</li>
 * </ul>
 */
public class SettingsScreen extends CyrilixScreen {

    // Layout dimensions (GUI pixels).

    private static final int MAX_WIDTH = 344, MIN_WIDTH = 200, MARGIN_X = 6, MARGIN_Y = 8, RAIL_GAP = 8, PADDING = 10;
    private static final int RAIL_W = 96, RAIL_MIN = 64, RAIL_H = 26, RAIL_STEP = 4, RAIL_INDENT = 12;
    private static final int PANEL_R = 8, HEAD_H = 26, WARN_H = 22, ROW_H = 24, ROW_GAP = 5, BAR_ROOM = 10, BAR_W = 4, BAR_GRAB = 7;
    /**
     * WANTED_ROWS is how many list rows init tries to fit before capping at the window height;
     * PICK_H is the height of one pick-list option.
     */
    private static final int WANTED_ROWS = 9, PICK_H = 15;

    /** The pages down the rail; depth nests a row (Modifiers, then Easy and Hard). */
    private enum Page {
        /**
         * Declaration order is rail order, because railPages walks values(). Depth 0 is always
         * shown, depth 1 is Modifiers, and depth 2 marks its indented sub-pages.
         */
        GENERAL("cyrilix.settings.page.general", VanillaIcon.Kind.COMPARATOR, -10835472, 0),
        PRIVATE("cyrilix.settings.page.private", VanillaIcon.Kind.CLOCK, -10497185, 0),
        MODIFIERS("cyrilix.settings.page.modifiers", VanillaIcon.Kind.BREWING_STAND, -1522870, 1),
        EASY("cyrilix.settings.page.easy", VanillaIcon.Kind.FEATHER, -10497185, 2),
        HARD("cyrilix.settings.page.hard", VanillaIcon.Kind.HARDCORE_HEART, -2076100, 2);

        /**
         * key serves both as the rail label and as the panel heading (headingKey).
         */
        private final String key;
        private final VanillaIcon.Kind icon;
        private final int accent;
        private final int depth;

        Page(String key, VanillaIcon.Kind icon, int accent, int depth) { this.key = key; this.icon = icon; this.accent = accent; this.depth = depth; }

        /** The rule category a modifiers sub-page lists, or null for every rule on the Modifiers page. */
        WorldRule.Category category() {
            return switch (this) {
                case EASY -> WorldRule.Category.EASY;
                case HARD -> WorldRule.Category.HARD;
                default -> null;
            };
        }

        boolean isModifiers() { return this == MODIFIERS || this == EASY || this == HARD; }
        String headingKey() { return this.key; }

        /** Whether the page lists only private-only settings, and so shows the private-only warning. */
        boolean isPrivateOnly() { return this == PRIVATE || this.isModifiers(); }
    }

    /** An open pick list: its anchor, its choices, the current one and what picking one does. */
    private record Picker(SettingChip.Anchor anchor, List<Component> options, int current, IntConsumer onPick) {}

    /**
     * Restored by onClose.
     */
    private final Screen parent;

    /**
     * Kept across rebuilds because init never resets it; only select changes it.
     */
    private Page page = Page.GENERAL;
    /**
     * Null when no pick list is open. While it is set, the next click or scroll goes to it first.
     */
    private Picker picker;

    private int panelX, panelY, panelW, panelH;
    private int railW;
    /**
     * scroll is a pixel offset into the list, clamped to 0..maxScroll; contentHeight is the full
     * stacked row height that buildRows measures.
     */
    private int listLeft, listTop, listWidth, listHeight, barX, scroll, contentHeight;
    /**
     * draggingBar is set by a press on the scrollbar and cleared on any release; overBack only
     * drives the back button's hover look.
     */
    private boolean draggingBar, overBack;
    /**
     * Registered with addWidget, not addRenderableWidget, so they take input but are drawn by hand
     * under a clip in drawScaled.
     */
    private final List<AbstractWidget> rows = new ArrayList<>();

    public SettingsScreen(Screen parent) {
        super(Component.translatable("cyrilix.screen.settings"));
        this.parent = parent;
    }

    // Layout.

    @Override
    protected void init() {
        super.init();

        // Room for the back button and its gap beside the panel.
        int gutter = 31;

        // The rail shrinks before the panel does. Width 427: 427-12-31-8-200 = 176, capped to 96;
        // then panelW = 427-12-31-8-96 = 280. Width 300: 49 lifts to RAIL_MIN 64 and the panel to
        // MIN_WIDTH 200, even if the group then overflows.
        this.railW = Math.max(RAIL_MIN, Math.min(RAIL_W, this.width - 2 * MARGIN_X - gutter - RAIL_GAP - MIN_WIDTH));
        this.panelW = Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, this.width - 2 * MARGIN_X - gutter - RAIL_GAP - this.railW));

        // On General the head is 26, so furniture = 46 and wanted = 46 + 9*29 - 5 = 302. The floor
        // keeps room for one row and for the full rail; the window height minus margins always
        // caps the result.
        int furniture = 2 * PADDING + this.headHeight();
        int wanted = furniture + WANTED_ROWS * (ROW_H + ROW_GAP) - ROW_GAP;
        int floor = Math.max(furniture + ROW_H, this.railHeight() + 2 * PADDING);
        this.panelH = Math.min(this.height - 2 * MARGIN_Y, Math.max(floor, wanted));

        int span = this.railW + RAIL_GAP + this.panelW + gutter;
        // Centres rail, panel and back gutter as one group, with the left edge held at MARGIN_X or
        // more. Width 427: span 415, (427-415)/2 = 6, so panelX = 6 + 96 + 8 = 110.
        this.panelX = Math.max(MARGIN_X, (this.width - span) / 2) + this.railW + RAIL_GAP;
        this.panelY = Math.max(MARGIN_Y, (this.height - this.panelH) / 2);

        // The list is inset by twice the padding at the sides, but only by one padding plus the
        // head height at the top and bottom.
        int listInset = 2 * PADDING;
        this.listLeft = this.panelX + listInset;
        this.listWidth = this.panelW - 2 * listInset;
        this.listTop = this.panelY + PADDING + this.headHeight();
        this.listHeight = this.panelH - 2 * PADDING - this.headHeight();
        this.barX = this.panelX + this.panelW - PADDING - BAR_W;

        // buildRows has to run before the clamp, because maxScroll reads the contentHeight that it
        // sets.
        this.buildRail();
        this.buildRows();
        this.scroll = Math.max(0, Math.min(this.maxScroll(), this.scroll));
    }

    /** The pages drawn: Modifiers only on a private-only page, its two sub-pages only on a modifiers page. */
    private List<Page> railPages() {
        // On General this shows General and Private. On Private it adds Modifiers. On any
        // modifiers page it shows all five.
        List<Page> shown = new ArrayList<>();
        for (Page p : Page.values()) {
            boolean visible = switch (p.depth) {
                case 0 -> true;
                case 1 -> this.page.isPrivateOnly();
                default -> this.page.isModifiers();
            };
            if (visible) shown.add(p);
        }
        return shown;
    }

    private int railHeight() {
        // For n shown rows: five rows give 5*26 + 4*4 = 146. init uses this to keep the panel at
        // least as tall as the rail.
        int n = this.railPages().size();
        return n * RAIL_H + (n - 1) * RAIL_STEP;
    }

    /**
     * Indents by depth and, in buildRail, narrows the width by the same amount, so all rail rows
     * share a right edge.
     */
    private int railX(Page p) { return this.panelX - RAIL_GAP - this.railW + p.depth * RAIL_INDENT; }

    /**
     * row is the index among shown pages, not the enum ordinal, so hidden pages leave no gap.
     */
    private int railY(int row) { return this.panelY + row * (RAIL_H + RAIL_STEP); }

    /**
     * Top-aligned with the panel, just past its right edge; the same 23-pixel square is hit-tested
     * in mouseMoved and mouseClicked.
     */
    private int backX() { return this.panelX + this.panelW + MARGIN_Y; }

    private void buildRail() {
        List<Page> pages = this.railPages();
        for (int i = 0; i < pages.size(); i++) {
            Page p = pages.get(i);
            // Each row reads its selected state live from page, and pressing it calls select.
            this.addRenderableWidget(new RailRow(this.railX(p), this.railY(i),
                    this.railW - p.depth * RAIL_INDENT, RAIL_H, Component.translatable(p.key),
                    null, p.icon, p.accent, () -> this.page == p, () -> this.select(p)));
        }
    }

    private void select(Page next) {
        // Reselecting the current page does nothing. Otherwise scroll and any pick list are
        // dropped so the new page opens at its top, and a full rebuild runs, because the shown
        // pages and the head height depend on page.
        if (this.page == next) return;
        this.page = next;
        this.scroll = 0;
        this.picker = null;
        this.rebuild();
    }

    private void rebuild() {
        // Every widget goes, rail included, and init re-adds them at fresh positions from the
        // current page and scroll.
        this.clearWidgets();
        this.init();
    }

    // Rows.

    /** Rebuilds the rows of the current page, shifted by the scroll. */
    private void buildRows() {
        this.rows.clear();
        // Starting at listTop minus scroll gives rows above the view negative offsets; the clip in
        // drawScaled hides them.
        Cursor at = new Cursor(this.listTop - this.scroll);

        if (this.page == Page.GENERAL) this.buildGeneral(at);
        else if (this.page == Page.PRIVATE) this.buildGame(at);
        else this.buildModifiers(at);

        // Measured from the first row, so it covers rows scrolled out of view.
        this.contentHeight = at.height();
        this.rows.forEach(this::addWidget);
    }

    /** General: audio, the pity system, Discord, updates and the one odd button. */
    private void buildGeneral(Cursor at) {
        // The lambdas keep this config object and read or write its fields each time a row draws
        // or changes.
        ModConfig cfg = ConfigManager.get();

        // A numeric field bounded 0..100, shown with a percent suffix.
        this.rows.add(new SettingField(this.listLeft, at.take(ROW_H), this.listWidth, ROW_H, Component.translatable("cyrilix.option.custom_audio_volume"),
                () -> cfg.customAudioVolume, v -> cfg.customAudioVolume = v, 0, 100, "%"));

        this.rows.add(new SettingSwitch(this.listLeft, at.take(ROW_H), this.listWidth, ROW_H, Component.translatable("cyrilix.option.pity"),
                () -> cfg.pitySystem, v -> cfg.pitySystem = v));

        this.rows.add(new SettingSwitch(this.listLeft, at.take(ROW_H), this.listWidth, ROW_H, Component.translatable("cyrilix.option.discord_status"),
                () -> cfg.discordStatus, v -> {
            // The field is set before RichPresence is told, so the notification sees the new
            // value.
            cfg.discordStatus = v;
            RichPresence.settingChanged();
        }));

        // Added only when Channel allows. The cursor advances only for rows actually added, so no
        // gap is left.
        if (Channel.hasUpdateSwitch())
            this.rows.add(new SettingSwitch(this.listLeft, at.take(ROW_H), this.listWidth, ROW_H, Component.translatable("cyrilix.option.auto_updates"),
                    () -> cfg.autoUpdates, v -> cfg.autoUpdates = v));

        this.rows.add(new SettingAction(this.listLeft, at.take(ROW_H), this.listWidth, ROW_H, Component.translatable("cyrilix.button.does_nothing"), EasterEgg::press));
    }

    /** Private: the difficulty and dimension pool of the run, its world difficulty, rerolls and what follows a run. */
    private void buildGame(Cursor at) {
        ModConfig cfg = ConfigManager.get();

        List<Component> band = new ArrayList<>();
        // Labels follow Difficulty.values() order, so a picked index maps back through
        // values()[ix].
        for (Difficulty d : Difficulty.values()) band.add(Component.literal(d.displayName()));
        this.rows.add(this.choice(at, Component.translatable("cyrilix.option.difficulty"), () -> Component.literal(cfg.difficulty.displayName()),
            () -> cfg.difficulty.color(), band, () -> cfg.difficulty.ordinal(), ix -> {
                // No rebuild here, because every pick passes through mouseClicked, which rebuilds
                // after onPick.
                cfg.difficulty = Difficulty.values()[ix];
                this.moveOffEmptyBand(cfg);
        }));

        this.rows.add(new SettingSwitch(this.listLeft, at.take(ROW_H), this.listWidth, ROW_H, Component.translatable("cyrilix.option.include_easier"),
                () -> cfg.includeEasierItems, v -> {
                // These switches rebuild themselves because moveOffEmptyBand may change the shown
                // band and the item count in the head.
                cfg.includeEasierItems = v;
                this.moveOffEmptyBand(cfg);
                this.rebuild();
        }));

        this.rows.add(new SettingSwitch(this.listLeft, at.take(ROW_H), this.listWidth, ROW_H, Component.translatable("cyrilix.option.nether_only"),
                () -> cfg.dimensionPool.isNetherOnly(), v -> {
                // On maps to NETHER and off maps to ANY.
                cfg.dimensionPool = v ? DimensionPool.NETHER : DimensionPool.ANY;
                this.moveOffEmptyBand(cfg);
                this.rebuild();
        }));

        // Minecraft's own difficulty values supply both the labels and, by the same index, the
        // value set on pick.
        net.minecraft.world.Difficulty[] worldEasinesses = net.minecraft.world.Difficulty.values();
        List<Component> worldLabels = new ArrayList<>();
        for (net.minecraft.world.Difficulty wd : worldEasinesses) worldLabels.add(wd.getDisplayName());
        this.rows.add(choice(at, Component.translatable("cyrilix.option.world_difficulty"), () -> cfg.privateWorldDifficulty().getDisplayName(),
            () -> -10835472, worldLabels, () -> cfg.privateWorldDifficulty().ordinal(), ix -> cfg.setPrivateWorldDifficulty(worldEasinesses[ix])));

        this.rows.add(new SettingSwitch(this.listLeft, at.take(ROW_H), this.listWidth, ROW_H, Component.translatable("cyrilix.option.allow_rerolls"),
                () -> cfg.allowRerolls, v -> cfg.allowRerolls = v));

        // As with the band list, the labels and the index-to-value mapping share one values()
        // array.
        ModConfig.AfterRun[] choices = ModConfig.AfterRun.values();
        List<Component> afterLabels = new ArrayList<>();
        for (ModConfig.AfterRun a : choices) afterLabels.add(Component.literal(a.title()));
        this.rows.add(choice(at, Component.translatable("cyrilix.option.after_run"), () -> Component.literal(cfg.afterRun.title()),
            () -> -10835472, afterLabels, () -> cfg.afterRun.ordinal(), ix -> cfg.afterRun = choices[ix]));

        this.rows.add(new SettingSwitch(this.listLeft, at.take(ROW_H), this.listWidth, ROW_H, Component.translatable("cyrilix.option.play_to_last"),
                () -> cfg.playToLastFinisher, v -> cfg.playToLastFinisher = v));
    }

    /** Modifiers (one heading per category) or one category's rules alone. */
    private void buildModifiers(Cursor at) {
        // only is null on the Modifiers page, which lists every category under a heading. A
        // sub-page lists its single category with no heading.
        WorldRule.Category only = this.page.category();
        for (WorldRule.Category category : WorldRule.Category.values()) {
            if (only != null && category != only) continue;
            // Headings take 16 pixels from the cursor, not a full row.
            if (only == null) this.rows.add(new SettingHeading(this.listLeft, at.take(16), this.listWidth,
                    Component.literal(category.title()), category == WorldRule.Category.EASY ? -10497185 : -2076100));
            this.buildCategory(at, category);
        }
    }

    private void buildCategory(Cursor at, WorldRule.Category category) {
        ModConfig cfg = ConfigManager.get();
        // Read once per build and captured by the row lambdas, so a change in permission shows
        // only after the next rebuild.
        boolean editable = Session.canEditModifiers();

        for (WorldRule rule : WorldRule.values()) {
            if (rule.category() != category) continue;
            // When editable, the row shows and edits the player's own rule and level. Otherwise it
            // shows whether the rule is on and applied right now. Every toggle writes the config,
            // then calls Network.applyModifiers.
            SettingSwitch row = new SettingSwitch(this.listLeft, at.take(ROW_H), this.listWidth, ROW_H,
                    Component.literal(rule.title()), () -> editable ? cfg.ownRule(rule) : (Modifiers.applyNow() && cfg.isRuleEnabled(rule)),
                    v -> { cfg.setRuleEnabled(rule, v); Network.applyModifiers(); },
                    rule.maxLevel(), () -> editable ? cfg.ownLevel(rule) : cfg.levelOf(rule), () -> this.openLevels(rule));
            // Inactive rows still draw their state but ignore input.
            row.active = editable;
            this.rows.add(row);
        }

        SettingAction reset = new SettingAction(this.listLeft, at.take(ROW_H), this.listWidth, ROW_H,
                Component.translatable("cyrilix.button.reset_modifiers"), () -> {
            // Resets only this category's rules. The rebuild then refreshes the rows and the
            // head's count.
            ConfigManager.get().resetWorldRules(category);
            Network.applyModifiers();
            this.rebuild();
        });
        reset.active = editable;
        this.rows.add(reset);
    }

    /** Steps to the next band while the easier and dimension filters leave the current one with no items, at most once round. */
    private void moveOffEmptyBand(ModConfig cfg) {
        // Bounded by the number of bands, so it ends even when no band has items. A band that
        // already has items returns at once.
        for (int i = 0; i < Difficulty.values().length; i++) {
            if (ItemTiers.countFor(cfg.difficulty, cfg.includeEasierItems, cfg.dimensionPool) > 0) return;
            cfg.difficulty = cfg.difficulty.next();
        }
    }

    private SettingChoice choice(Cursor at, Component title, Supplier<Component> value, Supplier<Integer> accent,
                                 List<Component> options, IntSupplier current, IntConsumer onPick) {
        // The one-slot array lets the click lambda refer to the choice while that object is still
        // being built. The current index is read at click time, not at build time.
        SettingChoice[] holder = new SettingChoice[1];
        holder[0] = new SettingChoice(this.listLeft, at.take(ROW_H), this.listWidth, ROW_H, title, value, accent,
                options, () -> this.open(holder[0], options, current.getAsInt(), onPick));
        return holder[0];
    }

    private void open(SettingChip.Anchor anchor, List<Component> options, int current, IntConsumer onPick) {
        // Replaces any pick list that is already open.
        this.picker = new Picker(anchor, options, current, onPick);
    }

    /** Opens the level picker under a leveled modifiers row's chip. */
    private void openLevels(WorldRule rule) {
        // Finds the row through rowFor; if no row matches, nothing opens.
        SettingChip.Anchor anchor = this.rowFor(rule);
        if (anchor == null) return;
        List<Component> levels = new ArrayList<>();
        // Levels are 1-based and indexes 0-based. With maxLevel 3 the options are I, II and III,
        // own level 2 marks index 1, and picking index 2 sets level 3.
        for (int i = 1; i <= rule.maxLevel(); i++) levels.add(Component.literal(SettingSwitch.roman(i)));
        this.open(anchor, levels, ConfigManager.get().ownLevel(rule) - 1, ix -> {
            ConfigManager.get().setLevel(rule, ix + 1);
            Network.applyModifiers();
        });
    }

    private SettingChip.Anchor rowFor(WorldRule rule) {
        // Matches by the row's label text against the rule title, so the first switch with that
        // text wins.
        for (AbstractWidget w : this.rows) if (w instanceof SettingSwitch s && s.getMessage().getString().equals(rule.title())) return s;
        return null;
    }

    /** The open picker's box, aligned to the right edge of its anchor's chip and kept inside the panel. */
    private int[] pickerBox() {
        SettingChip.Anchor a = this.picker.anchor();
        // The box is at least as wide as the chip, or the widest label plus 16. Height is 15 per
        // option plus a 1-pixel border at top and bottom, so three options give 47.
        int w = Math.max(a.chipWidth(), this.widestPick() + 16);
        int h = this.picker.options().size() * PICK_H + 2;
        // Right-aligned to the chip's right edge, then held 2 pixels inside the panel. The left
        // bound is applied last, so it wins when the box is wider than the panel.
        int x = Math.max(this.panelX + 2, Math.min(a.chipX() + a.chipWidth() - w, this.panelX + this.panelW - 2 - w));
        int below = a.chipY() + 14 + 2;
        // Opens below the chip when it fits above the panel's bottom inset, otherwise above it. A
        // final clamp keeps it under the panel top.
        int y = below + h <= this.panelY + this.panelH - 2 ? below : a.chipY() - 2 - h;
        return new int[]{x, Math.max(this.panelY + 2, y), w, h};
    }

    private int widestPick() {
        int widest = 0;
        for (Component c : this.picker.options()) widest = Math.max(widest, this.font.width(c));
        return widest;
    }

    // Drawing.

    @Override
    protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // Draw order is backdrop, panel, head, rail widgets, back button, clipped rows, scrollbar,
        // then the pick list and the easter egg on top.
        Theme.fill(graphics, 0, 0, this.width, this.height, -938997752);
        Theme.roundedBox(graphics, this.panelX, this.panelY, this.panelW, this.panelH, PANEL_R, -14803166);
        Theme.roundedBoxOutline(graphics, this.panelX, this.panelY, this.panelW, this.panelH, PANEL_R, -11184551);
        this.drawHead(graphics);

        this.drawWidgets(graphics, mouseX, mouseY, partial);
        UiButtons.button(graphics, UiButtons.Kind.BACK, this.backX(), this.panelY, this.overBack, true, false);

        // The clip covers only the list band, so rows shifted by the scroll cannot draw over the
        // head or past the bottom padding.
        Clip.on(graphics, this.panelX + 1, this.listTop, this.panelX + this.panelW - 1, this.listTop + this.listHeight);
        for (AbstractWidget row : this.rows) row.extractRenderState(graphics, mouseX, mouseY, partial);
        Clip.off(graphics);

        this.drawBar(graphics, mouseX, mouseY);
        this.drawPicker(graphics, mouseX, mouseY);
        EasterEgg.render(graphics);
    }

    /**
     * The private-only warning adds WARN_H. Because this moves listTop and the panel size, a page
     * change needs a full init.
     */
    private int headHeight() { return HEAD_H + (this.page.isPrivateOnly() ? WARN_H : 0); }

    private void drawHead(GuiGraphicsExtractor graphics) {
        int y = this.panelY + PADDING;
        graphics.text(this.font, Component.translatable(this.page.headingKey()), this.panelX + PADDING + PADDING, y, -855310);
        String stat = this.summary();
        // Right-aligned by measuring the summary text, mirroring the heading's double left
        // padding.
        graphics.text(this.font, Component.literal(stat), this.panelX + this.panelW - PADDING - PADDING - this.font.width(stat), y, -9539986);
        Theme.divider(graphics, this.panelX + PADDING, y + 14, this.panelW - 2 * PADDING);

        if (!this.page.isPrivateOnly()) return;
        int warn = this.panelX + PADDING + PADDING;
        // Two warning lines sit below the divider, 10 pixels apart, inside the WARN_H that
        // headHeight reserved.
        graphics.text(this.font, Component.translatable("cyrilix.settings.private_only"), warn, y + 22, -2076100);
        graphics.text(this.font, Component.translatable("cyrilix.settings.private_no_progress"), warn, y + 32, -2076100);
    }

    private String summary() {
        ModConfig cfg = ConfigManager.get();
        // General shows nothing, Private shows the item count for the current band and filters,
        // and modifiers pages count the rules that are on in their scope.
        if (this.page == Page.GENERAL) return "";
        if (!this.page.isModifiers()) return ItemTiers.countFor(cfg.difficulty, cfg.includeEasierItems, cfg.dimensionPool) + " items";
        WorldRule.Category only = this.page.category();
        boolean editable = Session.canEditModifiers();
        int on = 0;
        for (WorldRule rule : WorldRule.values()) {
            if (only != null && rule.category() != only) continue;
            // Uses the same source as the rows: the player's own rules when editable, the live
            // Modifiers state otherwise.
            if (editable ? cfg.ownRule(rule) : Modifiers.enabled(rule)) on++;
        }
        return on + " on";
    }

    private void drawPicker(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (this.picker == null) return;
        int[] b = this.pickerBox();
        Theme.roundedBox(graphics, b[0], b[1], b[2], b[3], 4, Theme.withAlpha(-13947599, 255));
        Theme.roundedBoxOutline(graphics, b[0], b[1], b[2], b[3], 4, Theme.withAlpha(-10835472, 170));
        for (int i = 0; i < this.picker.options().size(); i++) {
            // Options start 1 pixel below the box top, matching the index that mouseClicked
            // computes. The current option is drawn in the accent colour.
            int oy = b[1] + 1 + i * PICK_H;
            boolean over = mouseX >= b[0] && mouseX < b[0] + b[2] && mouseY >= oy && mouseY < oy + PICK_H;
            if (over) Theme.fill(graphics, b[0] + 1, oy, b[0] + b[2] - 1, oy + PICK_H, Theme.withAlpha(-10835472, 51));
            Component opt = this.picker.options().get(i);
            graphics.text(this.font, opt, b[0] + (b[2] - this.font.width(opt)) / 2, oy + 4, i == this.picker.current() ? -10835472 : -5592406);
        }
    }

    // Scrolling.

    private int maxScroll() { return Math.max(0, this.contentHeight - this.listHeight); }

    private void drawBar(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Hidden when the content fits, which is also when clicks on it are ignored.
        if (this.maxScroll() <= 0) return;

        boolean lit = this.draggingBar || this.overBar(mouseX, mouseY);
        Theme.roundedBox(graphics, this.barX, this.listTop, BAR_W, this.listHeight, 2, Theme.withAlpha(-1, 18));
        Theme.roundedBox(graphics, this.barX, this.listTop + this.thumbOffset(), BAR_W, this.thumbHeight(), 2, Theme.withAlpha(-1, lit ? 187 : 85));
    }

    /**
     * Proportional to the visible share, with a minimum of 18. A list height of 200 and content of
     * 400 give 200*200/400 = 100.
     */
    private int thumbHeight() { return Math.max(18, this.listHeight * this.listHeight / Math.max(1, this.contentHeight)); }

    private int thumbOffset() {
        int travel = this.listHeight - this.thumbHeight();
        // Scroll maps linearly onto the travel. Travel 100, maxScroll 200 and scroll 50 give an
        // offset of 25.
        return this.maxScroll() <= 0 ? 0 : travel * this.scroll / this.maxScroll();
    }

    private boolean overBar(int mouseX, int mouseY) {
        // Widened by BAR_GRAB on each side, so the thin bar is easier to catch.
        return mouseX >= this.barX - BAR_GRAB && mouseX <= this.barX + BAR_W + BAR_GRAB
                && mouseY >= this.listTop && mouseY < this.listTop + this.listHeight;
    }

    private void dragTo(int mouseY) {
        // Centres the thumb on the pointer. Travel is at least 1 to avoid dividing by zero. Travel
        // 100, thumb 100, maxScroll 200 and a pointer 80 below listTop give caught 30 and scroll
        // 60.
        int travel = Math.max(1, this.listHeight - this.thumbHeight());
        int caught = Math.max(0, Math.min(travel, mouseY - this.listTop - this.thumbHeight() / 2));
        this.scroll = Math.max(0, Math.min(this.maxScroll(), Math.round((float) this.maxScroll() * caught / travel)));
        // Rows get their positions at build time, so every drag step rebuilds.
        this.rebuild();
    }

    /** The input geometry is in window pixels; the widgets draw scaled, so every hit test converts first. */
    private int scaled(double pixel) { return (int) Math.round(pixel / this.uiScale()); }

    /**
     * Half-open on the right and bottom edges, so a 23-pixel box covers x through x+22.
     */
    private static boolean in(int mouseX, int mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    // Input.

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        // Only hover state is tracked here; the base class still gets the raw window coordinates.
        int mx = this.scaled(mouseX), my = this.scaled(mouseY);
        this.overBack = in(mx, my, this.backX(), this.panelY, 23, 23);
        super.mouseMoved(mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int mx = this.scaled(event.x()), my = this.scaled(event.y());

        // An open pick list swallows the click. Inside the box it picks, anywhere else it just
        // closes. Both ways rebuild, so rows show the new value.
        if (this.picker != null) {
            int[] b = this.pickerBox();
            if (in(mx, my, b[0], b[1], b[2], b[3])) {
                // Clamped, so a click on the 1-pixel top or bottom border still maps to the first
                // or last option.
                int ix = Math.min(this.picker.options().size() - 1, Math.max(0, (my - b[1] - 1) / PICK_H));
                this.picker.onPick().accept(ix);
                Cues.confirm();
            }
            this.picker = null;
            this.rebuild();
            return true;
        }

        if (in(mx, my, this.backX(), this.panelY, 23, 23)) { this.onClose(); return true; }

        // Pressing the bar jumps the thumb to the pointer and starts a drag that lasts until
        // release.
        if (this.maxScroll() > 0 && this.overBar(mx, my)) {
            this.draggingBar = true;
            this.dragTo(my);
            return true;
        }

        // Clicks in the panel's columns outside the list band (head, padding, or above and below
        // the panel) are consumed here. Clicks in the list band or beside the panel, such as on
        // the rail, go to the widgets through the base class.
        if (mx >= this.panelX && mx < this.panelX + this.panelW && !in(mx, my, this.panelX, this.listTop, this.panelW, this.listHeight)) return true;
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any release ends a drag, whatever button or position.
        this.draggingBar = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (this.draggingBar) {
            // Only the vertical position matters; the drag deltas are ignored.
            this.dragTo(this.scaled(event.y()));
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Scrolling with a pick list open only closes it. No rebuild is needed, because the pick
        // list is drawn from state alone.
        if (this.picker != null) {
            this.picker = null;
            return true;
        }
        if (this.maxScroll() > 0) {
            // Only the sign of deltaY is used, giving 24*3/4 = 18 pixels per notch. A downward
            // (negative) delta raises scroll.
            int next = Math.max(0, Math.min(this.maxScroll(), this.scroll - (int) Math.signum(deltaY) * ROW_H * 3 / 4));
            if (next != this.scroll) {
                this.scroll = next;
                this.rebuild();
            }
            // Consumed whenever the list can scroll, even at either end, so the event is not
            // passed on.
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public void onClose() {
        // Saves first, then returns to the screen this one was opened from.
        ConfigManager.save();
        this.minecraft.gui.setScreen(this.parent);
    }

    @Override
    public void tick() {
        super.tick();
        EasterEgg.tickSettings();
    }

    @Override
    public void removed() {
        super.removed();
        EasterEgg.leftSettings();
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /** Places consecutive rows down the list, one ROW_GAP apart, and reports the stack's height. */
    private static final class Cursor {
        private final int start;
        /**
         * y is where the next row goes; start is kept so height can be measured.
         */
        private int y;

        Cursor(int start) { this.start = start; this.y = start; }

        int take(int rowHeight) {
            // Returns the row's top, then advances by its height plus ROW_GAP.
            int at = this.y;
            this.y += rowHeight + ROW_GAP;
            return at;
        }

        /**
         * Drops the trailing gap, and an empty stack gives 0. Three 24-pixel rows advance y by 87,
         * so the height is 82.
         */
        int height() { return Math.max(0, this.y - this.start - ROW_GAP); }
    }
}
