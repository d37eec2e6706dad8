/*
 * Edits the player's own profile in local fields and sends one save when the screen is left. init
 * fills the working values and a matching snapshot from Profiles.mine on the first pass only. It
 * then lays out the bio editor, the toggle rows, a backgrounds strip and a Done button, so a later
 * rebuild keeps unsaved edits. The strip is drawn and hit-tested by hand from backgroundsY and
 * backgroundsScroll, with click, drag and wheel handlers sharing the same geometry helpers.
 * onClose compares the working values against the snapshot and calls Profiles.save only when
 * something differs.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.ui.Clip;
import com.cyrilix.speedrun.client.ui.Cosmetics;
import com.cyrilix.speedrun.client.ui.FlatButton;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.client.ui.ToggleRow;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.Profiles;
import com.cyrilix.speedrun.p2p.Wardrobe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The player's own profile settings: their bio, which stats they show, whether
 * they allow requests and watching, and their profile background.
 *
 * <p>Nothing is sent while the screen is open; what changed is saved once,
 * when the screen is left.</p>
 *
 * @see com.cyrilix.speedrun.client.ui.ToggleRow
 */
public class ProfileSettingsScreen extends CyrilixScreen {

    private static final int WIDTH = 320;
    private static final int PADDING = 14;
    private static final int ROW_H = 22;
    private static final int BIO_H = 68;

    private final Screen parent;

    private MultiLineEditBox bio;
    /**
     * Insertion-ordered and keyed by the KEYS entries. Being empty is what marks the first init.
     */
    private final Map<String, Boolean> shows = new LinkedHashMap<>();
    /**
     * The empty string stands for having no background, and the strip's first cell carries it.
     */
    private String background = "";
    private boolean requests = true;
    private boolean watch = true;
    /** Where things stood when the screen opened, so only a change is sent. */
    private String wasBio = "";
    private String wasBackground = "";
    private boolean wasRequests = true;
    private boolean wasWatch = true;
    /**
     * A separate copy, so toggling a row never changes the snapshot that save compares against.
     */
    private Map<String, Boolean> wasShows = new HashMap<>();

    private int left;
    private int top;
    private int panelHeight;
    private int bioY;
    private int backgroundsY;
    private final List<String> backgrounds = new ArrayList<>();
    /**
     * Horizontal scroll in pixels, kept between 0 and stripMax by the draw and the input handlers.
     */
    private int backgroundsScroll;
    /**
     * Set by a press on the rail and cleared by any release, wherever it happens.
     */
    private boolean draggingBackgrounds;
    private static final int CELL = 52;
    private static final int CELL_GAP = 5;
    private static final int CELL_H = 30;
    private static final int STRIP_BAR = 3;

    public ProfileSettingsScreen(Screen parent) {
        super(Component.translatable("cyrilix.screen.profile_settings"));
        this.parent = parent;
    }

    /** The stat toggles, in display order. */
    private static final String[] KEYS = {
            "hours", "matches", "record", "streak", "bestStreak", "collection", "locker"
    };

    @Override
    protected void init() {
        super.init();

        // Refresh the wardrobe so the backgrounds strip lists what the player owns.
        Wardrobe.refresh();
        // mine may be null. The fields below then fall back to allowing requests and watching,
        // with an empty bio and no background.
        MojangAuth.Profile mine = Profiles.mine();
        MojangAuth.Shows current = Profiles.showsOf(mine);
        // Only the first init loads from the profile; a resize reruns init with shows already
        // filled and keeps the edits.
        if (shows.isEmpty()) {
            shows.put("hours", current.hours);
            shows.put("matches", current.matches);
            shows.put("record", current.record);
            shows.put("streak", current.streak);
            shows.put("bestStreak", current.bestStreak);
            shows.put("collection", current.collection);
            shows.put("locker", current.locker);
            requests = mine == null || mine.allowsRequests;
            wasRequests = requests;
            watch = mine == null || mine.allowsWatching;
            wasWatch = watch;
            // The snapshot is taken after the working values are loaded, so an untouched screen
            // compares equal and sends nothing.
            wasShows = new HashMap<>(shows);
            wasBio = mine != null && mine.bio != null ? mine.bio : "";
            wasBackground = mine != null && mine.background != null ? mine.background : "";
            background = wasBackground;
        }
        // Rebuilt on every init, so ownership learned after the screen opened can change the strip
        // on the next resize.
        buildBackgrounds();

        // The inner width. For a screen 300 wide: min(320, 284) - 28 = 256.
        int width = Math.min(WIDTH, this.width - 16) - PADDING * 2;
        // The full layout needs 130 + 9·22 + 20 + 38 + 12 + 20 + 14 = 432. It is clamped to the
        // screen height less 8, so a 400-high screen gets a 392 panel with top at 4.
        panelHeight = Math.min(this.height - 4 * 2, 130
                + (KEYS.length + 2) * ROW_H + 20 + 38 + 12 + 20 + 14);
        // Centers the panel's outer width. drawScaled and stripWidth recompute the same min
        // expression instead of storing it.
        left = (this.width - Math.min(WIDTH, this.width - 16)) / 2;
        top = Math.max(4, (this.height - panelHeight) / 2);

        int x = left + PADDING;
        int y = top + PADDING + 20;

        // The bio. Held in the screen across a rebuild so typing is never lost to
        // a resize.
        String held = bio == null ? wasBio : bio.getValue();
        // Room for the bio caption above the box.
        bioY = y + 12;
        // The box draws no background or decorations of its own; drawScaled paints its frame.
        bio = MultiLineEditBox.builder()
                .setX(x).setY(bioY)
                .setShowBackground(false).setShowDecorations(false)
                .setTextColor(-855310)
                .setPlaceholder(Component.translatable("cyrilix.profile.set.bio_hint")
                        .copy().withStyle(ChatFormatting.ITALIC))
                .build(font, width, BIO_H, Component.translatable("cyrilix.profile.set.bio"));
        bio.setCharacterLimit(Profiles.bioMax());
        // held comes from the old box when one exists, so text typed before a resize survives the
        // rebuild.
        bio.setValue(held == null ? "" : held);
        addRenderableWidget(bio);
        y = bioY + BIO_H + 16;

        for (String key : KEYS) {
            // Boolean.TRUE.equals treats a missing or null entry as off.
            addRenderableWidget(new ToggleRow(x, y, width, ROW_H,
                    Component.translatable("cyrilix.profile.set." + key), null,
                    () -> Boolean.TRUE.equals(shows.get(key)),
                    on -> { shows.put(key, on); Cues.confirm(); }));
            y += ROW_H;
        }
        addRenderableWidget(new ToggleRow(x, y, width, ROW_H,
                Component.translatable("cyrilix.profile.set.requests"), null,
                () -> requests, on -> { requests = on; Cues.confirm(); }));
        y += ROW_H;
        addRenderableWidget(new ToggleRow(x, y, width, ROW_H,
                Component.translatable("cyrilix.profile.set.watch"), null,
                () -> watch, on -> { watch = on; Cues.confirm(); }));
        y += ROW_H;

        // The backgrounds strip, captioned above its cells.
        y += 20;
        // The strip's top. The 38 below it covers CELL_H, the bar's offset and the bar with 2
        // spare (30 + 3 + 3 + 2), the same bound overStrip uses.
        backgroundsY = y;
        y += 38;
        y += 12;
        // Done goes through onClose, so it saves exactly as leaving any other way does.
        addRenderableWidget(new FlatButton(x, y, width, 20,
                Component.translatable("cyrilix.button.done"),
                this::onClose, FlatButton.Style.PRIMARY));
    }

    /** The backgrounds on offer: none first, then each background the player owns. */
    private void buildBackgrounds() {
        backgrounds.clear();
        // The empty id is always first, so a scroll of 0 shows the no-background cell.
        backgrounds.add(""); // the no-background option
        for (Wardrobe.Item countable : Wardrobe.catalogue()) {
            // Only catalogue entries of kind background that the player owns are offered; null
            // entries are skipped.
            if (countable != null && "background".equals(countable.kind)
                    && Wardrobe.owns(countable.id)) {
                backgrounds.add(countable.id);
            }
        }
        // A saved background missing from the owned list is dropped once
        // ownership is known, and kept in the strip until then.
        if (!backgrounds.contains(background)) {
            // Once ownership is known, a saved background that the player does not own falls back
            // to none. Until then, a non-empty one is appended so it stays selectable and shows as
            // chosen.
            if (Wardrobe.known()) background = "";
            else if (!background.isEmpty()) backgrounds.add(background);
        }
    }

    @Override
    protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Theme.fill(graphics, 0, 0, width, height, -938997752);

        // The same outer width that init centered with, recomputed because it is not stored.
        int width = Math.min(WIDTH, this.width - 16);
        Theme.roundedBox(graphics, left, top, width, panelHeight, 8, -14803166);
        Theme.roundedBoxOutline(graphics, left, top, width, panelHeight, 8, -11184551);

        graphics.text(font, Component.translatable("cyrilix.profile.set.title")
                        .copy().withStyle(ChatFormatting.BOLD),
                left + PADDING, top + PADDING, -855310, true);

        if (bio != null) {
            // The caption sits 11 pixels above the box, inside the 12 that init left above it.
            graphics.text(font, Component.translatable("cyrilix.profile.set.bio"),
                    bio.getX(), bio.getY() - 11, -9539986);
            // The frame behind the bio box.
            Theme.roundedBox(graphics, bio.getX() - 4, bio.getY() - 3,
                    bio.getWidth() + 8, BIO_H + 6, 4, -15658476);
            Theme.roundedBoxOutline(graphics, bio.getX() - 4, bio.getY() - 3,
                    bio.getWidth() + 8, BIO_H + 6, 4, -11184551);

            // Characters left, right-aligned with the caption.
            String count = String.valueOf(Profiles.bioMax() - bio.getValue().length());
            graphics.text(font, Component.literal(count),
                    bio.getX() + bio.getWidth() - font.width(count), bio.getY() - 11, -9539986);
        }

        drawBackgrounds(graphics, mouseX, mouseY);
        drawWidgets(graphics, mouseX, mouseY, partialTick);
    }

    private int stripX() { return left + PADDING; }
    private int stripWidth() {
        return Math.min(WIDTH, width - 16) - PADDING * 2;
    }
    /**
     * The width of all the cells without a trailing gap. Five cells give 5·57 - 5 = 280, and with
     * a 256 strip stripMax is 24.
     */
    private int stripContent() { return Math.max(0, backgrounds.size() * (CELL + CELL_GAP) - CELL_GAP); }
    private int stripMax() { return Math.max(0, stripContent() - stripWidth()); }
    /** The scroll bar, just under the cells. */
    private int stripBarY() { return backgroundsY + CELL_H + STRIP_BAR; }

    /** Whether the point sits on the strip proper: the cells and their rail. */
    private boolean overStrip(int mouseX, int mouseY) {
        // The vertical range runs from the cells' top to 2 past the bar, so a wheel over the bar
        // also scrolls.
        return mouseX >= stripX() && mouseX < stripX() + stripWidth()
                && mouseY >= backgroundsY && mouseY < stripBarY() + STRIP_BAR + 2;
    }

    private int thumbWidth() {
        // The thumb takes the visible share of the rail, with a floor of 16. For 256 of 280 it is
        // 256·256/280 = 234.
        return Math.max(16, stripWidth() * stripWidth() / Math.max(1, stripContent()));
    }

    /**
     * The backgrounds as small cells: the no-background option first, then each
     * owned background drawn whole, the picked one outlined, and a scroll bar
     * when the cells overflow the strip.
     */
    private void drawBackgrounds(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int x = stripX();
        int width = stripWidth();

        // Clamped here because the list or the width may shrink after scrolling, which would leave
        // a scroll past the new end.
        this.backgroundsScroll = Math.max(0, Math.min(stripMax(), this.backgroundsScroll));
        graphics.text(this.font, Component.translatable("cyrilix.profile.set.background"),
                x, this.backgroundsY - 11, -9539986);

        // Clips to the cell row; the finally turns the clip off even if a cell's drawing throws.
        Clip.on(graphics, x, this.backgroundsY,
                x + width, this.backgroundsY + CELL_H);
        try {
            for (int i = 0; i < this.backgrounds.size(); i++) {
                int cellX = x + i * (CELL + CELL_GAP) - this.backgroundsScroll;
                // Cells fully outside the strip are skipped, not just clipped.
                if (cellX + CELL < x || cellX > x + width) continue;

                String id = this.backgrounds.get(i);
                boolean chosen = id.equals(this.background);
                // The hover test uses only the visible part of a cell, so a pointer over a clipped
                // edge lights nothing.
                boolean over = mouseX >= Math.max(x, cellX) && mouseX < Math.min(x + width, cellX + CELL)
                        && mouseY >= this.backgroundsY && mouseY < this.backgroundsY + CELL_H;

                Theme.roundedBox(graphics, cellX, this.backgroundsY, CELL, CELL_H, 4, -15658476);
                // An empty id, or an id for which Wardrobe.item gives null, draws the default
                // caption in place of the cosmetic.
                Wardrobe.Item countable = id.isEmpty() ? null
                        : Wardrobe.item(id);
                if (countable != null) {
                    Cosmetics.ready(countable);
                    Cosmetics.draw(graphics, this.font, countable,
                            cellX + 2, this.backgroundsY + 2, CELL - 4, CELL_H - 4,
                            System.currentTimeMillis(), true, false);
                } else {
                    Component none = Component.translatable("cyrilix.profile.set.background_default");
                    // The caption is cut to fit the cell less 6 and then centered.
                    String text = this.font.plainSubstrByWidth(none.getString(), CELL - 6);
                    graphics.text(this.font, Component.literal(text),
                            cellX + (CELL - this.font.width(text)) / 2,
                            this.backgroundsY + (CELL_H - this.font.lineHeight) / 2, -5592406);
                }

                // A chosen cell keeps its outline colour even while hovered.
                Theme.roundedBoxOutline(graphics, cellX, this.backgroundsY, CELL, CELL_H, 4,
                                         chosen ? -3114016 :
                                         (over ? -7565936 : -12434618));
            }
        } finally {
            Clip.off(graphics);
        }

        // The bar appears only when the cells overflow the strip.
        if (this.stripMax() > 0) {
            int barY = this.stripBarY();
            // The lit zone reaches 3 pixels beyond the bar on each side, matching the click zone
            // in mouseClicked.
            boolean lit = this.draggingBackgrounds || (mouseY >= barY - 3 && mouseY < barY + STRIP_BAR + 3
                    && mouseX >= x && mouseX < x + width);
            Theme.roundedBox(graphics, x, barY, width, STRIP_BAR, 1, Theme.withAlpha(0xFFFFFFFF, 18));
            int travel = width - this.thumbWidth();
            // Maps the scroll onto the thumb's travel. With travel 256 - 234 = 22, a scroll of 12
            // and a maximum of 24, the thumb sits at 11.
            int at = travel * this.backgroundsScroll / Math.max(1, this.stripMax());
            Theme.roundedBox(graphics, x + at, barY, this.thumbWidth(), STRIP_BAR, 1,
                             Theme.withAlpha(0xFFFFFFFF, lit ? 187 : 85));
        }
    }

    /** The rail follows the pointer like a grip taken hold of. */
    private void dragStripTo(int mouseX) {
        // The pointer is treated as the thumb's center, so the thumb's left edge is clamped to [0,
        // travel] and scaled up to the scroll range. At stripX 100 with pointer 120 and thumb 234,
        // want is 120 - 100 - 117 = -97, clamped to 0.
        int travel = Math.max(1, stripWidth() - thumbWidth());
        int want = Math.max(0, Math.min(travel, mouseX - stripX() - thumbWidth() / 2));
        this.backgroundsScroll = Math.round((float) stripMax() * want / travel);
    }

    /** Screen coordinates brought into the scaled UI's space. */
    private int scaled(double value) {
        // This version rounds rather than truncating, so hit tests land on the nearest scaled
        // pixel.
        return (int) Math.round(value / uiScale());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int mouseX = scaled(event.x());
        int mouseY = scaled(event.y());

        // The rail first, so grabbing it never lands on a cell above it.
        int x = stripX();
        int width = stripWidth();
        // The rail zone is 3 pixels taller on each side than the bar, and it only exists while the
        // strip overflows.
        if (stripMax() > 0 && mouseX >= x && mouseX < x + width
                && mouseY >= stripBarY() - 3 && mouseY < stripBarY() + STRIP_BAR + 3) {
            this.draggingBackgrounds = true;
            dragStripTo(mouseX);
            return true;
        }

        // Checking the strip's horizontal range first means a partly hidden cell can only be hit
        // on its visible part.
        if (mouseX >= x && mouseX < x + width) {
            for (int i = 0; i < this.backgrounds.size(); i++) {
                int cellX = x + i * (CELL + CELL_GAP) - this.backgroundsScroll;
                if (mouseX >= cellX && mouseX < cellX + CELL
                        && mouseY >= this.backgroundsY && mouseY < this.backgroundsY + CELL_H) {
                    // Only marks the choice; it is sent on leaving the screen.
                    this.background = this.backgrounds.get(i);
                    // Nothing is sent here; the choice waits for save.
                    Cues.confirm();
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (this.draggingBackgrounds) {
            // Only an active drag moves the strip, wherever the pointer has wandered since the
            // press.
            dragStripTo(scaled(event.x()));
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any release ends the drag, even one outside the strip, before normal handling goes on.
        this.draggingBackgrounds = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (stripMax() > 0 && overStrip(scaled(mouseX), scaled(mouseY))) {
            // Horizontal motion wins and is negated. Only the sign counts, so each notch moves one
            // cell pitch of 57 pixels, clamped to the range.
            double step = deltaX != 0 ? -deltaX : deltaY;
            this.backgroundsScroll = Math.max(0, Math.min(stripMax(),
                    this.backgroundsScroll - (int) Math.signum(step) * (CELL + CELL_GAP)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public void onClose() {
        // Saves before leaving, so every exit path, Done included, sends the edits.
        save();
        minecraft.gui.setScreen(parent);
    }

    /** Send only what changed, so a session with no edits sends nothing at all. */
    private void save() {
        // With no box yet, the snapshot bio is used, so that alone never counts as a change.
        String nowBio = bio == null ? wasBio : bio.getValue();
        boolean changed = !nowBio.equals(wasBio)
                || !background.equals(wasBackground)
                || requests != wasRequests
                || watch != wasWatch
                || !shows.equals(wasShows);
        // An unchanged session returns without a call or a sound.
        if (!changed) return;

        // Once anything differs, every field is sent, not only the changed ones. shows is copied
        // so the sent map is separate from the screen's own.
        Profiles.save(Map.of(
                "bio", nowBio,
                "background", background,
                "allowRequests", requests,
                "allowWatch", watch,
                "shows", new HashMap<>(shows)));
        Cues.confirm();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false means the game is not paused while this screen is open.
        return false;
    }
}
