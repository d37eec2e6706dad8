/*
 * Draws and drives the inbox screen. init sizes a centred panel, puts a page rail to its left and
 * a back button to its right, then rebuildLines fills the shared lines list for the chosen page:
 * Hub invites come first on the notices page, followed by Inbox rows. tick rebuilds that list
 * whenever the Inbox or Hub stamp moves, so drawing, hover and clicks all index the same ordered
 * list. Each frame findHover records what lies under the pointer in the over fields, and the draw
 * methods read them. mouseClicked calls findHover again before acting. Answers, drops, mark-read
 * and clear go out through Inbox, Social and Hub, and come back as stamp changes.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.InviteHold;
import com.cyrilix.speedrun.client.hud.Notices;
import com.cyrilix.speedrun.client.ui.AchievementText;
import com.cyrilix.speedrun.client.ui.ActionIcon;
import com.cyrilix.speedrun.client.ui.Clip;
import com.cyrilix.speedrun.client.ui.Cosmetics;
import com.cyrilix.speedrun.client.ui.InboxIcons;
import com.cyrilix.speedrun.client.ui.PlayerHead;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.client.ui.Tip;
import com.cyrilix.speedrun.client.ui.UiButtons;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.config.ModConfig;
import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.p2p.Achievements;
import com.cyrilix.speedrun.p2p.Hub;
import com.cyrilix.speedrun.p2p.Inbox;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.Social;
import com.cyrilix.speedrun.p2p.Wardrobe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * The inbox: three pages on a rail left of the panel, the chosen page's
 * messages as cards that can be answered in place, and mark-read and clear
 * at the foot. Hub invites show on the notices page as cards with no inbox
 * row behind them.
 */
public class InboxScreen extends CyrilixScreen {

    /**
     * init clamps the panel width between these two bounds; the rail and the back button sit
     * outside that width.
     */
    private static final int MAX_WIDTH = 360;
    private static final int MIN_WIDTH = 250;
    private static final int PAD_Y = 8;
    /**
     * The back button is hit-tested as a 23 by 23 square, the same size as RAIL_W, and reuses
     * RAIL_GAP on the panel's right.
     */
    private static final int RAIL_W = 23;
    private static final int RAIL_GAP = 7;
    private static final int MARGIN_X = 6;
    /**
     * The vertical screen margin equals the panel's inner vertical padding.
     */
    private static final int MARGIN_Y = PAD_Y;

    private static final int PAD = 8;
    private static final int GAP = 6;
    /**
     * Height of the mark-read and clear buttons in the foot row under the list.
     */
    private static final int FOOT_H = 18;
    /** Height of a closed card. */
    private static final int SHUT_H = 34;
    /** Room kept clear of the scrollbar, and of the card's right edge with it. */
    private static final int BAR_ROOM = 10;
    /**
     * BAR_GRAB widens the scrollbar's hover and grab zone by this much on each side of its 4-pixel
     * track.
     */
    private static final int BAR_W = 4;
    private static final int BAR_GRAB = 7;

    /**
     * CARD_PAD insets card content, FACE is the side of the head or icon square, and CARD_GAP is
     * the space between cards that contentHeight and topOf both count.
     */
    private static final int CARD_PAD = 6;
    private static final int FACE = 20;
    private static final int CARD_GAP = 5;

    /** Closed cards the panel wants room for. */
    private static final int WANTED_ROWS = 7;

    /** A first click asks; a second, this soon, means it (clear). */
    private static final long ASK_MS = 4000L;

    /**
     * Returned to by onClose, and handed on to RankedScreen so that leaving the ranked screen
     * skips past the inbox.
     */
    private final Screen parent;

    /** The three pages on the rail: icon, name key and empty-page key. */
    private enum Page {
        /**
         * Declaration order matters: each ordinal is the rail index used by railY, findHover and
         * Page.values()[overRail].
         */
        NOTICES(InboxIcons.Kind.NOTICES, "cyrilix.inbox.tab.notices", "cyrilix.inbox.empty.notices"),
        SYSTEM(InboxIcons.Kind.SYSTEM, "cyrilix.inbox.tab.system", "cyrilix.inbox.empty.system"),
        NEWS(InboxIcons.Kind.NEWS, "cyrilix.inbox.tab.news", "cyrilix.inbox.empty.news");

        /**
         * name doubles as the rail tooltip key in drawTip; empty is shown when a page has no cards
         * once the inbox is known.
         */
        final InboxIcons.Kind icon;
        final String name;
        final String empty;

        Page(InboxIcons.Kind icon, String name, String empty) {
            this.icon = icon;
            this.name = name;
            this.empty = empty;
        }
    }

    /** The page a message is filed onto. */
    private static Page pageOf(Inbox.Line line) {
        // A null line passes a null kind to kindOf. The switch expression must cover every
        // InboxIcons.Kind, so a new kind will not compile until it is given a page here.
        return switch (InboxIcons.kindOf(line == null ? null : line.kind)) {
            case NOTICES -> Page.NOTICES;
            case SYSTEM -> Page.SYSTEM;
            case NEWS -> Page.NEWS;
        };
    }

    /**
     * Every new InboxScreen opens on the notices page.
     */
    private Page page = Page.NOTICES;

    /** Scrolled how far down the current page. */
    private int scroll;

    /** Dragging the scrollbar thumb. */
    private boolean draggingBar;

    /** Id of the card opened to show its body; 0 for none. */
    private long open;

    /** When "clear" was first asked for, a second touch inside ASK_MS makes it sure. */
    private long asking;

    /** Inbox and hub stamps the visible page was built against. */
    private long builtFrom = -1;
    /**
     * tick compares both fields with the live stamps and rebuilds on any difference; init's first
     * rebuild replaces the -1 starting values.
     */
    private long builtFromHub = -1;

    /** The current page's messages (and its invites), in the order they are drawn. */
    private final List<Inbox.Line> lines = new ArrayList<>();

    /**
     * Hover state written by findHover each frame and again on each click. overCard and overDrop
     * are indices into lines, overAction is an answer index within that card, overRail is a page
     * ordinal, overWelcome is 0 for skip and 1 for go. -1 means nothing is hovered.
     */
    private int overCard = -1;
    private int overDrop = -1;
    private int overAction = -1;
    private int overRail = -1;
    private int overWelcome = -1;
    private boolean overBack;
    private boolean overRead;
    private boolean overClear;

    /**
     * Layout is computed once in init from the screen size. The list rectangle is the panel minus
     * padding, scrollbar room and the foot row.
     */
    private int panelX, panelY, panelW, panelH;
    private int listLeft, listTop, listWidth, listHeight;
    private int barX;

    /** Height of a welcome card's skip and go buttons. */
    private static final int WELCOME_BTN_H = 18;

    public InboxScreen(Screen parent) {
        super(Component.translatable("cyrilix.screen.inbox"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        // The data sources are refreshed as the screen opens. tick keeps Inbox and Social
        // refreshing afterwards, but Achievements only here.
        Inbox.refresh();
        Social.refresh();
        Achievements.refresh();

        // The width leaves room for the rail on the left and the back button
        // on the right; the height wants WANTED_ROWS closed cards, and never
        // less than one card or the rail.
        int rail = railHeight();
        int side = RAIL_W + RAIL_GAP;
        // Worked example: with side = 30, a width of 480 gives 480 - 12 - 60 = 408, which is
        // capped to 360. A width of 300 gives 228, which is raised to MIN_WIDTH 250.
        panelW = Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, width - MARGIN_X * 2 - side * 2));
        // furniture is 16 + 6 + 18 = 40. panelWant is 40 + 7 * 39 - 5 = 308, and floor is max(40 +
        // 34, 72 + 16) = 88.
        int furniture = PAD_Y * 2 + GAP + FOOT_H;
        int panelWant = furniture + WANTED_ROWS * (SHUT_H + CARD_GAP) - CARD_GAP;
        int floor = Math.max(furniture + SHUT_H, rail + MARGIN_Y * 2);
        // The screen-height cap is applied last, so it wins over the floor. At height 250 the
        // panel is min(234, 308) = 234 tall.
        panelH = Math.min(height - MARGIN_Y * 2, Math.max(floor, panelWant));
        panelX = (width - panelW) / 2;
        // On screens too short for centring, the panel top never goes above MARGIN_Y.
        panelY = Math.max(MARGIN_Y, (height - panelH) / 2);

        // The list is inset by PAD plus BAR_ROOM on both sides, which keeps it centred and leaves
        // a strip on the right for the scrollbar.
        int room = PAD + BAR_ROOM;
        listLeft = panelX + room;
        listWidth = panelW - room * 2;
        listTop = panelY + PAD_Y;
        listHeight = panelH - PAD_Y * 2 - GAP - FOOT_H;
        // The scrollbar sits PAD_Y in from the panel's right edge, inside the BAR_ROOM strip.
        barX = panelX + panelW - PAD_Y - BAR_W;

        // This must come after the layout, because heightOf wraps bodies to listWidth and the
        // scroll clamp uses listHeight.
        rebuildLines();
    }

    /** Height of the three rail buttons, stepped. */
    private static int railHeight() {
        // 72 is two rail steps of 25 plus the last button's 22-pixel hit height, matching railY
        // and findHover.
        return 72;
    }

    private int railX() {
        return panelX - RAIL_GAP - RAIL_W;
    }

    private int railY(int index) {
        // Each rail step is a 22-pixel-high button plus a 3-pixel gap.
        return panelY + index * 25;
    }

    private int backX() {
        return panelX + panelW + RAIL_GAP;
    }

    private int footTop() {
        // The foot row sits PAD_Y above the panel bottom; the list ends GAP above it.
        return panelY + panelH - PAD_Y - FOOT_H;
    }

    private int footWidth() {
        // Two equal buttons share the padded width less one GAP. For panelW 360 each is (360 - 16
        // - 6) / 2 = 169 wide.
        return (panelW - PAD * 2 - GAP) / 2;
    }

    private int footX(boolean right) {
        return right ? panelX + panelW - PAD - footWidth() : panelX + PAD;
    }

    // ── Data ────────────────────────────────────────────────────────────

    private void rebuildLines() {
        lines.clear();
        // The stamps are recorded here so tick can tell when this list has gone stale.
        builtFrom = Inbox.stamp();
        builtFromHub = Hub.stamp();

        // Hub invites head the notices page as local cards.
        if (page == Page.NOTICES) {
            // Invites are added before any inbox row, so they head the notices page.
            for (Hub.Invite invite : Hub.invites()) lines.add(lineFor(invite));
        }
        for (Inbox.Line line : Inbox.lines()) {
            // Null rows and rows filed onto other pages are skipped.
            if (line == null || pageOf(line) != page) continue;
            // An answered welcome is not shown again.
            if (welcome(line) && Inbox.answered(line.id)) continue;
            lines.add(line);
        }
        // The scroll offset is clamped because the list may have shrunk. If maxScroll falls to 40
        // while scroll was 100, scroll becomes 40.
        scroll = Math.max(0, Math.min(maxScroll(), scroll));
    }

    private static Inbox.Line lineFor(Hub.Invite invite) {
        // Builds a throwaway Line so an invite can be drawn, hovered and answered like any card.
        Inbox.Line line = new Inbox.Line();
        // A stable negative id marks a card with no inbox row behind it.
        line.id = -(Math.abs((long) invite.uuid().hashCode()) + 1L);
        line.kind = "race_invite";
        line.actor_uuid = invite.uuid();
        line.actor_name = invite.name();
        line.created_at = invite.at();
        line.read_at = 0;
        return line;
    }

    /** An invite card answers from memory, not with a row behind it. */
    private static boolean local(Inbox.Line line) {
        // Only lineFor produces negative ids, so a negative id means the card is an invite with no
        // Inbox row.
        return line != null && line.id < 0;
    }

    /** The invite still asking — it may have expired since the frame it was drawn from. */
    private static Hub.Invite inviteFrom(String uuid) {
        // Looks up the live Hub list by uuid rather than trusting the card's copy; null means the
        // invite is gone.
        if (uuid == null) return null;
        for (Hub.Invite invite : Hub.invites()) {
            if (uuid.equals(invite.uuid())) return invite;
        }
        return null;
    }

    /** Whether a category is owed any attention — its dot on the rail. */
    private boolean unreadIn(Page which) {
        // Scans all of Inbox.lines, not just this page's list, so the dots light for pages not on
        // show; pending invites alone light the notices dot.
        if (which == Page.NOTICES && !Hub.invites().isEmpty()) return true;
        for (Inbox.Line line : Inbox.lines()) {
            if (line != null && line.unread() && pageOf(line) == which) return true;
        }
        return false;
    }

    private void show(Page which) {
        // Clicking the current page does nothing. Switching resets the open card, the scroll
        // offset and any pending clear, so a half-asked clear never carries over to another page.
        if (page == which) return;
        page = which;
        open = 0;
        scroll = 0;
        asking = 0;
        Cues.confirm();
        rebuildLines();
    }

    @Override
    public void tick() {
        super.tick();
        Inbox.refresh();
        Social.refresh();
        // Rebuilding only on a stamp change keeps tick cheap while still picking up answers, drops
        // and expired invites.
        if (Inbox.stamp() != builtFrom || Hub.stamp() != builtFromHub) rebuildLines();
    }

    // ── Vocabulary ────────────────────────────────────────────────────────

    /** The card's heading line. */
    private Component headingOf(Inbox.Line line) {
        // A null kind becomes "" and falls to the default branch. There a non-blank title wins;
        // otherwise the key is the message key for "message" and the news key for anything else.
        String kind = line.kind == null ? "" : line.kind;
        String who = line.actor_name == null ? "" : line.actor_name;
        return switch (kind) {
            case "race_invite" -> Component.translatable("cyrilix.inbox.invite", who);
            case "friend_request" -> Component.translatable("cyrilix.inbox.request", who);
            case "friend_accepted" -> Component.translatable("cyrilix.inbox.accepted", who);
            case "report" -> Component.translatable("cyrilix.inbox.report");
            case "welcome" -> Component.translatable("cyrilix.inbox.welcome.title");
            case "cosmetic" -> Component.translatable("cyrilix.inbox.cosmetic", unlockedName(line));
            case "achievement" -> Component.translatable("cyrilix.inbox.achievement", achievementName(line));
            default -> line.title != null && !line.title.isBlank()
                    ? Component.literal(line.title)
                    : Component.translatable(kind.equals("message")
                    ? "cyrilix.inbox.message" : "cyrilix.inbox.news");
        };
    }

    /**
     * The achievement's name, branch included; {@code ref} carries it as
     * "id:node".
     */
    private static Component achievementName(Inbox.Line line) {
        String ref = line.ref == null ? "" : line.ref;
        // lastIndexOf lets the id itself contain colons. For "x:y:3" the id is "x:y" and the node
        // is 3. For "abc" the id is "abc" and the node is 0. For "abc:q" parsing fails, so the
        // node stays 0 with id "abc".
        int colon = ref.lastIndexOf(':');
        String id = colon < 0 ? ref : ref.substring(0, colon);
        int node = 0;
        try {
            node = colon < 0 ? 0 : Integer.parseInt(ref.substring(colon + 1));
        } catch (NumberFormatException ignored) {
        }
        return AchievementText.nodeName(id, node, AchievementText.nodesOf(id, node + 1), true);
    }

    /** The unlocked cosmetic's name: the item's own, else the set's. */
    private String unlockedName(Inbox.Line line) {
        String ref = line.ref == null ? "" : line.ref;
        // With no ref there is nothing to look up, so a generic translated name is used.
        if (ref.isBlank()) return Component.translatable("cyrilix.inbox.something").getString();
        Wardrobe.Item item = Wardrobe.item(ref);
        if (item != null) return Cosmetics.nameOf(item).getString();
        // A ref that names no wardrobe item is treated as a set id.
        return Wardrobe.setName(ref);
    }

    /** A welcome's body is translated; any other line shows its own. */
    private String bodyOf(Inbox.Line line) {
        // A welcome ignores its stored body and shows the translated one, which heightOf and
        // drawCard both wrap.
        if (welcome(line)) return Component.translatable("cyrilix.inbox.welcome.body").getString();
        return line.body == null ? "" : line.body;
    }

    private static boolean welcome(Inbox.Line line) {
        return line != null && "welcome".equals(line.kind);
    }

    /** One of a welcome card's two buttons: skip (left, dismiss) and go (right, accept). */
    private int[] welcomeButton(int cardY, int cardH, int which) {
        // Returns {x, y, width}; the height is always WELCOME_BTN_H. For listWidth 324 the inner
        // width is 312 and each button is 153 wide. Go starts 159 pixels right of skip, and both
        // sit CARD_PAD above the card's bottom.
        int inner = listWidth - CARD_PAD * 2;
        int bw = (inner - GAP) / 2;
        int bx = listLeft + CARD_PAD + which * (bw + GAP);
        int by = cardY + cardH - CARD_PAD - WELCOME_BTN_H;
        return new int[]{bx, by, bw};
    }

    /** The card's accent colour, by kind. */
    private int accentOf(Inbox.Line line) {
        String kind = line.kind == null ? "" : line.kind;
        return switch (kind) {
            // Colours are chosen by kind; any kind not listed gets the last default colour.
            case "race_invite", "friend_request", "friend_accepted" -> -10497185;
            case "report", "message" -> -1522870;
            case "cosmetic" -> -10835472;
            case "coins", "achievement", "refund" -> -1522870;
            case "ban" -> -2076100;
            default -> -10835472;
        };
    }

    /** An answer button: its icon, the action it takes and its tip key. */
    private record Answer(UiButtons.Kind icon, String action, String tip) {}

    private List<Answer> answersFor(Inbox.Line line) {
        String kind = line.kind == null ? "" : line.kind;
        String who = line.actor_uuid == null ? "" : line.actor_uuid;
        // Every answer acts on the actor's uuid, so a line without one gets no buttons.
        if (who.isBlank()) return List.of();
        return switch (kind) {
            // InviteHold.free() is read each time answers are built, so the join button appears
            // and disappears from frame to frame as the hold changes.
            case "race_invite" -> InviteHold.free()
                    ? List.of(new Answer(UiButtons.Kind.PLUS, "invite_accept", "cyrilix.inbox.tip.join"),
                    new Answer(UiButtons.Kind.MINUS, "invite_decline", "cyrilix.inbox.tip.decline"))
                    // A race holds you: declining is the one answer still open.
                    : List.of(new Answer(UiButtons.Kind.MINUS, "invite_decline", "cyrilix.inbox.tip.decline"));
            case "friend_request" -> List.of(
                    new Answer(UiButtons.Kind.PLUS, "accept", "cyrilix.inbox.tip.accept"),
                    new Answer(UiButtons.Kind.MINUS, "reject", "cyrilix.inbox.tip.reject"));
            case "friend_accepted" -> List.of(
                    new Answer(UiButtons.Kind.MESSAGE, "message", "cyrilix.inbox.tip.message"));
            default -> List.of();
        };
    }

    /** Carries out a card's answer. */
    private void answer(Inbox.Line line, Answer what) {
        String who = line.actor_uuid;
        switch (what.action()) {
            case "invite_accept" -> {
                // The invite is looked up again at click time, because the card may be a frame
                // older than the Hub list.
                Hub.Invite invite = inviteFrom(who);
                if (invite == null || !InviteHold.free()) {
                    // It expired since this card was drawn, or the race holds us.
                    Cues.deny();
                    return;
                }
                InviteHold.take(minecraft, invite);
            }
            case "invite_decline" -> {
                Hub.Invite invite = inviteFrom(who);
                // The invite is removed from Hub only if it still exists, but its toast is
                // dismissed in either case.
                if (invite != null) Hub.dropInvite(invite);
                // Dismiss the matching toast too.
                Notices.dismiss(who);
                Cues.deny();
                // The list is rebuilt at once rather than waiting for tick, so the card vanishes
                // on this click.
                rebuildLines();
            }
            case "accept" -> {
                Social.act("accept", who);
                Cues.confirm();
                // The friend request's row is dropped after acting; the resulting Inbox stamp
                // change makes tick rebuild the list.
                Inbox.drop(line.id);
            }
            case "reject" -> {
                Social.act("reject", who);
                Cues.deny();
                Inbox.drop(line.id);
            }
            case "message" -> {
                Cues.confirm();
                // The chat screen takes this screen as its parent, so closing the chat returns
                // here.
                minecraft.gui.setScreen(new ChatScreen(this, who));
            }
            // Actions not listed above only play a cue.
            default -> Cues.nothingHappened();
        }
    }

    // ── Geometry ──────────────────────────────────────────────────────────

    private int heightOf(Inbox.Line line) {
        // A welcome always shows its body and its two buttons.
        if (welcome(line)) {
            // A welcome is always full height. With a lineHeight of 9 and three wrapped lines it
            // is 34 + 30 + 6 + 18 + 6 = 94 pixels tall.
            List<String> body = wrap(bodyOf(line), listWidth - CARD_PAD * 2);
            return SHUT_H
                    + body.size() * (this.font.lineHeight + 1) + GAP + WELCOME_BTN_H + CARD_PAD;
        }
        // Other cards grow only when opened; the body wraps to the card width.
        if (line == null || line.id != open) return SHUT_H;
        // An open card with two body lines is 34 + 20 + 4 = 58 pixels tall. An open card whose
        // body wraps to nothing stays at SHUT_H.
        List<String> body = wrap(bodyOf(line), listWidth - CARD_PAD * 2);
        if (body.isEmpty()) return SHUT_H;
        return SHUT_H + body.size() * (this.font.lineHeight + 1) + 4;
    }

    private int contentHeight() {
        // Each card adds its height plus CARD_GAP, and the trailing gap is then removed. Three
        // closed cards give 3 * 39 - 5 = 112; an empty list gives 0.
        int total = 0;
        for (Inbox.Line line : lines) total += heightOf(line) + CARD_GAP;
        return Math.max(0, total - CARD_GAP);
    }

    private int maxScroll() {
        // Zero whenever the cards fit, which turns off the scrollbar, wheel scrolling and bar
        // dragging.
        return Math.max(0, contentHeight() - listHeight);
    }

    /** Scroll-adjusted top of card {@code index}. */
    private int topOf(int index) {
        // Walks every earlier card's height, so an opened card pushes down every card below it.
        int y = listTop - scroll;
        for (int i = 0; i < index; i++) y += heightOf(lines.get(i)) + CARD_GAP;
        return y;
    }

    // ── Render ────────────────────────────────────────────────────────────

    @Override
    protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Hover is found before anything is drawn, so this frame's highlights match this frame's
        // layout.
        Theme.fill(graphics, 0, 0, width, height, -938997752);
        findHover(mouseX, mouseY);

        Theme.roundedBox(graphics, panelX, panelY, panelW, panelH, 8, -14803166);
        Theme.roundedBoxOutline(graphics, panelX, panelY, panelW, panelH, 8, -8947846);

        // The list is drawn before the foot and rail; the clipped card drawing cannot spill over
        // them.
        drawList(graphics);
        drawBar(graphics, mouseX, mouseY);
        drawFoot(graphics);
        drawRail(graphics);

        // Back button, right of the panel.
        UiButtons.button(graphics, UiButtons.Kind.BACK, backX(), panelY, overBack, true, false);

        // The tooltip is drawn last so it lies over everything else.
        drawWidgets(graphics, mouseX, mouseY, partialTick);
        drawTip(graphics, mouseX, mouseY);
    }

    private void drawRail(GuiGraphicsExtractor graphics) {
        for (Page which : Page.values()) {
            int i = which.ordinal();
            // Each rail button is lit when hovered, marked when it is the current page, and dotted
            // when unreadIn finds something for that page.
            InboxIcons.button(graphics, which.icon, railX(), railY(i),
                    overRail == i, which == page, unreadIn(which));
        }
    }

    private void drawList(GuiGraphicsExtractor graphics) {
        // The signed-out notice takes precedence over both the empty and the loading messages.
        if (MojangAuth.token() == null) {
            drawNothing(graphics, "cyrilix.inbox.signed_out");
            return;
        }
        if (lines.isEmpty()) {
            // Before the first answer lands there is nothing yet to be empty on.
            drawNothing(graphics, Inbox.known() ? page.empty : "cyrilix.inbox.loading");
            return;
        }
        // Cards are clipped to the list rectangle so partly scrolled cards are cut at its edges;
        // the finally block always turns the clip off.
        Clip.on(graphics, listLeft, listTop, listLeft + listWidth, listTop + listHeight);
        try {
            for (int i = 0; i < lines.size(); i++) {
                int top = topOf(i);
                int cardH = heightOf(lines.get(i));
                // Cards lying wholly above or below the list are not drawn.
                if (top + cardH < listTop || top > listTop + listHeight) continue;
                drawCard(graphics, lines.get(i), i, top, cardH, i == overCard);
            }
        } finally {
            Clip.off(graphics);
        }
    }

    /**
     * One card: the face or page icon, heading and age, its answer buttons,
     * and the body when it is open or a welcome.
     */
    private void drawCard(GuiGraphicsExtractor graphics, Inbox.Line line, int index, int top, int cardH, boolean over) {
        int accent = accentOf(line);
        boolean unread = line.unread();

        Theme.roundedBox(graphics, listLeft, top, listWidth, cardH, 5, over ? -13947599 : -14803166);
        // Unread cards are outlined in their accent.
        Theme.roundedBoxOutline(graphics, listLeft, top, listWidth, cardH, 5,
                Theme.withAlpha(unread ? accent : -12434618, over ? 238 : 136));

        int faceX = listLeft + CARD_PAD + 2;
        int faceY = top + CARD_PAD + 1;
        String who = line.actor_name == null ? "" : line.actor_name;
        // A named actor shows a player head. Otherwise the page icon is drawn on a faint accent
        // square.
        if (!who.isBlank()) {
            PlayerHead.draw(graphics, who, line.actor_uuid, faceX, faceY, FACE);
        } else {
            Theme.roundedBox(graphics, faceX, faceY, FACE, FACE, 3, Theme.withAlpha(accent, 40));
            InboxIcons.icon(graphics, pageOf(line).icon, faceX + FACE / 2, faceY + FACE / 2, accent);
        }

        List<Answer> answers = answersFor(line);
        // right is the left edge of the 14-wide drop mark, the same box findHover tests.
        int right = listLeft + listWidth - CARD_PAD - 14; // the drop mark
        // The drop mark is drawn only on the hovered card, and findHover only tests it there.
        if (over) {
            boolean lit = overDrop == index;
            ActionIcon.draw(graphics, ActionIcon.Kind.NO,
                    right + 7, faceY + FACE / 2, 8, lit ? -2076100 : -9539986);
        }

        // Answer buttons sit left of the drop mark and are always drawn.
        for (int i = 0; i < answers.size(); i++) {
            int ax = actionX(answers.size(), i);
            UiButtons.button(graphics, answers.get(i).icon(), ax, top + 5,
                    over && overCard == index && overAction == i, true, false);
        }

        int textX = faceX + FACE + GAP + 2;
        // Heading text stops CARD_PAD short of the first answer button, or of the drop mark when
        // there are none.
        int textRight = (answers.isEmpty() ? right : actionX(answers.size(), 0)) - CARD_PAD;
        int textW = textRight - textX;

        // What it is, then when.
        drawCut(graphics, headingOf(line), textX, top + CARD_PAD + 1, textW, unread ? -855310 : -5592406);
        drawCut(graphics, Component.literal(whenOf(line)), textX, top + CARD_PAD + 1 + this.font.lineHeight + 2, textW, -9539986);

        // A welcome's body is always in the card, and so are its two buttons.
        if (welcome(line)) {
            // The body starts just inside the closed card's height, under the heading and age
            // lines.
            int y = top + SHUT_H - 2;
            for (String part : wrap(bodyOf(line), listWidth - CARD_PAD * 2)) {
                graphics.text(font, Component.literal(part), listLeft + CARD_PAD, y, -855310, false);
                y += this.font.lineHeight + 1;
            }
            int[] skip = welcomeButton(top, cardH, 0);
            int[] go = welcomeButton(top, cardH, 1);
            foot(graphics, skip[0], skip[1], skip[2], Component.translatable("cyrilix.inbox.welcome.skip"),
                    over && overWelcome == 0, true, -5592406);
            foot(graphics, go[0], go[1], go[2], Component.translatable("cyrilix.inbox.welcome.go"),
                    over && overWelcome == 1, true, -10497185);
            // Returning here keeps a welcome from also being drawn as an opened card.
            return;
        }
        if (line.id != open) return;
        int y = top + SHUT_H - 2;
        for (String part : wrap(bodyOf(line), listWidth - CARD_PAD * 2)) {
            graphics.text(font, Component.literal(part), listLeft + CARD_PAD, y, -855310, false);
            y += this.font.lineHeight + 1;
        }
    }

    /** x of answer {@code index} of {@code count}, the drop mark kept rightmost. */
    private int actionX(int count, int index) {
        // This is the last button's left edge: 4 pixels left of the drop mark, minus the 23-pixel
        // button width. Buttons step 26 pixels to the left, so with two answers index 1 sits at
        // right and index 0 at right - 26.
        int right = listLeft + listWidth - CARD_PAD - 14 - 4 - 23;
        return right - (count - 1 - index) * 26;
    }

    private void drawFoot(GuiGraphicsExtractor graphics) {
        // The divider sits midway in the GAP between the list and the foot row.
        Theme.divider(graphics, panelX + PAD, footTop() - GAP / 2 - 1, panelW - PAD * 2);

        int y = footTop();
        int w = footWidth();
        // Mark-read is live only when a card on this page is unread; clear is live whenever the
        // page has any card.
        foot(graphics, footX(false), y, w, Component.translatable("cyrilix.inbox.mark_read"),
                overRead, anyUnread(), -10835472);
        // asking() is read once so the label and its colour agree within this frame.
        boolean asking = asking();
        foot(graphics, footX(true), y, w, Component.translatable(asking ? "cyrilix.inbox.clear_sure" : "cyrilix.inbox.clear"),
                overClear, !lines.isEmpty(), asking ? -2076100 : -5592406);
    }

    private void foot(GuiGraphicsExtractor graphics, int x, int y, int w, Component word,
                      boolean over, boolean live, int accent) {
        // A dead button is greyed and never filled. A live hovered button is filled with 22% of
        // its tint mixed in.
        int tint = live ? accent : -9539986;
        int fill = !live ? -14803166 : over
                ? Theme.mix(-13947599, tint, 0.22F) : -14803166;
        Theme.roundedBox(graphics, x, y, w, FOOT_H, 4, fill);
        Theme.roundedBoxOutline(graphics, x, y, w, FOOT_H, 4, Theme.withAlpha(tint, live ? (over ? 238 : 136) : 68));
        // The label is centred in the button and nudged down one pixel.
        graphics.text(font, word, x + (w - this.font.width(word)) / 2, y + (FOOT_H - this.font.lineHeight) / 2 + 1,
                live ? (over ? -855310 : -5592406) : -9539986, true);
    }

    private boolean anyUnread() {
        // Checks only this page's cards, invite cards included.
        for (Inbox.Line line : lines) if (line.unread()) return true;
        return false;
    }

    private boolean asking() {
        // True only within ASK_MS of the first click; after that a click on clear asks again.
        return asking > 0 && System.currentTimeMillis() - asking < ASK_MS;
    }

    /** How long ago the line arrived. */
    private String whenOf(Inbox.Line line) {
        // Clock skew can make the age negative, so it is clamped to zero. 90 minutes reads as 1
        // hour, and 3000 minutes is 50 hours, which reads as 2 days.
        long ago = Math.max(0, System.currentTimeMillis() - line.created_at);
        long minutes = ago / 60_000;
        if (minutes < 1) return Component.translatable("cyrilix.inbox.just_now").getString();
        if (minutes < 60) return Component.translatable("cyrilix.inbox.minutes", minutes).getString();
        long hours = minutes / 60;
        if (hours < 24) return Component.translatable("cyrilix.inbox.hours", hours).getString();
        return Component.translatable("cyrilix.inbox.days", hours / 24).getString();
    }

    /** A line drawn to {@code room}, an ellipsis where it had to stop. */
    private void drawCut(GuiGraphicsExtractor graphics, Component line, int x, int y, int room, int colour) {
        // Text that fits is drawn as the original component, keeping its styling.
        String text = line.getString();
        if (this.font.width(text) <= room) {
            graphics.text(font, line, x, y, colour, true);
            return;
        }
        // One character is trimmed at a time until the text plus "..." fits, but at least one
        // character is always kept. The cut text is drawn as a plain literal.
        while (text.length() > 1 && this.font.width(text + "...") > room) {
            text = text.substring(0, text.length() - 1);
        }
        graphics.text(font, Component.literal(text + "..."), x, y, colour, true);
    }

    private void drawNothing(GuiGraphicsExtractor graphics, String key) {
        // Wrapped to the list width less padding, then centred both ways within the list area.
        List<String> text = wrap(Component.translatable(key).getString(), listWidth - PAD * 2);
        int y = listTop + (listHeight - text.size() * (this.font.lineHeight + 2)) / 2;
        for (String line : text) {
            graphics.text(font, Component.literal(line), listLeft + (listWidth - this.font.width(line)) / 2, y, -9539986, false);
            y += this.font.lineHeight + 2;
        }
    }

    /**
     * Splits on single spaces and skips the empty words that doubled spaces leave. A word wider
     * than room is never broken; it takes a line of its own. Blank text or a room of zero or less
     * gives no lines, which heightOf treats as no body.
     */
    private List<String> wrap(String text, int room) {
        List<String> lines = new ArrayList<>();
        if (room <= 0 || text == null || text.isBlank()) return lines;
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (word.isEmpty()) continue;
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (line.isEmpty() || this.font.width(candidate) <= room) {
                line.setLength(0);
                line.append(candidate);
            } else {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            }
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    // ── Scrollbar ─────────────────────────────────────────────────────────

    private void drawBar(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // The bar is drawn only while there is something to scroll.
        if (maxScroll() <= 0) return;
        boolean lit = draggingBar || overBar(mouseX, mouseY);
        Theme.roundedBox(graphics, barX, listTop, BAR_W, listHeight, BAR_W / 2, Theme.withAlpha(-1, 18));
        Theme.roundedBox(graphics, barX, listTop + thumbOffset(), BAR_W, thumbHeight(), BAR_W / 2,
                Theme.withAlpha(-1, lit ? 187 : 85));
    }

    private int thumbHeight() {
        // The thumb is proportional but never under 18 pixels. With listHeight 200 and
        // contentHeight 400 it is 100 pixels; Math.max(1, ...) guards an empty list.
        return Math.max(18, listHeight * listHeight / Math.max(1, contentHeight()));
    }

    private int thumbOffset() {
        int track = listHeight - thumbHeight();
        // scroll is mapped onto the free track. With a track of 100, scroll 30 and maxScroll 60,
        // the offset is 50.
        return maxScroll() <= 0 ? 0 : track * scroll / maxScroll();
    }

    private boolean overBar(int mouseX, int mouseY) {
        // The bar's grab zone spans the full list height and BAR_GRAB pixels either side of the
        // track.
        return mouseX >= barX - BAR_GRAB && mouseX <= barX + BAR_W + BAR_GRAB
                && mouseY >= listTop && mouseY < listTop + listHeight;
    }

    private void dragTo(int mouseY) {
        // The thumb centre follows the pointer, clamped to the track, and the offset is scaled
        // back to a scroll value. With a track of 100, an offset of 25 and maxScroll 60, scroll
        // becomes 15.
        int track = Math.max(1, listHeight - thumbHeight());
        int offset = Math.max(0, Math.min(track, mouseY - listTop - thumbHeight() / 2));
        scroll = Math.max(0, Math.min(maxScroll(), Math.round(maxScroll() * (float) offset / track)));
    }

    // ── Input ─────────────────────────────────────────────────────────────

    private void drawTip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Priority order is back button, then rail, then drop mark, then answer button; only one
        // tip shows.
        String key = null;
        if (overBack) key = "cyrilix.inbox.tip.back";
        else if (overRail >= 0) key = Page.values()[overRail].name;
        else if (overDrop >= 0) key = "cyrilix.inbox.tip.drop";
        else if (overCard >= 0 && overAction >= 0) {
            List<Answer> answers = answersFor(lines.get(overCard));
            // The bounds check guards against answers having changed since findHover, for instance
            // when InviteHold frees up.
            if (overAction < answers.size()) key = answers.get(overAction).tip();
        }
        if (key == null) return;
        List<Tip.Line> shown = Tip.lines();
        Tip.wrap(shown, Component.translatable(key), -5592406, this.font);
        Tip.draw(graphics, this.font, shown, mouseX, mouseY, width, height);
    }

    private void findHover(int mouseX, int mouseY) {
        // Everything is reset first, so anything not found this pass reads as not hovered.
        overCard = -1;
        overDrop = -1;
        overAction = -1;
        overRail = -1;
        overWelcome = -1;
        overBack = in(mouseX, mouseY, backX(), panelY, 23, 23);
        for (int i = 0; i < Page.values().length; i++) {
            // Rail buttons are 22 pixels high in a 25-pixel step, so the 3-pixel gaps between them
            // hover nothing.
            if (in(mouseX, mouseY, railX(), railY(i), RAIL_W, 22)) overRail = i;
        }

        int foot = footTop();
        overRead = in(mouseX, mouseY, footX(false), foot, footWidth(), FOOT_H);
        overClear = in(mouseX, mouseY, footX(true), foot, footWidth(), FOOT_H);

        // Cards are tested only inside the list's rows, so the clipped-off parts of cards above
        // and below cannot be hovered.
        if (mouseY < listTop || mouseY >= listTop + listHeight) return;
        for (int i = 0; i < lines.size(); i++) {
            int top = topOf(i);
            int cardH = heightOf(lines.get(i));
            if (!in(mouseX, mouseY, listLeft, top, listWidth, cardH)) continue;
            overCard = i;

            // Welcome buttons are tested before answers; a welcome has no actor uuid, so the
            // answer loop finds nothing for it.
            if (welcome(lines.get(i))) {
                for (int w = 0; w < 2; w++) {
                    int[] b = welcomeButton(top, cardH, w);
                    if (in(mouseX, mouseY, b[0], b[1], b[2], WELCOME_BTN_H)) overWelcome = w;
                }
            }
            List<Answer> answers = answersFor(lines.get(i));
            for (int a = 0; a < answers.size(); a++) {
                if (in(mouseX, mouseY, actionX(answers.size(), a), top + 5, 23, 23)) {
                    overAction = a;
                }
            }
            // The drop mark counts only when no answer button is hit, so an overlap always goes to
            // the answer.
            if (overAction < 0
                    && in(mouseX, mouseY, listLeft + listWidth - CARD_PAD - 14, top + CARD_PAD + 1 + FACE / 2 - 7, 14, 14)) {
                overDrop = i;
            }
            // The first card under the pointer wins and the search stops.
            return;
        }
    }

    private static boolean in(int mouseX, int mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /** Brings a raw mouse coordinate into this screen's scaled layout. */
    private int scaled(double real) {
        // Mouse events arrive in raw coordinates, while layout and hit tests use the scale that
        // uiScale() reports.
        return (int) Math.round(real / uiScale());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int mx = scaled(event.x());
        int my = scaled(event.y());
        // Hover is recomputed from the click point itself rather than taken from the last frame.
        findHover(mx, my);

        // The checks run in priority order, and each one consumes the click; reordering them
        // changes which target wins where boxes overlap.
        if (overBack) {
            onClose();
            return true;
        }
        if (overRail >= 0) {
            show(Page.values()[overRail]);
            return true;
        }
        if (overRead) {
            markPageRead();
            return true;
        }
        if (overClear) {
            clearPage();
            return true;
        }
        // A welcome's skip or go button is handled before the card's own open-and-close toggle.
        if (overCard >= 0 && overWelcome >= 0) {
            answerWelcome(lines.get(overCard), overWelcome == 1);
            return true;
        }
        if (overCard >= 0 && overAction >= 0) {
            Inbox.Line line = lines.get(overCard);
            List<Answer> answers = answersFor(line);
            if (overAction < answers.size()) {
                answer(line, answers.get(overAction));
                return true;
            }
        }
        // Dropping chooses by card type: invites are declined, welcomes are skipped, and any other
        // card has its row dropped.
        if (overDrop >= 0) {
            Inbox.Line line = lines.get(overDrop);
            // Dropping an invite card declines the invite.
            if (local(line)) {
                answer(line, new Answer(UiButtons.Kind.MINUS, "invite_decline", "cyrilix.inbox.tip.decline"));
                return true;
            }
            // Dropping a welcome skips it.
            if (welcome(line)) {
                answerWelcome(line, false);
                return true;
            }
            Cues.confirm();
            // The row leaves this list once the Inbox stamp changes and tick rebuilds.
            Inbox.drop(line.id);
            return true;
        }
        if (overCard >= 0) {
            Inbox.Line line = lines.get(overCard);
            Cues.confirm();
            // Clicking the open card closes it; clicking any other card opens that one, so at most
            // one card is open at a time.
            if (open == line.id) {
                open = 0;
            } else {
                open = line.id;
                // Opening an unread card marks it read; an invite card has no
                // row to mark.
                if (line.unread() && !local(line)) Inbox.read(line.id);
            }
            scroll = Math.max(0, Math.min(maxScroll(), scroll));
            return true;
        }
        // A click on the bar jumps the thumb there and starts a drag that mouseReleased ends.
        if (maxScroll() > 0 && overBar(mx, my)) {
            draggingBar = true;
            dragTo(my);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Either button answers the welcome; "go" also sets up the tutorial run
     * and opens the Ranked screen.
     */
    private void answerWelcome(Inbox.Line line, boolean go) {
        // The answer is recorded first on both paths, so rebuildLines filters the welcome out from
        // now on.
        Inbox.answerWelcome(line.id);
        if (!go) {
            Cues.confirm();
            rebuildLines();
            return;
        }
        // Ranked solo on Easy, without a set seed, with the play button pulsing.
        ModConfig cfg = ConfigManager.get();
        cfg.rankedSoloBand = Difficulty.EASY;
        cfg.rankedSoloSetSeed = false;
        cfg.tutorialPlayPulse = true;
        // The config is saved before the screen switch, so the ranked screen reads the tutorial
        // settings.
        ConfigManager.save();
        Cues.tutorialGo();
        // The ranked screen is given this screen's parent, so backing out of it skips the inbox.
        minecraft.gui.setScreen(new RankedScreen(parent));
    }

    private void markPageRead() {
        List<Long> ids = new ArrayList<>();
        for (Inbox.Line line : lines) {
            // Invite cards have no row to mark and are left out; if nothing else is unread, only a
            // cue plays.
            if (line.unread() && !local(line)) ids.add(line.id);
        }
        if (ids.isEmpty()) {
            Cues.nothingHappened();
            return;
        }
        Cues.markedRead();
        Inbox.read(ids);
    }

    private void clearPage() {
        // Clearing takes two clicks: the first arms asking and plays a warning cue, and a second
        // within ASK_MS sweeps the page.
        if (lines.isEmpty()) {
            Cues.nothingHappened();
            return;
        }
        if (!asking()) {
            asking = System.currentTimeMillis();
            Cues.deny();
            return;
        }
        // Invite cards are not swept away with the page; only inbox rows are dropped.
        List<Long> ids = new ArrayList<>();
        for (Inbox.Line line : lines) {
            if (!local(line)) ids.add(line.id);
        }
        // Resetting asking means a third click starts over, and resetting open drops a reference
        // to a card that is about to go.
        asking = 0;
        open = 0;
        Cues.swept();
        // Only inbox rows are dropped, so invite cards survive the sweep.
        Inbox.drop(ids);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any release ends a bar drag, even one outside the bar.
        draggingBar = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (draggingBar) {
            // While dragging, pointer movement anywhere on the screen moves the thumb.
            dragTo(scaled(event.y()));
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (maxScroll() > 0) {
            // Each wheel notch moves 18 pixels whatever the size of the delta, and the result is
            // clamped to the scroll range.
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(deltaY) * 18));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // This key steps out of what the page is in first — a pending clear,
        // then an open card — before falling through.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            // A pending clear is cancelled before an open card is closed; only when neither is in
            // progress does the key reach the base screen.
            if (asking()) {
                asking = 0;
                return true;
            }
            if (open != 0) {
                open = 0;
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Closing always returns to the screen that opened the inbox.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The inbox does not pause the game.
        return false;
    }

}
