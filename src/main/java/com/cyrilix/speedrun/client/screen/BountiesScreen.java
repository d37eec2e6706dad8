/*
 * Draws a full-screen bounties view with two panels: a left rail and a tabbed right page. The rail
 * shows the money on offer at a chosen player-count band, a clickable ladder of bands, your own
 * winnings and a take-part or cash-out button. The page shows four tabs, each with up to four
 * cards or a list of winners. init sizes and centres the panels and asks Bounties to refresh, and
 * tick repeats the refresh. On every frame drawScaled reads one Bounties.View and hands it to
 * drawRail and drawPage. mouseClicked hit-tests the same geometry those methods draw, plus the
 * ladderRows they rebuild each frame, so a band pick (kept in the config) or a tab change shows up
 * on the next frame.
 */
package com.cyrilix.speedrun.client.screen;

import com.mojang.blaze3d.Blaze3D;
import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.ui.BigText;
import com.cyrilix.speedrun.client.ui.RankEmblem;
import com.cyrilix.speedrun.client.ui.Ranks;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.client.ui.Tip;
import com.cyrilix.speedrun.client.ui.UiButtons;
import com.cyrilix.speedrun.client.ui.VanillaIcon;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.config.ModConfig;
import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.game.ItemTiers;
import com.cyrilix.speedrun.p2p.Bounties;
import com.cyrilix.speedrun.p2p.CollectionBook;
import com.cyrilix.speedrun.p2p.MojangAuth;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The bounties screen: a rail with the total on offer and the prize ladder, and a
 * tabbed page of bounty cards beside it.
 */
public class BountiesScreen extends CyrilixScreen {

  /**
   * init clamps the panel width between MIN_WIDTH and MAX_WIDTH, and MIN_WIDTH wins when the
   * screen is too narrow, so the panels can then extend past the screen edges.
   */
  private static final int MAX_WIDTH = 860;
  private static final int MIN_WIDTH = 620;
  private static final int PANEL_R = 8;
  private static final int PAD = 16;

  /** Gap between the two panels. */
  private static final int PANEL_GAP = 10;

  /** Gap between the right panel and the floating back arrow. */
  private static final int BACK_GAP = 8;
  /**
   * Fixed width of the left rail; the right page gets whatever is left of panelWidth after the
   * rail and PANEL_GAP.
   */
  private static final int RAIL_W = 236;

  /**
   * drawPage and mouseClicked both use TAB_H and TAB_GAP, so the tab hit-rects line up with the
   * painted tabs only while both use the same values.
   */
  private static final int TAB_H = 24;
  private static final int TAB_GAP = 6;

  /** Card height range; the cards grow or shrink with the panel within these bounds. */
  private static final int CARD_MIN = 58, CARD_MAX = 84;
  /**
   * CARD_GAP is the vertical space between deck cards; CARD_R is their corner radius.
   */
  private static final int CARD_GAP = 6, CARD_R = 5;
  private static final int ICON = 32;
  /**
   * The smallest spacing between ladder rows, and always the height of each row's highlight and
   * hit-rect, even when rows are spread further apart.
   */
  private static final int LADDER_ROW = 16;
  /**
   * Height of the take-part / cash-out button, shared by drawRail and onTakePart so the click area
   * matches the drawing.
   */
  private static final int TAKE_H = 24;

  /** The money colours. */
  public static final int CASH = 0xFF4FE08A;
  /**
   * CASH_DIM is the faint end of the ladder gradient and the colour of inactive tab sums; BLURPLE
   * only outlines the take-part button when it is hovered and you are not opted in.
   */
  private static final int CASH_DIM = 0xFF2E8A55, BLURPLE = 0xFF5865F2;

  /**
   * The screen onClose returns to.
   */
  private final Screen parent;

  /**
   * The constant order sets the tab order from left to right and the index showTab takes; drawPage
   * and mouseClicked both walk values() in this order.
   */
  private enum Tab { FIRSTS, SECRETS, MONTHLY, WINNERS }

  private Tab tab = Tab.FIRSTS;

  /** The two panels, positioned together to leave a gap between them. */
  private int left, top, panelWidth, panelHeight;

  /**
   * Worked out once in init and reused by drawPage and mouseClicked for the right panel's
   * position.
   */
  private int pageLeft, pageWidth;

  /**
   * One hover-lift value per card slot, eased between 0 and 1 in drawPage and zeroed on a tab
   * change; it has four entries because the deck shows at most four cards.
   */
  private final float[] lift = new float[4];
  /**
   * Recomputed in drawPage before any card is drawn; drawCard and drawLastMonth read it, so they
   * must run after drawPage has set it.
   */
  private int cardH = CARD_MIN;

  public BountiesScreen(Screen parent) {
    super(Component.translatable("cyrilix.bounties.title"));
    this.parent = parent;
  }

  @Override
  protected void init() {
    super.init();
    // The refreshes run when the screen opens and again on every tick, so each frame shows
    // whatever Bounties.view() and Bounties.me() return at that time.
    Bounties.refresh();
    Bounties.refreshMe();
    // Leave room on either side for the back arrow that sits past the panel.
    final int edge = 31;
    // Leaves PAD plus an edge on both sides. Example: width 900 gives 900 - 16 - 62 = 822. Width
    // 600 gives 522, which is raised to 620, so left becomes (600 - 620) / 2 = -10.
    this.panelWidth = Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, this.width - PAD - edge * 2));
    // Height is kept between 360 and 440; on a 400-tall screen it is 376.
    this.panelHeight = Math.max(360, Math.min(440, this.height - 24));
    this.left = (this.width - this.panelWidth) / 2;
    // top never goes above 4, even when the panel is taller than the screen.
    this.top = Math.max(4, (this.height - this.panelHeight) / 2);
    this.pageLeft = this.left + RAIL_W + PANEL_GAP;
    // The page runs from the gap after the rail to the panel's right edge; with panelWidth 822
    // that is 822 - 236 - 10 = 576.
    this.pageWidth = (this.left + this.panelWidth) - this.pageLeft;
  }

  @Override
  public void tick() {
    super.tick();
    Bounties.refresh();
    Bounties.refreshMe();
  }

  /** The fixed rungs of the player-count ladder. */
  private static final int[] STEPS = {0, 100, 1_000, 5_000, 10_000, 50_000};

  /**
   * Hit-rects for the ladder rows painted this frame. Cleared and rebuilt every draw,
   * so a click always lands on the row you actually saw.
   */
  private final List<int[]> ladderRows = new ArrayList<>();

  /**
   * Height of one winners-tab row; rows are spaced WIN_ROW + 4 apart.
   */
  private static final int WIN_ROW = 26;
  /**
   * drawCard uses this, along with PAD and the progress width, to place the progress column to the
   * left of the money block.
   */
  private static final int AMOUNT_COL = 150;

  /**
   * The band the numbers are drawn at (total, ladder, cards). Clicking a ladder row
   * picks it; a negative {@code bountiesPick} falls back to 1000.
   */
  private static int shownBand() {
    // mouseClicked writes bountiesPick back through ConfigManager when a ladder row is clicked, so
    // every band-dependent figure follows the last pick.
    int pick = ConfigManager.get().bountiesPick;
    // 0 is a real band (the "under" rung), so only a negative pick falls back to 1000.
    return pick >= 0 ? pick : 1000;
  }

  /**
   * The next bigger band after the one shown (10,000, then 50,000), or {@code -1}
   * when there is none.
   */
  private static int biggerBand(int shown) {
    // Example: shown 1,000 gives 10,000; shown 10,000 gives 50,000; 50,000 or more gives -1.
    // Callers therefore test for > 0 or clamp with max(0, …).
    if (shown < 10_000) return 10_000;
    if (shown < 50_000) return 50_000;
    return -1;
  }

  /** The ladder: every fixed rung, plus today if it is none of them. */
  private static List<Integer> ladder(int now) {
    List<Integer> rows = new ArrayList<>();
    for (int step : STEPS) rows.add(step);
    // contains() keeps a band that is already a fixed rung from appearing twice. Example: now
    // 2,500 gives seven rows: 0, 100, 1,000, 2,500, 5,000, 10,000, 50,000.
    if (!rows.contains(now)) rows.add(now);
    // Sorting after the append puts the extra rung in its numeric place instead of at the end.
    rows.sort(Integer::compare);
    return rows;
  }

  /**
   * A translated line at a player count; the zero band uses the key's "_under"
   * variant instead of a number.
   */
  private static Component atPlayers(String key, int band) {
    // The zero band gets a key of its own with no argument, so the text never shows a count of 0.
    return band == 0
        ? Component.translatable(key + "_under")
        : Component.translatable(key, players(band));
  }

  /** Grouped with thousands separators ("1,000"). */
  private static String players(int n) {
    // Locale.ROOT keeps comma grouping whatever the player's locale, so 50000 always reads
    // "50,000".
    return String.format(Locale.ROOT, "%,d", n);
  }

  @Override
  protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    // Dim the whole screen behind the panels.
    Theme.fill(graphics, 0, 0, this.width, this.height, 0xC8080808);
    // Both panels share top and panelHeight; the rail starts at left and the page at pageLeft.
    panel(graphics, this.left, this.top, RAIL_W, this.panelHeight);
    panel(graphics, this.pageLeft, this.top, this.pageWidth, this.panelHeight);

    // The back arrow floats just past the right panel's corner.
    UiButtons.button(graphics, UiButtons.Kind.BACK, backX(), this.top,
        onBack(mouseX, mouseY), true, false);

    // The view is read once per frame and passed down, so the rail, the tab sums and the cards all
    // use the same data within a frame.
    Bounties.View view = Bounties.view();
    drawRail(graphics, view, mouseX, mouseY);
    // drawPage returns the hovered card's tooltip lines, or null when no card with winners is
    // hovered.
    List<Tip.Line> tip = drawPage(graphics, view, mouseX, mouseY, partialTick);
    drawWidgets(graphics, mouseX, mouseY, partialTick);
    // The tooltip is drawn last, after the widgets, so it sits on top of everything else.
    if (tip != null) Tip.draw(graphics, this.font, tip, mouseX, mouseY, this.width, this.height);
  }

  private void panel(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
    Theme.roundedBox(graphics, x, y, w, h, PANEL_R, 0xFF1E1F22);
    Theme.roundedBoxOutline(graphics, x, y, w, h, PANEL_R, 0xFF555659);
  }

  // ------------------------------------------------------------------------
  // The rail: the money, and the ladder the money climbs.
  // ------------------------------------------------------------------------

  private void drawRail(GuiGraphicsExtractor graphics, Bounties.View view, int mouseX, int mouseY) {
    // The rail content is inset by PAD on both sides: 236 - 32 = 204 px wide.
    final int x = this.left + PAD, w = RAIL_W - PAD * 2;
    int y = this.top + PAD;
    // A negative player count from the view is treated as 0 before it is mapped to a band.
    final int now = Math.max(0, view.players);
    final int target = shownBand();
    final int bigger = biggerBand(target);

    // The fixed head.
    graphics.text(this.font, this.title.copy().withStyle(ChatFormatting.BOLD), x, y, 0xFFF2F2F2);
    y += 20;
    // The total at the band you are looking at.
    graphics.text(this.font, atPlayers("cyrilix.bounties.rail.now", target), x, y, 0xFFAAAAAA);
    y += 12;
    // The big total is the sum for the picked band, fitted to the rail width with 3 as its size
    // limit; the next-band figure below is fitted with 2.
    final Component total = Component.literal(Bounties.money(Bounties.totalAt(view, target)));
    BigText.draw(graphics, this.font, total, x, y, CASH,
        BigText.fit(this.font, total, w, 3), 0);
    y += BigText.height(3) + 8;
    // The total at the next bigger band. Omitted at the top, where there is none.
    if (bigger > 0) {
      graphics.text(this.font, atPlayers("cyrilix.bounties.rail.at", bigger), x, y, 0xFFAAAAAA);
      y += 12;
      final Component later = Component.literal(Bounties.money(Bounties.totalAt(view, bigger)));
      BigText.draw(graphics, this.font, later, x, y, CASH,
          BigText.fit(this.font, later, w, 2), 0);
    } else {
      // Advances by the same 12 px as the skipped label, so the divider sits at the same height
      // whether or not the second figure is drawn.
      y += 12;
    }
    // BigText.height(2) is added in both branches, so the divider position does not depend on
    // which band is picked.
    y += BigText.height(2) + PAD;
    Theme.divider(graphics, x, y, w);

    // The ladder: the top prize at each player count.
    y += PAD;
    graphics.text(this.font, Component.translatable("cyrilix.bounties.rail.ladder").withStyle(ChatFormatting.BOLD), x, y, 0xFFF2F2F2);
    y += 15;
    graphics.text(this.font, Component.translatable("cyrilix.bounties.rail.players"), x + 6, y, 0xFF6E6E6E);
    final Component prizeHead = Component.translatable("cyrilix.bounties.rail.top_prize");
    // The header is right-aligned 6 px in from the edge, the same inset used for the prize column
    // below it.
    graphics.text(this.font, prizeHead, x + w - 6 - this.font.width(prizeHead), y, 0xFF6E6E6E);
    y += 12;
    // The button is pinned to the panel's bottom inner edge.
    final int takeY = this.top + this.panelHeight - PAD - TAKE_H;
    // The steps block starts 10 + 36 px above the button; 36 px fits the three 12 px lines used by
    // both the opted-in summary and the three-step list.
    final int stepsY = takeY - 10 - 36;
    // Where the server is right now (its band) and what you follow (the pick) are
    // different things, and both can be on screen. So the pick is bordered, and the
    // current band is labelled separately.
    final int band = Bounties.bandOf(now);
    final List<Integer> rungs = ladder(band);
    // Scale to the room, not to a fixed guess, so every rung fits between the head
    // and the steps below.
    final int rowH = Math.max(LADDER_ROW, Math.min(22, (stepsY - PAD - y) / rungs.size()));
    // Cleared before the loop so mouseClicked only ever sees rows painted in this frame.
    this.ladderRows.clear();
    for (int i = 0; i < rungs.size(); i++) {
      final int ry = y + i * rowH;
      // A dropped row is never added to ladderRows, so it cannot be clicked either.
      if (ry + LADDER_ROW > stepsY - 8) break;                     // out of room: show what fits
      final int step = rungs.get(i);
      // A row can be both today's band and the picked band; it then gets the border and the
      // "today" label.
      final boolean today = step == band, show = step == target;
      final boolean hover = inside(mouseX, mouseY, x, ry, w, LADDER_ROW);
      // Stored as {top y, height, band}; mouseClicked reads the indices in that order.
      this.ladderRows.add(new int[] {ry, LADDER_ROW, step});
      // The picked row gets the solid fill and a CASH border; a hovered row that is not picked
      // gets a half-blended fill and no border.
      if (show || hover)
        Theme.roundedBox(graphics, x, ry, w, LADDER_ROW, 4,
            show ? 0xFF2B2D31 : Theme.mix(0xFF1E1F22, 0xFF2B2D31, 0.5f));
      if (show) Theme.roundedBoxOutline(graphics, x, ry, w, LADDER_ROW, 4, CASH);
      // Label and prize share one baseline.
      Component who = step == 0 ? Component.translatable("cyrilix.bounties.rail.under")
          : Component.literal(players(step));
      // The "today" key wraps the plain label, so the row shows both the count and the marker.
      if (today) who = Component.translatable("cyrilix.bounties.rail.today", who);
      final int ly = Theme.textTop(ry, LADDER_ROW);
      graphics.text(this.font, who, x + 6, ly, show || today ? 0xFFF2F2F2 : 0xFFAAAAAA);
      // Each rung shows Bounties.fullAt for its band.
      final Component prize = Component.literal(Bounties.money(Bounties.fullAt(step)));
      // Bigger prizes, further down the ladder, read brighter.
      graphics.text(this.font, prize, x + w - 6 - this.font.width(prize), ly,
          show || today ? CASH : Theme.mix(CASH_DIM, CASH, (float) i / Math.max(1, rungs.size() - 1)));
    }

    final Bounties.Me me = Bounties.me();
    // A null Me counts as not opted in.
    final boolean in = me != null && me.optedIn;
    // "Your Bounties": the winnings you were awarded. "Ready to Claim": what a
    // cash-out can actually hand over right now.
    if (in) {
      graphics.text(this.font, Component.translatable("cyrilix.bounties.in").withStyle(ChatFormatting.BOLD), x, stepsY, CASH);
      graphics.text(this.font, Component.translatable("cyrilix.bounties.in.won"), x, stepsY + 12, 0xFFAAAAAA);
      final Component won = Component.literal(Bounties.money(me.won));
      graphics.text(this.font, won, x + w - this.font.width(won), stepsY + 12, CASH);

      graphics.text(this.font, Component.translatable("cyrilix.bounties.in.balance"), x, stepsY + 24, 0xFFAAAAAA);
      final Component ready = Component.literal(Bounties.money(me.balance));
      // Grey while empty, green once there is anything to claim.
      graphics.text(this.font, ready, x + w - this.font.width(ready), stepsY + 24, me.balance > 0 ? CASH : 0xFF6E6E6E);
    } else {
      // Not in yet: the three steps to take part.
      for (int i = 0; i < 3; i++) {
        // The three steps are spaced 12 px apart from stepsY, using keys step.1 to step.3.
        final int sy = stepsY + i * 12;
        graphics.text(this.font, Component.literal(String.valueOf(i + 1)).withStyle(ChatFormatting.BOLD), x, sy, CASH);
        graphics.text(this.font, Component.translatable("cyrilix.bounties.step." + (i + 1)), x + 12, sy, 0xFFAAAAAA);
      }
    }

    // Cash out needs a balance of at least 1000; greyed out until then, since
    // pressing it would do nothing.
    final boolean ready = in && me.balance >= 1000;
    // Hover only counts when a click would act: when you are not opted in, or opted in with at
    // least 1000 ready.
    final boolean hover = inside(mouseX, mouseY, x, takeY, w, TAKE_H) && (!in || ready);
    // Enabled/disabled is carried by the border and the word, not by changing the fill.
    final int edge = in ? (ready ? (hover ? CASH : CASH_DIM) : 0xFF424346)
        : (hover ? BLURPLE : 0xFF424346);
    Theme.roundedBox(graphics, x, takeY, w, TAKE_H, 5, hover ? 0xFF2B2D31 : 0xFF1E1F22);
    Theme.roundedBoxOutline(graphics, x, takeY, w, TAKE_H, 5, edge);
    final Component take = Component.translatable(in ? "cyrilix.bounties.cash_out" : "cyrilix.bounties.take_part").withStyle(ChatFormatting.BOLD);
    // The Discord mark to the left of the label, as one centred group, greyed with
    // the button.
    final int groupW = 11 + 5 + 6 + this.font.width(take);
    final int gx = x + (w - groupW) / 2;
    // Icon and label are greyed only in the opted-in-but-short state, matching the grey border.
    VanillaIcon.draw(graphics, VanillaIcon.Kind.DISCORD, gx + 8, takeY + 12, 16,
        in && !ready ? 0xFF777777 : 0xFFFFFFFF);
    graphics.text(this.font, take, gx + 11 + 5 + 6, Theme.textTop(takeY, TAKE_H),
        in && !ready ? 0xFF6E6E6E : 0xFFF2F2F2);
  }

  // ------------------------------------------------------------------------
  // The right page: tabs over a vertical deck.
  // ------------------------------------------------------------------------

  private List<Tip.Line> drawPage(GuiGraphicsExtractor graphics, Bounties.View view, int mouseX, int mouseY, float partialTick) {
    // mouseClicked recomputes the same x and w for its tab hit-test.
    final int x = this.pageLeft + PAD, w = this.pageWidth - PAD * 2;
    int y = this.top + PAD;
    final int band = shownBand();

    // Four tabs over the whole page, even division, with what each section is worth at
    // the band on screen.
    final int tabW = (w - TAB_GAP * 3) / 4;
    int index = 0;
    for (Tab each : Tab.values()) {
      // mouseClicked steps through the tabs with the same tabW + TAB_GAP pitch.
      final int tx = x + index * (tabW + TAB_GAP);
      final boolean active = each == this.tab;
      final boolean hover = inside(mouseX, mouseY, tx, y, tabW, TAB_H);
      Theme.roundedBox(graphics, tx, y, tabW, TAB_H, 5, active ? 0xFF2B2D31 : hover ? Theme.mix(0xFF1E1F22, 0xFF2B2D31, 0.6f) : 0xFF1E1F22);
      Theme.roundedBoxOutline(graphics, tx, y, tabW, TAB_H, 5, active ? CASH : hover ? 0xFF8C8D90 : 0xFF424346);
      // The key comes from the lower-cased constant name, e.g. "cyrilix.bounties.tab.monthly".
      final Component name = Component.translatable("cyrilix.bounties.tab." + each.name().toLowerCase(Locale.ROOT));
      final Component sum = Component.literal(Bounties.money(tabTotal(view, each, band)));
      // Name, gap, figure - as one centred group.
      final int gw = this.font.width(name) + 8 + this.font.width(sum);
      final int gx = tx + (tabW - gw) / 2, ty = Theme.textTop(y, TAB_H);
      graphics.text(this.font, name, gx, ty, active ? 0xFFF2F2F2 : 0xFFAAAAAA);
      graphics.text(this.font, sum, gx + this.font.width(name) + 8, ty,
          active ? CASH : CASH_DIM);
      index++;
    }
    y += TAB_H + 16;

    // Only the monthly tab adds the countdown line, which pushes its deck down by 21 px.
    if (this.tab == Tab.MONTHLY) {
      graphics.text(this.font,
          Component.translatable("cyrilix.bounties.monthly.when", untilMonthEnd()),
          x, y, 0xFFAAAAAA);
      y += 21;
    }

    // The winners tab has no cards, so it returns before cardH or the lift values are touched, and
    // it never has a tooltip.
    if (this.tab == Tab.WINNERS) {
      drawWinners(graphics, view, x, y, w);
      return null;
    }

    // The deck fills the page: card height is derived from the room left and the cards to fit.
    final int room = this.top + this.panelHeight - PAD - y;
    // Four cards and three gaps share the room, within CARD_MIN..CARD_MAX. Example: room 300 gives
    // (300 - 18) / 4 = 70; room 200 gives 45, which is raised to 58, and the break below then cuts
    // the cards that overflow.
    this.cardH = Math.max(CARD_MIN, Math.min(CARD_MAX, (room - CARD_GAP * 3) / 4));
    List<Tip.Line> tip = null;
    for (int i = 0; i < 4; i++) {
      final int cy = y + i * (this.cardH + CARD_GAP);
      // A card may overshoot the inner bottom edge by up to 2 px before it is skipped.
      if (cy + this.cardH > this.top + this.panelHeight - PAD + 2) break;
      final boolean hover = inside(mouseX, mouseY, x, cy, w, this.cardH);
      // The lift moves toward 1 while hovered and toward 0 otherwise, closing min(1, partialTick ×
      // 0.6) of the remaining gap each frame; with partialTick 0.5 that is 30 % per frame.
      this.lift[i] += ((hover ? 1f : 0f) - this.lift[i]) * Math.min(1f, partialTick * 0.6f);
      final List<Tip.Line> lines = drawCard(graphics, view, i, x, cy, w, this.lift[i], band);
      // Only a hovered card that has winners sets the tooltip.
      if (hover && lines != null) tip = lines;
    }
    return tip;
  }

  /** One tab's advertised total at the given band, not anything player-specific. */
  private long tabTotal(Bounties.View view, Tab which, int band) {
    return switch (which) {
      case FIRSTS -> {
        long sum = 0;
        // Only firsts that are still open add their prize at this band.
        for (Bounties.First first : view.firsts)
          if (first.open) sum += Bounties.firstAt(first.id, band, false);
        yield sum;
      }
      case SECRETS -> {
        long sum = 0;
        for (Bounties.Secret secret : view.secrets)
          sum += Math.max(0, secret.total - secret.found) * Bounties.secretAt(secret.tier, band);
        yield sum;
      }
      case MONTHLY ->
          Bounties.eloAt(band) + Bounties.seedAt(band) * 5L + Bounties.clipAt(band) * 4L;
      // The winners tab shows the view's total paid out, which does not change with the band.
      case WINNERS -> view.totalWon;
    };
  }

  /** One card's content, ready to draw; {@code winners} feed the hover tooltip. */
  private record Card(Kind kind, int nameColour, Component name, Component detail,
                      long cents, long later, Component unit, Status status,
                      Bounties.Winner[] winners) {}

  /**
   * The kind chooses the card's icon, its progress readout, and for LAST_MONTH a separate layout.
   */
  private enum Kind { LEVEL, COLLECTION, SPEED_GOD, GRAND_CHAMPION, SECRET, ELO, SEED, CLIPS, LAST_MONTH }

  /**
   * What the card says about the race. {@code bands} paints a swatch for every
   * difficulty.
   */
  private record Status(boolean open, Component text, boolean bands) {
    /**
     * A status takes a line when it has text or draws the difficulty swatches.
     */
    boolean shown() { return this.text != null || this.bands; }
  }

  /**
   * One deck card: the icon on the left, name, detail and status beside it, and the
   * money block right-aligned.
   */
  private List<Tip.Line> drawCard(GuiGraphicsExtractor graphics, Bounties.View view, int cardIndex,
                           int x, int y, int w, float lifted, int band) {
    // A null card marks an empty slot, which draws nothing and has no tooltip.
    Card card = cardFor(view, cardIndex);
    if (card == null) return null;

    // A lift of up to 2 px; when raised, a dark shadow is painted 1 px below the resting position.
    int lift = Math.round(lifted * 2f);
    if (lift > 0) Theme.roundedBox(graphics, x, y + 1, w, this.cardH, CARD_R, 0xFF111214);
    int top = y - lift;
    // Fill and outline blend from rest to hover colours by the same lift fraction.
    Theme.roundedBox(graphics, x, top, w, this.cardH, CARD_R, Theme.mix(0xFF1E1F22, 0xFF2B2D31, lifted));
    Theme.roundedBoxOutline(graphics, x, top, w, this.cardH, CARD_R,
        Theme.mix(0xFF424346, 0xFF8C8D90, lifted));

    // The last-month card is a ranked list, not a money block - it has its own layout.
    if (card.kind() == Kind.LAST_MONTH) { drawLastMonth(graphics, view, x, top, w); return null; }

    // The icon is centred 14 px in from the left edge, at the card's vertical middle.
    final int cx = x + 14 + ICON / 2, cy = top + this.cardH / 2;
    drawIcon(graphics, card, cx, cy);

    final int right = x + w - 14;
    final Component amount = Component.literal(Bounties.money(card.cents()));
    final int aw = BigText.width(this.font, amount, 3);
    final Component unit = card.unit();
    // Unit width plus a 4 px gap, or 0 when the card has no unit.
    final int uw = unit == null ? 0 : this.font.width(unit) + 4;
    final int muW = Math.max(aw + uw, 0);
    // The money block: big figure, its unit on the same baseline, and the larger number
    // it can grow into, centred as one group so the card reads evenly top to bottom.
    final int blockH = BigText.height(3) + 4 + 9;
    // Figure and unit together end at `right`, so with a unit the big figure stops uw px short and
    // the unit fills the rest.
    final int mx = right - muW;
    final int my = top + (this.cardH - blockH) / 2;
    BigText.draw(graphics, this.font, amount, mx, my,
        card.status().open() ? CASH : 0xFF6E6E6E, 3, 0);
    if (unit != null)
      graphics.text(this.font, unit, right - this.font.width(unit),
          my + BigText.height(3) - 8, 0xFF6E6E6E);
    // At the top band there is no bigger one, so the "later" line is left empty.
    final int at = biggerBand(shownBand());
    final Component later = at > 0 ? Component.translatable("cyrilix.bounties.card.later",
        Bounties.money(card.later()), players(at)) : Component.empty();
    // Below the figure, right-aligned with it.
    graphics.text(this.font, later, right - this.font.width(later), my + BigText.height(3) + 4,
        CASH_DIM);

    // The text block: name, then the detail line, then the status line.
    final int tx = x + 14 + ICON + 14;
    // Never flow under the money block or the line below it.
    final int money = right - muW;
    // Text may run to whichever starts first, the money block or the "later" line, minus 14 px,
    // but never less than 40 px. Example: right 500, muW 120, later width 140: min(380, 360) - 14
    // - tx.
    final int room = Math.max(40, Math.min(money, right - this.font.width(later)) - 14 - tx);
    final Status status = card.status();
    // The text block - name, detail, status - as one centred group against the icon,
    // so the card reads balanced however many lines it carries.
    final int lines = 1 + (card.detail() != null ? 1 : 0) + (status.shown() ? 1 : 0);
    final int textH = lines * 9 + (lines - 1) * 5;
    int yLine = top + (this.cardH - textH) / 2;
    graphics.text(this.font, card.name().copy().withStyle(ChatFormatting.BOLD),
        tx, yLine, card.nameColour());
    yLine += 9 + 5;
    if (card.detail() != null) {
      // The detail is cut to fit within room.
      graphics.text(this.font, Component.literal(this.font.plainSubstrByWidth(
          card.detail().getString(), room)), tx, yLine, 0xFFAAAAAA);
      yLine += 9 + 5;
    }
    // The status line: a swatch for every difficulty, or an open marker before the text.
    int sx = tx;
    // One 7 px swatch every 10 px per difficulty, then a 4 px gap before any text.
    if (status.bands()) {
      final Difficulty[] order = Difficulty.values();
      for (int b = 0; b < order.length; b++)
        Theme.roundedBox(graphics, sx + b * 10, yLine, 7, 7, 2, order[b].color());
      sx += order.length * 10 + 4;
    } else if (status.text() != null && status.open()) {
      Theme.fill(graphics, sx, yLine + 2, sx + 4, yLine + 6, CASH);
      sx += 8;
    }
    if (status.text() != null) {
      // The status text is cut to fit within room minus its indent, and keeps at least 10 px.
      final Component text = Component.literal(
          this.font.plainSubstrByWidth(status.text().getString(), Math.max(10, room - (sx - tx))));
      graphics.text(this.font, text, sx, yLine, 0xFF6E6E6E);
    }

    // Your own progress on this card, in a fixed column left of the money block.
    final Progress mine = progressOf(card);
    if (mine != null) {
      // Only where the title, detail and status have clear daylight - so your progress
      // sits after the text, never over it.
      final int textEnd = tx + Math.max(this.font.width(card.name().copy().withStyle(ChatFormatting.BOLD)),
          Math.max(card.detail() == null ? 0 : this.font.width(card.detail()),
          (sx - tx) + (status.text() == null ? 0 : this.font.width(status.text()))));
      final int pw = 120;
      // The column sits at a fixed distance from the right: AMOUNT_COL + PAD + 120 = 286 px left
      // of `right`.
      final int px = right - AMOUNT_COL - PAD - pw;
      // Drawn only with 12 px of clear space after the text; otherwise the progress is left out
      // entirely.
      if (px >= textEnd + 12) {
        // The block is a label line, a gap and a 5 px bar, centred on the card.
        final int py = top + (this.cardH - (9 + 5 + 5)) / 2;
        final Component you = Component.translatable("cyrilix.bounties.you");
        graphics.text(this.font, you, px, py, 0xFF6E6E6E);
        graphics.text(this.font, mine.value(), px + pw - this.font.width(mine.value()), py,
            mine.colour());
        // A negative fraction means no bar; the ELO progress uses -1.
        if (mine.fraction() >= 0) Theme.progressBar(graphics, px, py + 14, pw, 5, mine.fraction(), CASH);
      }
    }
    // The tooltip comes from the card's winners whether or not any progress was drawn.
    return winnersTip(card.winners());
  }

  /** Your own standing on one card, as the value shown and a bar where one exists. */
  private record Progress(Component value, int colour, float fraction) {}

  /**
   * How far you have come on this card: a value, and - where the bounty is a count
   * you can see fill up - a bar fraction (negative for none).
   */
  private Progress progressOf(Card card) {
    // Kinds that need the profile yield null when it is unknown, and then show no progress.
    final MojangAuth.Profile me = MojangAuth.knownProfile();
    final Bounties.Me mine = Bounties.me();
    return switch (card.kind()) {
      case LEVEL -> {
        if (me == null) yield null;
        // The level is raised to at least 1 and shown capped at 100. Example: level 37 gives
        // "37/100" and a bar at 0.37.
        final int level = Math.max(1, me.level);
        yield new Progress(Component.literal(Math.min(level, 100) + "/100"), 0xFFF2F2F2,
            Math.min(1f, level / 100f));
      }
      case COLLECTION -> {
        final int have = CollectionBook.found(), total = ItemTiers.collection().size();
        // An empty collection shows no progress, which also avoids dividing by zero.
        if (total <= 0) yield null;
        yield new Progress(Component.literal(String.format(Locale.ROOT,
            "%,d/%,d", have, total)), 0xFFF2F2F2,
            Math.min(1f, have / (float) total));
      }
      case SPEED_GOD -> {
        if (me == null) yield null;
        // Counts badges with place 1 and rank "grand_champion"; text and bar cap at 3, so four
        // such badges still read "3/3".
        int kings = 0;
        if (me.badges != null)
          for (MojangAuth.Badge badge : me.badges)
            if (badge != null && badge.place == 1 && "grand_champion".equals(badge.rank)) kings++;
        yield new Progress(Component.literal(Math.min(kings, 3) + "/3"), 0xFFF2F2F2,
            Math.min(1f, kings / 3f));
      }
      case GRAND_CHAMPION -> {
        if (me == null || me.rank == null) yield null;
        final Integer top = Ranks.thresholdOf("grand_champion");
        // Falls back to 5000 when no threshold is known or it is not positive.
        final int line = top == null || top <= 0 ? 5000 : top;
        final int rating = me.rating == null ? 0 : me.rating;
        yield new Progress(Component.literal(Ranks.nameOf(me.rank)), Ranks.colorOf(me.rank),
            me.placed ? Math.min(1f, rating / (float) line) : 0f);
      }
      case SECRET -> {
        if (mine == null || mine.secrets == null) yield null;
        // The card does not carry its tier, so the tier is recovered from the name colour.
        final Bounties.Secret tier = secretOfCard(card);
        if (tier == null) yield null;
        final int found = mine.secrets.getOrDefault(tier.tier, 0);
        final Component value = Component.translatable("cyrilix.bounties.you.found", found,
            tier.total);
        yield new Progress(value, 0xFFF2F2F2,
            Math.min(1f, found / (float) Math.max(1, tier.total)));
      }
      case ELO -> {
        if (me == null || me.position == null) yield null;
        // Shown as "#" with grouping, e.g. "#1,234", and with no bar.
        yield new Progress(Component.literal("#" + String.format(Locale.ROOT, "%,d", me.position)),
            0xFFF2F2F2, -1f);
      }
      // Seed, clip and last-month cards show no personal progress.
      default -> null;
    };
  }

  /** The tier a secret card stands for, found by its colour. */
  private Bounties.Secret secretOfCard(Card card) {
    // Reads Bounties.view() afresh instead of the frame's view, and returns the first tier whose
    // difficulty colour equals the card's name colour.
    for (Bounties.Secret tier : Bounties.view().secrets) {
      Difficulty d = Difficulty.byId(tier.tier);
      if (d != null && d.color() == card.nameColour()) return tier;
    }
    return null;
  }

  /** The winners tab: recent payouts, one row each. */
  private void drawWinners(GuiGraphicsExtractor graphics, Bounties.View view, int x, int y, int w) {
    // A null list is treated as no winners.
    final Bounties.Recent[] rows = view.recent == null ? new Bounties.Recent[0] : view.recent;
    final int bottom = this.top + this.panelHeight - PAD;
    if (rows.length == 0) {
      final Component none = Component.translatable("cyrilix.bounties.no_winners");
      // The empty message is centred in the space left below the tabs.
      graphics.centeredText(this.font, none, x + w / 2, y + (bottom - y) / 2 - 4, 0xFF6E6E6E);
      return;
    }
    // Locale.ROOT keeps the date format from following the player's locale.
    final DateTimeFormatter day = DateTimeFormatter.ofPattern("MMM d", Locale.ROOT);
    for (int i = 0; i < rows.length; i++) {
      // Rows are spaced WIN_ROW + 4 apart; a row that would cross the bottom stops the list.
      final int ry = y + i * (WIN_ROW + 4);
      if (ry + WIN_ROW > bottom) break;
      final Bounties.Recent row = rows[i];
      Theme.roundedBox(graphics, x, ry, w, WIN_ROW, 5, 0xFF1E1F22);
      Theme.roundedBoxOutline(graphics, x, ry, w, WIN_ROW, 5, 0xFF424346);
      final int ty = Theme.textTop(ry, WIN_ROW);
      final Component what = winnerLabel(row);
      graphics.text(this.font, what.copy().withStyle(ChatFormatting.BOLD), x + 12, ty, winnerColour(row));
      final Component who = row.name == null
          ? Component.translatable("cyrilix.bounties.anonymous") : Component.literal(row.name);
      // Fixed columns: label at 12 px, name at 182 px, date at 342 px, and the amount
      // right-aligned.
      graphics.text(this.font, who, x + 12 + 170, ty,
          row.name == null ? 0xFF6E6E6E : 0xFFF2F2F2);
      // row.at is epoch milliseconds, shown as a UTC day.
      final String when = Instant.ofEpochMilli(row.at).atZone(ZoneOffset.UTC).format(day);
      graphics.text(this.font, Component.literal(when), x + 12 + 330, ty, 0xFF6E6E6E);
      final Component amount = Component.literal(Bounties.money(row.cents));
      BigText.draw(graphics, this.font, amount,
          x + w - 12 - BigText.width(this.font, amount, 2),
          ry + (WIN_ROW - BigText.height(2)) / 2 + 1, CASH, 2, 0);
    }
  }

  /** The label for a paid bounty id, with the place appended past first. */
  private static Component winnerLabel(Bounties.Recent row) {
    // Ids take the form kind:detail; a null id becomes "", which splits to [""] and reaches the
    // default label.
    final String[] parts = (row.bounty == null ? "" : row.bounty).split(":");
    Component name = switch (parts[0]) {
      // A secret with no tier part uses the "easy" key.
      case "secret" -> Component.translatable("cyrilix.bounties.winners.secret."
          + (parts.length > 1 ? parts[1] : "easy"));
      case "elo" -> Component.translatable("cyrilix.bounties.monthly.elo");
      case "seed" -> {
        // An unknown or missing difficulty gives an empty name argument.
        Difficulty d = parts.length > 1 ? Difficulty.byId(parts[1]) : null;
        yield Component.translatable("cyrilix.bounties.winners.seed",
            d == null ? "" : d.displayName());
      }
      // A clip with no platform part uses the "youtube" key.
      case "clip" -> Component.translatable("cyrilix.bounties.winners.clip."
          + (parts.length > 1 ? parts[1] : "youtube"));
      // These ids reuse the firsts tab's card names.
      case "all_items", "speed_god", "grand_champion", "level_100" ->
              Component.translatable("cyrilix.bounties.first." + parts[0]);
      // Any other id reads as an exploit bounty.
      default -> Component.translatable("cyrilix.bounties.winners.exploit");
    };
    // Place 1 or lower shows the bare label; higher places are wrapped with the place number.
    return row.place > 1 ? Component.translatable("cyrilix.bounties.winners.place", name, row.place) : name;
  }

  /** The row reads in the colour of the thing it paid for, where there is one. */
  private static int winnerColour(Bounties.Recent row) {
    final String[] parts = (row.bounty == null ? "" : row.bounty).split(":");
    // Only secret and seed ids with a known difficulty get a colour; everything else is
    // near-white.
    if ((parts[0].equals("secret") || parts[0].equals("seed")) && parts.length > 1) {
      Difficulty d = Difficulty.byId(parts[1]);
      if (d != null) return d.color();
    }
    return 0xFFF2F2F2;
  }

  /** The card's icon, centred on (cx, cy). */
  private void drawIcon(GuiGraphicsExtractor graphics, Card card, int cx, int cy) {
    switch (card.kind()) {
      // Item icons are drawn at 32 px; the rank emblems below at 38 px.
      case LEVEL -> VanillaIcon.draw(graphics, VanillaIcon.Kind.BOTTLE, cx, cy, 32);
      case COLLECTION -> VanillaIcon.draw(graphics, VanillaIcon.Kind.KNOWLEDGE, cx, cy, 32);
      case SPEED_GOD -> RankEmblem.drawSpeedGod(graphics, cx, cy, 38);
      case GRAND_CHAMPION -> RankEmblem.drawAt(graphics, cx, cy, "grand_champion", true, 38);
      case SECRET -> {
        // Secret cards show a dark square with "?" in the tier's colour.
        Theme.roundedBox(graphics, cx - 16, cy - 16, 32, 32, 4, 0xFF111214);
        BigText.centered(graphics, this.font, Component.literal("?"), cx,
            cy - BigText.height(2) / 2 + 1, card.nameColour(), 2, 0);
      }
      case ELO -> VanillaIcon.draw(graphics, VanillaIcon.Kind.STAR, cx, cy, 32);
      case SEED -> VanillaIcon.draw(graphics, VanillaIcon.Kind.SEEDS, cx, cy, 32);
      case CLIPS -> VanillaIcon.draw(graphics, VanillaIcon.Kind.SPYGLASS, cx, cy, 32);
      default -> {}
    }
  }

  private Card cardFor(Bounties.View view, int index) {
    final int now = shownBand();
    // At the top band biggerBand is -1, clamped here to 0; that later figure is never shown,
    // because drawCard leaves the line empty at the top.
    final int big = Math.max(0, biggerBand(now));
    return switch (this.tab) {
      case FIRSTS -> {
        // An index past the array gives a null card, which is an empty slot.
        final Bounties.First first = index < view.firsts.length ? view.firsts[index] : null;
        if (first == null) yield null;
        // Any id not listed is shown as the grand-champion card.
        final Kind kind = switch (first.id) {
          case "level_100" -> Kind.LEVEL;
          case "all_items" -> Kind.COLLECTION;
          case "speed_god" -> Kind.SPEED_GOD;
          default -> Kind.GRAND_CHAMPION;
        };
        // Say how full the podium is: ten places with runners-up, otherwise one.
        final boolean runners = first.runnerUp > 0;
        final int places = runners ? 10 : 1;
        // Finishers, capped at the number of places; a closed race counts at least 1. Examples:
        // runners-up and 14 finishers give 10/10; no runners-up, closed, 0 finishers give 1/1;
        // open with 0 give 0/1.
        final int claimed = Math.min(places, Math.max(first.finishers, first.open ? 0 : 1));
        final Component text = runners
            ? Component.translatable("cyrilix.bounties.card.claimed_runners", claimed, places,
                Bounties.money(Bounties.firstAt(first.id, now, true)))
            : Component.translatable("cyrilix.bounties.card.claimed", claimed, places);
        yield new Card(kind, 0xFFF2F2F2, Component.translatable("cyrilix.bounties.first." + first.id), null,
            Bounties.firstAt(first.id, now, false), Bounties.firstAt(first.id, big, false), null,
            new Status(first.open, text, false), first.winners);
      }
      case SECRETS -> {
        final Bounties.Secret secret = index < view.secrets.length ? view.secrets[index] : null;
        if (secret == null) yield null;
        final Difficulty d = Difficulty.byId(secret.tier);
        // Open while some secrets in the tier are still unfound.
        final boolean open = secret.found < secret.total;
        // The name is drawn in the tier's difficulty colour.
        yield new Card(Kind.SECRET, d == null ? 0xFFF2F2F2 : d.color(),
            Component.translatable("cyrilix.bounties.tier." + secret.tier), null,
            Bounties.secretAt(secret.tier, now), Bounties.secretAt(secret.tier, big),
            Component.translatable("cyrilix.bounties.each"),
            new Status(open, Component.translatable("cyrilix.bounties.found", secret.found, secret.total), false),
            secret.winners);
      }
      // Only the monthly tab gets here, because drawPage returns for the winners tab before any
      // card is built.
      default -> {
        final Bounties.Monthly month = view.monthly;
        // Without monthly data all four slots are empty, including the last-month card.
        if (month == null) yield null;
        yield switch (index) {
          // Slot 0 is ELO, 1 seeds (with difficulty swatches), 2 clips, and 3 last month.
          case 0 -> new Card(Kind.ELO, 0xFFF2F2F2, Component.translatable("cyrilix.bounties.monthly.elo"),
              Component.translatable("cyrilix.bounties.monthly.elo.detail"),
              Bounties.eloAt(now), Bounties.eloAt(big), null, new Status(true, null, false), null);
          case 1 -> new Card(Kind.SEED, 0xFFF2F2F2, Component.translatable("cyrilix.bounties.monthly.seed"),
              Component.translatable("cyrilix.bounties.monthly.seed.detail"),
              Bounties.seedAt(now), Bounties.seedAt(big),
              Component.translatable("cyrilix.bounties.each"), new Status(true, null, true), null);
          case 2 -> new Card(Kind.CLIPS, 0xFFF2F2F2, Component.translatable("cyrilix.bounties.monthly.clips"),
              Component.translatable("cyrilix.bounties.monthly.clips.detail"),
              Bounties.clipAt(now), Bounties.clipAt(big),
              Component.translatable("cyrilix.bounties.each"), new Status(true, null, false), null);
          // A placeholder whose only job is its kind; drawCard switches to drawLastMonth before
          // reading its money fields.
          default -> new Card(Kind.LAST_MONTH, 0xFFF2F2F2, Component.empty(), Component.empty(), 0, 0, null, new Status(false, null, false), null);
        };
      }
    };
  }

  /** Last month's monthly winners, on the card's own surface, not behind a panel. */
  private void drawLastMonth(GuiGraphicsExtractor graphics, Bounties.View view, int x, int top, int w) {
    final Bounties.Monthly month = view.monthly;
    final int lx = x + 14;
    // With no winners, the title and the empty message are centred as a two-line block.
    final boolean none = month == null || month.winners == null || month.winners.length == 0;
    final int ty = top + (this.cardH - (9 + 5 + 9)) / 2;
    graphics.text(this.font, Component.translatable("cyrilix.bounties.last_month").withStyle(ChatFormatting.BOLD),
        lx, none ? ty : top + 8, 0xFFF2F2F2);
    if (none) {
      graphics.text(this.font, Component.translatable("cyrilix.bounties.no_winners"),
          lx, ty + 14, 0xFF6E6E6E);
      return;
    }
    int ly = top + 22;
    // Two columns: winners are few and their lines are short, so one column left as
    // much card unused as it filled.
    final int colW = (w - 28 - 14) / 2;
    // At most six winners in two columns of three rows, 12 px apart: i = 3 lands in the right
    // column, second row.
    for (int i = 0; i < month.winners.length && i < 6; i++) {
      final Bounties.MonthlyWinner winner = month.winners[i];
      final int wx = lx + (i % 2) * (colW + 14), wy = ly + (i / 2) * 12;
      // Wraps the winner as a Recent with place 1 so winnerLabel and winnerColour can parse its
      // id, and no place suffix is ever added.
      final Bounties.Recent row = new Bounties.Recent();
      row.bounty = winner.bounty;
      row.place = 1;
      graphics.text(this.font, winnerLabel(row), wx, wy, winnerColour(row));
      // Winners without a name read as anonymous.
      final String who = winner.name == null ? Component.translatable("cyrilix.bounties.anonymous").getString() : winner.name;
      // The name starts 120 px into the column; a missing name is greyed.
      graphics.text(this.font, Component.literal(who), wx + 120, wy,
          winner.name == null ? 0xFF6E6E6E : 0xFFAAAAAA);
      final Component paid = Component.literal(Bounties.money(winner.cents));
      // The amount is right-aligned 14 px before the column's end.
      graphics.text(this.font, paid, wx + colW - 14 - this.font.width(paid), wy, CASH);
    }
  }

  /** The hover tooltip: up to ten places, who, and what they were paid. */
  private List<Tip.Line> winnersTip(Bounties.Winner[] winners) {
    // Null means no tooltip, for cards without winners.
    if (winners == null || winners.length == 0) return null;
    final List<Tip.Line> lines = Tip.lines();
    // At most the first ten entries; the first line is coloured CASH.
    for (int i = 0; i < Math.min(10, winners.length); i++) {
      final Bounties.Winner row = winners[i];
      lines.add(new Tip.Line(Component.translatable("cyrilix.bounties.tip.place",
          row.place, nameOf(row), Bounties.money(row.cents)), i == 0 ? CASH : 0xFFF2F2F2));
    }
    return lines;
  }

  private static Component nameOf(Bounties.Winner row) {
    return row.name == null ? Component.translatable("cyrilix.bounties.anonymous") : Component.literal(row.name);
  }

  /** "12d 4h" / "4h 12m" until the month ends, in UTC. */
  private static String untilMonthEnd() {
    ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
    // The end is midnight UTC on the first day of next month.
    ZonedDateTime end = now.withDayOfMonth(1).toLocalDate().plusMonths(1).atStartOfDay(ZoneOffset.UTC);
    // Clamped at 0. Example: 1,545 minutes gives "1d 1h"; 105 minutes gives "1h 45m".
    long minutes = Math.max(0, Duration.between(now, end).toMinutes());
    long days = minutes / 1440, hours = (minutes / 60) % 24;
    return days > 0 ? days + "d " + hours + "h" : hours + "h " + (minutes % 60) + "m";
  }

  /**
   * Divides raw mouse coordinates by the UI scale and truncates, so clicks are tested in the same
   * space drawScaled lays things out in.
   */
  private int scaled(double px) { return (int) (px / uiScale()); }

  private static boolean inside(int mx, int my, int x, int y, int w, int h) {
    // Rectangles are half-open: the left and top edges count, the right and bottom edges do not.
    return mx >= x && mx < x + w && my >= y && my < y + h;
  }

  /** The floating back arrow, just past the right panel's corner. */
  private int backX() { return this.left + this.panelWidth + BACK_GAP; }

  private boolean onBack(int mouseX, int mouseY) {
    // The back arrow's hit area is 23×23 px at backX, level with the panel top.
    return inside(mouseX, mouseY, backX(), this.top, 23, 23);
  }

  private boolean onTakePart(int mouseX, int mouseY) {
    // The same rectangle drawRail uses for the button.
    final int x = this.left + PAD;
    final int takeY = this.top + this.panelHeight - PAD - TAKE_H;
    return inside(mouseX, mouseY, x, takeY, RAIL_W - PAD * 2, TAKE_H);
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
    // Converted first, so every hit-test below compares scaled coordinates.
    final int mx = scaled(event.x()), my = scaled(event.y());
    // The back arrow is checked first and closes the screen.
    if (onBack(mx, my)) { Cues.confirm(); onClose(); return true; }
    if (onTakePart(mx, my)) {
      // Opted in but below the cash-out minimum: the greyed button does nothing.
      final Bounties.Me me = Bounties.me();
      // The greyed state is consumed with a "nothing happened" cue and no other action.
      if (me != null && me.optedIn && me.balance < 1000) { Cues.nothingHappened(); return true; }
      // Otherwise open the community Discord to take part or cash out.
      Cues.confirm();
      // Every other case, whether taking part or cashing out, opens the same external invite.
      Blaze3D.openUri(URI.create("https://discord.gg/example"));
      return true;
    }
    // A ladder row sets the band the whole screen reads at.
    for (int[] row : this.ladderRows) {
      if (inside(mx, my, this.left + PAD, row[0], RAIL_W - PAD * 2, row[1])) {
        final ModConfig config = ConfigManager.get();
        // Saves only when the band changes; clicking the row already picked is consumed without a
        // cue.
        if (row[2] != shownBand()) { config.bountiesPick = row[2]; ConfigManager.save(); Cues.confirm(); }
        return true;
      }
    }
    final int x = this.pageLeft + PAD, w = this.pageWidth - PAD * 2;
    // The same tab geometry drawPage uses.
    final int tabW = (w - TAB_GAP * 3) / 4;
    int index = 0;
    for (Tab each : Tab.values()) {
      if (inside(mx, my, x + index * (tabW + TAB_GAP), this.top + PAD, tabW, TAB_H)) {
        // Changing tabs zeroes the lift values, so the new cards start flat.
        if (each != this.tab) { this.tab = each; Arrays.fill(this.lift, 0f); Cues.confirm(); }
        return true;
      }
      index++;
    }
    return super.mouseClicked(event, doubleClick);
  }

  /** Jump to one of the page's tabs from outside. */
  public void showTab(int n) {
    // Out-of-range n is clamped: -3 gives FIRSTS and 9 gives WINNERS. Unlike a click, it leaves
    // the lift values as they are.
    this.tab = Tab.values()[Math.max(0, Math.min(Tab.values().length - 1, n))];
  }

  @Override
  public void onClose() {
    // Returns to the screen given at construction.
    this.minecraft.gui.setScreen(this.parent);
  }
}
