/*
 * Draws a fold-out quest panel and handles its clicks. A tab toggles the open target. Each render
 * calls step, which moves the shown fraction toward that target by real elapsed time. It then
 * eases the fraction into a pixel offset and refits the widget bounds so hits follow the page.
 * While the panel is out, the header and three card slots are rebuilt every frame from the Quests
 * book. The reroll pill's rectangle is saved during drawing and reused by onClick to hit-test the
 * pill. A refused reroll leaves its cause in shared fields, and the header shows that cause for a
 * short time.
 */
package com.cyrilix.speedrun.client.ui;

import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.p2p.Quests;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * The Quests page: a panel that slides out from behind a fold tab and slides back
 * to leave only the tab.
 *
 * Unfolded, the page carries a header — quest icon, the QUESTS title, the
 * resets-in countdown and an {@code X rerolls left} pill button — over three
 * quest cards drawn by {@link #drawCard}. Clicking the fold tab opens or closes
 * the page; while folded and fully slid in, {@link #foldedAway()} reports it.
 */
public class QuestPlate extends AbstractWidget {

  /** The colour the quest title wears. */
  public static final int ACCENT = 0xFF5FC9B8;
  /** Gold for the pay badge figures. */
  private static final int GOLD = 0xFFE8C34A;

  /** Inner padding and corner rounding of the page. */
  private static final int PAD = 6;
  /** Header band height as laid out. */
  private static final int HEAD = 26;
  /** Quest card height. */
  public static final int CARD = 40;
  /** Vertical gap between quest cards. */
  private static final int GAP = 4;

  /** Page height: header, three cards, padding. */
  public static final int HEIGHT = PAD * 2 + HEAD + 4 + CARD * 3 + GAP * 2;
  /** Page width. */
  public static final int WIDTH = 256;
  /** The fold tab's size as laid out. */
  public static final int FOLD = 23;
  /** Gap between the page's right edge and the fold tab. */
  private static final int FOLD_GAP = 6;
  /** Horizontal bounds while open: page plus the fold tab beside it. */
  public static final int OPEN_WIDTH = WIDTH + 29;

  /** Height of the reroll pill. */
  private static final int BUTTON_H = 16;

  // The state the page is sliding toward.
  private boolean open;
  // 0 fully folded away .. 1 fully unfolded.
  private float shown;
  // Wall clock for the frame step (the widget keeps no render time of its own).
  private long lastFrame;

  // Duration of a full fold or unfold.
  private static final float SLIDE_MS = 260f;

  // Where the page stands when fully open.
  private final int baseX;
  /**
   * baseX and baseY never change. Every slid position is computed from them minus offset(), so the
   * slide never accumulates drift.
   */
  private final int baseY;

  // Runs after a click has flipped the fold state.
  private final Runnable onFold;

  // False keeps the tab folded: clicking it while shut does nothing.
  private boolean room = true;

  // The reroll pill's rect from the last draw, for hover and hit-testing.
  private int rerollX;
  /**
   * These are written only by drawHead, so a click can hit the pill only where it was last drawn.
   * Until the first draw they are all zero.
   */
  private int rerollY;
  private int rerollW;

  // The denial cause shown in place of the stock label after a refused reroll;
  // reverts after a few seconds.
  private volatile String refused;
  /**
   * refusedAt is stamped together with refused, and the header compares it against a 3000 ms
   * window.
   */
  private volatile long refusedAt;
  // Eased hover highlight of the reroll pill.
  private float hoverAmount;

  /**
   * Creates the page anchored at the given position. {@code open} is the state it
   * settles into; with {@code slide} set it starts from the opposite state and
   * animates over. {@code onFold} runs after a click has flipped the state.
   */
  public QuestPlate(int x, int y, boolean open, boolean slide, Runnable onFold) {
    // The bounds passed here are provisional. fitBounds at the end of the constructor replaces
    // them to match the starting slide state.
    super(x, y, OPEN_WIDTH, HEIGHT, Component.translatable("cyrilix.quests.title"));
    this.baseX = x;
    this.baseY = y;
    this.open = open;
    // slide flips the starting point. With open=true and slide=true, shown starts at 0 and
    // animates up to 1. With open=true and slide=false, it starts at 1 and stays there.
    this.shown = open != slide ? 1f : 0f;
    this.onFold = onFold;
    // Seeding the clock here keeps the first step from reading a huge gap since time zero. That
    // gap would otherwise be clamped to a full slide in one frame.
    this.lastFrame = System.currentTimeMillis();
    fitBounds();
  }

  /** Keeps the tab folded: clicking it while shut only plays a cue. */
  public QuestPlate noRoom() {
    this.room = false;
    // Returns this so it can be chained right after the constructor.
    return this;
  }

  public boolean foldedAway() {
    // Both conditions are needed: while a close is still animating, shown is above 0 and the page
    // is not yet gone.
    return !open && shown <= 0f;
  }

  /** Cubic ease-in-out of {@link #shown}. */
  private float eased() {
    // Cubic ease-in-out. For example, shown 0.25 gives 4·0.25³ = 0.0625, and shown 0.75 gives 1 −
    // 0.5³/2 = 0.9375. Both halves meet at 0.5.
    return shown < 0.5f ? 4f * shown * shown * shown : 1f - (float) Math.pow(-2f * shown + 2f, 3) / 2f;
  }

  /** How many px the page sits left of its rest position this frame. */
  private int offset() {
    // The travel distance is the page width plus the tab gap, 262 px. Fully folded, the offset is
    // 262, so the page sits entirely left of its rest position.
    return Math.round((1f - eased()) * (WIDTH + FOLD_GAP));
  }

  /** The fold tab's left edge this frame — slid left as the page slides in. */
  private int foldX() {
    // At offset 262 this gives baseX + 256 + 6 − 262 = baseX. A folded tab therefore rests exactly
    // at the page's left edge.
    return baseX + WIDTH + FOLD_GAP - offset();
  }

  /** The fold tab's top edge, centred on the page's middle. */
  private int foldY() {
    // With HEIGHT 170 and FOLD 23, integer division gives (170 − 23)/2 = 73 px below baseY.
    return baseY + (HEIGHT - FOLD) / 2;
  }

  /** Recomputes the widget bounds so hover and clicks track the page. */
  private void fitBounds() {
    // Fully folded, the hit box shrinks to the tab square so clicks elsewhere fall through. While
    // the page is any part out, the box spans the page plus the tab.
    if (shown <= 0f) {
      setX(foldX());
      setY(foldY());
      setWidth(FOLD);
      setHeight(FOLD);
    } else {
      setX(baseX - offset());
      setY(baseY);
      setWidth(OPEN_WIDTH);
      setHeight(HEIGHT);
    }
  }

  /** Steps the fold toward its state by the real frame time and refits the hit box. */
  private void step() {
    long now = System.currentTimeMillis();
    // For example, a 13 ms frame advances the slide by 13/260 = 0.05. The cap of 1 makes a long
    // stall finish the slide in one step.
    float dt = Math.min(1f, (now - lastFrame) / SLIDE_MS);
    lastFrame = now;
    shown = open ? Math.min(1f, shown + dt) : Math.max(0f, shown - dt);
    fitBounds();
  }

  /** The fold tab's square, for hover and hit-testing. */
  private boolean overFold(double mouseX, double mouseY) {
    // The right and bottom edges are exclusive, which gives exactly FOLD px on each axis.
    return mouseX >= foldX() && mouseX < foldX() + FOLD && mouseY >= foldY() && mouseY < foldY() + FOLD;
  }

  @Override
  protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
    // Stepping first means the drawing and the bounds use this frame's slide position.
    step();
    // The page draws only while it is at least partly out; the tab draws last so
    // it sits on top.
    if (shown > 0f) {
      drawContainer(g, mouseX, mouseY, a);
    }
    drawFold(g, overFold(mouseX, mouseY));
  }

  private void drawContainer(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
    Font font = Minecraft.getInstance().font;
    int x = baseX - offset();
    int y = baseY;
    // Page background and outline.
    Theme.roundedBox(g, x, y, WIDTH, HEIGHT, PAD, 0xFF1E1F22);
    Theme.roundedBoxOutline(g, x, y, WIDTH, HEIGHT, PAD, 0xFF424346);

    // refresh runs on every drawn frame while the page is out. known guards all later reads of
    // book.list, so a missing or stale book draws as empty.
    Quests.refresh();
    Quests.Book book = Quests.book();
    boolean known = Quests.current() && book != null && book.list != null;

    int inner = x + PAD;
    int innerW = WIDTH - PAD * 2;
    int headY = y + PAD;
    drawHead(g, font, inner, headY, innerW, known, book, mouseX, mouseY, a);

    // Three fixed slots; missing quests draw as empty cards.
    int cardY = headY + HEAD + 4;
    for (int i = 0; i < 3; i++) {
      // Lists shorter than three leave the remaining slots null. Entries past the third are never
      // drawn.
      Quests.Quest q = (known && i < book.list.length) ? book.list[i] : null;
      drawCard(g, font, q, inner, cardY + i * (CARD + GAP), innerW);
    }
  }

  /** The fold tab: the shared BACK button, spun half a turn while the page slides. */
  private void drawFold(GuiGraphicsExtractor g, boolean hovered) {
    int x = foldX();
    int y = foldY();
    // The tab turns by π·(1 − t). It is upside down when folded and upright when open.
    float t = eased();
    // Fully open, the tab draws plainly; otherwise it rotates about its centre.
    if (t >= 1f) {
      UiButtons.button(g, UiButtons.Kind.BACK, x, y, hovered, true, false);
      return;
    }
    Matrix3x2fStack pose = g.pose();
    pose.pushMatrix();
    // Translating to the centre, rotating, then translating back by half the tab size spins the
    // tab about its own middle. The button is drawn at 0,0 in that local frame.
    pose.translate(x + FOLD / 2f, y + FOLD / 2f);
    pose.rotate((float) Math.PI * (1f - t));
    pose.translate(-FOLD / 2f, -FOLD / 2f);
    UiButtons.button(g, UiButtons.Kind.BACK, 0, 0, hovered, true, false);
    pose.popMatrix();
  }

  /**
   * The header band: quest icon, the QUESTS title, the resets-in countdown and the
   * reroll pill, which lights up only when a reroll is left and an unfinished quest
   * can be swapped.
   */
  private void drawHead(GuiGraphicsExtractor g, Font font, int x, int y, int w,
                        boolean known, Quests.Book book, int mouseX, int mouseY, float a) {
    VanillaIcon.draw(g, VanillaIcon.Kind.QUEST, x + 9, y + 13, 16);

    Component title = Component.translatable("cyrilix.quests.title").withStyle(ChatFormatting.BOLD);
    g.text(font, title, x + 9 + 12, y + 4, ACCENT, true);

    long until = Quests.untilReset();
    // A negative value from untilReset hides the countdown line entirely.
    if (until >= 0) {
      g.text(font, Component.translatable("cyrilix.quests.resets", clock(until)),
             x + 9 + 12, y + 15, 0xFFAAAAAA, true);
    }
    int left = known && book.rerolls != null ? book.rerolls : 0;
    // The local open means an unfinished quest exists; it shadows the fold-state field. A null or
    // non-TRUE done counts as unfinished.
    boolean open = known && Arrays.stream(book.list).anyMatch(q -> q != null && !Boolean.TRUE.equals(q.done));
    // Even when usable is false, the pill is still laid out and drawn, only greyed, and its rect
    // is still stored.
    boolean usable = open && left > 0 && !Quests.rerolling();

    // The stock label, or the cause of the last refused reroll for a few seconds.
    String label = (refused != null && System.currentTimeMillis() - refusedAt < 3000)
                   ? refused
                   : Component.translatable("cyrilix.quests.reroll_left", left).getString();
    // The pill is sized to its current label plus 7 px padding on each side and right-aligned in
    // the header. A long refusal text therefore widens it and moves it left.
    rerollW = font.width(label) + 14;
    rerollX = x + w - rerollW;
    rerollY = y + 5;
    boolean over = usable && mouseX >= rerollX && mouseX < rerollX + rerollW
                   && mouseY >= rerollY && mouseY < rerollY + BUTTON_H;
    float target = over ? 1f : 0f;
    // The highlight moves toward its target by a fraction set by the render's float argument,
    // capped at 1, rather than jumping. Hover only registers while the pill is usable.
    hoverAmount += (target - hoverAmount) * Math.min(1f, a * 0.5f);
    float visual = hoverAmount;
    int fill = usable
               ? Theme.mix(Theme.withAlpha(ACCENT, 102), Theme.withAlpha(ACCENT, 204), visual)
               : 0xFF111214;
    int edge = usable ? Theme.mix(ACCENT, 0xFFF2F2F2, visual) : 0xFF424346;
    Theme.roundedBox(g, rerollX, rerollY, rerollW, BUTTON_H, 4, fill);
    Theme.roundedBoxOutline(g, rerollX, rerollY, rerollW, BUTTON_H, 4, edge);
    g.centeredText(font, Component.literal(label), rerollX + rerollW / 2, rerollY + 4,
                   usable ? 0xFFF2F2F2 : 0xFF6E6E6E);
  }

  /**
   * One quest card: rarity tier, progress or done state, the quest line, the pay
   * badge and a progress bar. A null quest draws as an empty card box.
   */
  public static void drawCard(GuiGraphicsExtractor g, Font font, Quests.Quest q, int x, int y, int w) {
    if (q == null) {
      Theme.roundedBox(g, x, y, w, CARD, 5, 0xFF1E1F22);
      Theme.roundedBoxOutline(g, x, y, w, CARD, 5, 0xFF424346);
      return;
    }
    // A null target counts as 1, and values below 1 are raised to 1. This keeps the later progress
    // ratio from dividing by zero.
    int target = q.target == null ? 1 : Math.max(1, q.target);
    // Progress is capped at target, so an overshooting value still shows a full bar. For example,
    // progress 12 with target 10 becomes 10.
    int progress = q.progress == null ? 0 : Math.min(q.progress, target);
    boolean done = Boolean.TRUE.equals(q.done);
    String rarity = q.rarity == null ? "common" : q.rarity;
    int accent = QuestText.colour(rarity);

    // Base fill, a rarity tint (stronger once done) and a rarity outline.
    Theme.roundedBox(g, x, y, w, CARD, 5, 0xFF2B2D31);
    // This tint is layered over the opaque base fill. Done cards use alpha 34 instead of 22, so
    // they look slightly stronger.
    Theme.roundedBox(g, x, y, w, CARD, 5, Theme.withAlpha(accent, done ? 34 : 22));
    Theme.roundedBoxOutline(g, x, y, w, CARD, 5, Theme.withAlpha(accent, 204));

    int inner = x + 7;
    int cardRight = x + w - 7;
    String tier = Component.translatable("cyrilix.locker.tier." + rarity).getString().toUpperCase(Locale.ROOT);
    g.text(font, Component.literal(tier).withStyle(ChatFormatting.BOLD), inner, y + 5, accent, true);
    String state = done ? Component.translatable("cyrilix.quests.done").getString()
                        : QuestText.progress(progress, target);
    g.text(font, Component.literal(state), cardRight - font.width(state), y + 5, done ? 0xFF5FD35F : 0xFFF2F2F2, true);
    String description = QuestText.line(q.id, target, q.text);
    int descriptionWidth = cardRight - inner;
    if (font.width(description) > descriptionWidth) {
      // The loop drops one character at a time until the text plus "..." fits. It stops at one
      // character, so very narrow cards still show something.
      while (description.length() > 1 && font.width(description + "...") > descriptionWidth) {
        description = description.substring(0, description.length() - 1);
      }
      description = description.trim() + "...";
    }
    g.text(font, Component.literal(description), inner, y + 15, done ? 0xFFAAAAAA : 0xFFF2F2F2, true);

    int rowY = y + CARD - 17;
    // Locale.US fixes comma grouping regardless of the player's locale. For example, a pay of
    // 12345 shows as "12,345".
    String pay = NumberFormat.getIntegerInstance(Locale.US).format(q.pay == null ? 0L : q.pay.intValue());
    int coinX = cardRight - 16;
    int payX = coinX - 2 - font.width(pay);
    VanillaIcon.draw(g, VanillaIcon.Kind.COIN, coinX + 8, rowY + 8, 16, done ? 0xFF999999 : 0xFFFFFFFF);
    g.text(font, Component.literal(pay), payX, rowY + 4, done ? 0xFFAAAAAA : GOLD, true);

    // The bar spans from the inner edge to 7 px left of the pay figure, so a wider payout shortens
    // the bar.
    int barW = payX - 7 - inner;
    int barY = rowY + 6;
    Theme.roundedBox(g, inner, barY, barW, 4, 2, 0xF0101216);
    // For example, barW 150 with progress 3 of 10 fills floor(45.0) = 45 px. Done cards fill
    // completely whatever their stored progress.
    int filled = done ? barW : (int) Math.floor(barW * ((double) progress / target));
    // Fills under 2 px are skipped, so near-zero progress shows only the empty track.
    if (filled >= 2) {
      Theme.roundedBox(g, inner, barY, filled, 4, 2, accent);
    }
  }

  /** The resets-in clock: {@code Xh Ym}, {@code Ym}, or {@code Xs} as it runs out. */
  public static String clockOf(long ms) {
    return clock(ms);
  }

  static String clock(long ms) {
    // For example, 3,723,000 ms gives s = 3723, h = 1, m = 2, which shows as "1h 2m". 59,999 ms
    // gives 59 s, so it shows "59s".
    long s = ms / 1000;
    long h = s / 3600;
    long m = (s % 3600) / 60;
    if (h > 0)
      return h + "h " + m + "m";
    if (m > 0)
      return m + "m";
    // A negative input leaves h and m at zero or below, so it falls through to here and shows
    // "0s".
    return Math.max(0, s) + "s";
  }

  @Override
  public void onClick(MouseButtonEvent event, boolean doubleClick) {
    double mx = event.x();
    double my = event.y();
    // The tab is tested first, so it works in every slide state, including fully folded, when it
    // is the whole hit box.
    if (overFold(mx, my)) {
      // Without room the tab stays shut.
      if (!open && !room) {
        Cues.nothingHappened();
        return;
      }
      if (open)
        Cues.questFold();
      else
        Cues.questUnfold();
      // onClick only flips the target. step performs the slide, and foldedAway becomes true only
      // once shown reaches 0.
      open = !open;
      if (onFold != null)
        onFold.run();
      return;
    }
    // The reroll pill only responds once the page is fully out and not closing.
    if (!open || shown < 1f)
      return;
    // The page's one live control: spend a reroll.
    if (mx < rerollX || mx >= rerollX + rerollW || my < rerollY || my >= rerollY + BUTTON_H) {
      return;
    }
    Quests.Book book = Quests.book();
    int left = book != null && book.rerolls != null ? book.rerolls : 0;
    // The usable checks from drawHead are repeated because the book or the reroll state may have
    // changed since that frame was drawn.
    boolean open = Quests.current() && book != null && book.list != null
                   && Arrays.stream(book.list).anyMatch(q -> q != null && !Boolean.TRUE.equals(q.done));
    if (!open || left <= 0 || Quests.rerolling()) {
      Cues.deny();
      return;
    }
    Cues.questReroll();
    // Only a non-null refusal changes the pill. A blank refusal is replaced by the generic failure
    // text, and a null callback argument leaves the stock label in place.
    Quests.reroll(refusal -> {
      // A refusal shows its cause in the pill's place for a few seconds.
      if (refusal != null) {
        refused = refusal.isBlank() ? Component.translatable("cyrilix.quests.failed").getString() : refusal;
        refusedAt = System.currentTimeMillis();
      }
    });
  }

  @Override
  protected void updateWidgetNarration(NarrationElementOutput output) {
    defaultButtonNarrationText(output);
  }
}
