/*
 * Shows the player's achievement book in a left rail and a right page. The rail holds the totals,
 * the list and road tabs, and the filter rows. The page holds either a scrollable, filterable list
 * of feat cards with claim buttons, or a sideways-scrolling level road showing what each level
 * pays and unlocks. init works out the panel geometry for the current window size and then builds
 * the card list through layout. tick rebuilds the list only when Achievements.stamp changes, while
 * a filter change or a successful claim rebuilds it at once. Drawing and click handling each
 * compute the same positions from the shared constants and fields, so geometry changed in one must
 * be changed in the other, and every mouse event is converted into the scaled drawing space before
 * hit-testing.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.ui.AchievementText;
import com.cyrilix.speedrun.client.ui.BigText;
import com.cyrilix.speedrun.client.ui.Clip;
import com.cyrilix.speedrun.client.ui.Cosmetics;
import com.cyrilix.speedrun.client.ui.Levels;
import com.cyrilix.speedrun.client.ui.Marquee;
import com.cyrilix.speedrun.client.ui.Plural;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.client.ui.Tip;
import com.cyrilix.speedrun.client.ui.UiButtons;
import com.cyrilix.speedrun.client.ui.VanillaIcon;
import com.cyrilix.speedrun.p2p.Achievements;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.Wardrobe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The achievements page: a filtered list of feats on one tab, and the level
 * road with what each stop pays and opens on the other.
 */
public class AchievementsScreen extends CyrilixScreen {
  /**
   * Bounds on the whole panel's width: init clamps the window width, less its margins, into this
   * range, so on a narrow window MIN_WIDTH wins even if it is wider than the space left.
   */
  private static final int MAX_WIDTH = 820;
  private static final int MIN_WIDTH = 460;
  /**
   * Horizontal space between the rail panel and the page panel.
   */
  private static final int PANEL_GAP = 10;
  private static final int PADDING = 14;
  /**
   * Width of the rail's content; the rail panel itself is this plus PADDING on both sides.
   */
  private static final int RAIL_W = 168;
  private static final int PANEL_R = 8;
  private static final int CELL_R = 5;
  /**
   * The back button sits this far outside the page panel's right edge, level with the panel top.
   */
  private static final int BACK_GAP = 8;

  /// The list and road tabs on the rail.
  private static final int TAB_H = 22;

  /// A filter row, and a card's height on the page.
  private static final int GROUP_H = 17;
  private static final int CARD_H = 50;
  /**
   * One card slot is CARD_H + CARD_GAP = 56 pixels tall; layout, drawList, claimAt and the wheel
   * step all rely on this same pitch.
   */
  private static final int CARD_GAP = 6;

  /// A card's pay and claim button, on its right.
  private static final int RIGHT_W = 70;
  /**
   * The claim button is centred in the RIGHT_W column, leaving (70 - 56) / 2 = 7 pixels on each
   * side.
   */
  private static final int CLAIM_W = 56;
  private static final int CLAIM_H = 16;

  /// The size of one progress pip on a card.
  private static final int PIP = 7;
  /// The thin scroll bar hung on the page's right edge.
  private static final int BAR_W = 4;
  /**
   * Extra reach on each side of the scroll bar that still counts as grabbing it; cards are
   * narrowed by BAR_W + BAR_GRAB, so the grab zone begins exactly at a card's right edge.
   */
  private static final int BAR_GRAB = 7;

  /// The width of one stop on the road.
  private static final int NODE_W = 78;
  /**
   * Used for coin amounts, the big count, the active tab's outline and a cosmetic's unlock line.
   */
  private static final int GOLD = 0xFFE8C34A;

  /// The levels at which a road stop carries the colour chip.
  private static final int[] COLOUR_STEPS = {5, 10, 25, 50, 75, 100};

  /**
   * The screen that onClose returns to.
   */
  private final Screen parent;

  /**
   * False shows the card list and true shows the road; filter rows, the list scroll bar and claim
   * clicks only respond while it is false.
   */
  private boolean roadTab;
  private AchievementText.Filter filter = AchievementText.Filter.ALL;

  /**
   * Panel geometry in scaled pixels, set in init from the window size and read by drawing and
   * hit-testing alike.
   */
  private int left;
  private int top;
  private int panelWidth;
  private int panelHeight;
  private int railWidth;
  private int pageLeft;
  private int pageWidth;
  private int listTop;
  private int listHeight;
  /**
   * Vertical pixel offset of the list, kept within 0..maxScroll by layout, the wheel and dragTo.
   */
  private int scroll;
  /**
   * Horizontal pixel offset of the road. The wheel changes it without bounds and drawRoad clamps
   * it each frame, so it may briefly hold an out-of-range value between a scroll and the next
   * draw.
   */
  private int roadScroll;
  /**
   * False asks the next drawRoad to centre the road on the player's level; it is reset each time
   * the road tab is opened.
   */
  private boolean roadPlaced;
  /**
   * Set when a press lands on the matching scroll bar, read by mouseDragged, and cleared on any
   * release.
   */
  private boolean draggingBar;
  private boolean draggingRoad;
  /**
   * Road scroll bar geometry recorded by the last drawRoad, so that overRoadBar and dragRoadTo can
   * hit-test it; a roadMax of 0 means no bar was drawn.
   */
  private int roadBarX, roadBarY, roadBarW, roadThumbW, roadMax;

  /**
   * Stamp of the book that cards was last built from; tick compares it to decide whether to
   * rebuild.
   */
  private long laidOutFrom = -1L;
  /**
   * Cards on the page in display order; the card at index i sits at listTop - scroll + i * 56.
   */
  private final List<Card> cards = new ArrayList<>();
  /**
   * Total pixel height of all cards stacked, with no trailing gap.
   */
  private int contentHeight;

  /// What the page needs to know about a feat, worked out once so the list
  /// can sort and filter it.
  private record Card(
      Achievements.Entry entry,
      int node,
      boolean found,
      boolean claimable,
      boolean claimed,
      boolean started
  ) {
    /// Whether the card belongs under the given filter.
    boolean in(AchievementText.Filter filter) {
      // A null hidden flag counts as not secret.
      return filter.has(Boolean.TRUE.equals(entry.hidden), found, claimable, claimed, started);
    }
  }

  public AchievementsScreen(Screen parent) {
    super(Component.translatable("cyrilix.screen.achievements"));
    // Geometry is not ready until init runs, so nothing is laid out here.
    this.parent = parent;
  }

  @Override
  protected void init() {
    super.init();
    // Asks both stores to refresh before the first layout reads them.
    Achievements.refresh();
    Wardrobe.refresh();

    // Leaves 31 pixels on each side plus a 16-pixel margin. For a 960-wide window: 960 - 16 - 62 =
    // 882, clamped to 820, so left = (960 - 820) / 2 = 70.
    int side = 31;
    panelWidth = Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, width - 16 - side * 2));
    // Height is clamped to 220..460 with a 24-pixel margin; at height 500 this gives 460 and top =
    // max(4, 20) = 20.
    panelHeight = Math.max(220, Math.min(460, height - 24));
    left = (width - panelWidth) / 2;
    top = Math.max(4, (height - panelHeight) / 2);

    // Rail content plus PADDING on both sides: 168 + 28 = 196.
    railWidth = RAIL_W + 28;
    pageLeft = left + railWidth + PANEL_GAP;
    // The page takes everything right of the rail and gap; with an 820 panel that is 820 - 196 -
    // 10 = 614.
    pageWidth = left + panelWidth - pageLeft;

    // The list begins under the page's header row (PADDING + TAB_H + 8 = 44 below top) and runs
    // down to PADDING above the panel bottom; for a 460-high panel listHeight is 460 - 58 = 402.
    listTop = top + PADDING + TAB_H + 8;
    listHeight = top + panelHeight - PADDING - listTop;

    // Must come after listHeight is set, because layout clamps scroll against maxScroll.
    layout();
  }

  @Override
  public void tick() {
    super.tick();
    // Refreshes every tick; the card list itself only changes when the stamp moves.
    Achievements.refresh();
    // Find the cards again only when the book itself has turned over.
    if (laidOutFrom != Achievements.stamp()) layout();
  }

  private Achievements.Book book() {
    return Achievements.book();
  }

  // -------------------------------------------------------------------------
  // Layout
  // -------------------------------------------------------------------------

  /// Sorts the book into claimable first, then running, then claimed; the
  /// filter decides which cards are on the page at all.
  private void layout() {
    // Rebuilds from scratch, so a card for a feat that has vanished from the book is never kept.
    cards.clear();

    Achievements.Book book = book();
    if (book != null && book.achievements != null) {
      // Three buckets keep the book's own order within each group while putting claimable cards on
      // top.
      List<Card> claimable = new ArrayList<>();
      List<Card> going = new ArrayList<>();
      List<Card> finished = new ArrayList<>();
      for (Achievements.Entry entry : book.achievements) {
        Card card = cardFor(entry);
        if (card == null || !card.in(filter)) continue;
        // Claimable is tested first; a card can never be both claimable and claimed, because
        // canClaim requires not claimed.
        if (card.claimable()) claimable.add(card);
        else if (card.claimed()) finished.add(card);
        else going.add(card);
      }
      cards.addAll(claimable);
      cards.addAll(going);
      cards.addAll(finished);
    }

    // For example, five cards take 5 * 56 - 6 = 274 pixels; with no cards the result would be -6,
    // so it is floored at 0.
    contentHeight = Math.max(0, cards.size() * (CARD_H + CARD_GAP) - CARD_GAP);
    int max = maxScroll();
    // A smaller list after a filter change or a claim can leave the old scroll past the end, so it
    // is pulled back into range.
    scroll = Math.max(0, Math.min(max, scroll));
    // Recorded after building, so tick skips the rebuild until the book changes again.
    laidOutFrom = Achievements.stamp();
  }

  /// The card a feat is on, or null for a feat with no stops or a missing one.
  private static Card cardFor(Achievements.Entry entry) {
    // Such feats get no card at all, so they never appear in the list and are never counted as
    // claimable.
    if (entry == null || entry.id == null || entry.nodes == null
        || entry.nodes.length == 0) return null;
    int node = shownNode(entry);
    // The shown stop is the one whose state drives the card; if that slot is null the whole feat
    // is dropped.
    Achievements.Node shown = entry.nodes[node];
    if (shown == null) return null;

    boolean found = anyDone(entry);
    boolean isClaimed = Achievements.claimed(entry.id, node, shown);
    // Claimable means the shown stop is done and not yet claimed.
    boolean canClaim = Boolean.TRUE.equals(shown.done) && !isClaimed;
    // A feat is started once a pip has lit, it has any progress, or its first
    // stop has been claimed.
    boolean started = found
        || (entry.progress != null && entry.progress > 0L)
        || Achievements.claimed(entry.id, 0, entry.nodes[0]);
    // Every flag is fixed here, so a card's state only changes on the next layout.
    return new Card(entry, node, found, canClaim, isClaimed, started);
  }

  /// The stop a card is on: the first one not yet claimed, or the last once
  /// every stop has been claimed.
  private static int shownNode(Achievements.Entry entry) {
    // For example, with three stops where stops 0 and 1 are claimed, this returns 2. Since it
    // stops at the first stop reported unclaimed, a shown stop that is claimed means every stop
    // was reported claimed.
    for (int i = 0; i < entry.nodes.length; i++) {
      if (!Achievements.claimed(entry.id, i, entry.nodes[i])) return i;
    }
    // All claimed: the card stays on its final stop rather than disappearing.
    return entry.nodes.length - 1;
  }

  /**
   * True if any stop is done; for secrets this is what counts as having found them. Null stops are
   * skipped.
   */
  private static boolean anyDone(Achievements.Entry entry) {
    for (Achievements.Node node : entry.nodes) {
      if (node != null && Boolean.TRUE.equals(node.done)) return true;
    }
    return false;
  }

  /// [done, total] for regular or secret feats. Regular feats count pips;
  /// secrets count whole feats.
  private int[] counts(boolean hidden) {
    // For example, a regular feat with three stops, two of them done, adds 2 of 3; a secret with
    // any done stop adds 1 of 1.
    Achievements.Book book = book();
    int done = 0;
    int total = 0;
    if (book != null && book.achievements != null) {
      for (Achievements.Entry entry : book.achievements) {
        // Entries without a nodes array are left out of both totals. A secret with an empty array
        // still adds one to total and none to done.
        if (entry == null || entry.nodes == null) continue;
        // Only entries on the requested side are counted; a null hidden flag counts as regular.
        if (Boolean.TRUE.equals(entry.hidden) != hidden) continue;
        if (hidden) {
          total++;
          if (anyDone(entry)) done++;
        } else {
          for (Achievements.Node node : entry.nodes) {
            total++;
            if (node != null && Boolean.TRUE.equals(node.done)) done++;
          }
        }
      }
    }
    return new int[] {done, total};
  }

  /// Whether a filter holds anything the player can claim.
  private boolean claimableIn(AchievementText.Filter which) {
    // Builds a card for every entry in the book regardless of the current filter, so a filter row
    // can show its dot while another filter is selected. Each call walks the whole book, and it
    // runs once per filter row on every frame.
    Achievements.Book book = book();
    if (book == null || book.achievements == null) return false;
    for (Achievements.Entry entry : book.achievements) {
      Card card = cardFor(entry);
      if (card != null && card.claimable() && card.in(which)) return true;
    }
    return false;
  }

  private int maxScroll() {
    // Zero whenever the cards fit, which is also the signal to hide the scroll bar and ignore the
    // wheel.
    return Math.max(0, contentHeight - listHeight);
  }

  // -------------------------------------------------------------------------
  // Drawing
  // -------------------------------------------------------------------------

  @Override
  protected void drawScaled(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    // Dims whatever lies behind the screen.
    Theme.fill(g, 0, 0, width, height, 0xC8080808);

    panel(g, left, top, railWidth, panelHeight);
    panel(g, pageLeft, top, pageWidth, panelHeight);

    // The back button is drawn outside the page panel, at the same place that onBack tests.
    UiButtons.button(g, UiButtons.Kind.BACK, backX(), top, onBack(mouseX, mouseY), true, false);

    // The rail is always drawn; the page shows either the road or the list, depending on the tab.
    drawRail(g, mouseX, mouseY);
    if (roadTab) drawRoad(g, mouseX, mouseY);
    else drawList(g, mouseX, mouseY);

    // Drawn after the pages, so widgets sit on top of them.
    drawWidgets(g, mouseX, mouseY, partialTick);
  }

  private void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
    Theme.roundedBox(g, x, y, w, h, PANEL_R, 0xFF1E1F22);
    Theme.roundedBoxOutline(g, x, y, w, h, PANEL_R, 0xFF555659);
  }

  // ---- Rail -----------------------------------------------------------------

  private void drawRail(GuiGraphicsExtractor g, int mouseX, int mouseY) {
    int x = left + PADDING;
    int y = top + PADDING;

    // The screen title in bold, matching the page header on the right.
    g.text(font, title.copy().withStyle(ChatFormatting.BOLD), x, y + 4, 0xFFF2F2F2);
    y += TAB_H;

    // Both totals are computed on every frame straight from the book.
    int[] shown = counts(false);
    int[] secret = counts(true);
    if (Achievements.known()) {
      Component count = Component.translatable("cyrilix.achievements.count", shown[0], shown[1]);
      // The count is drawn at double size; railTabsTop allows for BigText.height(2) so the tabs
      // stay put.
      int scale = 2;
      BigText.draw(g, font, count, x, y, GOLD, scale, 0);
      y += BigText.height(scale) + 4;

      // Guards against dividing by zero when there are no regular pips; for example, 12 of 48
      // fills a quarter of the bar.
      float pct = shown[1] == 0 ? 0f : (float) shown[0] / shown[1];
      Theme.progressBar(g, x, y, RAIL_W, 6, pct, GOLD);
      y += 12;

      Component secrets = Component.translatable("cyrilix.achievements.secret_count", secret[0], secret[1]);
      g.text(font, secrets, x, y, Cosmetics.tierColour("secret"));
    } else {
      // Before the book is known, only a status line is shown, and the tabs still sit at the same
      // height.
      g.text(font, waitingLine(), x, y, 0xFF6E6E6E);
    }

    int tabsTop = railTabsTop();
    // The divider sits 8 pixels above the tabs.
    Theme.divider(g, x, tabsTop - 8, RAIL_W);

    drawTab(g, x, tabsTop, false, mouseX, mouseY);
    // The road tab sits one TAB_H plus a 4-pixel gap below the list tab; mouseClicked tests the
    // same two boxes.
    drawTab(g, x, tabsTop + TAB_H + 4, true, mouseX, mouseY);

    if (roadTab) return;

    // Filters belong to the list, and have nothing to say of the road.
    int groupTop = groupsTop();
    AchievementText.Filter[] all = AchievementText.Filter.values();
    for (int i = 0; i < all.length; i++) {
      AchievementText.Filter which = all[i];
      // Rows are GROUP_H apart but only GROUP_H - 2 tall, leaving a 2-pixel gap; mouseClicked uses
      // the same boxes.
      int rowY = groupTop + i * GROUP_H;
      boolean on = which == filter;
      boolean hot = inside(mouseX, mouseY, x, rowY, RAIL_W, GROUP_H - 2);

      if (on || hot) {
        // The selected row gets the full raised fill, while a merely hovered row gets a fill
        // halfway between the panel and that colour.
        int fill = on ? 0xFF2B2D31 : Theme.mix(0xFF1E1F22, 0xFF2B2D31, 0.5f);
        Theme.roundedBox(g, x, rowY, RAIL_W, GROUP_H - 2, 4, fill);
      }

      int textColour = on ? 0xFFF2F2F2 : 0xFFAAAAAA;
      g.text(font, which.label(), x + 8, rowY + 4, textColour);

      // A dot on a filter that holds something to claim.
      if (claimableIn(which)) {
        // The dot sits 12 pixels in from the row's right edge.
        int dotX = x + RAIL_W - 12;
        Theme.roundedBox(g, dotX, rowY + 5, 6, 6, 2, 0xFFD03A2C);
      }
    }
  }

  /// Where the two tabs sit, under the count and its bar, at a fixed height
  /// whether or not the count is known.
  private int railTabsTop() {
    // Adds the heights drawRail steps through: TAB_H for the title, the big count plus 4, 12 for
    // the bar, 12 for the secrets line, then an 18-pixel gap with the divider 8 pixels above the
    // tabs.
    return top + PADDING + TAB_H + BigText.height(2) + 4 + 12 + 12 + 18;
  }

  private int groupsTop() {
    // The second tab ends at 2 * TAB_H + 4 below tabsTop; the filter rows start 14 pixels further
    // down.
    return railTabsTop() + TAB_H * 2 + 8 + 10;
  }

  private void drawTab(GuiGraphicsExtractor g, int x, int y, boolean road, int mouseX, int mouseY) {
    // A tab is active when its kind matches the open tab.
    boolean on = road == roadTab;
    boolean hot = inside(mouseX, mouseY, x, y, RAIL_W, TAB_H);

    // Active tabs get the raised fill, hovered tabs a 60 percent mix toward it, and others the
    // plain panel colour.
    int fill = on ? 0xFF2B2D31 : hot ? Theme.mix(0xFF1E1F22, 0xFF2B2D31, 0.6f) : 0xFF1E1F22;
    Theme.roundedBox(g, x, y, RAIL_W, TAB_H, CELL_R, fill);
    Theme.roundedBoxOutline(g, x, y, RAIL_W, TAB_H, CELL_R, on ? GOLD : hot ? 0xFF8C8D90 : 0xFF424346);

    Component label = Component.translatable(road ? "cyrilix.achievements.tab.road" : "cyrilix.achievements.tab.list");
    // (TAB_H - 8) / 2 = 7 centres the 8-pixel text line in the 22-pixel tab.
    g.centeredText(font, label, x + RAIL_W / 2, y + (TAB_H - 8) / 2, on ? 0xFFF2F2F2 : 0xFFAAAAAA);
  }

  private Component waitingLine() {
    // With no sign-in token there will be nothing to wait for, so a signed-out line is shown
    // instead of the waiting line.
    if (MojangAuth.token() == null) {
      return Component.translatable("cyrilix.locker.signed_out");
    }
    return Component.translatable("cyrilix.achievements.waiting");
  }

  // ---- List ----------------------------------------------------------------

  private void drawList(GuiGraphicsExtractor g, int mouseX, int mouseY) {
    int x = pageLeft + PADDING;
    int w = pageWidth - PADDING * 2;
    int y = top + PADDING;

    // The page header names the current filter.
    g.text(font, filter.label().copy().withStyle(ChatFormatting.BOLD), x, y + 4, 0xFFF2F2F2);
    Theme.divider(g, x, y + TAB_H - 4, w);

    // Nothing is drawn below the header until the book is known, which also means there is no
    // scroll bar.
    if (!Achievements.known()) {
      g.text(font, waitingLine(), x + 2, listTop + 6, 0xFF6E6E6E);
      return;
    }

    // Cards leave room for the scroll bar and its grab margin.
    int cardW = w - BAR_W - BAR_GRAB;
    int bottom = listTop + listHeight;
    Card hovered = null;
    int hoveredPip = -1;

    // Clips the cards to the list area; the finally block makes sure the clip is removed even if
    // drawing throws.
    Clip.on(g, x, listTop, x + w, bottom);
    try {
      for (int i = 0; i < cards.size(); i++) {
        // For example, with scroll 100 the first card sits at listTop - 100, and since -100 + 50
        // is above listTop it is skipped.
        int cy = listTop - scroll + i * (CARD_H + CARD_GAP);
        if (cy + CARD_H < listTop || cy > bottom) continue;
        // Outside the list area the mouse does not reach the cards' pips.
        boolean inList = mouseY >= listTop && mouseY < bottom;
        Card card = cards.get(i);
        // Passing -1 for both coordinates puts the mouse off every pip and claim button on the
        // card.
        int pip = drawCard(g, card, x, cy, cardW, inList ? mouseX : -1, inList ? mouseY : -1);
        // If several pips report a hover, the last card drawn wins.
        if (pip >= 0) {
          hovered = card;
          hoveredPip = pip;
        }
      }
    } finally {
      Clip.off(g);
    }

    // The scroll bar is drawn after the clip is removed, and the pip tooltip comes last so it
    // covers everything.
    drawScrollbar(g, x + w - BAR_W, bottom, mouseX, mouseY);
    if (hovered != null) drawPipTip(g, hovered, hoveredPip, mouseX, mouseY);
  }

  /**
   * Draws one card and returns the index of the pip under the mouse, or -1 when there is none.
   */
  private int drawCard(
      GuiGraphicsExtractor g, Card card, int x, int y, int w,
      int mouseX, int mouseY
  ) {
    Achievements.Entry entry = card.entry();
    // Only a secret that has not been found is drawn hidden; a found secret looks like any other
    // card.
    boolean hidden = Boolean.TRUE.equals(entry.hidden) && !card.found();
    Achievements.Node node = entry.nodes[card.node()];
    // Asked again rather than taken from the card, but for the same stop the card was built on.
    boolean claimed = Achievements.claimed(entry.id, card.node(), node);

    // A secret does not show how many stops it has, so the pips are drawn
    // only once it has been found.
    int accent = hidden ? 0xFF6E6E6E : AchievementText.colour(node.rarity);
    // Claimed cards are tinted more weakly toward the rarity colour (4 percent instead of 10), so
    // finished work recedes.
    int fill = hidden ? 0xF0090A0E : Theme.mix(0xFF2B2D31, accent, claimed ? 0.04f : 0.10f);
    Theme.roundedBox(g, x, y, w, CARD_H, CELL_R, fill);
    Theme.roundedBoxOutline(
        g, x, y, w, CARD_H, CELL_R,
        card.claimable() ? Theme.withAlpha(accent, 0xDD)
            : Theme.withAlpha(accent, hidden ? 0x30 : 0x66));

    int textX = x + 10;
    // Text keeps 10 pixels of margin on each side, plus the RIGHT_W column for pay and button.
    int textW = w - 20 - RIGHT_W;

    // The name scrolls when it is too long for its room.
    Component name = AchievementText.nodeName(
        entry.id, card.node(), entry.nodes.length, card.found() || !Boolean.TRUE.equals(entry.hidden));
    name = name.copy().withStyle(ChatFormatting.BOLD);
    Marquee.drawSpotify(g, font, name, textX, y + 7, textW,
        hidden ? 0xFF6E6E6E : accent);

    // A missing target counts as 1, which also keeps the progress division below away from zero.
    long target = node.target == null ? 1L : node.target;
    Component line = AchievementText.describe(entry.id, card.node(), target, card.found() || !Boolean.TRUE.equals(entry.hidden));
    // Flattened to a plain string and cut to the text width, so any styling in the description is
    // not drawn.
    g.text(font, Component.literal(font.plainSubstrByWidth(line.getString(), textW)),
        textX, y + 19, hidden ? 0xFF6E6E6E : 0xFFAAAAAA);

    int hoveredPip = -1;
    if (!hidden) {
      long progress = entry.progress == null ? 0L : entry.progress;
      // A done stop always shows full; otherwise the bar shows progress over target capped at 1,
      // so progress 30 of target 50 fills 0.6.
      float pct = Boolean.TRUE.equals(node.done) ? 1f : Math.min(1f, (float) progress / Math.max(1L, target));

      // The bar is at least 40 pixels wide and leaves about 90 pixels after it for the fraction
      // text.
      int barW = Math.max(40, textW - 90);
      Theme.progressBar(g, textX, y + 34, barW, 6, pct, accent);

      // Only the final stop of a feat with a target above 1 uses progressPast; for example,
      // progress 130 of target 100 passes 130, and never less than the target.
      boolean last = target > 1L && card.node() == entry.nodes.length - 1;
      String fraction = Boolean.TRUE.equals(node.done)
          ? (last ? AchievementText.progressPast(entry.id, Math.max(progress, target), target)
              : AchievementText.progress(entry.id, target, target))
          : AchievementText.progress(entry.id, progress, target);
      g.text(font, Component.literal(fraction), textX + barW + 6, y + 33, 0xFF6E6E6E);

      // One pip a stop, in the colour of the rarity tier it is paid at.
      if (entry.nodes.length > 1) {
        // Each pip takes PIP + 3 pixels except the last; four stops need 4 * 10 - 3 = 37 pixels,
        // right-aligned 10 pixels before the pay column.
        int pips = entry.nodes.length * (PIP + 3) - 3;
        int px = x + w - RIGHT_W - 10 - pips;
        for (int i = 0; i < entry.nodes.length; i++) {
          Achievements.Node each = entry.nodes[i];
          if (each == null) continue;
          int colour = AchievementText.colour(each.rarity);
          int pxi = px + i * (PIP + 3);
          int py = y + 8;
          boolean isClaimed = Achievements.claimed(entry.id, i, each);
          // Claimed pips are solid with a check mark; done but unclaimed pips are translucent with
          // a coloured outline; all others are dark.
          if (isClaimed) {
            Theme.fill(g, pxi, py, pxi + PIP, py + PIP, colour);
            tick(g, pxi, py);
          } else if (Boolean.TRUE.equals(each.done)) {
            // Done and unclaimed: it wants collecting, so it gets the eye.
            Theme.fill(g, pxi, py, pxi + PIP, py + PIP, Theme.withAlpha(colour, 0x55));
            Theme.roundedOutline(g, pxi, py, PIP, PIP, colour);
          } else {
            Theme.fill(g, pxi, py, pxi + PIP, py + PIP, 0xFF111214);
            Theme.roundedOutline(g, pxi, py, PIP, PIP, 0xFF555659);
          }
          // The hover box reaches 1 pixel past each side of the 7-pixel pip.
          if (inside(mouseX, mouseY, pxi - 1, py - 1, PIP + 2, PIP + 2)) {
            hoveredPip = i;
          }
        }
      }
    }

    // The right hand of the card: the price, and the button to take it.
    int rx = x + w - RIGHT_W;
    // An unfound secret keeps its pay hidden, just like its pips.
    if (!hidden && node.pay != null) {
      String pay = "+" + AchievementText.grouped(node.pay);
      int payW = font.width(pay);
      int iconSize = 16;
      int totalW = payW + 2 + iconSize;
      // The amount and coin icon are centred together in the right column.
      int px = rx + (RIGHT_W - totalW) / 2;
      g.text(font, Component.literal(pay), px, y + 8, GOLD);
      int cx = px + payW + 2 + iconSize / 2;
      int cy = y + 8 + 3;
      VanillaIcon.draw(g, VanillaIcon.Kind.COIN, cx, cy, iconSize);
    }

    // The button's position must match claimAt exactly, or clicks will miss what is drawn.
    int bx = rx + (RIGHT_W - CLAIM_W) / 2;
    int by = y + CARD_H - CLAIM_H - 7;
    // A card still in progress draws no button at all.
    if (card.claimable()) {
      boolean hot = inside(mouseX, mouseY, bx, by, CLAIM_W, CLAIM_H);
      Theme.roundedBox(g, bx, by, CLAIM_W, CLAIM_H, 4, Theme.withAlpha(0xFF5FD35F, hot ? 0xFF : 0xCC));
      Theme.roundedBoxOutline(g, bx, by, CLAIM_W, CLAIM_H, 4, 0xFF5FD35F);
      g.centeredText(font, Component.translatable("cyrilix.achievements.claim"), bx + CLAIM_W / 2, by + 4, 0xFFFFFFFF);
    } else if (claimed) {
      // Nothing to do here, so the button says so rather than sitting absent.
      Theme.roundedBox(g, bx, by, CLAIM_W, CLAIM_H, 4, 0xFF111214);
      g.centeredText(font, Component.translatable("cyrilix.achievements.claimed"), bx + CLAIM_W / 2, by + 4, 0xFF6E6E6E);
    }

    return hoveredPip;
  }

  /// A small check mark drawn with fills.
  private static void tick(GuiGraphicsExtractor g, int x, int y) {
    int white = 0xFFFFFFFF;
    Theme.fill(g, x + 1, y + 3, x + 2, y + 4, white);
    Theme.fill(g, x + 2, y + 4, x + 3, y + 5, white);
    Theme.fill(g, x + 3, y + 3, x + 4, y + 4, white);
    Theme.fill(g, x + 4, y + 2, x + 5, y + 3, white);
    Theme.fill(g, x + 5, y + 1, x + 6, y + 2, white);
  }

  /**
   * Always names and describes the stop in full, since pips are only drawn for cards that are not
   * hidden.
   */
  private void drawPipTip(GuiGraphicsExtractor g, Card card, int index, int mouseX, int mouseY) {
    Achievements.Entry entry = card.entry();
    Achievements.Node node = entry.nodes[index];
    List<Tip.Line> lines = Tip.lines();
    lines.add(new Tip.Line(
        AchievementText.nodeName(entry.id, index, entry.nodes.length, true),
        AchievementText.colour(node.rarity)));
    lines.add(new Tip.Line(AchievementText.describe(entry.id, index, node.target == null ? 1L : node.target, true), 0xFFAAAAAA));
    if (node.pay != null) {
      lines.add(new Tip.Line(Component.literal("+" + AchievementText.grouped(node.pay)), GOLD));
    }
    // A null grants array counts as no grants, so the cosmetics line is skipped.
    int grants = node.grants == null ? 0 : node.grants.length;
    if (grants > 0) {
      lines.add(new Tip.Line(
          Plural.of(grants, "cyrilix.achievements.cosmetics"),
          AchievementText.colour(node.rarity)));
    }
    Tip.draw(g, font, lines, mouseX, mouseY, width, height);
  }

  private void drawScrollbar(GuiGraphicsExtractor g, int barX, int bottom, int mouseX, int mouseY) {
    // No track or thumb is drawn when the cards fit.
    if (maxScroll() <= 0) return;
    boolean lit = draggingBar || overBar(mouseX, mouseY);
    Theme.roundedBox(g, barX, listTop, BAR_W, listHeight, BAR_W / 2, Theme.withAlpha(0xFFFFFFFF, 0x12));
    Theme.roundedBox(g, barX, listTop + thumbOffset(), BAR_W, thumbHeight(), BAR_W / 2,
        Theme.withAlpha(0xFFFFFFFF, lit ? 0xBB : 0x55));
  }

  private int thumbHeight() {
    // The thumb is sized by the fraction of content visible, with an 18-pixel minimum: a 402-high
    // list over 804 pixels of cards gets a 201-pixel thumb.
    return Math.max(18, listHeight * listHeight / Math.max(1, contentHeight));
  }

  private int thumbOffset() {
    // The thumb moves through the track left over below it, in proportion to scroll over
    // maxScroll; halfway down the content means halfway down the track.
    int travel = listHeight - thumbHeight();
    int max = maxScroll();
    return max <= 0 ? 0 : travel * scroll / max;
  }

  private int barX() {
    // This matches drawList's x + w - BAR_W, so the drawn bar and its hit box line up.
    return pageLeft + pageWidth - PADDING - BAR_W;
  }

  private boolean overBar(int mouseX, int mouseY) {
    // Only on the list tab, and only within the list's height, widened by BAR_GRAB on both sides.
    return !roadTab
        && mouseX >= barX() - BAR_GRAB
        && mouseX <= barX() + BAR_W + BAR_GRAB
        && mouseY >= listTop
        && mouseY < listTop + listHeight;
  }

  private void dragTo(int mouseY) {
    // Keeps the thumb's centre under the mouse. With travel 201, a mouse 100 pixels below the
    // thumb's half height at the top maps to roughly half of maxScroll.
    int travel = Math.max(1, listHeight - thumbHeight());
    int top = listTop + thumbHeight() / 2;
    int want = Math.max(0, Math.min(travel, mouseY - top));
    // Clamped a second time so rounding can never leave scroll outside 0..maxScroll.
    scroll = Math.max(0, Math.min(maxScroll(), Math.round((float) maxScroll() * want / travel)));
  }

  // ---- Road ----------------------------------------------------------------

  private void drawRoad(GuiGraphicsExtractor g, int mouseX, int mouseY) {
    int x = pageLeft + PADDING;
    int w = pageWidth - PADDING * 2;
    int y = top + PADDING;

    Achievements.Book book = book();
    // With no book or no level, the road is drawn as if at level 1.
    int level = book != null && book.level != null ? book.level : 1;

    g.text(font, Component.translatable("cyrilix.achievements.tab.road").copy().withStyle(ChatFormatting.BOLD),
        x, y + 4, 0xFFF2F2F2);
    Component where = Component.translatable("cyrilix.achievements.road.level", level);
    // The current level is right-aligned in the header, in that level's colour.
    g.text(font, where, x + w - font.width(where), y + 4, Levels.colorOf(level));
    Theme.divider(g, x, y + TAB_H - 4, w);

    // Without road data, only the status line is shown below the header.
    if (book == null || book.road == null) {
      g.text(font, waitingLine(), x + 2, listTop + 6, 0xFF6E6E6E);
      return;
    }

    // Every stop is NODE_W wide, so the road's length and its scroll range follow from the number
    // of stops.
    int totalW = book.road.length * NODE_W;
    int max = Math.max(0, totalW - w);

    if (!roadPlaced) {
      int at = indexOf(book.road, level);
      // Centres the player's stop: with w 586, the stop at index 10 gives 780 - 293 + 39 = 526,
      // then clamped into range.
      roadScroll = Math.max(0, Math.min(max, at * NODE_W - w / 2 + NODE_W / 2));
      roadPlaced = true;
    }
    // Clamped every frame because the wheel moves roadScroll without bounds.
    roadScroll = Math.max(0, Math.min(max, roadScroll));

    // Room under the route for the unlock boxes.
    int bottom = top + panelHeight - PADDING;
    // The track runs 34 pixels below the list top, leaving room above it for the big level
    // numbers.
    int trackY = listTop + 34;

    Achievements.Road hoveredStop = null;
    String hoveredUnlock = null;

    Clip.on(g, x, listTop, x + w, bottom);
    try {
      // The track runs from the centre of the first stop to the centre of the last.
      int line = x - roadScroll + NODE_W / 2;
      int reachToX = x - roadScroll + totalW - NODE_W / 2;
      // The filled part reaches the player's stop. Below level 2 it has no length, so only the
      // dark track is drawn.
      int atX = level < 2 ? line : line + indexOf(book.road, level) * NODE_W;

      Theme.roundedBox(g, line, trackY, Math.max(1, reachToX - line), 6, 3, 0xFF111214);
      // A fill of zero or negative width is skipped.
      if (atX > line) {
        Theme.roundedBox(g, line, trackY, atX - line, 6, 3, Theme.withAlpha(Levels.colorOf(level), 0xDD));
      }

      for (int i = 0; i < book.road.length; i++) {
        Achievements.Road stop = book.road[i];
        // Null stops are skipped, but they still take up their slot, so the stops after them keep
        // their positions.
        if (stop == null || stop.level == null) continue;
        int sx = x - roadScroll + i * NODE_W;
        // Stops entirely outside the page are not drawn.
        if (sx + NODE_W < x || sx > x + w) continue;

        String over = drawStop(g, stop, sx, trackY, level, mouseX, mouseY, bottom);
        if (over != null) {
          hoveredStop = stop;
          hoveredUnlock = over;
        }
      }
    } finally {
      Clip.off(g);
    }

    // The route can be longer than the page, so it carries its own scroller.
    roadMax = max;
    if (max > 0) {
      int barY = bottom - 4;
      // The thumb is the visible fraction of the road's width, at least 24 pixels wide; with w 586
      // and a road of 1560 that is 220.
      int thumb = Math.max(24, w * w / totalW);
      int travel = w - thumb;
      int offset = travel * roadScroll / max;
      roadBarX = x;
      roadBarY = barY;
      roadBarW = w;
      roadThumbW = thumb;
      boolean lit = draggingRoad || overRoadBar(mouseX, mouseY);
      Theme.roundedBox(g, x, barY, w, 4, 2, Theme.withAlpha(0xFFFFFFFF, 0x12));
      Theme.roundedBox(g, x + offset, barY, thumb, 4, 2, Theme.withAlpha(0xFFFFFFFF, lit ? 0xBB : 0x55));
    }

    // Drawn last, so the box of what a stop pays reads over the row beside
    // it instead of being cut off by the clip.
    if (hoveredStop != null && hoveredUnlock != null) {
      drawUnlockTip(g, hoveredUnlock, mouseX, mouseY);
    }
  }

  /**
   * The hit box is widened vertically by BAR_GRAB around the 4-pixel bar, which makes the thin bar
   * easier to grab.
   */
  private boolean overRoadBar(int mouseX, int mouseY) {
    return roadTab && roadMax > 0 && roadBarW > 0
        && mouseX >= roadBarX && mouseX < roadBarX + roadBarW
        && mouseY >= roadBarY - BAR_GRAB && mouseY <= roadBarY + 4 + BAR_GRAB;
  }

  private void dragRoadTo(int mouseX) {
    int travel = Math.max(1, roadBarW - roadThumbW);
    int want = Math.max(0, Math.min(travel, mouseX - roadBarX - roadThumbW / 2));
    // want is already within 0..travel, so the result stays within 0..roadMax.
    roadScroll = Math.round((float) roadMax * want / travel);
  }

  private static int indexOf(Achievements.Road[] road, int level) {
    for (int i = 0; i < road.length; i++) {
      // Returns the first stop whose level matches exactly.
      if (road[i] != null && road[i].level != null && road[i].level == level) return i;
    }
    // A level with no stop of its own: past 100 it sits on the last stop,
    // otherwise on the first.
    return level > 100 ? road.length - 1 : 0;
  }

  /// One stop: the level in its colour, its dot on the track, what it pays,
  /// and the boxes of what it opens. Returns the cosmetic under the cursor,
  /// for the hover box drawn once the clip is off.
  private String drawStop(
      GuiGraphicsExtractor g, Achievements.Road stop, int x, int trackY, int level,
      int mouseX, int mouseY, int bottom
  ) {
    // cx is the stop's centre, used for the label, the dot and every box below it.
    int cx = x + NODE_W / 2;
    int at = stop.level;
    // A stop counts as reached at or below the player's level; levels above it are drawn faded.
    boolean reached = level >= at;
    int colour = Levels.colorOf(at);

    // The level is in the level's own colour and in an outsized type.
    Component label = Component.literal(String.valueOf(at));
    int scale = 2;
    // The level number is drawn at double size, so its top sits 8 * 2 + 8 = 24 pixels above the
    // track.
    int labelY = trackY - 8 * scale - 8;
    BigText.centered(g, font, label, cx, labelY, reached ? colour : Theme.fade(colour, 0.45f), scale, 0);

    // The player's own stop gets a larger dot.
    int dot = at == level ? 12 : 8;
    // The dot is centred on the 6-pixel track, whose middle is trackY + 3.
    Theme.roundedBox(g, cx - dot / 2, trackY + 3 - dot / 2, dot, dot, dot / 2,
        reached ? colour : 0xFF2B2D31);
    Theme.roundedBoxOutline(g, cx - dot / 2, trackY + 3 - dot / 2, dot, dot, dot / 2,
        reached ? Theme.withAlpha(0xFFFFFFFF, 0x88) : 0xFF555659);

    // Pay, the colour chip and the unlock boxes stack downward from here, each moving y on.
    int y = trackY + 16;
    if (stop.coins != null && stop.coins > 0) {
      String pay = "+" + AchievementText.grouped(stop.coins);
      int payW = font.width(pay);
      int iconSize = 16;
      int totalW = payW + 2 + iconSize;
      int px = cx - totalW / 2;
      g.text(font, Component.literal(pay), px, y + 4, reached ? GOLD : Theme.fade(GOLD, 0.5f));
      VanillaIcon.draw(
          g, VanillaIcon.Kind.COIN,
          px + payW + 2 + iconSize / 2, y + 7, iconSize);
      // y only moves on when a coin line was actually drawn.
      y += 18;
    }

    for (int step : COLOUR_STEPS) {
      if (step == at) {
        Component chip = Component.translatable("cyrilix.achievements.road.colour");
        g.centeredText(font, chip, cx, y + 2, colour);
        y += 14;
      }
    }

    String hovered = null;
    // Boxes fill the stop's width less 10 pixels, 5 on each side.
    int boxW = NODE_W - 10;
    if (stop.unlocks != null) {
      for (String id : stop.unlocks) {
        Wardrobe.Item item = Wardrobe.item(id);
        // Backgrounds get a wide 16:9 box; everything else a square.
        int boxH = item != null && "background".equals(item.kind) ? boxW * 9 / 16 : boxW;
        // Stops at the first box that would fall within 8 pixels of the page bottom, so any later
        // unlocks for this stop are not drawn.
        if (y + boxH > bottom - 8) break;
        boolean over = inside(mouseX, mouseY, cx - boxW / 2, y, boxW, boxH);
        drawUnlock(g, item, cx - boxW / 2, y, boxW, boxH, reached, over);
        // The last box under the mouse is the one returned.
        if (over) hovered = id;
        y += boxH + 4;
      }
    }

    // Each placeholder is a square box with a text label and no content, filling the space left
    // after the unlocks with the same cutoff.
    if (stop.soon != null) {
      for (Achievements.Soon soon : stop.soon) {
        if (soon == null) continue;
        int boxH = boxW;
        if (y + boxH > bottom - 8) break;
        Theme.roundedBox(g, cx - boxW / 2, y, boxW, boxH, 5, 0xFF111214);
        Theme.roundedBoxOutline(g, cx - boxW / 2, y, boxW, boxH, 5, 0xFF555659);
        Component soonText = Component.translatable("cyrilix.achievements.road.soon");
        g.centeredText(font, soonText,
            cx, y + boxH / 2 - 4, 0xFF6E6E6E);
        y += boxH + 4;
      }
    }

    return hovered;
  }

  /// One cosmetic box on the road, outlined in its tier's colour and dimmed
  /// until its stop is reached.
  private void drawUnlock(
      GuiGraphicsExtractor g, Wardrobe.Item item, int x, int y, int w, int h,
      boolean reached, boolean over
  ) {
    // Unknown items get a neutral grey outline and no art.
    int accent = item == null ? 0xFF555659 : Cosmetics.tierColour(Cosmetics.rarityOf(item));

    Theme.roundedBox(g, x, y, w, h, 5, 0xFF111214);
    if (item != null) {
      // Called before Cosmetics.draw for every item drawn on the road.
      Cosmetics.ready(item);
      // Keeps the art inside the box.
      Clip.on(g, x + 1, y + 1, x + w - 1, y + h - 1);
      try {
        Cosmetics.draw(g, font, item, x + 2, y + 2, w - 4, h - 4, 0L, true, false);
      } finally {
        Clip.off(g);
      }
    }

    // Not yet reached means seen, not given.
    if (!reached) {
      // A translucent dark overlay marks unlocks that are not yet reached.
      Theme.fill(g, x + 1, y + 1, x + w - 1, y + h - 1, 0x90080A11);
    }

    // A hovered box gets a light grey outline in place of its tier colour.
    Theme.roundedBoxOutline(g, x, y, w, h, 5, over ? 0xFF77777A : Theme.withAlpha(accent, 0x99));
  }

  /// The hover box for an unlock: its name in its tier's colour, its flavour
  /// text, and its unlock line.
  private void drawUnlockTip(GuiGraphicsExtractor g, String id, int mouseX, int mouseY) {
    Wardrobe.Item item = Wardrobe.item(id);
    // An id that Wardrobe does not know shows no tooltip.
    if (item == null) return;

    List<Tip.Line> lines = Tip.lines();
    lines.add(new Tip.Line(Cosmetics.nameOf(item), Cosmetics.tierColour(Cosmetics.rarityOf(item))));
    Component tip = Cosmetics.tipOf(item, null);
    // The flavour text is wrapped into as many lines as it needs.
    if (tip != null) Tip.wrap(lines, tip, 0xFFAAAAAA, font);
    lines.add(Tip.gap());
    lines.add(new Tip.Line(Cosmetics.unlockLine(item), GOLD));
    Tip.draw(g, font, lines, mouseX, mouseY, width, height);
  }

  // -------------------------------------------------------------------------
  // Input
  // -------------------------------------------------------------------------

  // Converts a raw mouse position into the scaled space everything is drawn in.
  private int scaled(double pixels) {
    // The cast truncates, matching the integer coordinates used for drawing.
    return (int) (pixels / uiScale());
  }

  private static boolean inside(int mx, int my, int x, int y, int w, int h) {
    // A half-open test: a point on the right or bottom edge is outside.
    return mx >= x && mx < x + w && my >= y && my < y + h;
  }

  private int backX() {
    return pageLeft + pageWidth + BACK_GAP;
  }

  private boolean onBack(int mouseX, int mouseY) {
    // The back button's hit box is 23 by 23 pixels from its top-left corner.
    return inside(mouseX, mouseY, backX(), top, 23, 23);
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
    // Hit-testing is done in the scaled space that everything is drawn in.
    int mx = scaled(event.x());
    int my = scaled(event.y());

    // The back button is checked first and works on either tab.
    if (onBack(mx, my)) {
      Cues.confirm();
      onClose();
      return true;
    }

    int x = left + PADDING;
    int tabsTop = railTabsTop();

    // A click on the tab that is already open is consumed without a sound.
    if (inside(mx, my, x, tabsTop, RAIL_W, TAB_H)) {
      if (roadTab) {
        roadTab = false;
        Cues.confirm();
      }
      return true;
    }
    if (inside(mx, my, x, tabsTop + TAB_H + 4, RAIL_W, TAB_H)) {
      if (!roadTab) {
        roadTab = true;
        // Opening the road re-centres it on the player's level on the next draw.
        roadPlaced = false;
        Cues.confirm();
      }
      return true;
    }

    // overRoadBar is only true on the road tab, so on the list tab this check falls through.
    if (overRoadBar(mx, my)) {
      draggingRoad = true;
      dragRoadTo(mx);
      return true;
    }

    if (!roadTab) {
      int groupTop = groupsTop();
      AchievementText.Filter[] all = AchievementText.Filter.values();
      for (int i = 0; i < all.length; i++) {
        if (inside(mx, my, x, groupTop + i * GROUP_H, RAIL_W, GROUP_H - 2)) {
          if (all[i] != filter) {
            filter = all[i];
            // A new filter starts at the top of its list.
            scroll = 0;
            Cues.confirm();
            layout();
          }
          return true;
        }
      }

      // Only checked when there is something to scroll, matching when the bar is drawn.
      if (maxScroll() > 0 && overBar(mx, my)) {
        draggingBar = true;
        dragTo(my);
        return true;
      }

      Card card = claimAt(mx, my);
      if (card != null) {
        // On success, layout runs straight away so the card moves to its next stop or sinks into
        // the claimed group.
        if (Achievements.claim(card.entry().id, card.node())) {
          Cues.claimed();
          layout();
        } else {
          Cues.deny();
        }
        return true;
      }
    }

    // Anything not handled here goes to the base screen.
    return super.mouseClicked(event, doubleClick);
  }

  /// The claimable card under the point, if one is there to take.
  private Card claimAt(int mx, int my) {
    // Buttons scrolled outside the list area cannot be clicked, matching the clipped drawing.
    if (my < listTop || my >= listTop + listHeight) return null;
    int x = pageLeft + PADDING;
    // Same card width and button placement as drawList and drawCard.
    int w = pageWidth - PADDING * 2 - BAR_W - BAR_GRAB;
    for (int i = 0; i < cards.size(); i++) {
      Card card = cards.get(i);
      if (!card.claimable()) continue;
      int cy = listTop - scroll + i * (CARD_H + CARD_GAP);
      int rx = x + w - RIGHT_W;
      int bx = rx + (RIGHT_W - CLAIM_W) / 2;
      int by = cy + CARD_H - CLAIM_H - 7;
      if (inside(mx, my, bx, by, CLAIM_W, CLAIM_H)) return card;
    }
    return null;
  }

  @Override
  public boolean mouseReleased(MouseButtonEvent event) {
    // Any release ends both drags, whichever button is let go.
    draggingBar = false;
    draggingRoad = false;
    return super.mouseReleased(event);
  }

  @Override
  public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
    if (draggingBar) {
      // Drags only arrive here after mouseClicked set a flag, and follow the pointer until
      // release.
      dragTo(scaled(event.y()));
      return true;
    }
    if (draggingRoad) {
      dragRoadTo(scaled(event.x()));
      return true;
    }
    return super.mouseDragged(event, dragX, dragY);
  }

  @Override
  public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
    if (roadTab) {
      // A sideways gesture moves along the road; otherwise the vertical
      // wheel does, one stop a notch.
      double along = deltaX != 0 ? deltaX : deltaY;
      // One stop per notch, against the direction of the gesture; the result is clamped by the
      // next drawRoad.
      roadScroll -= (int) Math.signum(along) * NODE_W;
      return true;
    }
    if (maxScroll() > 0) {
      // One card slot (56 pixels) per notch, kept within 0..maxScroll.
      scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(deltaY) * (CARD_H + CARD_GAP)));
      return true;
    }
    return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
  }

  @Override
  public void onClose() {
    // Hands control back to the screen this one was opened from.
    minecraft.gui.setScreen(parent);
  }
}
