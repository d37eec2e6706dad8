/*
 * Draws and drives a two-panel direct-message screen: a left list that shows either existing
 * threads or friends to start one with, and a right panel with the open conversation, its header
 * actions and a reply box. init computes every panel coordinate into fields from the window size,
 * and the draw, hover and click code all read those same fields and small position helpers, so the
 * drawn controls and their hit boxes stay aligned. Each frame, findHover sets the hover flags
 * first, the panels draw from them, and mouseClicked runs findHover again on the click point
 * before acting. Conversation data comes from Chat and Social, which tick and init refresh. The
 * open conversation, both scroll offsets, the bottom pin and the short-lived note are kept in
 * fields across frames, and rebuild re-runs init whenever the open conversation changes.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.ui.Clip;
import com.cyrilix.speedrun.client.ui.NameLabel;
import com.cyrilix.speedrun.client.ui.PlayerHead;
import com.cyrilix.speedrun.client.ui.RankTitle;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.client.ui.Tip;
import com.cyrilix.speedrun.client.ui.UiButtons;
import com.cyrilix.speedrun.p2p.Chat;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.Profiles;
import com.cyrilix.speedrun.p2p.Social;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * The 1:1 message window.
 *
 * Two panels sit side by side, and the whole pair scales together to the
 * room it has:
 *
 *   LEFT — the list. In [THREADS] mode it shows everyone you have spoken to;
 *          in [PICK] mode (the "+") it shows your friends so you can start one.
 *
 *   RIGHT — the conversation with whoever is open, with a back chevron
 *          beside it.
 *
 * Messages are bubbles: theirs on the left, yours on the right, the first of
 * a run headed by a face.
 *
 * The message area uses a scissor clip so a long conversation cannot draw
 * over anything else.
 */
public class ChatScreen extends CyrilixScreen {

    /** Which list the left panel is showing. */
    private enum Left { THREADS, PICK }

    /** Reserve at each side of the pair, so a panel never touches the screen edge. */
    private static final int MARGIN_X = 6;
    /** Breathing room above and below the panels. */
    private static final int MARGIN_Y = 8;

    /** The widest the whole two-panel window gets, for a roomy window. */
    private static final int MAX_PAIR = 412;

    /** The narrowest the pair gets before it stops fitting the screen. */
    private static final int MIN_PAIR = 260;

    /** The list is a third of the pair; the conversation keeps the rest. */
    private static final float LIST_SHARE = 0.34f;

    /** The narrowest the list gets. */
    private static final int LIST_MIN = 96;

    /** The thin rail between the list and its conversation. */
    private static final int GAP = 6;

    /** The clear air between the conversation's panel and the back chevron. */
    private static final int RAIL_GAP = 7;

    /** Inner padding shared by both panels. */
    private static final int PADDING = 8;

    /** The panel corner radius. */
    private static final int PANEL_R = 8;

    /** The inset of the header buttons, and the gap under the list's title bar. */
    private static final int CORNER = 6;

    /** The header bar's height. */
    private static final int HEAD_H = 35;

    /** List row height. */
    private static final int ROW_H = 26;

    /** A face's size. */
    private static final int FACE = 18;

    /** The reply box's height. */
    private static final int BOX_H = 20;

    /** Space between the reply box and the Send button. */
    private static final int SEND_GAP = 4;

    // ── Message bubbles ──────────────────────────────────────

    /** The bubble corner radius. */
    private static final int BUBBLE_R = 5;

    /** Inner padding of a bubble. */
    private static final int BUBBLE_PAD = 4;

    /** Space between two messages. */
    private static final int LINE_GAP = 4;

    /** The widest a bubble gets, as a share of the conversation's width. */
    private static final float BUBBLE_SHARE = 0.72f;

    /** A gap this long draws a timestamp between two messages (ten minutes, ms). */
    private static final long TIME_GAP_MS = 600_000L;

    /** Pixels one wheel click scrolls the conversation. */
    private static final int WHEEL = 22;

    /** How long a one-time note hangs above the reply box, in ms. */
    private static final long NOTE_MS = 6_000L;

    /** The parent screen, to return to. */
    private final Screen parent;

    /** Which list is on now. */
    private Left left = Left.THREADS;

    /** The last note's translation key, or empty. */
    private String said = "";

    /** When {@link #said} was set, in ms since the epoch. */
    private long saidAt;

    /** Whose conversation is open, or null for none. */
    private String open;

    /** The message stamp last seen by {@link #tick()}. */
    private long builtFrom = -1L;

    /** The reply box, null when there is no one to talk to. */
    private EditBox field;

    /** The list's scroll offset, in rows. */
    private int listScroll;

    /** The conversation's scroll offset, in pixels from the top of it. */
    private int chatScroll;

    /** Whether the conversation is pinned to its newest message. */
    private boolean atBottom = true;

    /** The conversation's full height in pixels, laid out last frame. */
    private int chatHeight;

    /** The panels' top and height, and where each column sits. */
    private int panelY;
    /**
     * Panel height, clamped in init between room for the header plus a little body and a fixed
     * ceiling.
     */
    private int panelH;
    private int listX;
    private int listW;
    /**
     * The list body's top, under the list's own title bar; the conversation panel starts at panelY
     * instead and has no separate bar.
     */
    private int listY;
    private int listH;
    /**
     * How many full rows fit in the list body after padding, never fewer than one, so scrolling
     * and clamping always have a page size.
     */
    private int listRows;
    /**
     * The conversation panel's left edge, which also anchors the header buttons, reply box,
     * bubbles and the back chevron outside it.
     */
    private int chatX;
    private int chatW;

    // ── Hit testing, set while drawing ───────────────────────

    /** The hovered button. */
    private boolean overBack;
    /**
     * True while the pointer is over the list header's button, which is the plus in thread mode
     * and the back chevron in pick mode.
     */
    private boolean overPlus;

    /** The title box's two buttons and the name. */
    private boolean overReport;
    /**
     * Block and report are only tested while a conversation is open and chat is not banned,
     * because they are not drawn otherwise.
     */
    private boolean overBlock;
    private boolean overName;

    /**
     * True while the pointer is over the Send button beside the reply box; gated like the header
     * buttons.
     */
    private boolean overSend;

    /** Which row is under the mouse, or -1. */
    private int overRow = -1;

    /** Whether the box gave its focus up while a refusal was running. */
    private boolean refocus;

    /**
     * Opens with no conversation chosen, so the right panel asks the player to pick one.
     */
    public ChatScreen(Screen parent) {
        this(parent, null);
    }

    /**
     * Open the screen on a conversation with this player.
     */
    public ChatScreen(Screen parent, String uuid) {
        super(Component.translatable("cyrilix.screen.chat"));
        this.parent = parent;
        // Stored in the same normalised form as choose and nameOf use, so comparisons against list
        // entries and message senders line up.
        open = Profiles.normalise(uuid);
    }

    /**
     * Runs on first show and again through rebuild, so every layout field and the reply box are
     * recomputed from scratch each time.
     */
    @Override
    protected void init() {
        super.init();
        // Both sources are refreshed here as well as in tick, so the very first frame already has
        // current lists.
        Chat.refresh();
        Social.refresh();

        // The pair gets exactly the room the screen has: a fixed size overflows
        // a small window and leaves a large one as emptiness.
        int side = 30;
        // Clamped to both bounds: a window of width 480 gives 480 - 12 - 60 = 408, under the 412
        // ceiling, so the pair is 408 wide; a tiny window still gets the 260 floor even if it
        // overflows.
        int pair = Math.max(MIN_PAIR, Math.min(MAX_PAIR, width - 2 * MARGIN_X - side * 2));
        // For a 408 pair the list is round(408 * 0.34) = 139 wide, and the conversation then takes
        // 408 - 6 - 139 = 263.
        listW = Math.max(LIST_MIN, Math.round(pair * LIST_SHARE));
        chatW = pair - GAP - listW;
        int groupW = pair;
        // Centres the pair; with width 480 and pair 408 the list starts at x 36.
        int groupX = (width - groupW) / 2;
        listX = groupX;
        chatX = groupX + listW + GAP;
        // At least the header plus 48 pixels and at most 240; a 300-high window gives 240, centred
        // at y 30 by the next step, but never above the top margin.
        panelH = Math.max(HEAD_H + 48, Math.min(240, height - 2 * MARGIN_Y));
        panelY = Math.max(MARGIN_Y, (height - panelH) / 2);

        // The list sits under its own title bar.
        listY = panelY + HEAD_H + CORNER;
        listH = panelH - HEAD_H - CORNER;
        // With panelH 240 the list body is 240 - 35 - 6 = 199 high, and (199 - 16) / 26 gives 7
        // rows.
        listRows = Math.max(1, (listH - 2 * PADDING) / ROW_H);

        // Built after the layout fields because the box's position and width come from boxY and
        // boxW.
        buildField();
        // Re-clamps the list scroll, since the row count or page size may have changed since the
        // last layout.
        clampList();
    }

    /** Rebuild the reply box for the open conversation. */
    private void buildField() {
        // No box exists without an open conversation or while chat is banned; every later use
        // checks field for null for this reason.
        if (open == null || Chat.banned()) {
            field = null;
            return;
        }
        // Inset by GAP inside the drawn rounded box and narrowed by the same on both sides; the
        // widget has no border, so drawBox paints its frame and textTop centres the 10-pixel text
        // line in the 20-pixel box.
        field = new EditBox(font, chatX + PADDING + GAP, Theme.textTop(boxY(), BOX_H),
            boxW() - 2 * GAP, 10, Component.translatable("cyrilix.chat.say"));
        field.setBordered(false);
        // Caps a message at 200 characters typed into the box.
        field.setMaxLength(200);
        field.setTextColor(0xFFF2F2F2);
        field.setHint(Component.translatable("cyrilix.chat.say").copy().withStyle(ChatFormatting.ITALIC));
        // Registered as a widget so it receives keys and draws in drawWidgets, and given initial
        // focus so typing goes straight into it.
        addRenderableWidget(field);
        setInitialFocus(field);
    }

    /** The reply box's top. */
    private int boxY() { return panelY + panelH - PADDING - BOX_H; }

    /** The reply box's width, beside the Send button. */
    private int boxW() { return chatW - 2 * PADDING - sendRoom(); }

    /** The room the reply box leaves its Send button on the right. */
    private int sendRoom() { return sendW() + SEND_GAP; }

    /** The send button's width: its word plus padding on each side. */
    private int sendW() { return font.width(sendWord().getString()) + PADDING * 2; }

    /** The send button's word — one constant, so both draw and measure read it. */
    private Component sendWord() { return Component.translatable("cyrilix.chat.send"); }

    /** Re-lay the widgets out after a change of view. */
    private void rebuild() {
        // Clears the old reply box before init adds a fresh one, otherwise stale boxes would stay
        // registered.
        clearWidgets();
        init();
    }

    @Override
    public void tick() {
        super.tick();
        // Refreshed every tick so new messages and friend changes appear while the screen is up.
        Chat.refresh();
        Social.refresh();
        // The open thread is kept open while it is on screen.
        if (open != null) {
            // Repeated each tick, not just on choose, so the thread stays open in Chat for as long
            // as this screen shows it.
            Chat.open(open);
        }
        // Mark the open thread read only when the messages have changed.
        if (Chat.stamp() != builtFrom) {
            builtFrom = Chat.stamp();
            if (open != null) {
                Chat.Thread thread = Chat.threadWith(open);
                // Only calls read when there is something unread, avoiding a read on every stamp
                // change.
                if (thread != null && thread.unreadCount() > 0) {
                    Chat.read(open);
                }
            }
        }
    }

    // ── Drawing ──────────────────────────────────────────────

    @Override
    protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // A translucent dark wash over the whole screen behind both panels.
        Theme.fill(graphics, 0, 0, width, height, 0xC8080808);
        // Hover flags are set before anything draws, because the header, list, bubbles and tip all
        // read them this frame.
        findHover(mouseX, mouseY);
        drawHeader(graphics);
        drawList(graphics);
        drawConversation(graphics, mouseX, mouseY);

        // The chevron back to the page, beside the conversation.
        UiButtons.button(graphics, UiButtons.Kind.BACK,
            chatX + chatW + RAIL_GAP, panelY, overBack, true, false);

        // Drawn after the panels so the reply box's text lands on top of the painted box frame.
        drawWidgets(graphics, mouseX, mouseY, delta);

        // Last, so the tooltip sits above every panel and widget.
        drawTip(graphics, mouseX, mouseY);
    }

    private void drawHeader(GuiGraphicsExtractor graphics) {
        // The left list has its own title bar.
        Theme.roundedBox(graphics, listX, panelY, listW, HEAD_H, PANEL_R, 0xFF1E1F22);
        Theme.roundedBoxOutline(graphics, listX, panelY, listW, HEAD_H, PANEL_R, 0xFF77777A);

        // A bold title.
        Component title = Component.translatable(left == Left.PICK ? "cyrilix.chat.new" : "cyrilix.chat.title");
        // Centred vertically in the 35-pixel bar, one pixel lower than exact centre, matching the
        // other header text.
        graphics.text(font, title.copy().withStyle(ChatFormatting.BOLD),
            listX + PADDING, panelY + (HEAD_H - font.lineHeight) / 2 + 1,
            0xFFF2F2F2, true);

        // The "+" starts a chat with one of your friends; once picking, the same
        // button becomes the chevron that leads back to the threads.
        UiButtons.button(graphics, left == Left.PICK ? UiButtons.Kind.BACK : UiButtons.Kind.PLUS,
            plusX(), panelY + CORNER, overPlus, true, false);
    }

    /** The header plus's left edge, shared by the draw and the hover test. */
    private int plusX() { return listX + listW - CORNER - 23; }

    private void drawList(GuiGraphicsExtractor graphics) {
        // The list's outer frame.
        Theme.roundedBox(graphics, listX, listY, listW, listH, PANEL_R, 0xFF1E1F22);
        Theme.roundedBoxOutline(graphics, listX, listY, listW, listH, PANEL_R, 0xFF77777A);

        // Signed out, there is nothing to list: one line in the middle says why.
        if (MojangAuth.token() == null) {
            drawNothing(graphics, "cyrilix.chat.signed_out", listX + PADDING, listY + PADDING,
                listW - 2 * PADDING, listH - 2 * PADDING);
            return;
        }

        // Rule each row with a faint divider.
        int innerW = listW - 2 * PADDING;
        int count = rowCount();
        // Every visible slot gets its divider, even past the last entry, so the list keeps its
        // ruled look when short.
        for (int i = 0; i < listRows; i++) {
            int rowY = listY + PADDING + i * ROW_H;
            int idx = listScroll + i;
            Theme.divider(graphics, listX + PADDING, rowY + ROW_H - 1, innerW);
            if (idx < count) {
                // Only the hovered slot index, not the entry index, is compared, since overRow
                // counts rows from the top of the page.
                drawRow(graphics, idx, listX + PADDING, rowY, innerW, overRow == i);
            }
        }

        if (count == 0) {
            // A ban's text wins over the empty-list messages; otherwise the message depends on
            // which mode the list is in.
            String reason = Chat.banned() ? Chat.bannedText()
                : left == Left.PICK ? "cyrilix.chat.no_friends" : "cyrilix.chat.nobody";
            drawNothing(graphics, reason, listX + PADDING, listY + PADDING,
                listW - 2 * PADDING, listH - 2 * PADDING);
        }
    }

    private void drawRow(GuiGraphicsExtractor graphics, int idx, int x, int y, int w, boolean hover) {
        String uuid;
        String name;
        String label;
        long when = 0L;
        int unread = 0;

        // Friend rows carry no time or unread count, so when stays 0 and no age is drawn for them.
        if (left == Left.PICK) {
            Social.Person person = friendAt(idx);
            if (person == null) {
                return;
            }
            uuid = person.uuid;
            name = person.name == null ? "?" : person.name;
            label = person.label;
        } else {
            Chat.Thread thread = threadAt(idx);
            if (thread == null) {
                return;
            }
            uuid = thread.uuid;
            name = thread.name == null ? "?" : thread.name;
            label = thread.label;
            when = thread.when();
            unread = thread.unreadCount();
        }

        // Only thread rows can show as selected, and only the one matching the open conversation.
        boolean picked = left == Left.THREADS && uuid != null && uuid.equals(open);
        if (hover || picked) {
            // Hover and selected fills.
            int fill = picked ? 0xFF2B2D31 : 0x18FFFFFF;
            Theme.roundedBox(graphics, x, y + 1, w, ROW_H - 3, 5, fill);
        }

        // The face, then the name, then how long ago on the right.
        int pad = 3;
        int faceY = y + (ROW_H - FACE) / 2;
        PlayerHead.draw(graphics, name, uuid, x + pad, faceY, FACE);

        Component time = when > 0 ? Component.literal(ago(when)) : null;
        // The age's width plus a gap is reserved on the right so the scrolling name never runs
        // under it.
        int timeW = time == null ? 0 : font.width(time) + GAP;
        int nameX = x + pad + FACE + PADDING - 2;

        // The player's own label when it has one, else one chosen by name.
        NameLabel treatment = (label != null && !label.isBlank())
            ? NameLabel.byId(label)
            : NameLabel.of(name);
        NameLabel.drawTaggedScrolling(graphics, font, treatment, name, nameX,
            y + (ROW_H - font.lineHeight) / 2 + 1, Math.max(12, x + w - nameX - timeW), 0xFFF2F2F2);
        if (time != null) {
            graphics.text(font, time,
                x + w - font.width(time),
                y + (ROW_H - font.lineHeight) / 2 + 1,
                unread > 0 ? 0xFF5AA9F0 : 0xFF6E6E6E, true);
        }
    }

    private void drawConversation(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // The conversation's outer frame.
        Theme.roundedBox(graphics, chatX, panelY, chatW, panelH, PANEL_R, 0xFF1E1F22);
        Theme.roundedBoxOutline(graphics, chatX, panelY, chatW, panelH, PANEL_R, 0xFF77777A);

        // A ban shows only its reason.
        if (Chat.banned()) {
            drawNothing(graphics, Chat.bannedText(), chatX + PADDING, panelY + PADDING,
                chatW - 2 * PADDING, panelH - 2 * PADDING);
            return;
        }

        if (open == null) {
            drawNothing(graphics, "cyrilix.chat.pick", chatX + PADDING, panelY + PADDING,
                chatW - 2 * PADDING, panelH - 2 * PADDING);
            return;
        }

        drawTheirHeader(graphics);

        // The rules under the title box and over the reply box.
        int top = panelY + HEAD_H;
        // The messages fill the band between the header rule and a rule PADDING above the reply
        // box; mouseScrolled repeats this same band to size its scroll range.
        int bottom = boxY() - PADDING;
        Theme.divider(graphics, chatX + PADDING, top, chatW - 2 * PADDING);
        Theme.divider(graphics, chatX + PADDING, bottom, chatW - 2 * PADDING);

        // Half the padding is kept clear inside each rule so bubbles and the clip do not touch the
        // dividers.
        drawMessages(graphics, top + PADDING / 2, bottom - PADDING / 2);
        drawBox(graphics);
    }

    private void drawTheirHeader(GuiGraphicsExtractor graphics) {
        String name = nameOf(open);
        int faceY = panelY + (HEAD_H - FACE) / 2;
        PlayerHead.draw(graphics, name, open, chatX + PADDING, faceY, FACE);

        // The block and report buttons.
        int btnY = panelY + CORNER;
        // Checked every frame against the current block list, so the sign switches as soon as
        // Social reports the change.
        boolean blocked = blocked(open);
        UiButtons.button(graphics, UiButtons.blockSign(blocked), blockX(), btnY,
            overBlock, true, blocked);
        UiButtons.button(graphics, UiButtons.Kind.REPORT, reportX(), btnY, overReport, true, false);

        // Called every frame while a conversation is open, handing RankTitle this person's rank
        // from whichever source has them.
        rememberRank(open);
        NameLabel treatment = NameLabel.byId(labelOf(open));
        NameLabel.drawTaggedScrolling(graphics, font, treatment, name, nameX(),
            panelY + (HEAD_H - font.lineHeight) / 2 + 1, nameRoom(),
            overName ? 0xFF5AA9F0 : 0xFFF2F2F2);
    }

    /** The name's left edge, shared by the draw and the click. */
    private int nameX() { return chatX + PADDING + FACE + PADDING - 2; }

    /** The name's room, up to the report button, or the name runs under them. */
    private int nameRoom() { return Math.max(12, reportX() - nameX() - GAP); }

    /** Whether this person is on your block list right now. */
    private boolean blocked(String uuid) {
        if (uuid == null) {
            return false;
        }
        // A linear scan of the block list, matching on the uuid exactly as stored, with no
        // normalising.
        for (Social.Person person : Social.blocked()) {
            if (person != null && uuid.equals(person.uuid)) {
                return true;
            }
        }
        return false;
    }

    /** The block button's left edge, on the title box's right edge. */
    private int blockX() { return chatX + chatW - CORNER - 23; }

    /** The report button's left edge, beside the block button. */
    private int reportX() { return blockX() - 23 - LINE_GAP; }

    private void drawMessages(GuiGraphicsExtractor graphics, int top, int bottom) {
        List<Chat.Message> messages = Chat.messagesWith(open);
        int height = bottom - top;
        // An empty conversation shows only the say-something prompt, and chatHeight keeps its
        // previous value.
        if (messages.isEmpty()) {
            drawNothing(graphics, "cyrilix.chat.say_something", chatX + PADDING, top,
                chatW - 2 * PADDING, height);
            return;
        }

        MojangAuth.Identity me = MojangAuth.identity();
        // Null when not signed in, in which case no message is treated as one's own and all
        // bubbles sit on the left.
        String myId = me == null ? null : Profiles.normalise(me.uuid);
        // Bubbles may use 72 percent of what remains after padding, a face and two gaps; with
        // chatW 263 that is round(217 * 0.72) = 156.
        int bubbleW = Math.round((chatW - 2 * PADDING - FACE - 2 * GAP) * BUBBLE_SHARE);

        // Measure the whole conversation before drawing it: the scroll range is the
        // point. Each message is its bubble, plus a timestamp when the gap to the
        // last one was long.
        int total = 0;
        // Starting from 0 means the first message gets a timestamp whenever its time is more than
        // ten minutes past the epoch, which heads every conversation with a clock time.
        long lastStamp = 0L;
        List<int[]> layout = new ArrayList<>(messages.size());
        for (Chat.Message message : messages) {
            boolean stamp = message.when() - lastStamp > TIME_GAP_MS;
            List<String> lines = wrap(message.body, bubbleW);
            // A bubble is its wrapped line count times the font height plus padding top and
            // bottom; three lines with a 9-pixel font give 27 + 8 = 35.
            int bubble = lines.size() * font.lineHeight + 2 * BUBBLE_PAD;
            int timeLine = stamp ? font.lineHeight + LINE_GAP : 0;
            // Each entry holds the timestamp band's height, 0 for none, then the bubble height, so
            // the draw pass can reuse them.
            layout.add(new int[] { timeLine, bubble });
            total += bubble + LINE_GAP + timeLine;
            lastStamp = message.when();
        }
        // The gap after the last message is taken off, so the content ends flush with its last
        // bubble.
        chatHeight = Math.max(0, total - LINE_GAP);

        int maxScroll = Math.max(0, chatHeight - height);
        if (atBottom) {
            // While pinned, the view always jumps to the newest content, including after a send or
            // when a message arrives.
            chatScroll = maxScroll;
        }
        // Clamped every frame, which also settles any out-of-range value left by mouseScrolled.
        chatScroll = Math.max(0, Math.min(maxScroll, chatScroll));

        // A scissor clip keeps scrolled text inside the panel.
        Clip.on(graphics, chatX + 1, top, chatX + chatW - 1, bottom);
        // Clip.off runs in finally so an exception while drawing cannot leave the scissor on for
        // the rest of the frame.
        try {
            int y = top - chatScroll;
            String lastFrom = null;
            for (int i = 0; i < messages.size(); i++) {
                Chat.Message message = messages.get(i);
                int[] size = layout.get(i);

                // A long silence gets a clock time between two messages.
                if (size[0] > 0) {
                    Component clock = Component.literal(clock(message.when()));
                    graphics.text(font, clock,
                        chatX + (chatW - font.width(clock)) / 2, y, 0xFF6E6E6E, false);
                    y += size[0];
                }

                boolean mine = myId != null && myId.equals(Profiles.normalise(message.from));
                // A message loses its face only when the sender matches the previous one and no
                // timestamp separates them; a timestamp always starts a new run.
                boolean grouped = lastFrom != null && lastFrom.equals(message.from)
                    && size[0] == 0;
                // head is passed as the inverse of grouped, so the first bubble of each run gets a
                // face.
                drawBubble(graphics, message, bubbleW, mine, !grouped, y, size[1]);
                y += size[1] + LINE_GAP;
                lastFrom = message.from;
            }
        } finally {
            Clip.off(graphics);
        }
    }

    private void drawBubble(GuiGraphicsExtractor graphics, Chat.Message message,
            int bubbleW, boolean mine, boolean head, int y, int h) {
        // Wrapped again with the same width as the measuring pass, so the lines match the height
        // already laid out.
        List<String> lines = wrap(message.body, bubbleW);
        int w = 0;
        for (String line : lines) {
            w = Math.max(w, font.width(line));
        }
        // The bubble hugs its widest line, capped at bubbleW, plus padding on both sides and two
        // pixels, one of which offsets the text inward.
        w = Math.min(bubbleW, w) + 2 * BUBBLE_PAD + 2;

        // Yours to the right, theirs to the left; a face heads the first of a run.
        int x;
        int bx;
        if (mine) {
            x = chatX + chatW - PADDING - FACE;
            // For one's own messages the face sits at the right edge and the bubble ends a gap to
            // its left.
            bx = x - GAP - w;
        } else {
            x = chatX + PADDING;
            bx = x + FACE + GAP;
        }
        if (head) {
            if (mine) {
                // One's own face comes from the local player rather than from the message's sender
                // field.
                PlayerHead.drawLocal(graphics, x, y, FACE);
            } else {
                PlayerHead.draw(graphics, nameOf(message.from), message.from, x, y, FACE);
            }
        }

        Theme.roundedBox(graphics, bx, y, w, h, BUBBLE_R,
            mine ? Theme.withAlpha(0xFF5AA9F0, 0x33) : 0xFF111214);
        Theme.roundedBoxOutline(graphics, bx, y, w, h, BUBBLE_R,
            mine ? Theme.withAlpha(0xFF5AA9F0, 0x99) : 0xFF424346);

        int ly = y + BUBBLE_PAD;
        for (String line : lines) {
            graphics.text(font, Component.literal(line), bx + BUBBLE_PAD + 1, ly, 0xFFF2F2F2, false);
            ly += font.lineHeight;
        }
    }

    /** The reply box and its Send button, with any refusal or note beside them. */
    private void drawBox(GuiGraphicsExtractor graphics) {
        int rowY = boxY();
        int w = boxW();
        Theme.roundedBox(graphics, chatX + PADDING, rowY, w, BOX_H, 5, 0xFF111214);
        Theme.roundedBoxOutline(graphics, chatX + PADDING, rowY, w, BOX_H, 5,
            field != null && field.isFocused() ? 0xFF8C8D90 : 0xFF424346);

        // A small Send button beside the box.
        int sx = chatX + chatW - PADDING - sendW();
        Theme.roundedBox(graphics, sx, rowY, sendW(), BOX_H, 5, overSend ? 0xFF2B2D31 : 0xFF1E1F22);
        Theme.roundedBoxOutline(graphics, sx, rowY, sendW(), BOX_H, 5,
            overSend ? 0xFF8C8D90 : 0xFF424346);
        Component send = sendWord();
        graphics.text(font, send, sx + (sendW() - font.width(send)) / 2,
            rowY + (BOX_H - font.lineHeight) / 2 + 1,
            overSend ? 0xFFF2F2F2 : 0xFFAAAAAA, true);

        // A refusal takes the box: it locks and shows the reason in place of the
        // hint, so a dead box is never only silent.
        String refusal = Chat.refusal();
        // True for six seconds after report sets saidAt; saidAt starts at 0, so before any report
        // this is false.
        boolean justSaid = System.currentTimeMillis() - saidAt < NOTE_MS;
        // Runs every frame, so the box locks the moment Chat reports a refusal and unlocks the
        // moment it clears.
        lockWhileRefused(!refusal.isEmpty());

        boolean empty = field == null || field.getValue().isEmpty();
        if (field != null) {
            // The hint is blanked only when a refusal stands and the box is empty, leaving room
            // for the refusal text drawn in its place.
            field.setHint(refusal.isEmpty() || !empty
                ? Component.translatable("cyrilix.chat.say").copy().withStyle(ChatFormatting.ITALIC)
                : Component.empty());
        }

        if (!refusal.isEmpty()) {
            if (empty) {
                // A single trailing full stop is dropped before drawing.
                String text = refusal.endsWith(".") ? refusal.substring(0, refusal.length() - 1) : refusal;
                graphics.text(font, Component.literal(text),
                    chatX + PADDING + GAP, Theme.textTop(rowY, BOX_H), 0xFFE0523C, true);
            }
        } else if (justSaid && !said.isEmpty()) {
            // A short-lived confirmation above the box, such as "Reported.",
            // proves the click landed.
            graphics.text(font, Component.translatable(said),
                chatX + PADDING, rowY - font.lineHeight - 2, 0xFF5FD35F, true);
        }
    }

    /**
     * Centre one line or a wrapped one of grey text in a panel: the "choose a
     * conversation", "say something" and "no friends yet" states, which would
     * otherwise leave the whole panel empty.
     */
    private void drawNothing(GuiGraphicsExtractor graphics, String key, int x, int y, int w, int h) {
        // Wrapped a little narrower than the area so centred lines keep some margin; the key is
        // translated before wrapping.
        List<String> lines = wrap(Component.translatable(key).getString(), w - PADDING);
        int lineH = font.lineHeight + 2;
        // Vertical centring uses the font height plus two per line, the same step the loop
        // advances by.
        int top = y + (h - lines.size() * lineH) / 2;
        for (String line : lines) {
            graphics.text(font, Component.literal(line),
                x + (w - font.width(line)) / 2, top, 0xFF6E6E6E, false);
            top += lineH;
        }
    }

    /** The hovered control's explanation, wrapped with the shared hover-text box. */
    private void drawTip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        String key = null;
        // Only one tip shows; checks run in a fixed order, and the plus tip reads as back while
        // picking.
        if (overBack) {
            key = "cyrilix.chat.tip.back";
        } else if (overPlus) {
            key = left == Left.PICK ? "cyrilix.chat.tip.back" : "cyrilix.chat.tip.new";
        } else if (overReport) {
            key = "cyrilix.chat.tip.report";
        } else if (overBlock) {
            // The block tip follows the current block state, matching the sign drawn on the
            // button.
            key = blocked(open) ? "cyrilix.chat.tip.unblock" : "cyrilix.chat.tip.block";
        } else if (overName) {
            key = "cyrilix.chat.tip.profile";
        }
        if (key == null) {
            return;
        }

        List<Tip.Line> lines = Tip.lines();
        Tip.wrap(lines, Component.translatable(key), 0xFFAAAAAA, font);
        Tip.draw(graphics, font, lines, mouseX, mouseY, width, height);
    }

    // ── Hit testing ──────────────────────────────────────────

    private void findHover(int mouseX, int mouseY) {
        // The back chevron and the list button are always live, whatever state the conversation
        // panel is in.
        overBack = over(mouseX, mouseY, chatX + chatW + RAIL_GAP, panelY, 23, 23);
        overPlus = over(mouseX, mouseY, plusX(), panelY + CORNER, 23, 23);

        int btnY = panelY + CORNER;
        // The title box's buttons only exist with someone to act on, never in a
        // ban's reason screen, where their slots would hold nothing.
        boolean talking = open != null && !Chat.banned();
        overBlock = talking && over(mouseX, mouseY, blockX(), btnY, 23, 23);
        overReport = talking && over(mouseX, mouseY, reportX(), btnY, 23, 23);
        overName = talking && over(mouseX, mouseY, chatX + PADDING, panelY,
            nameRoom() + FACE + GAP, HEAD_H);
        // The Send hit box uses the same x and width as drawBox, derived from sendW.
        overSend = talking && over(mouseX, mouseY, chatX + chatW - PADDING - sendW(), boxY(), sendW(), BOX_H);

        overRow = -1;
        int listInnerY = listY + PADDING;
        // The row band spans only full rows; a pointer below the last whole row or in the padding
        // selects nothing.
        if (mouseX >= listX + PADDING && mouseX <= listX + listW - PADDING
                && mouseY >= listInnerY && mouseY < listInnerY + listRows * ROW_H) {
            int row = (mouseY - listInnerY) / ROW_H;
            // Rows past the end of the list stay unhovered, so clicking empty slots does nothing.
            if (listScroll + row < rowCount()) {
                overRow = row;
            }
        }
    }

    /**
     * Half-open box: the left and top edges count, the right and bottom edges do not.
     */
    private static boolean over(int mouseX, int mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    // ── Input ────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Event coordinates are converted back through the screen's scale, then hover is tested
        // afresh so a click acts on where it lands rather than on the last frame's hover.
        int mx = scaled(event.x());
        int my = scaled(event.y());
        findHover(mx, my);

        // Checks run in a fixed order and the first match consumes the click; anything else falls
        // through to the widgets, including the reply box.
        if (overBack) {
            Cues.confirm();
            onClose();
            return true;
        }
        if (overPlus) {
            // The header button turns the threads into a pick of who to talk to
            // and back again, so there is never a second button for it.
            Cues.confirm();
            left = left == Left.PICK ? Left.THREADS : Left.PICK;
            // The page resets to the top because the other list may be shorter than the current
            // offset.
            listScroll = 0;
            return true;
        }
        if (overReport) {
            report();
            return true;
        }
        if (overBlock) {
            block();
            return true;
        }
        if (overName) {
            // Their name opens their profile.
            Cues.confirm();
            minecraft.gui.setScreen(new ProfileScreen(this, open));
            return true;
        }
        if (overSend) {
            send();
            return true;
        }
        if (overRow >= 0) {
            // overRow counts visible rows, so the scroll offset is added to get the entry index.
            choose(listScroll + overRow);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /** Open the conversation under a list index, from the ones showing. */
    private void choose(int idx) {
        String uuid;
        if (left == Left.PICK) {
            // The index is read against the list of whichever mode is showing, since rows index
            // into different lists.
            uuid = friendAt(idx) == null ? null : friendAt(idx).uuid;
        } else {
            uuid = threadAt(idx) == null ? null : threadAt(idx).uuid;
        }
        // Normalised so the stored open value matches how the constructor and nameOf compare
        // players.
        uuid = Profiles.normalise(uuid);
        if (uuid == null) {
            return;
        }
        Cues.confirm();

        open = uuid;
        // Picking a friend drops back to thread mode, so the new conversation shows as selected
        // once it becomes a thread.
        left = Left.THREADS;
        said = "";
        listScroll = 0;
        chatScroll = 0;
        atBottom = true;
        // The previous conversation's refusal and note are cleared, so they never show against the
        // new one.
        Chat.clearRefusal();
        Chat.open(uuid);
        Chat.read(uuid);
        // Rebuilt because the reply box may need to appear, and the new view starts pinned to its
        // newest message.
        rebuild();
    }

    /**
     * Hold the reply box shut while a refusal stands, opening it again the
     * moment the refusal is cleared.
     */
    private void lockWhileRefused(boolean refused) {
        // With no reply box there is nothing to lock; refocus is left as it was.
        if (field == null) {
            return;
        }
        field.setEditable(!refused);
        if (refused && !field.getValue().isEmpty()) {
            // Any typed text is discarded while refused, so nothing half-written can be sent once
            // it clears.
            field.setValue("");
        }
        if (refused && field.isFocused()) {
            field.setFocused(false);
            setFocused(null);
            // refocus records that focus was taken from the box, so only that case hands focus
            // back when the refusal ends.
            refocus = true;
        } else if (!refused && refocus) {
            refocus = false;
            setFocused(field);
            field.setFocused(true);
        }
    }

    /** Send what is in the box to the open conversation through {@link Chat}. */
    private void send() {
        if (open == null || field == null) {
            return;
        }
        // A standing refusal blocks sending, with a cue so the press is not silent.
        if (!Chat.refusal().isEmpty()) {
            Cues.nothingHappened();
            return;
        }
        // Surrounding spaces are trimmed; a message of only spaces counts as empty.
        String body = field.getValue().trim();
        if (body.isEmpty()) {
            Cues.nothingHappened();
            return;
        }
        // One send attempt clears any stale refusal so the result reads fresh.
        Chat.clearRefusal();
        Chat.say(open, body);
        field.setValue("");
        // Follow the message down into view.
        atBottom = true;
        Cues.confirm();
    }

    /** File the open conversation, no reason written here: one click, one job. */
    private void report() {
        if (open == null) {
            return;
        }
        // Sent with an empty reason string; the note key and its time drive the confirmation in
        // drawBox.
        Chat.report(open, "");
        said = "cyrilix.chat.reported";
        saidAt = System.currentTimeMillis();
        Cues.confirm();
    }

    /**
     * Block the open conversation's person, or lift the block if they are
     * already blocked. A block closes this conversation, so a stale one can
     * never be written into.
     */
    private void block() {
        if (open == null) {
            return;
        }
        Cues.confirm();
        // Lifting a block leaves the conversation open and needs no rebuild.
        if (blocked(open)) {
            Social.act("unblock", open);
            return;
        }
        Social.act("block", open);
        // A new block drops the open conversation, and rebuild then creates no reply box for it.
        open = null;
        said = "";
        rebuild();
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        int mouseX = scaled(mx);

        // Over the list, each wheel notch moves one row; wheeling up gives positive dy and lowers
        // the offset, then clampList keeps it in range.
        if (mouseX >= listX && mouseX <= listX + listW) {
            listScroll -= (int) Math.signum(dy);
            clampList();
            return true;
        }
        if (open != null && mouseX >= chatX && mouseX <= chatX + chatW) {
            // Over an open conversation a notch moves WHEEL pixels; the value is clamped later in
            // drawMessages.
            chatScroll -= (int) Math.signum(dy) * WHEEL;
            int top = panelY + HEAD_H + PADDING / 2;
            int bottom = boxY() - PADDING - PADDING / 2;
            // Uses the same message band as drawMessages and last frame's chatHeight, so the pin
            // test agrees with what was drawn.
            int maxScroll = Math.max(0, chatHeight - (bottom - top));
            // Wheeling up un-pins the conversation, wheeling back to the bottom
            // re-pins it.
            atBottom = chatScroll >= maxScroll;
            return true;
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter and keypad Enter send; Escape first leaves the friend pick.
        if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
            send();
            return true;
        }
        // Escape only leaves the friend pick here; in thread mode it falls through to the default
        // handling.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE && left == Left.PICK) {
            left = Left.THREADS;
            listScroll = 0;
            return true;
        }
        return super.keyPressed(event);
    }

    // ── Rows ─────────────────────────────────────────────────

    private int rowCount() {
        // Row count follows the showing mode, friends while picking and threads otherwise.
        return left == Left.PICK ? Social.friends().size() : Chat.threads().size();
    }

    private Chat.Thread threadAt(int idx) {
        List<Chat.Thread> threads = Chat.threads();
        // Out-of-range indexes, including negatives, give null rather than throwing, so callers
        // only need a null check.
        return idx >= 0 && idx < threads.size() ? threads.get(idx) : null;
    }

    private Social.Person friendAt(int idx) {
        List<Social.Person> friends = Social.friends();
        return idx >= 0 && idx < friends.size() ? friends.get(idx) : null;
    }

    private void clampList() {
        // Keeps the offset between 0 and the last full page; 10 threads with 7 visible rows allow
        // 0 through 3, and fewer rows than the page pin it at 0.
        int max = Math.max(0, rowCount() - listRows);
        listScroll = Math.max(0, Math.min(max, listScroll));
    }

    /** Their name, from the conversation when there is one, else from the friends list. */
    private String nameOf(String uuid) {
        Chat.Thread thread = Chat.threadWith(uuid);
        // A thread's name is preferred; a thread with no name falls through to the friends list,
        // and "?" stands for anyone found in neither.
        if (thread != null && thread.name != null) {
            return thread.name;
        }
        String wanted = Profiles.normalise(uuid);
        for (Social.Person person : Social.friends()) {
            if (person != null && wanted != null && wanted.equals(Profiles.normalise(person.uuid))) {
                return person.name == null ? "?" : person.name;
            }
        }
        return "?";
    }

    /** Hand this person's rank to {@link RankTitle}, from the conversation or else the friends list. */
    private void rememberRank(String uuid) {
        Chat.Thread thread = Chat.threadWith(uuid);
        // A thread found here is used even when its name is null; the friends list is consulted
        // only when there is no thread at all.
        if (thread != null) {
            RankTitle.remember(thread.name, thread.uuid, thread.rank, thread.placed);
            return;
        }
        String wanted = Profiles.normalise(uuid);
        for (Social.Person person : Social.friends()) {
            if (person != null && wanted != null && wanted.equals(Profiles.normalise(person.uuid))) {
                RankTitle.remember(person.name, person.uuid, person.rank, person.placed);
                return;
            }
        }
    }

    /** Their label id, from the conversation when there is one, else the friends list. */
    private String labelOf(String uuid) {
        Chat.Thread thread = Chat.threadWith(uuid);
        // A blank thread label falls through to the friends list; the empty string comes back when
        // neither has one.
        if (thread != null && thread.label != null && !thread.label.isBlank()) {
            return thread.label;
        }
        String wanted = Profiles.normalise(uuid);
        for (Social.Person person : Social.friends()) {
            if (person != null && wanted != null && wanted.equals(Profiles.normalise(person.uuid))) {
                return person.label == null ? "" : person.label;
            }
        }
        return "";
    }

    /** "now", "5m", "2h": how long a thread has gone quiet for. */
    private static String ago(long when) {
        // Clamped at zero so a time slightly in the future still reads as now; 150 seconds gives
        // "2m", 7300 gives "2h", and longer gaps keep counting in hours.
        long seconds = Math.max(0, (System.currentTimeMillis() - when) / 1000L);
        if (seconds < 60) {
            return "now";
        }
        if (seconds < 3600) {
            return seconds / 60 + "m";
        }
        return seconds / 3600 + "h";
    }

    /** A message's clock time, no date. */
    private static String clock(long when) {
        // Formatted in the system time zone with a 12-hour clock and AM/PM marker.
        return DateTimeFormatter.ofPattern("h:mm a").format(
            Instant.ofEpochMilli(when).atZone(ZoneId.systemDefault()));
    }

    /**
     * Break a message into the lines its bubble shows, word by word first and
     * then by character for the word that is itself too wide: a message with no
     * spaces in it must still wrap, or it takes the bubble with it.
     */
    private List<String> wrap(String text, int width) {
        List<String> out = new ArrayList<>();
        // A null text or a non-positive width gives an empty list, while a message with no words
        // gives one empty line.
        if (text == null || width <= 0) {
            return out;
        }
        StringBuilder line = new StringBuilder();
        // Split on single spaces, so runs of spaces produce empty pieces that are skipped and
        // collapse to one space.
        for (String word : text.split(" ")) {
            if (word.isEmpty()) {
                continue;
            }
            String joined = line.isEmpty() ? word : line + " " + word;
            // A word always goes onto an empty line, even if too wide; the breaking loop below
            // then cuts it.
            if (line.isEmpty() || font.width(joined) <= width) {
                line.setLength(0);
                line.append(joined);
            } else {
                out.add(line.toString());
                line.setLength(0);
                line.append(word);
            }

            // A single word wider than the bubble is broken where it has to be.
            while (font.width(line.toString()) > width && line.length() > 1) {
                int cut = 1;
                // Grows the cut while one more character still fits, giving the longest fitting
                // prefix, at least one character long.
                while (cut < line.length()
                        && font.width(line.substring(0, cut + 1)) <= width) {
                    cut++;
                }
                out.add(line.substring(0, cut));
                String rest = line.substring(cut);
                line.setLength(0);
                // The remainder stays on the line and is tested again, so a very long word is cut
                // into as many full-width pieces as it needs.
                line.append(rest);
            }
        }
        if (!line.isEmpty()) {
            out.add(line.toString());
        }
        if (out.isEmpty()) {
            // Guarantees at least one line, so every bubble has the height of one text line.
            out.add("");
        }
        return out;
    }

    /** A real pixel coordinate, back through the screen's UI scale. */
    private int scaled(double value) {
        // Divides by the UI scale and rounds; at scale 2 a raw 300 becomes 150.
        return (int) Math.round(value / uiScale());
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
