/*
 * Draws a speedrun player's profile card, either the signed-in player's own or another player's,
 * and handles its clicks. init sizes a 16:9 card to the screen, and every panel is then placed as
 * a fraction of that card through fx, fy, fw and fh. Each frame, drawScaled first hit-tests the
 * mouse into a Region, then draws the panels. Later steps read that hover state for highlights and
 * tooltips. mouseClicked runs the same regionAt hit-test on scaled mouse coordinates, so drawing
 * and clicking always agree on where each button sits. Social actions, reports, spectating and the
 * sub-screens all start from the clicked Region.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.Spectating;
import com.cyrilix.speedrun.client.ui.Backdrop;
import com.cyrilix.speedrun.client.ui.Clip;
import com.cyrilix.speedrun.client.ui.Cosmetics;
import com.cyrilix.speedrun.client.ui.Levels;
import com.cyrilix.speedrun.client.ui.NameLabel;
import com.cyrilix.speedrun.client.ui.Placements;
import com.cyrilix.speedrun.client.ui.PlayerHead;
import com.cyrilix.speedrun.client.ui.Plural;
import com.cyrilix.speedrun.client.ui.RankEmblem;
import com.cyrilix.speedrun.client.ui.RankTitle;
import com.cyrilix.speedrun.client.ui.Ranks;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.client.ui.Tip;
import com.cyrilix.speedrun.client.ui.UiButtons;
import com.cyrilix.speedrun.client.ui.VanillaIcon;
import com.cyrilix.speedrun.p2p.Hub;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.Profiles;
import com.cyrilix.speedrun.p2p.Social;
import com.cyrilix.speedrun.p2p.Wardrobe;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class ProfileScreen extends CyrilixScreen {

  /**
   * The card never grows past these pixel bounds and keeps a 16:9 ratio inside them. The margins
   * are the least free space kept at the screen edges.
   */
  private static final int MAX_W = 680, MAX_H = 383;
  private static final float ASPECT = 16f / 9f;
  private static final int MARGIN_X = 8, MARGIN_Y = 6;

  /**
   * The float constants below are fractions of the card. X and width fractions are multiplied by
   * cardW, and Y and height fractions by cardH.
   */
  private static final float HEADER_W = 0.427f, HEADER_H = 0.128f, HEADER_GAP = 0.014f;

  private static final float LEFT_X = 0.030f, LEFT_RIGHT = 0.518f, GUTTER_X = 0.532f;

  private static final float ROW_Y = 0.038f, ROW_H = 0.075f;

  private static final float LEVEL_W = 0.290f;

  private static final float EMBLEM_Y = 0.138f, EMBLEM_W = 0.185f, EMBLEM_H = 0.351f;

  private static final float BADGES_X = 0.237f, BADGES_W = 0.28100002f, BADGES_H = 0.479f;

  private static final float TITLE_Y = 0.510f, TITLE_H = 0.106f;

  private static final float STATS_Y = 0.653f, STATS_W = 0.488f;

  private static final float ABOUT_X = 0.546f, ABOUT_W = 0.424f;
  private static final float ABOUT_TAB_W = 0.191f;
  private static final float ABOUT_Y = 0.138f;

  private static final float DOOR_ONE_X = 0.546f, DOOR_W = 0.068f;
  private static final float ABOUT_GAP = 0.023f;

  private static final float FLOOR = 0.968f;

  private static final float NAME_OF_PLATE = 0.45f;
  private static final float NAME_MIN = 0.50f;

  private static final int CARD_R = 8, PLATE_R = 5, CELL_R = 4;
  private static final int BUTTON_GAP = 5;
  private static final int BACK_GAP = 5;
  private static final int BADGE_COLUMNS = 4;

  /**
   * The screen that onClose returns to.
   */
  private final Screen parent;
  /**
   * Null means the signed-in player's own profile, and mine() tests for that. Otherwise it holds
   * the normalised id of the player being viewed.
   */
  private final String uuid;

  /**
   * These are set in init and read by every layout helper, so no drawing or hit-testing is valid
   * before init has run.
   */
  private int cardX, cardY, cardW, cardH;

  /**
   * Hover state for the current frame. drawScaled recomputes over and clears overBadge, drawBadges
   * sets overBadge, and drawTip reads both.
   */
  private Region over;
  private Placements.Badge overBadge;

  public ProfileScreen(Screen parent) {
    this(parent, null);
  }

  public ProfileScreen(Screen parent, String uuid) {
    super(Component.translatable("cyrilix.screen.profile"));
    this.parent = parent;
    // Asking for the player's own id is treated like asking with no id. For example, if asked
    // equals own, uuid stays null, so the screen shows the editable own view with no social
    // buttons.
    var asked = Profiles.normalise(uuid);
    var me = MojangAuth.identity();
    var own = me == null ? null : Profiles.normalise(me.uuid);
    this.uuid = asked == null || !asked.equals(own) ? asked : null;
  }

  @Override
  protected void init() {
    super.init();
    // Refreshes the caller's own profile, the wardrobe and the social data each time the screen is
    // laid out, including on resize.
    Profiles.refreshMine();
    Wardrobe.refresh();
    Social.refresh();

    // the height also has to leave room for the header plate above the card
    int room = Math.max(200, this.width - 2 * MARGIN_X - BACK_GAP - 23),
        roomH = Math.max(120, Math.round((this.height - 2 * MARGIN_Y) / 1.1420001f));
    // Width and height are each capped in turn, and then the width is cut back once more so the
    // ratio holds after the height cap. For example, on a 640x360 scaled screen: room=596,
    // roomH=round(348/1.1420001)=305, cardW=542, cardH=305, and the final width stays 542.
    this.cardW = Math.min(MAX_W, Math.min(room, Math.round(roomH * ASPECT)));
    this.cardH = Math.min(MAX_H, Math.min(roomH, Math.round(cardW / ASPECT)));
    this.cardW = Math.min(cardW, Math.round(cardH * ASPECT));
    // The back button, 23 wide after a BACK_GAP, is counted into the centring so the card and the
    // button are centred together. On 640 wide this gives cardX=(640-542-28)/2=35.
    this.cardX = Math.max(MARGIN_X, (this.width - cardW - BACK_GAP - 23) / 2);
    // This must come after cardH is set, because fh reads it. With cardH=305 this gives 39+4=43.
    // The card is pushed down so the header plate fits above it, giving
    // cardY=max(45,(360-305+43)/2)=49.
    int above = fh(HEADER_H) + fh(HEADER_GAP);
    this.cardY = Math.max(above + 2, (this.height - cardH + above) / 2);
  }

  private int fx(float f) {
    return cardX + Math.round(cardW * f);
  }

  private int fy(float f) {
    return cardY + Math.round(cardH * f);
  }

  /**
   * Sizes are floored at 1 pixel so a tiny card never yields zero or negative boxes.
   */
  private int fw(float f) {
    return Math.max(1, Math.round(cardW * f));
  }

  private int fh(float f) {
    return Math.max(1, Math.round(cardH * f));
  }

  private int doorSide() {
    return fw(DOOR_W);
  }

  private int doorsTop() {
    return fy(FLOOR) - doorSide();
  }

  /**
   * The About box fills the space from ABOUT_Y down to the door row, less a gap. It is never
   * shorter than two text lines, even if it then overlaps the doors on a small card.
   */
  private int aboutHeight() {
    return Math.max(font.lineHeight * 2, doorsTop() - fh(ABOUT_GAP) - fy(ABOUT_Y));
  }

  private int rowMiddle() {
    return fy(ROW_Y) + fh(ROW_H) / 2;
  }

  /**
   * Buttons are 23 pixels square, as regionAt assumes, and are centred on the level row.
   */
  private int buttonTop() {
    return rowMiddle() - 23 / 2;
  }

  private int badgesRight() {
    return fx(BADGES_X) + fw(BADGES_W);
  }

  private int aboutRight() {
    return fx(ABOUT_X) + fw(ABOUT_W);
  }

  /**
   * The follow and add buttons sit right-aligned at the badges panel's right edge. The block,
   * report and watch buttons sit right-aligned at the About box's right edge, going leftwards with
   * BUTTON_GAP between them.
   */
  private int addLeft() {
    return badgesRight() - 23;
  }

  private int followLeft() {
    return addLeft() - 23 - BUTTON_GAP;
  }

  private int blockLeft() {
    return aboutRight() - 23;
  }

  private int reportLeft() {
    return blockLeft() - 23 - BUTTON_GAP;
  }

  private int watchLeft() {
    return reportLeft() - 23 - BUTTON_GAP;
  }

  /**
   * Staff see the watch button if either the hub or the profile allows it. Friends rely only on
   * the hub's answer, and everyone else relies only on the profile's flag. The button is also
   * hidden when it would crowd into the About tab on its left.
   */
  private boolean watchable(MojangAuth.Profile p) {
    if (p == null || mine()) return false;

    var watch = Hub.isWatchable(uuid);

    if (!(Hub.isStaff() ? watch || p.watchable : standing(p).friend() ? watch : p.watchable))
      return false;

    return watchLeft() >= fx(ABOUT_X) + fw(ABOUT_TAB_W) + BUTTON_GAP;
  }

  /**
   * Spectating may only start from the menus, meaning no world is loaded, and not while another
   * spectate session is running.
   */
  private boolean canWatch() {
    return minecraft != null && minecraft.level == null && !Spectating.isActive();
  }

  private int backLeft() {
    return cardX + cardW + BACK_GAP;
  }

  private int backTop() {
    return cardY;
  }

  private boolean mine() {
    return uuid == null;
  }

  private MojangAuth.Profile profile() {
    return mine() ? Profiles.mine() : Profiles.of(uuid);
  }

  @Override
  protected void drawScaled(GuiGraphicsExtractor g, int mx, int my, float pt) {
    var p = profile();

    Theme.fill(g, 0, 0, width, height, -938997752);

    // A null profile, still loading or refused, falls back to the backdrop for an empty media id.
    // Only the back button, a status line and the widgets are drawn in that case.
    Backdrop.draw(g, Cosmetics.mediaOf(p == null ? "" : p.background), cardX, cardY, cardW, cardH, CARD_R);
    Theme.roundedBoxOutline(g, cardX, cardY, cardW, cardH, CARD_R, -8947846);

    over = regionAt(mx, my, p);
    overBadge = null;

    drawButtons(g, p);

    if (p == null) {
      drawEmpty(g);
      drawWidgets(g, mx, my, pt);
      drawTip(g, null, mx, my);
      return;
    }

    drawHeader(g, p);
    drawGutter(g);
    drawLevel(g, p);
    drawEmblem(g, p);
    drawStanding(g, p);
    drawBadges(g, p, mx, my);
    drawStats(g, p);
    drawAbout(g, p);
    drawDoors(g, p);
    drawJoined(g, p);
    drawWidgets(g, mx, my, pt);
    drawTip(g, p, mx, my);
  }

  private void drawGutter(GuiGraphicsExtractor g) {
    int x = fx(GUTTER_X), y0 = fy(0.032000005f), y1 = fy(FLOOR);
    // The divider is skipped when the card is too short for it to read as a line.
    if (y1 - y0 < 8) return;
    Theme.fill(g, x, y0, x + 1, y1, Theme.withAlpha(-1, 51));
  }

  private void drawEmpty(GuiGraphicsExtractor g) {
    // The status text checks its cases in order: signed out (no token) first, then refused for
    // another player's profile, otherwise still waiting. Only the refused case adds the block sign
    // and moves the text below it.
    boolean refused = !mine() && Profiles.refused(uuid);
    String waiting = "cyrilix.profile.waiting";

    if (MojangAuth.token() == null) waiting = "cyrilix.profile.signed_out";
    else if (refused) waiting = "cyrilix.profile.unavailable";

    int cx = cardX + cardW / 2, cy = cardY + cardH / 2;

    if (refused)
      UiButtons.drawAt(g, UiButtons.Kind.BLOCK, cx, cy - 14,
          UiButtons.toneOf(UiButtons.Kind.BLOCK, false, true));

    var line = Component.translatable(waiting);
    g.text(font, line, cx - font.width(line) / 2, refused ? cy + 6 : cy - font.lineHeight / 2, -5592406, true);
  }

  private void plate(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean hot) {
    Theme.roundedBox(g, x, y, w, h, PLATE_R, hot ? -13947599 : -14803166);
    Theme.roundedBoxOutline(g, x, y, w, h, PLATE_R, hot ? -7565936 : -12434618);
  }

  /**
   * When the text is too wide, it is first scaled down, but never below 0.66. Then it is cut to
   * what fits. For example, with room=100 and w=200, s=0.66, so the text is cut to
   * round(100/0.66)=152 unscaled pixels, about 100 on screen. A room of 0 or less draws the text
   * unscaled.
   */
  private void fit(GuiGraphicsExtractor g, Component text, int x, int y, int room, int color, boolean shadow) {
    int w = font.width(text);
    if (w > room && room > 0) {
      float s = Math.max(.66f, (float) room / w);
      var pose = g.pose();
      pose.pushMatrix();
      pose.translate(x, y);
      pose.scale(s, s);
      g.text(font, Component.literal(font.plainSubstrByWidth(text.getString(), Math.round(room / s))),
          0, 0, color, shadow);
      pose.popMatrix();
      return;
    }
    g.text(font, text, x, y, color, shadow);
  }

  private void fitCentred(GuiGraphicsExtractor g, Component text, int cx, int y, int room, int color,
      boolean shadow) {
    // The width used for centring is clamped to the room, so overlong text starts at the left of
    // the room and fit then shrinks it.
    int w = Math.min(room, font.width(text));
    fit(g, text, cx - w / 2, y, room, color, shadow);
  }

  /**
   * Draws a bold title with a divider under it and returns the y where the panel's content should
   * begin.
   */
  private int heading(GuiGraphicsExtractor g, Component title, int x, int y, int room) {
    fit(g, title.copy().withStyle(ChatFormatting.BOLD), x, y, room, -855310, true);
    int rule = y + font.lineHeight + 4;
    Theme.divider(g, x, rule, room);
    return rule + 5;
  }

  private int headerHeight() {
    return fh(HEADER_H);
  }

  private int headerTop() {
    return cardY - fh(HEADER_GAP) - headerHeight();
  }

  /**
   * The player head is rounded down to a multiple of 8 pixels, with a minimum of 8. For example, a
   * 39-pixel header leaves 29 pixels, which gives 24.
   */
  private int headSize() {
    int room = headerHeight() - 10;
    return Math.max(8, room / 8 * 8);
  }

  /**
   * The scale aims for the name to fill 45% of the plate height, shrinks to fit the room, but
   * never goes below 0.5. For example, h=39 and lineHeight=9 give want=1.95. With room=120 and
   * w=150, fit=0.8, so the result is 0.8. Text still too wide at 0.5 is cut off by the clip in
   * drawHeader.
   */
  private float nameScale(int h, int room, int w) {
    float want = h * NAME_OF_PLATE / (float) font.lineHeight;
    float fit = w <= 0 ? want : (float) room / w;
    return Math.max(NAME_MIN, Math.min(want, fit));
  }

  private void drawHeader(GuiGraphicsExtractor g, MojangAuth.Profile p) {
    int x = cardX, y = headerTop(), h = headerHeight(), w = fw(HEADER_W);
    plate(g, x, y, w, h, false);

    int size = headSize(),
        framed = PlayerHead.framedSize(size),
        rank = Ranks.colorOf(Ranks.displayRank(p));
    PlayerHead.drawFramed(g, p.name, p.uuid,
        x + w - 8 - framed, y + (h - framed) / 2, size,
        p.placed ? rank : -9539986);

    // RankTitle.remember is passed this player's name, uuid, display rank and placed flag every
    // frame the header is drawn.
    RankTitle.remember(p.name, p.uuid, Ranks.displayRank(p), p.placed);

    var tag = NameLabel.byId(p.label);
    var nm = p.name == null ? "?" : p.name;
    var poss = Component.translatable("cyrilix.profile.possessive");

    // The full width of tag, name and possessive is measured unscaled, so nameScale can compare it
    // with the room left of the framed head.
    int pad = 12, gap = 8, room = w - pad - 10 - framed - gap,
        whole = NameLabel.tagWidthOf(font, tag, nm)
            + NameLabel.runWidthOf(font, nm)
            + font.width(poss);
    float s = nameScale(h, room, whole);
    int ty = y + Math.round((h - font.lineHeight * s) / 2f);

    // The clip is released in finally so that a failure while drawing the text cannot leave it
    // active for the rest of the frame.
    Clip.on(g,x + pad, y + 1, x + pad + room, y + h - 1);
    try {
      var pose = g.pose();
      pose.pushMatrix();
      pose.translate(x + pad, ty);
      pose.scale(s, s);
      int tx = NameLabel.drawTaggedLeft(g, font, tag, nm, 0, 0, -855310);
      g.text(font, poss, tx, 0, -5592406, true);
      pose.popMatrix();
    } finally {
      Clip.off(g);
    }
  }

  private void drawButtons(GuiGraphicsExtractor g, MojangAuth.Profile p) {
    button(g, Region.BACK, UiButtons.Kind.BACK, backLeft(), backTop(), false);
    // Your own profile shows only the back button. The follow and add buttons for others are drawn
    // in drawLevel.
    if (p == null || mine()) return;
    var s = standing(p);
    boolean blocked = s.blocked();
    button(g, Region.REPORT, UiButtons.Kind.REPORT, reportLeft(), buttonTop(), false);
    if (watchable(p))
      UiButtons.button(g, UiButtons.Kind.WATCH, watchLeft(), buttonTop(), over == Region.WATCH,
          canWatch(), false);
    // Block is drawn in its active style while the player is blocked, and blockSign picks the icon
    // for that state.
    button(g, Region.BLOCK, UiButtons.blockSign(blocked), blockLeft(), buttonTop(), blocked);
  }

  private Social.Standing standing(MojangAuth.Profile p) {
    return Social.standingWith(p);
  }

  /**
   * Every button drawn through this helper is enabled. Watch and add are drawn directly instead,
   * because they can be disabled.
   */
  private void button(GuiGraphicsExtractor g, Region r, UiButtons.Kind k, int x, int y, boolean active) {
    UiButtons.button(g, k, x, y, over == r, true, active);
  }

  private void drawLevel(GuiGraphicsExtractor g, MojangAuth.Profile p) {
    int x = fx(LEFT_X), y = fy(ROW_Y), w = fw(LEVEL_W), h = fh(ROW_H);
    plate(g, x, y, w, h, false);

    // A level of 0 or below is shown as 1.
    int level = Math.max(1, p.level),
        text = Levels.colorOf(level),
        ty = y + (h - font.lineHeight) / 2, cursor = x + 10;

    var lvl = Component.translatable("cyrilix.profile.level", level);
    g.text(font, lvl, cursor, ty, text, true);
    cursor += font.width(lvl) + 9;

    Theme.fill(g, cursor, y + 6, cursor + 1, y + h - 6, Theme.withAlpha(-1, 51));
    cursor += 10;

    // The follower count takes whatever width is left after the level text and its divider, less
    // an 8-pixel right pad.
    fit(g, Plural.of(p.followers, "cyrilix.profile.followers"), cursor, ty, x + w - 8 - cursor, -855310, true);

    if (mine()) return;
    var s = standing(p);
    button(g, Region.FOLLOW, s.following() ? UiButtons.Kind.MINUS : UiButtons.Kind.PLUS,
        followLeft(), buttonTop(), s.following());
    // The add button is drawn disabled when shut() refuses a new request. It is drawn active while
    // the players are friends or a request from this side is pending.
    UiButtons.button(g, addIcon(s), addLeft(), buttonTop(), over == Region.ADD, !shut(p, s),
        s.friend() || s.outgoing());
  }

  /**
   * Only sending a new request is blocked when the profile does not allow requests. Accepting,
   * cancelling and removing a friend stay possible.
   */
  private static boolean shut(MojangAuth.Profile p, Social.Standing s) {
    return p != null && !p.allowsRequests && "add".equals(addAction(s));
  }

  /**
   * Precedence is friend, then incoming request, then outgoing request, then none. addAction
   * follows the same order, so the icon, the tooltip and the click always match.
   */
  private static UiButtons.Kind addIcon(Social.Standing s) {
    if (s.friend()) return UiButtons.Kind.REMOVE;
    if (s.incoming()) return UiButtons.Kind.ADD;
    if (s.outgoing()) return UiButtons.Kind.REMOVE;
    return UiButtons.Kind.ADD;
  }

  private static String addAction(Social.Standing s) {
    if (s.friend()) return "unadd";
    if (s.incoming()) return "accept";
    if (s.outgoing()) return "cancel";
    return "add";
  }

  private void drawEmblem(GuiGraphicsExtractor g, MojangAuth.Profile p) {
    int x = fx(LEFT_X), y = fy(EMBLEM_Y), w = fw(EMBLEM_W), h = fh(EMBLEM_H);
    Theme.roundedBox(g, x, y, w, h, PLATE_R, -15658476);
    Theme.roundedBoxOutline(g, x, y, w, h, PLATE_R, -12434618);

    // An equipped cosmetic emblem is used only when the id is non-empty and the wardrobe returns
    // an item for it. Otherwise the rank emblem is drawn, full size if the box fits its body plus
    // 8 pixels, else in compact form.
    var worn = p.emblem == null || p.emblem.isEmpty() ? null : Wardrobe.item(p.emblem);

    if (worn != null) {
      Cosmetics.ready(worn);
      Cosmetics.draw(g, font, worn, x + 4, y + 4, w - 8, h - 8, System.currentTimeMillis(), true, false);
      return;
    }

    int cx = x + w / 2, cy = y + h / 2;
    var rank = Ranks.displayRank(p);
    int room = Math.min(w, h);
    if (room >= RankEmblem.bodySize() + 8) RankEmblem.draw(g, cx, cy, rank, p.placed);
    else RankEmblem.drawCompact(g, cx, cy, rank, p.placed);
  }

  private void drawStanding(GuiGraphicsExtractor g, MojangAuth.Profile p) {
    int x = fx(LEFT_X), w = fw(EMBLEM_W), y = fy(TITLE_Y), h = fh(TITLE_H);
    plate(g, x, y, w, h, false);

    var rank = Ranks.displayRank(p);
    // Unplaced players get a grey tone. The rank badge is a quarter of the plate width, kept
    // within the plate height less 8, with a minimum of 8.
    int color = p.placed ? Ranks.colorOf(rank) : -9539986,
        badge = Math.max(8, Math.min(h - 8, w / 4)),
        bx = x + w - 6 - badge / 2;
    RankEmblem.drawAt(g, bx, y + h / 2, rank, p.placed, badge);

    int pad = 10, gap = 8,
        room = w - pad - badge - gap;

    var name = Component.literal(p.placed
        ? Ranks.nameOf(rank).toUpperCase(Locale.ROOT)
        : Component.translatable("cyrilix.profile.unranked").getString());

    // The second line shows the leaderboard position once the player is placed and one is known.
    // Otherwise it shows placement progress from the games and matches counts.
    var sub = p.placed && p.position != null
        ? Component.translatable("cyrilix.profile.position", p.position)
        : Component.translatable("cyrilix.profile.placements",
            p.placementGames, p.placementMatches);

    int nameY = y + h / 2 - font.lineHeight - 1;
    fit(g, name.copy().withStyle(ChatFormatting.BOLD), x + pad, nameY, room, color, true);
    fit(g, sub, x + pad, nameY + font.lineHeight + 3, room, Theme.fade(color, 0.7f), true);
  }

  private void drawBadges(GuiGraphicsExtractor g, MojangAuth.Profile p, int mx, int my) {
    int x = fx(BADGES_X), y = fy(0.138f), w = fw(BADGES_W), h = fh(BADGES_H);
    plate(g, x, y, w, h, false);

    int pad = 6;
    int top = heading(g, Component.translatable("cyrilix.profile.badges"), x + pad, y + 6, w - pad * 2);

    var folded = Placements.fold(p.badges);
    if (folded.isEmpty()) {
      fitCentred(g, Component.translatable("cyrilix.profile.no_badges"),
          x + w / 2, y + h / 2 - font.lineHeight / 2, w - 10, -9539986, false);
      return;
    }

    // The grid has four columns. rows is how many whole cells fit below the heading, with a
    // minimum of 1, and badges beyond rows*4 are not drawn. For example, w=152 gives
    // cell=(152-12-12)/4=32.
    int gap = 4,
        cell = (w - pad * 2 - gap * 3) / BADGE_COLUMNS,
        room = Math.max(1, (y + h - pad - top + gap) / (cell + gap));

    for (int i = 0; i < folded.size() && i < room * BADGE_COLUMNS; i++) {
      int row = i / BADGE_COLUMNS, column = i % BADGE_COLUMNS,
          bx = x + pad + column * (cell + gap),
          by = top + row * (cell + gap);
      boolean hot = mx >= bx && mx < bx + cell && my >= by && my < by + cell;
      Placements.draw(g, font, folded.get(i), bx, by, cell, cell, hot);
      // The hovered badge is saved here so that drawTip shows that badge's tooltip instead of the
      // region tip.
      if (hot) overBadge = folded.get(i);
    }
  }

  /**
   * Draws one rounded stat cell with an icon, a divider, then either the text or, when text is
   * null, the inline callback, which draws its own content in the same text slot.
   */
  private void statCell(GuiGraphicsExtractor g, VanillaIcon.Kind icon, int x, int y, int w, int c,
      Component text, int color, Runnable inline) {
    Theme.roundedBox(g, x, y, w, c, CELL_R, -14803166);
    Theme.roundedBoxOutline(g, x, y, w, c, CELL_R, -12434618);

    int box = Math.min(16, c - 4),
        cy = y + c / 2;
    VanillaIcon.draw(g, icon, x + 6 + box / 2, cy, box);

    int divider = x + 6 + box + 5;
    Theme.fill(g, divider, y + 4, divider + 1, y + c - 4, Theme.withAlpha(-1, 42));

    int tx = divider + 6,
        ty = y + (c - font.lineHeight) / 2,
        room = x + w - 5 - tx;
    if (text != null) fit(g, text, tx, ty, room, color, true);
    else if (inline != null) inline.run();
  }

  private void drawStats(GuiGraphicsExtractor g, MojangAuth.Profile p) {
    var shown = Profiles.showsOf(p);

    int x = fx(LEFT_X), y = fy(STATS_Y), w = fw(STATS_W), h = fy(FLOOR) - y;
    plate(g, x, y, w, h, false);

    int pad = 6;
    int top = heading(g, Component.translatable("cyrilix.profile.stats"), x + pad, y + 6, w - pad * 2);

    // The stats form a two-column, three-row grid. Row height splits the space below the heading
    // three ways, but is never less than a line plus 4.
    int gap = 4,
        cell = (w - pad * 2 - gap) / 2,
        left = x + pad,
        right = left + cell + gap,
        row = Math.max(font.lineHeight + 4, (y + h - pad - top - gap * 2) / 3);

    var elo = p.rating == null
        ? Component.translatable("cyrilix.profile.stat.elo_none")
        : Component.translatable("cyrilix.profile.stat.elo", p.rating);
    statCell(g, VanillaIcon.Kind.TOTEM, left, top, cell, row, elo,
        p.rating == null ? -5592406 : -855310, null);

    // When the record is visible, it is drawn through the inline callback so wins, losses and
    // draws can each have their own colour. When hidden, it is a single grey line.
    statCell(g, VanillaIcon.Kind.BOOK, right, top, cell, row,
        shown.record ? null : Component.translatable("cyrilix.profile.record_hidden"), -9539986,
        shown.record ? () -> drawRecord(g, p, right, top, cell, row) : null);

    var hours = !shown.hours
        ? Component.translatable("cyrilix.profile.hours_hidden")
        : p.hours == null
        ? Component.translatable("cyrilix.profile.stat.hours_none")
        : Component.translatable("cyrilix.profile.hours", p.hours);
    statCell(g, VanillaIcon.Kind.CLOCK, left, top + row + gap, cell, row, hours,
        !shown.hours || p.hours == null ? -9539986 : -855310, null);

    var streak = shown.streak
        ? Component.translatable("cyrilix.profile.streak", p.streak)
        : Component.translatable("cyrilix.profile.streak_hidden");
    statCell(g, VanillaIcon.Kind.ENDER_EYE, right, top + row + gap, cell, row, streak,
        !shown.streak ? -9539986 : p.streak > 0 ? -10497185 : -5592406, null);

    var matches = !shown.matches
        ? Component.translatable("cyrilix.profile.matches_hidden")
        : Component.translatable("cyrilix.profile.matches",
            p.matches == null ? 0 : p.matches);
    statCell(g, VanillaIcon.Kind.SWORD, left, top + (row + gap) * 2, cell, row, matches,
        shown.matches ? -855310 : -9539986, null);

    var best = shown.bestStreak
        ? Component.translatable("cyrilix.profile.stat.best_streak", p.bestStreak)
        : Component.translatable("cyrilix.profile.stat.best_streak_hidden");
    statCell(g, VanillaIcon.Kind.ENDER_PEARL, right, top + (row + gap) * 2, cell, row, best,
        !shown.bestStreak ? -9539986 : p.bestStreak > 0 ? -1522870 : -5592406, null);
  }

  private void drawRecord(GuiGraphicsExtractor g, MojangAuth.Profile p, int x, int y, int w, int c) {
    // This repeats statCell's layout arithmetic (icon, gap, divider, gap) to find the text start,
    // so both must change together.
    int box = Math.min(16, c - 4),
        cursor = x + 6 + box + 5 + 6,
        ty = y + (c - font.lineHeight) / 2,
        stop = x + w - 5;

    int[] wld = {p.wins, p.losses, p.draws};
    String[] key = {"cyrilix.profile.wld.w", "cyrilix.profile.wld.l", "cyrilix.profile.wld.d"};
    int[] tone = {-10497185, -2076100, -5592406};

    // Parts are drawn left to right. At the first separator or part that would pass the cell's
    // right edge, drawing stops, so a narrow cell shows a whole prefix such as only the wins and
    // never a cut part.
    for (int k = 0; k < 3; k++) {
      if (k > 0) {
        var slash = Component.literal(" / ");
        if (cursor + font.width(slash) > stop) return;
        g.text(font, slash, cursor, ty, -9539986, true);
        cursor += font.width(slash);
      }
      var part = Component.translatable(key[k], wld[k]);
      if (cursor + font.width(part) > stop) return;
      g.text(font, part, cursor, ty, tone[k], true);
      cursor += font.width(part);
    }
  }

  private void drawAbout(GuiGraphicsExtractor g, MojangAuth.Profile p) {
    int tx = fx(ABOUT_X), ty = fy(ROW_Y), tw = fw(ABOUT_TAB_W), th = fh(ROW_H);
    plate(g, tx, ty, tw, th, false);
    fit(g, Component.translatable("cyrilix.profile.about"),
        tx + 10, ty + (th - font.lineHeight) / 2, tw - 16, -855310, true);

    // The About body is translucent and highlights on hover. It only counts as hovered on your own
    // profile, where clicking it opens the settings.
    int x = fx(ABOUT_X), y = fy(ABOUT_Y), w = fw(ABOUT_W), h = aboutHeight();
    boolean hot = over == Region.ABOUT;
    Theme.roundedBox(g, x, y, w, h, PLATE_R, Theme.withAlpha(hot ? -13947599 : -14803166, 128));
    Theme.roundedBoxOutline(g, x, y, w, h, PLATE_R, hot ? -7565936 : -12434618);

    int pad = 8, room = w - pad * 2, lineY = y + 6, bottom = y + h - 6;
    String bio = p.bio == null ? "" : p.bio;

    if (bio.isBlank()) {
      fit(g, Component.translatable(mine() ? "cyrilix.profile.bio_empty_mine" : "cyrilix.profile.bio_empty"),
          x + pad, lineY, room, -9539986, false);
      return;
    }

    // Wrapped lines that would pass the box bottom are dropped, without an ellipsis.
    for (var line : wrap(bio, room)) {
      if (lineY + font.lineHeight > bottom) break;
      g.text(font, Component.literal(line), x + pad, lineY, -855310, true);
      lineY += font.lineHeight;
    }
  }

  /**
   * Wraps the text greedily on single spaces. Runs of spaces give empty words, which are skipped,
   * so they collapse. Room of zero or less gives no lines.
   */
  private List<String> wrap(String text, int room) {
    var out = new ArrayList<String>();
    if (room <= 0) return out;
    var current = new StringBuilder();
    for (var word : text.split(" ")) {
      if (word.isEmpty()) continue;
      var attempt = current.isEmpty() ? word : current + " " + word;
      if (!current.isEmpty() && font.width(attempt) > room) {
        out.add(current.toString());
        current.setLength(0);
        current.append(word);
      } else {
        current.setLength(0);
        current.append(attempt);
      }
      // A word wider than the room is split into width-sized pieces. The loop leaves a single
      // character alone and stops if nothing fits, so it cannot loop forever. For example, a
      // 300-pixel word in 100 pixels of room yields pieces until the rest fits, and that rest then
      // stays in current.
      while (font.width(current.toString()) > room && current.length() > 1) {
        var keep = font.plainSubstrByWidth(current.toString(), room);
        if (keep.isEmpty()) break;
        out.add(keep);
        current.delete(0, keep.length());
      }
    }
    if (!current.isEmpty()) out.add(current.toString());
    return out;
  }

  private int doorGap() {
    // The gap between the two doors is at least 4 pixels, even when fh(ABOUT_GAP) is smaller.
    return Math.max(4, fh(ABOUT_GAP));
  }

  private void drawDoors(GuiGraphicsExtractor g, MojangAuth.Profile p) {
    // The second door's slot is fixed, so hiding the first door leaves an empty space instead of
    // moving the second one.
    int y = doorsTop(), side = doorSide(), s = side, one = fx(DOOR_ONE_X), two = one + side + doorGap();

    // Your own profile has only the settings door. Other players' doors appear only as far as
    // their visibility settings allow.
    if (mine()) {
      door(g, Region.DOOR_ONE, VanillaIcon.Kind.COMPARATOR, one, y, side, s);
      return;
    }

    var shown = Profiles.showsOf(p);
    if (shown.collection) door(g, Region.DOOR_ONE, VanillaIcon.Kind.KNOWLEDGE, one, y, side, s);
    if (shown.locker) door(g, Region.DOOR_TWO, VanillaIcon.Kind.ARMOUR_STAND, two, y, side, s);
  }

  private void door(GuiGraphicsExtractor g, Region r, VanillaIcon.Kind k, int x, int y, int w, int h) {
    plate(g, x, y, w, h, over == r);
    // The icon is rounded down to a multiple of 16 that fits the door less 8, with a minimum of
    // 16.
    int box = Math.max(16, Math.min(w - 8, h - 8) / 16 * 16);
    VanillaIcon.draw(g, k, x + w / 2, y + h / 2, box);
  }

  private void drawJoined(GuiGraphicsExtractor g, MojangAuth.Profile p) {
    if (p.joined == null) return;
    // The join time is in epoch milliseconds and is shown as month/day/year in the system time
    // zone. It is right-aligned to the About edge and sits on the card's floor line.
    var zdt = Instant.ofEpochMilli(p.joined).atZone(ZoneId.systemDefault());
    var txt = Component.translatable("cyrilix.profile.joined",
        zdt.getMonthValue() + "/" + zdt.getDayOfMonth() + "/" + zdt.getYear());
    g.text(font, txt, aboutRight() - font.width(txt), fy(FLOOR) - font.lineHeight,
        -9539986, true);
  }

  private void drawTip(GuiGraphicsExtractor g, MojangAuth.Profile p, int mx, int my) {
    // A hovered badge takes priority over any region tooltip.
    if (overBadge != null) {
      Tip.draw(g, font, Placements.tip(overBadge, font), mx, my, width, height);
      return;
    }
    if (over == null) return;

    var s = standing(p);
    String key = switch (over) {
      case BACK -> "cyrilix.profile.tip.back";
      case BLOCK -> s.blocked() ? "cyrilix.profile.tip.unblock" : "cyrilix.profile.tip.block";
      case REPORT -> "cyrilix.profile.tip.report";
      case FOLLOW -> s.following() ? "cyrilix.profile.tip.unfollow" : "cyrilix.profile.tip.follow";
      case ADD -> shut(p, s) ? "cyrilix.profile.tip.add_shut" : switch (addAction(s)) {
        case "unadd" -> "cyrilix.profile.tip.unadd";
        case "accept" -> "cyrilix.profile.tip.accept";
        case "cancel" -> "cyrilix.profile.tip.cancel";
        default -> "cyrilix.profile.tip.add";
      };
      case DOOR_ONE -> mine() ? "cyrilix.profile.tip.settings" : "cyrilix.profile.collections";
      case DOOR_TWO -> "cyrilix.profile.locker";
      // Another player's About box has no tooltip, and a null key ends the method without drawing.
      case ABOUT -> mine() ? "cyrilix.profile.tip.about" : null;
      case WATCH -> "cyrilix.profile.tip.watch";
    };
    if (key == null) return;
    var lines = Tip.lines();
    Tip.wrap(lines, Component.translatable(key), -5592406, font);
    Tip.draw(g, font, lines, mx, my, width, height);
  }

  /**
   * The checks follow the same positions and visibility rules as the draw methods, so any layout
   * change must be made in both places. Back is tested before the null-profile exit, so it works
   * while loading. Buttons are tested before doors and the About box.
   */
  private Region regionAt(int mx, int my, MojangAuth.Profile p) {
    int size = 23, by = buttonTop();

    if (in(mx, my, backLeft(), backTop(), size, size)) return Region.BACK;
    if (p == null) return null;

    if (!mine()) {
      if (in(mx, my, reportLeft(), by, size, size)) return Region.REPORT;
      if (watchable(p) && in(mx, my, watchLeft(), by, size, size)) return Region.WATCH;
      if (in(mx, my, blockLeft(), by, size, size)) return Region.BLOCK;
      if (in(mx, my, followLeft(), by, size, size)) return Region.FOLLOW;
      if (in(mx, my, addLeft(), by, size, size)) return Region.ADD;
    }

    int dy = doorsTop(), side = doorSide(), s = side, one = fx(DOOR_ONE_X), two = one + side + doorGap();

    if (mine()) {
      if (in(mx, my, one, dy, side, s)) return Region.DOOR_ONE;
    } else {
      var shown = Profiles.showsOf(p);
      if (shown.collection && in(mx, my, one, dy, side, s)) return Region.DOOR_ONE;
      if (shown.locker && in(mx, my, two, dy, side, s)) return Region.DOOR_TWO;
    }

    if (mine() && in(mx, my, fx(ABOUT_X), fy(ABOUT_Y), fw(ABOUT_W), aboutHeight()))
      return Region.ABOUT;

    return null;
  }

  private static boolean in(int mx, int my, int x, int y, int w, int h) {
    return mx >= x && mx < x + w && my >= y && my < y + h;
  }

  /**
   * Raw mouse coordinates are divided by the UI scale, so clicks are tested in the same space that
   * drawScaled draws in.
   */
  private int scaled(double coord) {
    return (int) Math.round(coord / uiScale());
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
    var p = profile();
    var r = regionAt(scaled(event.x()), scaled(event.y()), p);
    // Clicks outside every region go to the base screen. Every region click is consumed, including
    // refused ones, which only play a cue.
    if (r == null) return super.mouseClicked(event, doubled);
    var s = standing(p);

    switch (r) {
      case BACK -> {
        Cues.confirm();
        onClose();
      }
      case BLOCK -> {
        Cues.confirm();
        // The social action is sent with the viewed player's id, and the next frame reads the new
        // standing to pick the button states.
        Social.act(s.blocked() ? "unblock" : "block", uuid);
      }
      case REPORT -> {
        Cues.confirm();
        minecraft.gui.setScreen(ReportScreen.aboutPlayer(this, uuid,
            p == null || p.name == null ? "" : p.name));
      }
      case FOLLOW -> {
        Cues.confirm();
        Social.act(s.following() ? "unfollow" : "follow", uuid);
      }
      case ADD -> {
        // A request the profile does not allow plays the nothing-happened cue and sends nothing.
        if (shut(p, s)) {
          Cues.nothingHappened();
          break;
        }
        Cues.confirm();
        Social.act(addAction(s), uuid);
      }
      case DOOR_ONE -> {
        Cues.confirm();
        // The first door opens the settings on your own profile and the collection for other
        // players.
        minecraft.gui.setScreen(mine() ? new ProfileSettingsScreen(this)
            : new CollectionScreen(this, uuid, name(p)));
      }
      case DOOR_TWO -> {
        Cues.confirm();
        minecraft.gui.setScreen(new LockerScreen(this, uuid, name(p)));
      }
      case ABOUT -> {
        Cues.confirm();
        minecraft.gui.setScreen(new ProfileSettingsScreen(this));
      }
      case WATCH -> {
        // Watch is refused while a world is loaded or a spectate session is running, even though
        // the button stays visible.
        if (!canWatch()) {
          Cues.nothingHappened();
          break;
        }
        Spectating.start(minecraft, this, uuid, name(p));
      }
      default -> Cues.nothingHappened();
    }
    return true;
  }

  private static String name(MojangAuth.Profile p) {
    return p == null || p.name == null ? "" : p.name;
  }

  @Override
  public void onClose() {
    // Returns to the screen that opened this one, not to a fixed menu.
    minecraft.gui.setScreen(parent);
  }

  @Override
  public boolean isPauseScreen() {
    return false;
  }

  /**
   * The clickable areas, shared by hover highlighting, tooltips and click handling.
   */
  private enum Region {BACK, BLOCK, REPORT, FOLLOW, ADD, DOOR_ONE, DOOR_TWO, ABOUT, WATCH}
}
