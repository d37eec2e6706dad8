/*
 * Lays out and runs a four-tile cosmetics shop over a parent screen, with a preview window for one
 * item and a hold-to-buy button. init sizes the grid from the screen width, place fills the four
 * slots from Wardrobe.forSale, and tick re-places them whenever the wardrobe stamp changes.
 * Drawing happens in panel space; mouseClicked divides event coordinates by the UI scale before
 * hit-testing. The preview state (previewing, holding, pending, problem) is shared between click
 * handlers, tick and drawing: a click starts the hold, tick counts it out and calls Wardrobe.buy,
 * and tick later turns the server's verdict into a sound and message.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.ui.Cosmetics;
import com.cyrilix.speedrun.client.ui.Marquee;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.client.ui.Tip;
import com.cyrilix.speedrun.client.ui.UiButtons;
import com.cyrilix.speedrun.client.ui.VanillaIcon;
import com.cyrilix.speedrun.media.MediaClips;
import com.cyrilix.speedrun.media.MediaSounds;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.Wardrobe;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Cosmetics Shop.
 *
 * Four items for sale in a fixed grid: a square tile on each side and two wide
 * tiles stacked between them, backgrounds and labels in the middle, the rest
 * on the sides.
 *
 * Clicking a tile opens a preview window with the item at stage size, its
 * tier and flavour text beneath it, and a buy button that has to be held for
 * a second before the purchase goes through.
 */
public class ShopScreen extends CyrilixScreen {
    // Geometry, unscaled, in the panel's own pixels.
    private static final int PADDING = 14;
    /**
     * Height of the title, coin pill, divider and hint above the tile row; it is added to the
     * row's top and to the panel's height.
     */
    private static final int HEAD_H = 46;
    private static final int PANEL_R = 8;
    private static final int CELL_R = 5;
    private static final int BACK_GAP = 8;
    private static final int GAP = 8;
    private static final int STACK_GAP = 6;
    /**
     * Full-size tile widths; init shrinks them to fit narrow screens, but stageOf always uses them
     * at full size.
     */
    private static final int SQUARE = 184;
    private static final int WIDE = 222;
    /** The full row, three tiles and two gaps. */
    private static final int FULL_ROW = SQUARE * 2 + WIDE + GAP * 2;
    private static final int BANNER_H = 13;
    private static final int BANNER_INSET = 4;
    private static final int BANNER_R = 4;
    /**
     * Fill shared by the name banner and the price and owned pills, so text stays readable over
     * any art.
     */
    private static final int BANNER_FILL = 0xB4080A11;
    private static final int PILL_H = 18;
    private static final int GOLD = 0xFFE8C34A;

    private final Screen parent;

    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    /**
     * Tile sizes after scaling; wideTop plus STACK_GAP plus wideBottom always adds up to square,
     * so the two middle tiles are as tall as the side tiles.
     */
    private int square;
    private int wide;
    private int wideTop;
    private int wideBottom;
    private int rowTop;

    /** What sits in each of the four slots, in grid order. null where nothing does. */
    private final Wardrobe.Item[] placed = new Wardrobe.Item[4];
    /**
     * Wardrobe stamp that placed was built from; -1 makes the first comparison in tick differ from
     * any real stamp.
     */
    private long placedFrom = -1;

    /** The item whose sound is playing. */
    private String playing;

    /** What has the stage right now, or null for the shop. */
    private String previewing;
    /** When it took the stage, for timing its clip. */
    private long previewSince;
    /** Whether the buy button is held, and since when. */
    private boolean holding;
    /**
     * Set by mouseClicked, read by tick and drawBuy to measure how long the hold has lasted.
     */
    private long holdingSince;
    /** How many notes the hold has already plucked, so each is sounded once. */
    private int holdTicks;
    /** What has been held its full second and is now with the server. */
    private String pending;
    /** The message shown under the buy button, or null. */
    private Component problem;

    /** The buy button, laid out when the stage is drawn, read when it is clicked. */
    private int buyX;
    /**
     * Written by drawPreview every frame and read by onBuy, so a click is tested against the
     * button as last drawn.
     */
    private int buyY;
    /** The preview window's bounds, for clicks that land outside it. */
    private int windowX;
    /**
     * Also written only by drawPreview; inWindow uses them to decide whether a click should close
     * the preview.
     */
    private int windowY;
    private int windowW;
    private int windowH;

    public ShopScreen(Screen parent) {
        super(Component.translatable("cyrilix.screen.shop"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        // Refreshing before layout lets place() see the current items for sale.
        Wardrobe.refresh();
        int gut = 31;
        // Room is the width of the three tiles and their gaps, capped at full size. With a
        // 500-wide screen: 500 - 16 - 62 - 28 = 394, which is below 606, so room is 394.
        int room = Math.min(FULL_ROW, this.width - 16 - gut * 2 - PADDING * 2);
        // Only the square tiles follow the scale; GAP and STACK_GAP keep their full size, and wide
        // takes whatever room is left.
        float scale = Math.min(1.0F, room / (float) FULL_ROW);
        // For room 394 the scale is about 0.650, so square = round(119.6) = 120 and wide = 394 -
        // 240 - 16 = 138.
        square = Math.round(SQUARE * scale);
        wide = room - square * 2 - GAP * 2;
        // The top middle tile gets 120/216 of the height left after the gap. At full size that is
        // 216 * 120 / 216 + 6 = 126, which leaves wideBottom = 184 - 126 - 6 = 52; for wide 138 it
        // gives 73 + 6 = 79 and wideBottom 35.
        wideTop = (wide - STACK_GAP) * 120 / 216 + STACK_GAP;
        wideBottom = square - wideTop - STACK_GAP;
        panelWidth = room + PADDING * 2;
        panelHeight = PADDING + HEAD_H + square + PADDING;
        left = (this.width - panelWidth) / 2;
        // The panel is centred but its top is kept at least 4 pixels below the screen edge.
        top = Math.max(4, (this.height - panelHeight) / 2);
        rowTop = top + PADDING + HEAD_H;
        place();
    }

    @Override
    public void tick() {
        super.tick();
        Wardrobe.refresh();
        // A new stamp means the wardrobe changed, so the slots are rebuilt; an unchanged stamp
        // leaves them as they were.
        if (placedFrom != Wardrobe.mine().stamp()) {
            place();
        }
        // A held buy button sounds each quarter second and buys after a full second.
        if (holding && previewing != null) {
            long held = System.currentTimeMillis() - holdingSince;
            // Quarter seconds held, capped at 4. At 600 ms this is 2, so notes 1 and 2 sound; the
            // cap of 3 in the loop means notes sound at 250, 500 and 750 ms, and the purchase
            // itself happens at 1000 ms.
            int quarter = (int) Math.min(4, held * 4 / 1000);
            while (holdTicks < quarter && holdTicks < 3) {
                holdTicks++;
                Cues.buyHold(holdTicks);
            }
            if (held >= 1000) {
                // Clearing holding first stops later ticks from calling buy again for the same
                // hold.
                holding = false;
                // pending is set only when Wardrobe.buy accepts the request; a rejected call
                // leaves nothing to wait for.
                if (Wardrobe.buy(previewing)) pending = previewing;
            }
        }
        // The verdict arrives whenever the server is ready, and it is only
        // sounded once.
        if (pending != null && Wardrobe.buying() == null) {
            String id = pending;
            pending = null;
            // Owning the item is taken as success; any other outcome is a refusal, and a refusal
            // starting with "Not enough" gets the short-of-coins message instead of the general
            // failure.
            if (Wardrobe.owns(id)) {
                problem = null;
                Cues.bought();
            } else {
                String refusal = Wardrobe.refusalFor(id);
                problem = Component.translatable(refusal != null && refusal.startsWith("Not enough")
                        ? "cyrilix.shop.short" : "cyrilix.shop.failed");
                Cues.deny();
            }
        }
    }

    /** Fixes which items sit where. */
    private void place() {
        // Clearing first means a slot stays null when there are too few items of its group.
        Arrays.fill(placed, null);

        List<Wardrobe.Item> narrow = new ArrayList<>();
        List<Wardrobe.Item> read = new ArrayList<>();
        for (Wardrobe.Item item : Wardrobe.forSale()) {
            // Backgrounds and labels go to the middle tiles; any other kind, including a missing
            // kind, goes to the square side tiles.
            if ("background".equals(item.kind) || "label".equals(item.kind)) read.add(item);
            else narrow.add(item);
        }
        // List.sort is stable, so non-audio items move ahead of audio and otherwise keep their
        // Wardrobe order.
        narrow.sort(Comparator.comparingInt(i -> "audio".equals(i.kind) ? 1 : 0));
        read.sort(Comparator.comparingInt(i -> "label".equals(i.kind) ? 1 : 0));

        // Only the first two items of each group are placed. Example: for sale [audio A, gif G,
        // label L, background B] gives narrow [G, A] and read [B, L], so the slots hold [G, B, L,
        // A].
        if (!narrow.isEmpty()) placed[0] = narrow.get(0);
        if (!read.isEmpty()) placed[1] = read.get(0);
        if (read.size() > 1) placed[2] = read.get(1);
        if (narrow.size() > 1) placed[3] = narrow.get(1);

        placedFrom = Wardrobe.mine().stamp();
    }

    /**
     * Returns {x, y, width, height} for slot i; indexes match placed, and any index other than 0,
     * 1 or 2 gets the right-hand square.
     */
    private int[] boxOf(int i) {
        int x = left + PADDING;
        int middle = x + square + GAP;
        return switch (i) {
            case 0 -> new int[]{x, rowTop, square, square};
            case 1 -> new int[]{middle, rowTop, wide, wideTop};
            case 2 -> new int[]{middle, rowTop + wideTop + STACK_GAP, wide, wideBottom};
            default -> new int[]{middle + wide + GAP, rowTop, square, square};
        };
    }

    @Override
    protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        Theme.fill(graphics, 0, 0, this.width, this.height, 0xC8080808);
        Theme.roundedBox(graphics, left, top, panelWidth, panelHeight, PANEL_R, 0xFF1E1F22);
        Theme.roundedBoxOutline(graphics, left, top, panelWidth, panelHeight, PANEL_R, 0xFF555659);

        boolean open = previewing != null;
        // With the preview open the shop's tiles and back button are given an off-screen cursor so
        // they don't light up under the window; drawPreview still gets the real position.
        int mx = open ? -1 : mouseX;
        int my = open ? -1 : mouseY;

        UiButtons.button(graphics, UiButtons.Kind.BACK, backX(), top,
                onBack(mx, my), true, false);

        drawHeader(graphics);

        // Until the wardrobe is known no tiles are drawn; the message depends on whether there is
        // a token.
        if (!Wardrobe.known()) {
            Component waiting = Component.translatable(MojangAuth.token() == null
                    ? "cyrilix.locker.signed_out" : "cyrilix.locker.waiting");
            graphics.text(this.font, waiting, left + PADDING + 2, rowTop + 6, 0xFF6E6E6E);
        } else {
            for (int i = 0; i < placed.length; i++) {
                if (placed[i] != null) drawCard(graphics, placed[i], boxOf(i), mx, my);
            }
        }

        drawWidgets(graphics, mouseX, mouseY, partial);
        // The preview is drawn last so it covers the tiles, the back button and the widgets.
        if (open) drawPreview(graphics, mouseX, mouseY);
    }

    private void drawHeader(GuiGraphicsExtractor graphics) {
        int x = left + PADDING;
        int y = top + PADDING;
        int right = left + panelWidth - PADDING;

        graphics.text(this.font, title.copy().withStyle(ChatFormatting.BOLD), x, y + 5, 0xFFF2F2F2);

        // Coin balance, right-aligned in its own pill with the coin beside it.
        Integer coins = MojangAuth.coins();
        // The pill is only drawn once a coin count exists; its width is at least 60 and otherwise
        // grows with the grouped amount.
        if (coins != null) {
            String amount = grouped(coins);
            int boxW = Math.max(60, this.font.width(amount) + 14);
            int boxX = right - boxW;
            Theme.roundedBox(graphics, boxX, y, boxW, PILL_H, 4, 0xFF111214);
            Theme.roundedBoxOutline(graphics, boxX, y, boxW, PILL_H, 4, 0xFF555659);
            graphics.text(this.font, Component.literal(amount), boxX + 7, y + 5, GOLD);
            VanillaIcon.draw(graphics, VanillaIcon.Kind.COIN, boxX - 12, y + 9, 16);
        }

        Theme.divider(graphics, x, y + 24, panelWidth - PADDING * 2);
        Component hint = Component.translatable("cyrilix.shop.hint");
        // The hint is right-aligned under the divider.
        graphics.text(this.font, hint, right - this.font.width(hint), y + 30, 0xFF6E6E6E);
    }

    /** One shop tile: the art, a price or owned pill, and the name banner, tinted by tier. */
    private void drawCard(GuiGraphicsExtractor graphics, Wardrobe.Item item, int[] box, int mouseX, int mouseY) {
        int x = box[0];
        int y = box[1];
        int w = box[2];
        int h = box[3];
        // Half-open bounds, matching cardAt, so neighbouring tiles never both count as hovered.
        boolean over = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        boolean owned = Wardrobe.owns(item.id);
        int accent = Cosmetics.tierColour(Cosmetics.rarityOf(item));

        // The tile's fill is tinted toward the tier colour, twice as strongly while hovered.
        Theme.roundedBox(graphics, x, y, w, h, CELL_R,
                Theme.mix(0xFF111214, accent, over ? 0.14F : 0.07F));

        Cosmetics.ready(item);
        drawArt(graphics, item, x, y, w, h, false);

        drawPill(graphics, item, x + w - 4, y + 4, owned);
        drawBanner(graphics, x, y, w, h, Cosmetics.nameOf(item), accent);

        // The outline is drawn last so it sits over the art, pill and banner.
        Theme.roundedBoxOutline(graphics, x, y, w, h, CELL_R, over ? accent : Theme.withAlpha(accent, 0x88));
    }

    /**
     * Draws the art on both a tile and the preview stage. Only the room
     * changes: the tile leaves room for its pill and name, the stage gives it
     * the lot.
     */
    private void drawArt(GuiGraphicsExtractor graphics, Wardrobe.Item item,
                         int x, int y, int w, int h, boolean expanded) {
        // A null kind falls through to the default layout.
        String kind = item.kind == null ? "" : item.kind;
        long into = into(item, expanded);
        switch (kind) {
            case "gif" -> {
                // A GIF is drawn square and centred, 14 pixels smaller than the short side: 170 on
                // a full-size 184 tile.
                int box = Math.min(w, h) - 14;
                Cosmetics.draw(graphics, font, item,
                        x + (w - box) / 2, y + (h - box) / 2, box, box, into, true, false);
            }
            case "background" -> Cosmetics.draw(graphics, font, item,
                    x + 2, y + 2, w - 4, h - 4, into, true, false);
            case "audio" -> {
                // Audio art takes 60 percent of the short side, round(184 * 0.6) = 110 on a full
                // tile, and on a tile it is lifted 4 pixels to clear the banner.
                int box = Math.round(Math.min(w, h) * 0.6F);
                Cosmetics.draw(graphics, font, item,
                        x + (w - box) / 2, y + (h - box) / 2 - (expanded ? 0 : 4),
                        box, box, into, true, false);
            }
            case "label" -> {
                // On the tile the label sits between the pill and the name banner.
                int top = expanded ? y : y + PILL_H + 4;
                // On a 52-high tile this leaves 52 - 22 - 17 = 13 pixels for the label; on the
                // stage it gets the whole height. The last argument to draw is true only on the
                // tile.
                int room = expanded ? h : h - PILL_H - 4 - BANNER_H - BANNER_INSET;
                Cosmetics.draw(graphics, font, item, x + 4, top, w - 8, room, into, true, !expanded);
            }
            default -> Cosmetics.draw(graphics, font, item, x + 4, y + 4, w - 8, h - 8, into, true, false);
        }
    }

    /**
     * How far into its clip an item is drawn. A GIF plays only on the preview
     * stage; everything else, and every tile, shows the start.
     */
    private long into(Wardrobe.Item item, boolean expanded) {
        if ("gif".equals(item.kind) && expanded) {
            // Measured from previewSince, which open() sets, so the clip starts over each time the
            // preview opens.
            long elapsed = System.currentTimeMillis() - previewSince;
            String media = Cosmetics.mediaOf(item.id);
            int length = media == null ? 0 : MediaClips.lengthMs(media);
            // Loops once the clip's length is known.
            return length <= 0 ? elapsed : elapsed % length;
        }
        return 0;
    }

    private void drawPill(GuiGraphicsExtractor graphics, Wardrobe.Item item, int right, int y, boolean owned) {
        // An owned item shows the owned word in place of its price.
        if (owned) {
            Component word = Component.translatable("cyrilix.shop.owned");
            int w = this.font.width(word) + 12;
            Theme.roundedBox(graphics, right - w, y, w, PILL_H, 4, BANNER_FILL);
            graphics.text(this.font, word, right - w + 6, y + 5, 0xFF5FD35F);
            return;
        }
        // An unowned item with no price gets no pill.
        if (item.price == null) return;
        String price = grouped(item.price);
        // The first 18 pixels hold the coin icon, then the grouped price and 10 pixels of margin;
        // the pill is anchored by its right edge.
        int w = 18 + this.font.width(price) + 10;
        Theme.roundedBox(graphics, right - w, y, w, PILL_H, 4, BANNER_FILL);
        VanillaIcon.draw(graphics, VanillaIcon.Kind.COIN, right - w + 3 + 8, y + 9, 16);
        graphics.text(this.font, Component.literal(price), right - w + 3 + 16 + 2, y + 5, GOLD);
    }

    /** The item's name, in its own colour, set off from whatever is behind it. */
    private void drawBanner(GuiGraphicsExtractor graphics, int x, int y, int w, int h, Component name, int accent) {
        // The banner spans the tile less 4 pixels on each side and sits 4 pixels above its bottom.
        int bw = w - BANNER_INSET * 2;
        int bx = x + BANNER_INSET;
        int by = y + h - BANNER_H - BANNER_INSET;
        Theme.roundedBox(graphics, bx, by, bw, BANNER_H, BANNER_R, BANNER_FILL);
        // The name is rebuilt from its plain string, so only the tier colour passed here styles
        // it; the marquee gets 6 pixels less than the banner width.
        Marquee.drawSpotifyCentred(graphics, this.font, Component.literal(name.getString()),
                bx + bw / 2, by + 3, bw - 6, accent);
    }

    // --- the stage ---

    /** The size of the preview stage for each kind of item. */
    private static int[] stageOf(String kind) {
        // Stage sizes use the unscaled tile sizes, so the preview shows an item at full size even
        // when the grid is shrunk. A background stage is 222 by 126, the same as the top middle
        // tile at full size.
        return switch (kind == null ? "" : kind) {
            case "gif" -> new int[]{SQUARE, SQUARE};
            case "background" -> new int[]{WIDE, 126};
            // 184 - 24 = 160 pixels square; unknown kinds get 160 by 100.
            case "audio" -> new int[]{SQUARE - BANNER_INSET * 6, SQUARE - BANNER_INSET * 6};
            case "label" -> new int[]{WIDE, SQUARE / 5};
            default -> new int[]{SQUARE - BANNER_INSET * 6, 100};
        };
    }

    /**
     * The preview window: the item's name, its art on the stage, its tier and
     * flavour lines, and the buy button, sized to fit them.
     */
    private void drawPreview(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        Wardrobe.Item item = Wardrobe.item(previewing);
        // An id the wardrobe no longer has closes the preview instead of drawing an empty window.
        if (item == null) { previewing = null; return; }

        // Darken the shop behind the window.
        Theme.fill(graphics, 0, 0, this.width, this.height, 0xC4060810);

        boolean owned = Wardrobe.owns(item.id);
        int accent = Cosmetics.tierColour(Cosmetics.rarityOf(item));
        // The tier line comes first, then the flavour text wrapped onto further lines when the
        // item has any.
        List<Tip.Line> lines = Tip.lines();
        Component rarity = Component.literal(Cosmetics.tierName(Cosmetics.rarityOf(item))
                .getString().toUpperCase(Locale.ROOT)).withStyle(ChatFormatting.BOLD);
        lines.add(new Tip.Line(Component.translatable("cyrilix.locker.tier_line",
                rarity, Wardrobe.setName(item.set)), accent));
        Component flavour = Cosmetics.tipOf(item, null);
        if (flavour != null) Tip.wrap(lines, flavour, 0xFFAAAAAA, this.font);

        int[] stage = stageOf(item.kind);
        // The window is at least 260 wide, or the stage plus 12 pixels on each side.
        int width = Math.max(260, stage[0] + 24);
        int textTop = PADDING + 16 + stage[1] + 10;
        // The height stacks the top padding and title room, the stage, each text line at
        // lineHeight + 2, a 10-pixel gap, the 20-high buy button, STACK_GAP, 12 more when a
        // problem message is shown, and the bottom padding.
        int height = textTop + lines.size() * (this.font.lineHeight + 2)
                + 10 + 20 + STACK_GAP + (problem != null ? 12 : 0) + PADDING;

        int x = (this.width - width) / 2;
        int y = Math.max(4, (this.height - height) / 2);
        // Stored for inWindow, since clicks arrive between frames.
        windowX = x;
        windowY = y;
        windowW = width;
        windowH = height;

        Theme.roundedBox(graphics, x, y, width, height, PANEL_R, 0xFF2B2D31);
        Theme.roundedBoxOutline(graphics, x, y, width, height, PANEL_R, Theme.withAlpha(accent, 0x99));

        // The name is in the item's own tier colour, as on the cards.
        Component name = Cosmetics.nameOf(item);
        graphics.text(this.font, name.copy().withStyle(ChatFormatting.BOLD),
                x + (width - this.font.width(name)) / 2, y + 12, accent);

        int stageX = x + (width - stage[0]) / 2;
        int stageY = y + PADDING + 16;
        Theme.roundedBox(graphics, stageX, stageY, stage[0], stage[1], CELL_R, 0xFF111214);
        Cosmetics.ready(item);
        drawArt(graphics, item, stageX, stageY, stage[0], stage[1], true);

        // Text starts 10 pixels under the stage, the same offset textTop assumed when sizing the
        // window.
        int line = stageY + stage[1] + 10;
        for (Tip.Line entry : lines) {
            Component shown = entry.text();
            // Lines too wide for the window are cut to fit.
            if (this.font.width(shown) > width - 24) {
                shown = Component.literal(this.font.plainSubstrByWidth(
                        shown.getString(), width - 24));
            }
            graphics.text(this.font, shown, x + (width - this.font.width(shown)) / 2, line, entry.colour());
            line += this.font.lineHeight + 2;
        }

        buyX = x + (width - BUY_W) / 2;
        // The button's position depends on how many lines were drawn, so it is only known once
        // this loop has run.
        buyY = line + 10;
        drawBuy(graphics, item, owned, mouseX, mouseY);

        if (problem != null) {
            graphics.text(this.font, problem,
                    x + (width - this.font.width(problem)) / 2, buyY + BUY_H + STACK_GAP, 0xFFE0523C);
        }
    }

    /**
     * HOLD_MS is only used for the fill; tick compares against its own 1000 ms, so the two have to
     * be changed together.
     */
    private static final int BUY_W = 150;
    private static final int BUY_H = 20;
    private static final long HOLD_MS = 1000;

    /**
     * A button you hold until it is yours, with its price on it.
     *
     * The fill follows the time held, not the mouse.
     */
    private void drawBuy(GuiGraphicsExtractor graphics, Wardrobe.Item item, boolean owned, int mouseX, int mouseY) {
        int x = buyX;
        int y = buyY;
        if (owned) {
            Theme.roundedBox(graphics, x, y, BUY_W, BUY_H, 4, 0xFF111214);
            graphics.centeredText(this.font, Component.translatable("cyrilix.shop.owned"),
                    x + BUY_W / 2, y + 6, 0xFF5FD35F);
            return;
        }

        // busy is true while this item is the one the wardrobe is buying; the button then shows
        // full and reads as buying.
        boolean busy = item.id.equals(Wardrobe.buying());
        boolean afford = canAfford(item);
        boolean over = onBuy(mouseX, mouseY);

        // Only an affordable item gets the green base, brighter while hovered or held; otherwise
        // the base is dark.
        int base = afford ? Theme.withAlpha(0xFF5FD35F, over || holding ? 0x66 : 0x40) : 0xFF111214;
        Theme.roundedBox(graphics, x, y, BUY_W, BUY_H, 4, base);
        if (holding || busy) {
            // The fill grows with time held, not with the cursor: 400 ms into a hold gives 0.4 *
            // 150 = 60 pixels.
            float held = busy ? 1.0F : Math.min(1, (System.currentTimeMillis() - holdingSince) / (float) HOLD_MS);
            int reach = Math.round(BUY_W * held);
            if (reach > 0) Theme.roundedBox(graphics, x, y, reach, BUY_H, 4, 0xFF5FD35F);
        }
        Theme.roundedBoxOutline(graphics, x, y, BUY_W, BUY_H, 4, afford ? 0xFF5FD35F : 0xFF555659);

        Component words = Component.translatable(busy ? "cyrilix.shop.buying" : "cyrilix.shop.hold");
        String price = item.price == null ? "" : grouped(item.price);
        int wordsW = this.font.width(words);
        // Words, an 8-pixel gap, a 16-pixel coin slot, 2 pixels, then the price, all centred on
        // the button together.
        int total = wordsW + 8 + 16 + 2 + this.font.width(price);
        int tx = x + (BUY_W - total) / 2;
        graphics.text(this.font, words, tx, y + 6, afford ? 0xFFFFFFFF : 0xFFAAAAAA);
        VanillaIcon.draw(graphics, VanillaIcon.Kind.COIN, tx + wordsW + 8 + 8, y + 10, 16);
        graphics.text(this.font, Component.literal(price), tx + wordsW + 8 + 16 + 2, y + 6,
                afford ? GOLD : 0xFFE0523C);
    }

    private boolean canAfford(Wardrobe.Item item) {
        Integer coins = MojangAuth.coins();
        // A missing price or an unknown coin count both count as unaffordable.
        return item.price != null && coins != null && coins >= item.price;
    }

    private int scaled(double value) {
        // Event coordinates are divided by uiScale() and truncated before hit-testing: x 301 at
        // scale 2 becomes 150.
        return (int) (value / uiScale());
    }

    /** What the cursor is over, among the cards themselves rather than the stage. */
    private Wardrobe.Item cardAt(int mouseX, int mouseY) {
        // Matches drawScaled: while the wardrobe is unknown no tiles are drawn, so none can be
        // clicked.
        if (!Wardrobe.known()) return null;
        for (int i = 0; i < placed.length; i++) {
            if (placed[i] == null) continue;
            int[] box = boxOf(i);
            if (mouseX >= box[0] && mouseX < box[0] + box[2]
                    && mouseY >= box[1] && mouseY < box[1] + box[3]) return placed[i];
        }
        return null;
    }

    private boolean onBuy(int mouseX, int mouseY) {
        return mouseX >= buyX && mouseX < buyX + BUY_W && mouseY >= buyY && mouseY < buyY + BUY_H;
    }

    private boolean inWindow(int mouseX, int mouseY) {
        return mouseX >= windowX && mouseX < windowX + windowW
                && mouseY >= windowY && mouseY < windowY + windowH;
    }

    /** Plays an item's sound, stopping whatever was already sounding first. */
    private void play(Wardrobe.Item item) {
        String media = Cosmetics.mediaOf(item.id);
        if (media == null) return;
        // Stopping every sound first means only one track plays at a time.
        MediaSounds.stopAll();
        MediaSounds.play(media, 1);
        playing = item.id;
    }

    private void open(Wardrobe.Item item) {
        previewing = item.id;
        previewSince = System.currentTimeMillis();
        // A fresh preview starts with no message and no hold left from an earlier item.
        problem = null;
        holding = false;
        Cues.confirm();
        // A track plays as soon as it is previewed.
        if ("audio".equals(item.kind)) play(item);
    }

    private void closePreview() {
        previewing = null;
        holding = false;
        problem = null;
        // All media sounds stop, not just the previewed track.
        MediaSounds.stopAll();
        playing = null;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int x = scaled(event.x());
        int y = scaled(event.y());

        // While the preview is open every click is consumed here, so nothing under the window
        // reacts.
        if (previewing != null) {
            Wardrobe.Item item = Wardrobe.item(previewing);
            // The hold starts only for the left button, on the buy button, for an item not yet owned.
            if (item != null && event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && onBuy(x, y) && !Wardrobe.owns(item.id)) {
                // While any purchase is in flight a new hold cannot start.
                if (Wardrobe.buying() != null) return true;
                // Short of coins: say so instead of starting the hold.
                if (!canAfford(item)) {
                    problem = Component.translatable("cyrilix.shop.short");
                    Cues.deny();
                    return true;
                }
                problem = null;
                holding = true;
                holdingSince = System.currentTimeMillis();
                // Resetting the count lets tick sound all three notes again for this hold.
                holdTicks = 0;
                return true;
            }
            // A click outside the window closes it.
            if (!inWindow(x, y)) {
                closePreview();
                Cues.confirm();
            }
            return true;
        }

        if (onBack(x, y)) {
            Cues.confirm();
            onClose();
            return true;
        }
        Wardrobe.Item item = cardAt(x, y);
        // A tile opens its preview only for the left button; other buttons fall through to the
        // superclass.
        if (item != null && event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            open(item);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Letting go early is a way of changing your mind, and it costs nothing.
        if (holding) {
            // The first release after a hold starts always ends it; a hold that has not yet
            // reached a full second buys nothing.
            holding = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // With the preview open, this key closes it instead of passing on.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE && previewing != null) {
            closePreview();
            return true;
        }
        return super.keyPressed(event);
    }

    private int backX() {
        // The back button sits outside the panel, BACK_GAP pixels past its right edge, level with
        // its top.
        return left + panelWidth + BACK_GAP;
    }

    private boolean onBack(int mouseX, int mouseY) {
        // Hit area is a 23-pixel square from backX() and top.
        return mouseX >= backX() && mouseX < backX() + 23
                && mouseY >= top && mouseY < top + 23;
    }

    private static String grouped(int value) {
        // The US locale fixes the grouping separator to a comma whatever the player's locale:
        // 12345 becomes "12,345".
        return NumberFormat.getIntegerInstance(Locale.US).format(value);
    }

    @Override
    public void onClose() {
        // Leaving the shop silences any previewed track before the parent screen returns.
        MediaSounds.stopAll();
        this.minecraft.gui.setScreen(parent);
    }
}
