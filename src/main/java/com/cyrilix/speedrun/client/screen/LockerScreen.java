/*
 * Runs the Locker screen, where a rail of slot tiles on the left picks a page and a grid on the
 * right lists that page's items. Every read goes through one model view, `data`: your own
 * wardrobe, or a visited player's look. `init` computes the geometry, settles the open page, sizes
 * the cells for that page and fills `itemDeck`. `tick` rebuilds everything when the page count
 * changes and refills the grid when the model's stamp moves. Drawing and input share the same cell
 * and tile geometry, plus the state in `hovered`, `previewing`, `playing` and `holding`, which
 * controls media timing, audio playback and the hold-to-equip gesture.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.ui.Clip;
import com.cyrilix.speedrun.client.ui.Cosmetics;
import com.cyrilix.speedrun.client.ui.Marquee;
import com.cyrilix.speedrun.client.ui.Ranks;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.client.ui.Tip;
import com.cyrilix.speedrun.client.ui.UiButtons;
import com.cyrilix.speedrun.media.MediaClips;
import com.cyrilix.speedrun.media.MediaSounds;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.Profiles;
import com.cyrilix.speedrun.p2p.Visits;
import com.cyrilix.speedrun.p2p.Wardrobe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * The Locker: a rail of slot tiles on the left and the open page's items on the right. Your own
 * locker lets you equip, favourite and equip whole sets; someone else's is read-only and only
 * previews.
 */
public class LockerScreen extends CyrilixScreen {

	/**
	 * Upper bound on the panel width; `init` clamps the width between 420 and this.
	 */
	private static final int MAX_W = 792;
	private static final int GAP = 6;
	private static final int PANEL_R = 8;
	/**
	 * Width of the background tile and the rail divider; `tileAt` also uses it as the rail's
	 * horizontal hit range.
	 */
	private static final int RAIL_W = 186;
	/**
	 * Height of the loading-background tile, which sets every rail row below it through
	 * `railRows`.
	 */
	private static final int BACKGROUND_H = 104;

	/**
	 * Screen restored by `onClose`.
	 */
	private final Screen parent;

	/** Whose locker. Null = your own; a uuid = theirs, read-only. */
	private final String ownerUuid;

	/**
	 * Never null: an empty string when no name is given, and used in headings and the
	 * private-locker line.
	 */
	private final String ownerName;

	/** Someone else's locker as read through {@link Visits}; null for your own. */
	private final Visits.Look look;

	/** The active model view — {@link Wardrobe} for you, {@link Visits.Look} for someone else. */
	private final Wardrobe.View data;

	// ── layout ───────────────────────────────────────────────────────────────
	private int left, top, panelW, panelH;
	/**
	 * Rail frame width, fixed at 214 in `init`.
	 */
	private int sideW;
	private int gridPanelLeft;
	private int gridPanelWidth;
	private int railLeft;
	private int railTop;
	private int gridLeft;
	private int gridW;
	private int gridHeight;
	/**
	 * Set by `measureGrid` from the open page's ratio; `cellX`, `cellY`, `cellAt` and `layout` all
	 * read them, so `measureGrid` has to run before `layout`.
	 */
	private int cols;
	private int cellW;
	private int cellH;
	/**
	 * Left edge of the scrollbar, flush with the grid's right edge.
	 */
	private int barX;
	private int tileSize;
	/**
	 * Total pixel height of every grid row without a trailing gap; `maxScroll` compares it with
	 * `gridHeight`.
	 */
	private int contentHeight;

	// ── browsing state ───────────────────────────────────────────────────────
	private String slot = "emblem";
	/**
	 * Pixels the grid is shifted up. `layout`, the wheel and the drag all keep it within
	 * 0..`maxScroll()`.
	 */
	private int scroll;
	private boolean draggingBar;
	/**
	 * Id pressed with the right button and not yet released; the release decides between favouriting and
	 * equipping the set.
	 */
	private String holding;
	private long holdingSince;
	/**
	 * Id of the audio item currently playing; `into` measures its position from `playingSince`.
	 */
	private String playing;
	private long playingSince;
	private boolean overBack;
	/**
	 * Shared clock for `since()`, so media that is not individually timed runs from the moment the
	 * screen opened.
	 */
	private final long openedAt = System.currentTimeMillis();

	/** Top of the grid's viewport, below the page header. */
	private int gridTop;

	/**
	 * Grid cells in display order; index i sits in row i / cols and column i % cols.
	 */
	private final List<Wardrobe.Item> itemDeck = new ArrayList<>();

	/** {@code data.stamp()} at the last layout — how the grid re-flows when edits land. */
	private long laidOutFrom = -1;

	/** The page count the screen was built for; {@code tick()} re-inits when it changes. */
	private int builtSlots = -1;

	private static final int BANNER_R = 4;
	private static final int BANNER_H = 13;
	private static final int BANNER_INSET = 4;
	private static final int STANDIN_FILL = 0xFF101113;
	private static final int BANNER_FILL = 0xB4080A11;
	private static final int BAR_W = 4;
	/**
	 * Extra pixels on each side of the bar that still count as the bar; `measureGrid` reserves
	 * them out of the grid width.
	 */
	private static final int BAR_GRAB = 7;
	/** How long a hold takes before it equips the whole set. */
	private static final long HOLD_MS = 2_000;
	/** How much of an owned card's rarity colour tints its background. */
	private static final float OWNED_TINT = 0.16f;

	/**
	 * Opens your own locker.
	 */
	public LockerScreen(Screen parent) {
		this(parent, null, null);
	}

	/**
	 * A null uuid means your own locker; any uuid opens that player's locker read-only.
	 */
	public LockerScreen(Screen parent, String uuid, String name) {
		super(Component.translatable("cyrilix.screen.locker"));
		this.parent = parent;
		this.ownerUuid = uuid;
		this.ownerName = name == null ? "" : name;
		// For someone else, read their locker through Visits.
		this.look = uuid == null ? null : Visits.locker(uuid);
		// For a visit, `data` and `look` are the same object; `look` is kept separately for its
		// `refused()` check.
		this.data = uuid == null ? Wardrobe.mine() : look;
	}

	/** Whether this is the viewer's own locker, as the model reports it. */
	private boolean mine() {
		// Every mine/theirs branch in the screen goes through this, so it follows the model, not
		// the constructor arguments.
		return data.mine();
	}

	/** The rank used for tips: your own known profile, or the visited player's; null unless placed. */
	private String rankForTip() {
		// Your own rank comes from the signed-in profile and a visitor's from `Profiles`; an
		// unplaced profile gives no rank.
		MojangAuth.Profile profile = mine() ? MojangAuth.knownProfile() : Profiles.of(ownerUuid);
		return profile != null && profile.placed ? Ranks.displayRank(profile) : null;
	}

	/** The rank to draw cards with when viewing someone else; null for your own locker. */
	private String rankShown() {
		if (mine()) return null;
		return com.cyrilix.speedrun.client.ui.Ranks.displayRank(com.cyrilix.speedrun.p2p.Profiles.of(ownerUuid));
	}

	private int railHeight() {
		// 191 fixed pixels plus three tile-high rows (slot tiles, gifs, sounds), so `init` can
		// solve for `tileSize`.
		return 191 + tileSize * 3;
	}

	/** Y positions of the rail rows: tiles, background, rule, headings, gifs, sounds. */
	private int[] railRows() {
		// Each row is offset from the one above. Example: railTop 100, tileSize 60 gives tiles
		// 100, background 170, rule 286, headings 296, gifs 309, sounds 375.
		int tiles = railTop;
		int background = tiles + tileSize + 10;
		int rule = background + BACKGROUND_H + 12;
		int headings = rule + 10;
		int gifs = headings + 13;
		int sounds = gifs + tileSize + GAP;
		return new int[]{tiles, background, rule, headings, gifs, sounds};
	}

	@Override
	protected void init() {
		super.init();

		// Runs on every init, including resizes and the rebuilds from `tick`, so each one
		// re-requests the model.
		if (mine()) {
			Wardrobe.refresh();
		} else {
			Visits.locker(ownerUuid);
		}

		// Leave room on both sides for the back button beside the frame.
		final int SIDE_GAP = 8;
		final int SIDE_BUTTON = 23;
		final int MIN_W = 420;

		// Reserves the back button and its gap on both sides. Width 900: 900−16−62 = 822, capped
		// to 792; width 500 gives 422.
		panelW = Math.max(MIN_W, Math.min(MAX_W, width - 16 - (SIDE_BUTTON + SIDE_GAP) * 2));
		final int chrome = 14 * 2;
		// Vertical space left after the margin above and below the panel.
		final int room = height - 14 - 12;
		// Fits three tile rows into what remains after chrome and the 191 fixed pixels, clamped to
		// 34..90. Height 400: room 374, (374−28−191)/3 = 51.
		tileSize = Math.max(34, Math.min(90, (room - chrome - 191) / 3));
		// With tileSize 51 this is 191+153+28 = 372, within the room of 374.
		panelH = Math.min(room, railHeight() + chrome);

		left = (width - panelW) / 2;
		// At least 18 from the top leaves space for the legend drawn 14 above the panel.
		top = Math.max(18, (height - panelH) / 2);

		sideW = 214;
		// The grid frame starts 10 px right of the rail frame, matching the second panel in
		// `drawScaled`.
		gridPanelLeft = left + sideW + 10;
		gridPanelWidth = left + panelW - gridPanelLeft;
		railLeft = left + 14;
		railTop = top + 14 + 30;
		gridLeft = gridPanelLeft + 14;
		gridW = gridPanelWidth - 28;
		// 20 px below the rail's first row, leaving space for the page header, divider and owned
		// count.
		gridTop = top + 14 + 30 + 20;
		gridHeight = top + panelH - 14 - gridTop;

		// Remembered so `tick` can detect the page list growing or shrinking.
		builtSlots = data.slots().size();
		// Order matters: the open page must exist before its kind and ratio are looked up, and
		// `layout` needs the columns and cell height from `measureGrid`.
		settleSlot();
		measureGrid();
		layout();
	}

	/** Width-to-height ratio of the open page's cards. */
	private float ratioOfPage() {
		// Background cards are widescreen, name labels are wide strips and every other page is
		// square.
		if ("loading_background".equals(slot)) {
			return 1.7777778f;
		}
		if ("name_label".equals(slot)) {
			return 2.4f;
		}
		return 1.0f;
	}

	/** Pages that offer the rank stand-in. */
	private boolean takesRank(String slot) {
		return "emblem".equals(slot) || "name_label".equals(slot);
	}

	private void measureGrid() {
		// Grid width minus the scrollbar and its grab margin.
		int room = gridW - BAR_W - BAR_GRAB;
		float ratio = ratioOfPage();
		// 80 px for a square card, widened by the ratio; ratios below 1 never shrink it. gridW 500
		// on name_label: room 489, target 192, cols (489+6)/198 = 2, cellW (489−6)/2 = 241, cellH
		// round(241/2.4) = 100.
		int target = Math.round(80f * Math.max(1f, ratio));
		cols = Math.max(1, (room + GAP) / (target + GAP));
		cellW = (room - (cols - 1) * GAP) / cols;
		cellH = Math.round(cellW / ratio);
		barX = gridLeft + gridW - BAR_W;
	}

	/** Re-inits when the page count changes and re-lays out when the model's stamp moves. */
	@Override
	public void tick() {
		super.tick();
		// A different page count means the rail and pages may have changed, so the screen is
		// rebuilt; the return avoids a second layout because `init` already laid out.
		if (builtSlots != data.slots().size()) {
			clearWidgets();
			init();
			return;
		}
		// Any model edit bumps the stamp and refills the grid on the next tick.
		if (laidOutFrom != data.stamp()) {
			layout();
		}
	}

	/**
	 * Keeps the open page when it is still listed; otherwise it moves to the first page. With an
	 * empty list, or a null first entry, `slot` stays as it was.
	 */
	private void settleSlot() {
		var slots = data.slots();
		for (var s : slots) {
			if (s != null && slot.equals(s.id)) return;
		}
		// The open page is gone: land on the first one.
		if (!slots.isEmpty() && slots.get(0) != null) {
			slot = slots.get(0).id;
		}
	}

	/**
	 * Choosing the open page again does nothing, not even a sound. Switching pages closes any
	 * preview and returns to the top.
	 */
	private void choose(String id) {
		if (id.equals(slot)) return;
		previewing = null;
		slot = id;
		scroll = 0;
		Cues.confirm();
		measureGrid(); // this page's ratio sets its own columns and cell heights
		layout();   // rebuild the cells
	}

	/**
	 * Fills the grid for the open page: on your own locker the stand-ins first, then owned
	 * items, then locked ones; someone else's shows owned items only.
	 */
	private void layout() {
		itemDeck.clear();
		String kind = kindOfSlot(slot);
		if (kind != null) {
			if (mine()) {
				if (!"emblem".equals(slot)) {
					itemDeck.add(Cosmetics.standIn("__default", kind));
				}
				itemDeck.add(Cosmetics.standIn("__random", kind));
				if (takesRank(slot)) {
					itemDeck.add(Cosmetics.standIn("__rank", kind));
				}
			}
			List<Wardrobe.Item> locked = new ArrayList<>();
			for (Wardrobe.Item item : data.catalogue()) {
				if (item == null || !kind.equals(item.kind)) continue;
				if (data.owns(item.id)) {
					itemDeck.add(item);
				} else if (mine()) {
					locked.add(item);
				}
			}
			itemDeck.addAll(locked);
		}
		// Ceiling division: 7 cards in 3 columns make 3 rows. With no cards, −GAP is clamped to a
		// content height of 0.
		int rows = (itemDeck.size() + cols - 1) / cols;
		contentHeight = Math.max(0, rows * (cellH + GAP) - GAP);
		// Re-clamped because the deck may have shrunk under the current scroll.
		scroll = Math.max(0, Math.min(maxScroll(), scroll));
		// Recorded so `tick` does not lay out again until the model changes.
		laidOutFrom = data.stamp();
	}

	/** The kind of items a page shows, or null when the page is unknown. */
	private String kindOfSlot(String s) {
		// Linear search over the pages; the first entry with a matching id wins.
		var slots = data.slots();
		for (var e : slots) {
			if (e == null || e.id == null || !e.id.equals(s)) continue;
			return e.kind;
		}
		return null;
	}

	/**
	 * Counts real catalogue items only; stand-ins are not counted.
	 *
	 * @return {@code [owned, total]} for the page on screen
	 */
	private int[] ownedOnPage() {
		// An unknown page counts 0 of 0.
		String kind = kindOfSlot(slot);
		int owned = 0, total = 0;
		for (var c : data.catalogue()) {
			if (c == null) continue;
			if (kind == null || !kind.equals(c.kind)) continue;
			total++;
			if (data.owns(c.id)) owned++;
		}
		return new int[]{owned, total};
	}

	private int maxScroll() {
		// Zero whenever the content fits, which also hides the bar and disables wheel and drag.
		return Math.max(0, contentHeight - gridHeight);
	}

	/** Milliseconds since the screen opened. */
	private long since() {
		return System.currentTimeMillis() - openedAt;
	}

	/**
	 * Playback position for an item's media. GIFs only run while previewed or while an owned one
	 * is hovered, and loop over their clip length when known.
	 */
	private long into(Wardrobe.Item item) {
		// A null item falls back to the screen clock.
		if (item == null) {
			return since();
		}
		if (!"gif".equals(item.kind)) {
			// Audio that is playing runs from when it started; everything else shares the opening
			// clock.
			return item.id.equals(playing) ? System.currentTimeMillis() - playingSince : since();
		}
		boolean shown = item.id.equals(previewing);
		boolean pointed = item.id.equals(hovered) && data.owns(item.id);
		// A gif that is neither previewed nor hovered while owned stays on its first frame.
		if (!shown && !pointed) {
			return 0L;
		}
		String media = Cosmetics.mediaOf(item.id);
		int length = media == null ? 0 : MediaClips.lengthMs(media);
		// A hovered gif restarts from hover time, while the preview keeps the screen clock. Clip
		// length 1200 with 3000 ms elapsed gives 600; an unknown length gives the raw elapsed
		// time.
		long elapsed = shown ? since() : System.currentTimeMillis() - hoveredSince;
		return length <= 0 ? elapsed : elapsed % length;
	}

	/** What a slot is wearing: an item id, or a stand-in id for the rank, random or default modes. */
	private String wornIn(String id) {
		String mode = data.modeOf(id);
		if ("rank".equals(mode)) {
			return "__rank";
		}
		if ("random".equals(mode) || "favourites".equals(mode)) {
			return "__random";
		}
		String worn = data.inSlot(id);
		return worn.isEmpty() ? "__default" : worn;
	}

	@Override
	protected void drawScaled(GuiGraphicsExtractor g, int mouseX, int mouseY, float pt) {
		// Dims whatever is behind the screen.
		Theme.fill(g, 0, 0, width, height, 0xC8080808);

		var why = mine() ?
				Component.translatable("cyrilix.locker.legend") :
				Component.translatable("cyrilix.locker.legend.theirs");
		// Centred above the panel at top−14, which is why `init` keeps `top` at 18 or more.
		g.text(font, why, left + ((panelW - font.width(why)) / 2), top - 14, 0xFFAAAAAA);

		// Two separate frames: the rail and the item grid.
		panel(g, left, top, sideW, panelH); // spotlight column
		panel(g, left + sideW + 10, top, panelW - sideW - 10, panelH); // items stage

		// Back button, lit only while no preview is up.
		overBack = onBack(mouseX, mouseY);
		// `overBack` is recomputed every frame; the button only lights while no preview is open.
		UiButtons.button(g, UiButtons.Kind.BACK, backX(), top, overBack && previewing == null, true, false);

		// The preview or tooltip is painted last, over the grid and rail.
		drawSideColumn(g, mouseX, mouseY);
		drawRightHeader(g, mouseX, mouseY);
		drawPulls(g, mouseX, mouseY);
		drawWidgets(g, mouseX, mouseY, pt);
		// A preview covers the screen, so no tooltip under it.
		if (previewing != null) {
			drawPreview(g);
		} else {
			drawTip(g, mouseX, mouseY);
		}
	}

	private void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
		Theme.roundedBox(g, x, y, w, h, PANEL_R, 0xFF1E1F22);
		Theme.roundedBoxOutline(g, x, y, w, h, PANEL_R, 0xFF555659);
	}

	private void drawBanner(GuiGraphicsExtractor g, int x, int y, int w, int h, Component text, int colour) {
		// The banner sits inset along the card's bottom edge, BANNER_H tall.
		int bw = w - BANNER_INSET * 2;
		int bx = x + BANNER_INSET;
		int by = y + h - BANNER_H - BANNER_INSET;
		Theme.roundedBox(g, bx, by, bw, BANNER_H, BANNER_R, BANNER_FILL);
		// Long names scroll like a marquee instead of being cut.
		Marquee.drawSpotifyCentred(g, font, Component.literal(text.getString()),
				bx + bw / 2, by + 3, bw - 6, colour);
	}

	/** The rail: the slot tiles, grouped into showcase, intro and outro. */
	private void drawSideColumn(GuiGraphicsExtractor g, int mx, int my) {
		// Two tile columns, each one tile wide and GAP apart; the background tile spans the whole
		// rail width.
		int x = railLeft;
		int tile = tileSize;
		Component heading = mine() ?
				Component.translatable("cyrilix.locker.mine") :
				Component.translatable("cyrilix.locker.theirs", ownerName);
		g.text(font, heading.copy().withStyle(ChatFormatting.BOLD), x, top + 14 + 4, 0xFFF2F2F2);

		int[] rows = railRows();
		// Named tiles carry the slot's name; the gif and audio tiles below pass false and show
		// what is worn instead.
		drawTile(g, "emblem", x, rows[0], tile, tile, true, mx, my);
		drawTile(g, "name_label", x + tile + GAP, rows[0], tile, tile, true, mx, my);
		drawTile(g, "loading_background", x, rows[1], RAIL_W, BACKGROUND_H, true, mx, my);
		Theme.divider(g, x, rows[2], RAIL_W);

		Component intro = Component.translatable("cyrilix.locker.group.intro");
		Component outro = Component.translatable("cyrilix.locker.group.outro");
		g.text(font, intro, x + (tile - font.width(intro)) / 2, rows[3], 0xFFAAAAAA);
		g.text(font, outro, x + tile + GAP + (tile - font.width(outro)) / 2, rows[3], 0xFFAAAAAA);
		// A faint line between the intro and outro columns.
		int between = x + tile + 3;
		// Runs from the heading row to the bottom of the sound row.
		g.fillGradient(between, rows[3] - 2, between + 1, rows[5] + tile, 0x14FFFFFF, 0x04FFFFFF);

		drawTile(g, "loading_gif", x, rows[4], tile, tile, false, mx, my);
		drawTile(g, "win_gif", x + tile + GAP, rows[4], tile, tile, false, mx, my);
		drawTile(g, "loading_audio", x, rows[5], tile, tile, false, mx, my);
		drawTile(g, "win_audio", x + tile + GAP, rows[5], tile, tile, false, mx, my);
	}

	private void drawTile(GuiGraphicsExtractor g, String s, int x, int y, int w, int h, boolean named, int mx, int my) {
		boolean on = s.equals(slot);
		boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
		Theme.roundedBox(g, x, y, w, h, 5, on ? 0xFF2B2D31 : hover ? Theme.mix(0xFF1E1F22, 0xFF2B2D31, 0.6f) : 0xFF1E1F22);

		String id = wornIn(s);
		Wardrobe.Item it = itemFor(id, kindOfSlot(s));
		if (it != null) {
			Cosmetics.ready(it);
			// Clipped to the tile, and the finally block always turns clipping off even if drawing
			// throws.
			Clip.on(g, x + 1, y + 1, x + w - 1, y + h - 1);
			try {
				Cosmetics.draw(g, font, it, x + 3, y + 3, w - 6, h - 6, into(it), true, false, rankShown(), hover);
			} finally {
				Clip.off(g);
			}
		}

		// Named tiles show the slot's name; the others show what is worn there.
		Component label = named ? Component.translatable("cyrilix.locker.slot." + s) : Cosmetics.nameOf(it);
		// Stand-ins stay grey; worn items take their rarity colour.
		int col = named ? 0xFFAAAAAA : Cosmetics.isStandIn(id) ? 0xFFAAAAAA : Cosmetics.tierColour(it == null ? null : Cosmetics.rarityOf(it));
		drawBanner(g, x, y, w, h, label, col);

		// The outline goes on last so it sits over the art and banner; the open page gets the
		// accent colour.
		Theme.roundedBoxOutline(g, x, y, w, h, 5, on ? 0xFFD07BE0 : hover ? 0xFF8C8D90 : 0xFF424346);
	}

	/** The item worn in a slot — or a stand-in when the slot wears a mode rather than an item. */
	private Wardrobe.Item itemFor(String worn, String kind) {
		if (Cosmetics.isStandIn(worn)) {
			return Cosmetics.standIn(worn, kind);
		}
		return data.item(worn);
	}

	private void drawRightHeader(GuiGraphicsExtractor g, int mx, int my) {
		// An unknown page falls back to the emblem translation keys.
		String kind = kindOfSlot(slot);
		int x = gridLeft;
		int y = top + 14 + 4;

		Component header = mine() ?
				Component.translatable("cyrilix.locker.page." + (kind == null ? "emblem" : kind)) :
				Component.translatable("cyrilix.locker.page.theirs." + (kind == null ? "emblem" : kind), ownerName);
		// Cut to the grid width so long player names cannot overrun the panel.
		String headerText = font.plainSubstrByWidth(header.getString(), gridW);
		g.text(font, Component.literal(headerText).withStyle(ChatFormatting.BOLD), x, y, 0xFFF2F2F2);
		Theme.divider(g, x, y + 14, gridW);

		// Until the model is known, say why instead of showing a count.
		int[] ownTotal = ownedOnPage();
		// The count is shown only once the model is known; before that the reason line is greyed
		// out.
		Component owned = data.known() ?
				Component.translatable("cyrilix.locker.owned", ownTotal[0], ownTotal[1]) : waitingLine();
		g.text(font, owned, x, y + 14 + 7, data.known() ? 0xFFAAAAAA : 0xFF6E6E6E);
	}

	private void drawPulls(GuiGraphicsExtractor g, int mx, int my) {
		int x = gridLeft;
		int cellsTop = gridTop;
		int viewport = gridHeight;

		// Clipped to the viewport so rows scrolled partly out are cut at its edges.
		Clip.on(g, x, cellsTop, x + gridW, cellsTop + viewport);
		try {
			for (int i = 0; i < itemDeck.size(); i++) {
				int cx = cellX(i);
				int cy = cellY(i);
				// Only cells entirely outside are skipped; partly visible ones are drawn and
				// clipped.
				if (cy + cellH < cellsTop || cy > cellsTop + viewport) continue; // outside the viewport
				// The pointer must also be inside the viewport, so the clipped-off part of a card
				// does not light up.
				boolean h = mx >= cx && mx < cx + cellW && my >= cy && my < cy + cellH && my >= cellsTop && my < cellsTop + viewport;

				drawPull(g, itemDeck.get(i), cx, cy, h);
			}

			// A known but empty page says so; an unknown one says why it is still empty.
			if (itemDeck.isEmpty()) {
				Component waiting;
				if (data.known()) {
					waiting = Component.translatable(mine() ? "cyrilix.locker.none_here" : "cyrilix.locker.none_theirs");
				} else {
					waiting = waitingLine();
				}
				g.text(font, waiting, x + 2, cellsTop + 6, 0xFF6E6E6E);
			}
		} finally {
			Clip.off(g);
		}
		// Drawn after clipping ends, since the bar is not part of the scrolled content.
		drawScrollbar(g, cellsTop, viewport, mx, my);
	}

	/** Why the page is empty: refused, signed out, or still waiting. */
	private Component waitingLine() {
		// A refusal is checked first, and the signed-out line applies only to your own locker.
		if (!mine() && look != null && look.refused())
			return Component.translatable("cyrilix.locker.private", ownerName);
		if (mine() && com.cyrilix.speedrun.p2p.MojangAuth.token() == null)
			return Component.translatable("cyrilix.locker.signed_out");
		return Component.translatable(mine() ? "cyrilix.locker.waiting" : "cyrilix.locker.waiting.theirs");
	}

	private int cellX(int i) {
		// Column from the index: i = 5 with 2 columns is column 1, at gridLeft + cellW + GAP.
		return gridLeft + (i % cols) * (cellW + GAP);
	}

	private int cellY(int i) {
		// Row from the index, moved up by the scroll: i = 5 with 2 columns is row 2, at gridTop −
		// scroll + 2·(cellH + GAP).
		return gridTop - scroll + (i / cols) * (cellH + GAP);
	}

	private void drawPull(GuiGraphicsExtractor g, Wardrobe.Item it, int x, int y, boolean hover) {
		boolean special = Cosmetics.isStandIn(it.id);
		boolean owned = special || data.owns(it.id);
		boolean worn = it.id.equals(wornIn(slot));
		int rarity = special ? 0xFF8C8D90 : Cosmetics.tierColour(Cosmetics.rarityOf(it));

		// Owned cards are tinted 16% towards their rarity colour; locked cards get a darker plain
		// fill.
		Theme.roundedBox(g, x, y, cellW, cellH, 5, special ? STANDIN_FILL : (owned ? Theme.mix(0xFF2B2D31, rarity, OWNED_TINT) : 0xFF111214));

		Cosmetics.ready(it);
		// The art is highlighted while hovered or while the card is being held.
		com.cyrilix.speedrun.client.ui.Cosmetics.draw(g, font, it, x + 3, y + 3, cellW - 6, cellH - 6,
				into(it), owned, false,
				rankShown(), hover || it.id.equals(holding));

		// Locked cards get a dark overlay and a lock instead of a name banner.
		if (owned) {
			drawBanner(g, x, y, cellW, cellH, Cosmetics.nameOf(it), special ? 0xFFAAAAAA : rarity);
		} else {
			Theme.fill(g, x + 2, y + 2, x + cellW - 2, y + cellH - 2, 0xC0080A11);
			Cosmetics.drawLock(g, x, y, cellW, cellH);
		}

		// Already worn: a small white lamp in the corner.
		if (worn) Theme.fill(g, x + 5, y + 5, x + 10, y + 10, 0xFFFFFFFF);
		// The star sits 13 px in from the right edge, inside the card.
		if (data.isFavourite(it.id)) drawStar(g, x + cellW - 13, y + 4);

		// Hold progress along the card's foot.
		if (owned && it.id.equals(holding)) {
			// Progress is the held fraction of HOLD_MS, capped at 1. After 500 ms t = 0.25, so
			// with cellW 110 the bar is round(100·0.25) = 25 px.
			float t = Math.min(1f, (System.currentTimeMillis() - holdingSince) / (float) HOLD_MS);
			int w = Math.round((cellW - 10) * t);
			Theme.fill(g, x + 5, y + cellH - 3, x + 5 + w, y + cellH - 1, 0xFFD07BE0);
		}

		// Outline priority: worn, then hovered, then the owned rarity colour, then the locked
		// grey.
		Theme.roundedBoxOutline(g, x, y, cellW, cellH, 5,
				worn ? 0xFFFFFFFF : hover ? 0xFF77777A : (owned ? Theme.withAlpha(rarity, 0x99) : 0xFF555659));
	}

	/** A gold star in the card's top-right corner. */
	private void drawStar(GuiGraphicsExtractor g, int x, int y) {
		// Built from stacked rectangles inside a 9 by 9 box.
		int gold = 0xFFF5C542;
		Theme.fill(g, x + 4, y + 0, x + 5, y + 3, gold);
		Theme.fill(g, x + 3, y + 2, x + 6, y + 4, gold);
		Theme.fill(g, x + 0, y + 3, x + 9, y + 5, gold);
		Theme.fill(g, x + 1, y + 5, x + 8, y + 6, gold);
		Theme.fill(g, x + 2, y + 6, x + 7, y + 8, gold);
		Theme.fill(g, x + 1, y + 8, x + 3, y + 9, gold);
		Theme.fill(g, x + 6, y + 8, x + 8, y + 9, gold);
	}

	private void drawScrollbar(GuiGraphicsExtractor g, int cellsTop, int viewport, int mx, int my) {
		// No bar at all when everything fits.
		if (maxScroll() <= 0) return;
		int x = barX;
		// Brighter while dragging or while the pointer is over the bar or its margin.
		boolean live = draggingBar || overBar(mx, my);
		Theme.roundedBox(g, x, cellsTop, BAR_W, viewport, BAR_W / 2, Theme.withAlpha(0xFFFFFFFF, 0x12));
		Theme.roundedBox(g, x, cellsTop + thumbOffset(), BAR_W, thumbHeight(), BAR_W / 2, Theme.withAlpha(0xFFFFFFFF, live ? 0xBB : 0x55));
	}

	private int thumbHeight() {
		// Sized by the visible fraction, with a minimum of 18. gridHeight 200 and content 800 give
		// 50.
		return Math.max(18, gridHeight * gridHeight / Math.max(1, contentHeight));
	}

	private int thumbOffset() {
		// Maps scroll onto the free travel: travel 150, maxScroll 600 and scroll 300 give an
		// offset of 75.
		int travel = gridHeight - thumbHeight();
		return maxScroll() <= 0 ? 0 : travel * scroll / maxScroll();
	}

	/** The bar plus a grab margin on each side. */
	private boolean overBar(int mx, int my) {
		// The horizontal range is inclusive at both ends and the vertical range covers only the
		// viewport.
		return mx >= barX - BAR_GRAB && mx <= barX + BAR_W + BAR_GRAB && my >= gridTop && my < gridTop + gridHeight;
	}

	/** The rarity in bold capitals followed by the item's set name. */
	private Component tierLine(Wardrobe.Item item) {
		// The rarity name is upper-cased with the root locale, so the result does not depend on
		// the user's locale.
		Component rarity = Component.literal(Cosmetics.tierName(Cosmetics.rarityOf(item)).getString()
				.toUpperCase(Locale.ROOT)).withStyle(ChatFormatting.BOLD);
		return Component.translatable("cyrilix.locker.tier_line", rarity, data.setName(item.set));
	}

	private void drawTip(GuiGraphicsExtractor g, int mx, int my) {
		Wardrobe.Item hovered = cellAt(mx, my);
		if (hovered == null || "__random".equals(hovered.id)) return;

		boolean stand = Cosmetics.isStandIn(hovered.id);
		boolean owned = stand || data.owns(hovered.id);
		List<Tip.Line> lines = Tip.lines();

		if (owned) {
			lines.add(new Tip.Line(Cosmetics.nameOf(hovered), stand ? 0xFFF2F2F2 : Cosmetics.tierColour(Cosmetics.rarityOf(hovered))));
			String rank = rankForTip();
			if ("__rank".equals(hovered.id) && rank != null && !"unranked".equals(rank)) {
				lines.add(new Tip.Line(Component.literal(com.cyrilix.speedrun.client.ui.Ranks.nameOf(rank)),
						com.cyrilix.speedrun.client.ui.Ranks.colorOf(rank)));
			}
			// The description may depend on the rank; a null one adds no lines.
			Component taste = Cosmetics.tipOf(hovered, rank);

			if (taste != null) Tip.wrap(lines, taste, 0xFFAAAAAA, font);
			if (!stand) {
				lines.add(Tip.gap());
				lines.add(new Tip.Line(tierLine(hovered), Cosmetics.tierColour(Cosmetics.rarityOf(hovered))));
			}
		} else {
			// Locked card: the name in grey, the lock notice and how to unlock it.
			lines.add(new Tip.Line(Cosmetics.nameOf(hovered), 0xFFAAAAAA));
			lines.add(new Tip.Line(Component.translatable("cyrilix.locker.locked"), 0xFFE0523C));
			Tip.wrap(lines, Cosmetics.unlockLine(hovered), 0xFFE8C34A, font);
		}

		// `Tip.draw` gets the screen size along with the pointer.
		Tip.draw(g, font, lines, mx, my, width, height);
	}

	/** The full-screen preview card for {@link #previewing}. */
	private void drawPreview(GuiGraphicsExtractor g) {
		// Closes itself if the item is no longer in the model.
		Wardrobe.Item it = data.item(previewing);
		if (it == null) {
			previewing = null;
			return;
		}

		Theme.fill(g, 0, 0, width, height, 0xC4060810);

		boolean owned = data.owns(it.id);
		int rarity = Cosmetics.tierColour(Cosmetics.rarityOf(it));
		List<Tip.Line> lines = Tip.lines();
		lines.add(new Tip.Line(tierLine(it), rarity));
		Component taste = Cosmetics.tipOf(it, rankForTip());
		if (taste != null) Tip.wrap(lines, taste, 0xFFAAAAAA, font);
		// For someone else there is no ownership line.
		if (mine()) {
			// The empty line is a spacer; your own locker then shows either owned or how to unlock
			// it.
			lines.add(new Tip.Line(net.minecraft.network.chat.Component.empty(), 0));
			lines.add(owned
					? new Tip.Line(net.minecraft.network.chat.Component.translatable("cyrilix.locker.preview.owned"), 0xFF5FD35F)
					: new Tip.Line(Cosmetics.unlockLine(it), 0xFFE8C34A));
		}

		// Art height is a third of the panel, clamped to 80..150.
		int art = Math.min(150, Math.max(80, panelH / 3));
		int bw = Math.min(300, panelW - 60);
		// Top 34, art, 10, one row per line, and 26 at the bottom for the hint. Art 120 with 5
		// lines at lineHeight 9 gives 34+120+10+55+26 = 245.
		int bh = 34 + art + 10 + lines.size() * (font.lineHeight + 2) + 26;
		// Centred in the panel horizontally; the top below is clamped so a tall card stays on
		// screen.
		int bx = left + (panelW - bw) / 2;
		// Clamp the top so a tall card stays on screen.
		int by = Math.max(4, top + (panelH - bh) / 2);

		Theme.roundedBox(g, bx, by, bw, bh, 8, 0xFF2B2D31);
		Theme.roundedBoxOutline(g, bx, by, bw, bh, 8, Theme.withAlpha(rarity, 0x99));

		Component title = Cosmetics.nameOf(it);
		g.text(font, title.copy().withStyle(ChatFormatting.BOLD), bx + (bw - font.width(title)) / 2, by + 12, rarity);

		int gifW = bw - 24;
		int imgY = by + 30;
		Theme.roundedBox(g, bx + 12, imgY, gifW, art, 5, 0xFF111214);
		Cosmetics.ready(it);
		// Always drawn as owned, so even locked items preview in full.
		com.cyrilix.speedrun.client.ui.Cosmetics.draw(g, font, it, bx + 15, imgY + 3, gifW - 6, art - 6,
				into(it), true, false,
				rankShown());

		int ty = imgY + art + 10;
		// Empty lines draw nothing but still take their height as spacers; lines wider than the
		// art are cut to fit.
		for (Tip.Line l : lines) {
			String s = l.text().getString();
			if (!s.isEmpty()) {
				Component shown = l.text();
				if (font.width(shown) > gifW) {
					shown = Component.literal(font.plainSubstrByWidth(s, gifW));
				}

				g.text(font, shown, bx + (bw - font.width(shown)) / 2, ty, l.colour());
			}
			ty += font.lineHeight + 2;
		}

		Component hint = Component.translatable("cyrilix.locker.preview.close");
		// The close hint sits 16 px above the card's bottom.
		g.text(font, hint, bx + (bw - font.width(hint)) / 2, by + bh - 16, 0xFF6E6E6E);
	}

	// ── input ────────────────────────────────────────────────────────────────

	/** Id of the hovered grid item or of what the hovered rail tile wears; null = nothing. */
	private String hovered;
	/** When {@link #hovered} last changed. */
	private long hoveredSince;
	/** Id of the item shown in the full-screen preview; null when none is open. */
	private String previewing;

	/** Converts raw mouse coordinates into the screen's scaled ones. */
	private int scaled(double value) {
		// Divides by the UI scale so pointer positions match the drawn coordinates.
		return (int) (value / uiScale());
	}

	private Wardrobe.Item cellAt(int mx, int my) {
		// Pointers outside the viewport are rejected first, so cells scrolled out of view cannot
		// be hit.
		int bottom = gridTop + gridHeight;
		if (my < gridTop || my >= bottom) return null;
		if (mx < gridLeft || mx >= gridLeft + gridW) return null;
		// Linear scan over every cell; gaps between cells return null.
		for (int i = 0; i < itemDeck.size(); i++) {
			int x = cellX(i);
			int y = cellY(i);
			if (mx >= x && mx < x + cellW && my >= y && my < y + cellH) {
				return itemDeck.get(i);
			}
		}
		return null;
	}

	/** The rail tile under the pointer, or null. */
	private String tileAt(int mx, int my) {
		// Mirrors `drawSideColumn` through `railRows`; the rule and heading rows and the gaps
		// return null.
		int x = railLeft;
		int tile = tileSize;
		if (mx < x || mx > x + RAIL_W) return null;
		int[] rows = railRows();
		// Splits at x + tile + 3, the middle of the gap, matching the faint divider.
		boolean leftColumn = mx < x + tile + 3;
		if (in(my, rows[0], tile)) {
			return leftColumn ? "emblem" : "name_label";
		}
		if (in(my, rows[1], BACKGROUND_H)) {
			return "loading_background";
		}
		if (in(my, rows[4], tile)) {
			return leftColumn ? "loading_gif" : "win_gif";
		}
		if (in(my, rows[5], tile)) {
			return leftColumn ? "loading_audio" : "win_audio";
		}
		return null;
	}

	private static boolean in(int value, int start, int height) {
		// Half-open range: `start` is inside and `start + height` is not.
		return value >= start && value < start + height;
	}

	/** Toggles the preview of an item; audio starts playing when it opens. */
	private void reveal(Wardrobe.Item item) {
		// Clicking the previewed item again closes the preview, but only opening starts anything.
		// Audio stops every other sound first, so one clip plays at a time.
		previewing = item.id.equals(previewing) ? null : item.id;
		Cues.confirm();
		if (previewing == null) return;
		String media = Cosmetics.mediaOf(item.id);
		if (media != null && "audio".equals(item.kind)) {
			MediaSounds.stopAll();
			MediaSounds.play(media, 1f);
			playing = item.id;
			playingSince = System.currentTimeMillis();
		}
	}

	@Override
	public void mouseMoved(double rx, double ry) {
		// Hover is updated in scaled coordinates before the base class sees the raw ones.
		int mx = scaled(rx), my = scaled(ry);
		updateHover(mx, my);
		super.mouseMoved(rx, ry);
	}

	@Override
	public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean dbl) {
		final double rx = event.x(), ry = event.y();
		final int mx = scaled(rx), my = scaled(ry);

		// An open preview is closed by any click.
		if (previewing != null) {
			// While a preview is open any click only closes it and stops sound, so the card
			// underneath is never equipped.
			previewing = null;
			MediaSounds.stopAll();
			Cues.confirm();
			return true;
		}
		// Checked before any grid or rail hit.
		if (onBack(mx, my)) {
			Cues.confirm();
			onClose();
			return true;
		}

		// The right button on your own locker: an owned card or stand-in starts a hold, a locked one previews.
		if (event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
			// On someone else's locker this button is left to the base class.
			if (!mine()) return super.mouseClicked(event, dbl);
			Wardrobe.Item c = cellAt(mx, my);
			if (c == null) {
				return super.mouseClicked(event, dbl);
			}
			if (Cosmetics.isStandIn(c.id) || data.owns(c.id)) {
				holding = c.id; // released quickly = favourite, held = equip the set
				holdingSince = System.currentTimeMillis();
				return true;
			}
			reveal(c);
			return true;
		}

		// A rail tile switches the page.
		String tile = tileAt(mx, my);
		// Rail tiles are checked before the scrollbar and the grid.
		if (tile != null) {
			choose(tile);
			return true;
		}

		// Clicking the bar jumps the grip to the pointer and starts a drag.
		if (maxScroll() > 0 && overBar(mx, my)) {
			draggingBar = true;
			dragTo(my);
			return true;
		}
		Wardrobe.Item card = cellAt(mx, my);
		if (card != null) {
			// Equip on your own locker; someone else's only previews.
			if (mine()) {
				equip(card);
			} else {
				reveal(card);
			}
			return true;
		}
		return super.mouseClicked(event, dbl);
	}

	/** Equips a card into the open slot: a stand-in sets the slot's mode, a real item needs owning. */
	private void equip(Wardrobe.Item hover) {
		if ("__default".equals(hover.id)) {
			Wardrobe.equip(slot, "", "fixed");
			Cues.confirm();
			return;
		}
		if ("__random".equals(hover.id)) {
			Wardrobe.equip(slot, Wardrobe.inSlot(slot), "random");
			Cues.confirm();
			return;
		}
		if ("__rank".equals(hover.id)) {
			Wardrobe.equipRank(slot);
			Cues.confirm();
			return;
		}
		// An unowned item is refused with the deny cue and nothing changes.
		if (!data.owns(hover.id)) {
			Cues.deny();
			return;
		}
		Wardrobe.equip(slot, hover.id, "fixed");
		Cues.confirm();
	}

	/** Tracks the hovered id and plays an owned audio card while it is hovered. */
	private void updateHover(int mx, int my) {
		// Grid cards take priority; over the rail the hover id is what the tile wears.
		Wardrobe.Item raw = cellAt(mx, my);
		String id = raw == null ? null : raw.id;
		if (id == null) {
			String tile = tileAt(mx, my);
			if (tile != null) {
				id = wornIn(tile);
			}
		}

		// An unchanged id returns early, so `hoveredSince` keeps running and a hovered gif keeps
		// looping.
		if (Objects.equals(id, hovered)) return;
		hovered = id;
		hoveredSince = System.currentTimeMillis();

		// Audio stops when the hover leaves it, unless it is the previewed item.
		if (playing != null && !playing.equals(id) && !playing.equals(previewing)) {
			MediaSounds.stopAll();
			playing = null;
			playingSince = 0;
		}
		// Only owned audio cards in the grid play on hover; rail tiles have no raw item, so they
		// never start playback.
		if (raw == null || !"audio".equals(raw.kind)) return;
		if (!data.owns(raw.id)) return;
		String key = Cosmetics.mediaOf(raw.id);
		if (key == null) return;

		MediaSounds.stopAll();
		MediaSounds.play(key, 1f);
		playing = raw.id;
		playingSince = System.currentTimeMillis();
	}

	@Override
	public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent event) {
		// Any release ends a scrollbar drag.
		draggingBar = false;
		if (event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT && holding != null) {
			String id = holding;
			long was = System.currentTimeMillis() - holdingSince;
			holding = null;
			Wardrobe.Item item = data.item(id);
			// A hold of HOLD_MS or more equips the set only when the whole set is owned; a shorter
			// hold on an owned item toggles its favourite. A long hold on an incomplete set
			// changes nothing but is still consumed.
			if (was >= HOLD_MS && item != null && item.set != null && data.ownsWholeSet(item.set)) {
				Wardrobe.equipSet(item.set);
				Cues.confirm();
			} else if (was < HOLD_MS && data.owns(id)) {
				Wardrobe.favourite(id, !Wardrobe.isFavourite(id));
				Cues.confirm();
			}
			return true;
		}
		return super.mouseReleased(event);
	}

	@Override
	public boolean mouseDragged(net.minecraft.client.input.MouseButtonEvent event, double dx, double dy) {
		// While dragging, the grip follows the pointer's scaled y.
		if (draggingBar) {
			dragTo(scaled(event.y()));
			return true;
		}
		return super.mouseDragged(event, dx, dy);
	}

	@Override
	public boolean mouseScrolled(double rx, double ry, double sx, double sy) {
		if (maxScroll() > 0) {
			// One row per notch, using only the scroll direction: with cellH 100 each notch moves
			// 106 px, and positive `sy` scrolls up.
			scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(sy) * (cellH + GAP)));
			return true;
		}
		return super.mouseScrolled(rx, ry, sx, sy);
	}

	@Override
	public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
		// This key closes an open preview and stops its sound; otherwise the base class handles
		// it.
		if (event.key() == GLFW.GLFW_KEY_ESCAPE && previewing != null) {
			previewing = null;
			MediaSounds.stopAll();
			return true;
		}
		return super.keyPressed(event);
	}

	/** Shared by click and drag: the grip follows the pointer, clamped to the bar. */
	private void dragTo(int y) {
		// Centres the grip on the pointer. gridHeight 200 with a 50 px thumb leaves 150; a pointer
		// 100 below gridTop gives thumbTop 75, so scroll = round(600·75/150) = 300.
		int usable = Math.max(1, gridHeight - thumbHeight());
		int thumbTop = Math.max(0, Math.min(usable, y - gridTop - thumbHeight() / 2));
		scroll = Math.max(0, Math.min(maxScroll(), Math.round(maxScroll() * (float) thumbTop / usable)));
	}

	private int backX() {
		// 8 px right of the panel, inside the side space `init` reserved.
		return left + panelW + 8;
	}

	private boolean onBack(final int rx, final int ry) {
		// A 23 px square, the same SIDE_BUTTON size `init` reserves.
		return rx >= backX() && rx < backX() + 23
				&& ry >= top && ry < top + 23;
	}

	@Override
	public void onClose() {
		// Stops all locker sounds before handing control back to the parent screen.
		MediaSounds.stopAll();
		minecraft.gui.setScreen(parent);
	}
}
