/*
 * The multiplayer race lobby: it shows the invite code, the roster of racers, and, for the host, a
 * list of online friends to invite, reading role, phase and roster from Session on every frame.
 * init() lays out the geometry, builds the widgets, binds the status callback, refreshes the
 * friend list and then carries out any pending host or join exactly once. Each drawScaled() pass
 * rebuilds the invite list, clamps scrolling and recomputes hover before painting, and
 * mouseClicked() acts on the hover indices from that last pass. Host and join results arrive
 * through callbacks that hop onto the client thread and rebuild the whole window.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.ui.Clip;
import com.cyrilix.speedrun.client.ui.FlatButton;
import com.cyrilix.speedrun.client.ui.NameLabel;
import com.cyrilix.speedrun.client.ui.PlayerHead;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.client.ui.Tip;
import com.cyrilix.speedrun.client.ui.UiButtons;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.config.ModConfig;
import com.cyrilix.speedrun.p2p.Hub;
import com.cyrilix.speedrun.p2p.InviteCode;
import com.cyrilix.speedrun.p2p.Social;
import com.cyrilix.speedrun.session.Racer;
import com.cyrilix.speedrun.session.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The lobby: creation, the invite code, the players, and the friends sidebar.
 *
 * It reads everything from {@link Session}; it has no state of its own beyond
 * scrolling, hover and the status line.
 *
 * Layout. The code card up top is always full width. Below it, Players and
 * (when hosting) Friends sit side by side. The host's footer carries the access
 * toggle, Settings and Start. A status line sits along the bottom.
 */
public class SessionScreen extends CyrilixScreen {

	/**
	 * Caps the panel width; on narrower windows init() shrinks the panel instead.
	 */
	private static final int MAX_WIDTH = 380;
	private static final int GAP = 8;          // between the two list columns

	private static final int CARD_PAD = 10;
	private static final int RULE_Y = 19;      // a card's header rule, from the card top

	/**
	 * Height of the invite-code card; the two list cards start GAP below it.
	 */
	private static final int ROOM_H = 58;
	private static final int CODE_Y = 28;      // invite-code box, from the window top
	private static final int CODE_H = 20;
	private static final int COPY_W = 58;

	/**
	 * With LIST_TOP 24 and ROW_H 24, the four visible rows end at 24 + 4 * 24 = 120 px, inside the
	 * 134 px card.
	 */
	private static final int LIST_H = 134;
	private static final int LIST_TOP = 24;    // a row's first box, from the list top
	private static final int ROW_H = 24;
	/**
	 * A 16 px head drawn 4 px below the row top leaves 4 px under it in a 24 px row.
	 */
	private static final int HEAD = 16;

	private static final int FOOT_H = 20;
	/**
	 * panelHeight always reserves this strip at the bottom; drawStatus() starts its text 6 px into
	 * it.
	 */
	private static final int STATUS_H = 22;    // room below the footer for the status line

	/**
	 * Footer layout for a 380 px panel: access toggle at 0–110, Settings at 116–186, Start
	 * right-aligned at 270–380.
	 */
	private static final int ACCESS_W = 110;
	private static final int SETTINGS_W = 70;
	private static final int START_W = 110;

	// ---- What this screen was opened to do ----

	/** What {@link #runPending} still owes, and so what it does about it. */
	private enum Pending { NONE, HOST, JOIN }

	// ---- Window state ----

	private final Screen parent;

	/**
	 * Consumed by runPending(), which resets it to NONE before acting.
	 */
	private Pending pending = Pending.NONE;
	private String pendingCode = "";
	/**
	 * Stays null for a guest, because buildControls() returns before creating it;
	 * refreshStartButton() checks for that.
	 */
	private FlatButton startButton;

	/** Which list the cursor is over, for scrolling and hover. */
	private enum Over { NONE, RACERS, FRIENDS }

	// ---- Telling you things ----

	/** The last thing the Session said to us, shown along the bottom. */
	private volatile String status = "";
	/**
	 * The same colour value that showStatus() and the in-flight join message reset to, so an
	 * earlier error or success colour does not linger.
	 */
	private volatile int statusColor = -5592406;

	/** True while hosting or joining is in flight. */
	private volatile boolean working;

	/** True after choosing Start, so closing into coordination does not abort. */
	private boolean starting;

	/** Online people we could invite to the room we host. */
	private final List<Social.Person> askable = new ArrayList<>();

	// ---- Scrolling ----

	private int racerScroll;
	/**
	 * Both scroll values are first-visible indices, clamped every frame by clampScroll().
	 */
	private int friendScroll;

	// ---- The cursor ----

	private Over over = Over.NONE;
	/**
	 * The hover fields are rewritten by findHover() on every draw; mouseClicked() acts on whatever
	 * they held after the last frame.
	 */
	private boolean overBack;
	private int hoveredKick = -1;      // index into racers(), or -1
	private int hoveredInvite = -1;    // index into askable, or -1

	// ---- The geometry built in init() ----

	private int left;
	private int top;
	private int panelWidth;
	private int panelHeight;
	private int listsY;    // both cards' top edge
	/**
	 * All geometry is recomputed in init(), so a resize or rebuild() follows the current window
	 * size and role.
	 */
	private int footY;     // the footer's top edge

	// ==================== lifecycle ====================

	public SessionScreen(Screen parent) {
		// The title comes from the same translation key the room card shows as its header.
		super(Component.translatable("cyrilix.screen.session"));
		this.parent = parent;
	}

	/** Opens the lobby and starts hosting a new room. */
	public static SessionScreen creating(Screen parent) {
		SessionScreen screen = new SessionScreen(parent);
		screen.pending = Pending.HOST;
		return screen;
	}

	/** Opens the lobby and joins the room with the given code. */
	public static SessionScreen joining(Screen parent, String code) {
		SessionScreen screen = new SessionScreen(parent);
		screen.pending = Pending.JOIN;
		// A null code is stored as "", and joinRoom() then decides whether it is usable.
		screen.pendingCode = code == null ? "" : code;
		return screen;
	}

	@Override
	protected void init() {
		super.init();

		// Keeps space to the right of the panel for the Back button, which sits 10 px past the
		// panel edge and is 23 px wide; the panel is centred, so that space is kept on both sides.
		panelWidth = Math.min(MAX_WIDTH, width - 16 - 2 * (23 + 10));
		// Only the host gets a footer row, so the panel grows by FOOT_H + GAP when hosting; a role
		// change needs rebuild() to pick this up.
		panelHeight = 18 + 190 + (hosting() ? FOOT_H + GAP : 0) + STATUS_H;

		left = (width - panelWidth) / 2;
		// Clamped at 0 so a panel taller than the window starts at the top edge instead of above
		// it.
		top = Math.max(0, (height - panelHeight) / 2);
		listsY = top + ROOM_H + GAP;
		footY = listsY + LIST_H + GAP;

		// Widgets are built after the geometry they are placed by; the status binding, friend
		// refresh and pending action then run in that order.
		buildControls();
		Session.bindStatus(this::showStatus);

		Social.refresh();
		// Runs last, so any status it sets is not overwritten by the rest of init().
		runPending();
	}

	/** Does whatever opened this screen. Called from init(), which a resize runs
	 * again; the Pending state makes the second pass a no-op — it already ran.
	 */
	private void runPending() {
		Pending todo = pending;
		// Cleared before dispatching, because the callbacks call rebuild(), which runs init() and
		// so runPending() again; by then there is nothing left to do.
		pending = Pending.NONE;

		switch (todo) {
			case HOST -> {
				// Already hosting: nothing to start.
				if (Session.role() != Session.Role.HOST) {
					startHosting();
				}
			}
			case JOIN -> {
				String code = pendingCode;
				// Cleared so the typed code is not kept once it has been handed to joinRoom().
				pendingCode = "";
				joinRoom(code);
			}
			default -> {
				// Nothing opened us; we only show the room.
			}
		}
	}

	// ==================== the things we ask the Session ====================
	//
	// Phase, role, roster — read fresh, so the screen always shows the Session
	// as it is, not as it was.

	private boolean hosting() {
		return Session.role() == Session.Role.HOST;
	}

	/** The invite code, or "" while there isn't one yet. */
	private String roomCode() {
		String code = Session.currentRoom();
		return code == null ? "" : code;
	}

	// ---- Where this window sits, given which columns it has ----

	/** The Back button's corner — just off the panel's right edge. */
	private int backX() {
		// Matches the 10 px offset init() leaves room for; findHover() tests a 23x23 square at
		// this corner.
		return left + panelWidth + 10;
	}

	/** One column's width — two sit side by side when hosting, one fills the card when not. */
	private int listWidth() {
		// Example: a 380 px panel gives (380 - 8) / 2 = 186 px per column when hosting, and 380 px
		// for a guest's single column.
		return hosting() ? (panelWidth - GAP) / 2 : panelWidth;
	}

	/** The Friends column's left edge, to the right of the Players one. */
	private int friendsX() {
		// For the 186 px example the Friends card starts at left + 194.
		return left + listWidth() + GAP;
	}

	/** How many rows fit in a list. */
	private int rowsVisible() {
		// Fixed at four, the number of 24 px rows that fit in the list card below its header.
		return 4;
	}

	/** Where row i of whichever list we're drawing starts. */
	private int rowY(int i) {
		// Example: row 2 starts at listsY + 24 + 48 = listsY + 72; drawing and rowAt() both use
		// this, so hits line up with what is drawn.
		return listsY + LIST_TOP + i * ROW_H;
	}

	/** Rebuilds the whole window for a changed room. */
	private void rebuild() {
		// Widgets are cleared first so init() does not stack a second set on top of the old ones.
		clearWidgets();
		init();
	}

	/** The Session speaking: keep what it says, say it. */
	private void showStatus(String message) {
		status = message == null ? "" : message;
		// Resets the colour so a message from the Session never inherits an earlier error or
		// success tint.
		statusColor = -5592406;
	}

	// ==================== building the widgets ====================

	private void buildControls() {
		// Copy — at the right of the code. Greyed out until there is a code to copy.
		FlatButton copy = addRenderableWidget(new FlatButton(
				left + panelWidth - CARD_PAD - COPY_W, top + CODE_Y, COPY_W, CODE_H,
				Component.translatable("cyrilix.button.copy"),
				this::copyInvite,
				FlatButton.Style.SECONDARY));
		// Only checked at build time; the host and join callbacks call rebuild(), which enables it
		// once a code exists.
		copy.active = !roomCode().isEmpty();

		// A guest gets only Copy, so startButton stays null for them.
		if (!hosting()) return;   // only the host starts the race and owns the room

		// Public / Friends only — the host's stored setting.
		ModConfig config = ConfigManager.get();
		// The label and style are fixed when the widget is built; the toggle calls rebuild() to
		// show the new state.
		boolean privateRoom = config.privateFriendsOnly;
		addRenderableWidget(new FlatButton(
				left, footY, ACCESS_W, FOOT_H,
				Component.translatable(privateRoom ? "cyrilix.session.friends_only" : "cyrilix.session.public"),
				() -> {
					// Flips and saves the stored setting immediately, so it persists even if the
					// lobby is left without starting.
					config.privateFriendsOnly = !config.privateFriendsOnly;
					ConfigManager.save();
					Cues.tick();
					// Friends only relies on the friend list, so refresh it now.
					if (config.privateFriendsOnly) Social.refresh();
					rebuild();   // relabel, retint
				},
				privateRoom ? FlatButton.Style.READY : FlatButton.Style.SECONDARY));

		// Settings — stops listening for status while away.
		addRenderableWidget(new FlatButton(
				left + ACCESS_W + 6, footY, SETTINGS_W, FOOT_H,
				Component.translatable("cyrilix.button.settings"),
				() -> {
					// Unbinds the status line while this screen is hidden; init() binds it again
					// when this screen is initialised anew.
					Session.bindStatus(null);
					minecraft.gui.setScreen(new SettingsScreen(this));
				},
				FlatButton.Style.SECONDARY));

		// Start — greyed until the Session can start.
		startButton = addRenderableWidget(new FlatButton(
				left + panelWidth - START_W, footY, START_W, FOOT_H,
				Component.translatable("cyrilix.button.start_race"),
				this::startRace,
				FlatButton.Style.PRIMARY));
		// Only the initial state; refreshStartButton() re-evaluates it on every frame.
		startButton.active = Session.canHostStart();
	}

	// ==================== doing things ====================

	/** Opens a room as host and waits for the result. */
	private void startHosting() {
		// While working is set and no code exists yet, the code box reads "Opening lobby...".
		working = true;
		status = "";
		Session.startHosting(
				code -> minecraft.execute(() -> {
					working = false;
					status = "";   // the code box above says it
					rebuild();
				}),
				error -> minecraft.execute(() -> {
					working = false;
					status = error;
					statusColor = -2076100;
					rebuild();
				}));
	}

	private void joinRoom(String typed) {
		String code = InviteCode.normalize(typed);
		// A null result means the text was not a usable code, so nothing is started and only the
		// error line is shown.
		if (code == null) {
			status = "Invalid code. Codes look like CYRILIX-XXXXX-XXXXX";
			statusColor = -2076100;
			return;
		}

		working = true;
		status = "Joining " + code + "...";
		statusColor = -5592406;
		// On either result the callbacks clear working and rebuild, so the layout switches to
		// whatever role the Session now reports.
		Session.join(code,
				() -> minecraft.execute(() -> {
					working = false;
					status = "";   // we're in — the roster shows who
					rebuild();
				}),
				error -> minecraft.execute(() -> {
					working = false;
					status = error;
					statusColor = -2076100;
					rebuild();
				}));
	}

	/** Puts the invite code on the clipboard. */
	private void copyInvite() {
		String code = roomCode();
		// Does nothing while there is no room, matching the Copy button being inactive.
		if (code.isEmpty()) return;

		minecraft.keyboardHandler.setClipboard(code);
		Cues.confirm();
		status = "Copied!";
		statusColor = -10497185;
	}

	private void startRace() {
		// Checked again because the button's active state is only refreshed once per frame.
		if (!Session.canHostStart()) return;

		// onClose() skips Session.quit() while this is set; startRace() itself leaves through
		// leave(), which never quits.
		starting = true;
		Cues.confirm();
		Session.proposeNewMatch();
		leave();     // leave without quitting the Session
	}

	// ==================== the lists ====================

	private List<Racer> racers() {
		return Session.racers();
	}

	/** Rebuilds the invite list — who's online and not already in. */
	private void refreshAskable() {
		// Cleared first so a guest, or a host without a room yet, ends up with an empty list;
		// drawFriends() then shows its empty text and no hover can hit a row.
		askable.clear();

		if (!hosting() || Session.roomCode().isEmpty()) return;

		// Case-insensitive on both sides, so someone already racing isn't offered.
		List<String> here = new ArrayList<>();
		// Locale.ROOT keeps the lowercase comparison independent of the user's default locale.
		for (Racer racer : racers()) here.add(racer.name.toLowerCase(Locale.ROOT));

		for (Social.Person person : Social.friends()) {
			// Entries missing a uuid or name are skipped, since the uuid drives the Hub calls and
			// the name drives the comparison.
			if (person == null || person.uuid == null || person.name == null) continue;
			if (!Hub.isOnline(person.uuid)) continue;
			if (here.contains(person.name.toLowerCase(Locale.ROOT))) continue;
			askable.add(person);
		}
	}

	private void kick(String name) {
		// When Session.kick() returns false nothing else happens: no sound, no status and no
		// rebuild.
		if (!Session.kick(name)) return;

		Cues.discarded();
		status = name + " was kicked.";
		statusColor = -5592406;

		// The roster shrank, so the player list has a row less to show.
		racerScroll = 0;
		rebuild();
	}

	/** Invites a person to the room we host. */
	private void invite(Social.Person person) {
		String room = Session.roomCode();
		// Needs both a person with a uuid and a room code, otherwise the click does nothing.
		if (person == null || person.uuid == null || room.isEmpty()) return;

		Hub.invite(person.uuid, room);
		Cues.confirm();
		// The row re-skins the next time refreshAskable() runs.
	}

	/** Whether the Hub reports this person as invited. */
	private boolean justInvited(String uuid) {
		return Hub.hasInvited(uuid);
	}

	/** Kicking is the host's, and only before the race is loading or running. */
	private boolean canKick() {
		Session.Phase phase = Session.phase();
		// True only for the host, and not once the phase is LOADING or RACING.
		return hosting() && phase != Session.Phase.RACING && phase != Session.Phase.LOADING;
	}

	// ==================== drawing ====================

	@Override
	protected void drawScaled(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		// A backdrop over the whole window, painted before the cards.
		Theme.fill(g, 0, 0, width, height, -938997752);

		// The order matters: clampScroll() needs askable's current size, and findHover() indexes
		// askable and decides which rows draw as hovered this frame.
		refreshAskable();
		clampScroll();
		findHover(mouseX, mouseY);

		drawRoomCard(g);
		drawPlayers(g);
		if (hosting()) {
			drawFriends(g);
		}
		drawStatus(g);

		// Back is drawn by hand rather than added as a widget; its click is handled through
		// overBack in mouseClicked().
		UiButtons.button(g, UiButtons.Kind.BACK, backX(), top, overBack, true, false);

		// Runs before the widgets are painted, so Start shows this frame's state and tooltip.
		refreshStartButton();

		// The widgets, painted over the cards.
		drawWidgets(g, mouseX, mouseY, partialTick);

		// Drawn last so the tooltip sits above the cards and widgets.
		drawTip(g, mouseX, mouseY);
	}

	/** A dark card with a header rule — the convention Players and Friends wear. */
	private void card(GuiGraphicsExtractor g, int x, int y, int w, int h,
	                  Component title, Component detail, int detailColor) {
		Theme.roundedBox(g, x, y, w, h, 4, -14803166);
		Theme.roundedBoxOutline(g, x, y, w, h, 4, -11184551);

		g.text(font, title.copy().withStyle(ChatFormatting.BOLD), x + CARD_PAD, y + 7, -855310);
		if (detail != null) {
			// The detail text is right-aligned against the card's inner padding, opposite the
			// title.
			g.text(font, detail, x + w - CARD_PAD - font.width(detail), y + 7, detailColor);
		}
		// A 1 px rule across the card at RULE_Y, inset by CARD_PAD on both sides.
		Theme.fill(g, x + CARD_PAD, y + RULE_Y, x + w - CARD_PAD, y + RULE_Y + 1, -11184551);
	}

	// ---- The invite code ----

	private void drawRoomCard(GuiGraphicsExtractor g) {
		card(g, left, top, panelWidth, ROOM_H,
				Component.translatable("cyrilix.screen.session"), null, -9539986);

		// For a 380 px panel: 380 - 20 - 58 - 6 = 296 px, ending at left + 306, 6 px before Copy
		// at left + 312.
		int codeWidth = panelWidth - CARD_PAD * 2 - COPY_W - 6;
		int codeY = top + CODE_Y;

		Theme.roundedBox(g, left + CARD_PAD, codeY, codeWidth, CODE_H, 4, -15658476);
		Theme.roundedBoxOutline(g, left + CARD_PAD, codeY, codeWidth, CODE_H, 4, -11184551);

		String room = roomCode();
		boolean waiting = room.isEmpty();
		// Shows one of three states: the code itself, lobby opening while working, or no lobby.
		Component label = Component.literal(waiting ? (working ? "Opening lobby..." : "No lobby yet") : room);
		g.centeredText(font, label, left + CARD_PAD + codeWidth / 2,
				codeY + (CODE_H - 8) / 2, waiting ? -9539986 : -10835472);
	}

	// ---- Players ----

	private void drawPlayers(GuiGraphicsExtractor g) {
		List<Racer> racers = racers();
		// Reaching 16 racers only changes the colour of the count here.
		boolean full = racers.size() >= 16;

		card(g, left, listsY, listWidth(), LIST_H,
				Component.translatable("cyrilix.session.players"),
				Component.literal(racers.size() + " / 16"),
				full ? -1522870 : -9539986);

		int x = left;
		int w = listWidth();
		// Clips to the list body so rows never paint over the header rule or past the card's
		// bottom edge.
		Clip.on(g, x + 1, listsY + LIST_TOP - 2, x + w - 1, listsY + LIST_H - 2);

		for (int i = 0; i < rowsVisible(); i++) {
			int index = i + racerScroll;
			if (index >= racers.size()) break;

			Racer racer = racers.get(index);
			boolean you = Session.isLocalName(racer.name);
			int rowTop = rowY(i);

			// The head is looked up by the racer's name and by the account id the Session gives
			// for that name.
			PlayerHead.draw(g, racer.name, Session.accountIdOf(racer.name), x + CARD_PAD, rowTop + 4, HEAD);

			int textX = x + CARD_PAD + HEAD + 6;
			// The drawn name's width places the "you" tag 5 px after it.
			int nameWidth = NameLabel.drawLeft(g, font, racer.name, textX, rowTop + 8, -855310);

			if (you) {
				g.text(font, Component.translatable("cyrilix.session.you"),
						textX + nameWidth + 5, rowTop + 8, -9539986);
			}

			// Kicking is the host's, by name and before the race takes over.
			if (!you && canKick()) {
				UiButtons.button(g, UiButtons.Kind.MINUS, x + w - CARD_PAD - 23, rowTop + 0,
						hoveredKick == index, true, false);
			}
		}

		Clip.off(g);
	}

	// ---- Friends ----

	private void drawFriends(GuiGraphicsExtractor g) {
		int x = friendsX();
		int w = listWidth();

		card(g, x, listsY, w, LIST_H,
				Component.translatable("cyrilix.session.friends"), null, -9539986);

		// With no one to invite, the card shows a single line and skips clipping and rows.
		if (askable.isEmpty()) {
			g.text(font, Component.translatable("cyrilix.session.nobody_online"),
					x + CARD_PAD, listsY + LIST_TOP + 4, -9539986);
			return;
		}

		Clip.on(g, x + 1, listsY + LIST_TOP - 2, x + w - 1, listsY + LIST_H - 2);

		for (int i = 0; i < rowsVisible(); i++) {
			int index = i + friendScroll;
			if (index >= askable.size()) break;

			Social.Person person = askable.get(index);
			int rowTop = rowY(i);

			PlayerHead.draw(g, person.name, person.uuid, x + CARD_PAD, rowTop + 4, HEAD);

			int textX = x + CARD_PAD + HEAD + 6;
			NameLabel.drawLeft(g, font, person.name, textX, rowTop + 8, -855310);

			// Invited people get a label in place of the button, and findHover() ignores their
			// rows.
			if (justInvited(person.uuid)) {
				// Already invited: a label instead of the button.
				Component label = Component.translatable("cyrilix.session.invited");
				g.text(font, label,
						x + w - CARD_PAD - font.width(label), rowTop + 8, -10497185);
			} else {
				UiButtons.button(g, UiButtons.Kind.PLUS, x + w - CARD_PAD - 23, rowTop + 0,
						hoveredInvite == index, true, false);
			}
		}

		Clip.off(g);
	}

	// ---- The line along the bottom ----

	private void drawStatus(GuiGraphicsExtractor g) {
		if (status.isEmpty()) return;

		// Anchored to the panel bottom, so it moves with panelHeight when the footer row is added
		// or removed.
		int statusTop = top + panelHeight - STATUS_H + 6;
		g.textWithWordWrap(font, Component.literal(status),
				left + CARD_PAD, statusTop, panelWidth - CARD_PAD * 2, statusColor);
	}

	// ---- The tooltip ----

	private void drawTip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		String key = null;
		// At most one of the two indices is set, because findHover() only fills the one for the
		// list the cursor is over.
		if (hoveredKick >= 0) key = "cyrilix.tip.remove";
		else if (hoveredInvite >= 0) key = "cyrilix.tip.invite";
		if (key == null) return;

		List<Tip.Line> lines = Tip.lines();
		Tip.wrap(lines, Component.translatable(key), -5592406, font);
		Tip.draw(g, font, lines, mouseX, mouseY, width, height);
	}

	/** Tracks Session can-start without rebuilding the footer set. */
	private void refreshStartButton() {
		if (startButton == null) return;
		boolean can = Session.canHostStart();
		startButton.active = can;
		// No reason is looked up while Start is allowed, and a null reason clears the tooltip.
		String why = can ? null : startBlockedReason();
		startButton.setTooltip(why == null ? null : Tooltip.create(Component.translatable(why)));
	}

	/** The translation key for why the host can't start, or null for none. */
	private static String startBlockedReason() {
		// A lone player is reported first, whatever the phase.
		if (!Session.isMultiplayer()) return "cyrilix.tooltip.start_alone";

		return switch (Session.phase()) {
			case READY_CHECK -> "cyrilix.tooltip.start_ready_check";
			case LOADING -> "cyrilix.tooltip.start_loading";
			case RACING -> "cyrilix.tooltip.start_racing";
			// Any other phase gives no reason, so Start can be inactive with no tooltip.
			default -> null;
		};
	}

	// ==================== hit-testing ====================

	private void clampScroll() {
		// Example: with 6 racers and 4 visible rows the scroll stays within 0–2; with 3 racers it
		// is always 0.
		racerScroll = Math.max(0, Math.min(racerScroll, Math.max(0, racers().size() - rowsVisible())));
		friendScroll = Math.max(0, Math.min(friendScroll, Math.max(0, askable.size() - rowsVisible())));
	}

	private void findHover(int mouseX, int mouseY) {
		overBack = in(mouseX, mouseY, backX(), top, 23, 23);
		hoveredKick = -1;
		hoveredInvite = -1;
		over = Over.NONE;

		// The Players card is tested first; the GAP between the columns keeps the two tests from
		// both matching.
		if (in(mouseX, mouseY, left, listsY, listWidth(), LIST_H)) {
			over = Over.RACERS;
		} else if (hosting() && in(mouseX, mouseY, friendsX(), listsY, listWidth(), LIST_H)) {
			over = Over.FRIENDS;
		}

		// Which row — only acted on when the cursor is over a list.
		int row = rowAt(mouseY);
		if (row < 0) return;

		if (over == Over.RACERS && canKick()) {
			int index = row + racerScroll;
			List<Racer> racers = racers();
			// The local player's row is never hovered, because it has no kick button.
			if (index < racers.size() && !Session.isLocalName(racers.get(index).name)
					&& onButton(mouseX, left)) {
				hoveredKick = index;
			}
		} else if (over == Over.FRIENDS) {
			int index = row + friendScroll;
			if (index < askable.size() && !justInvited(askable.get(index).uuid)
					&& onButton(mouseX, friendsX())) {
				hoveredInvite = index;
			}
		}
	}

	private int rowAt(int mouseY) {
		for (int i = 0; i < rowsVisible(); i++) {
			// Rows use half-open ranges, so a y value on a boundary belongs to the lower row.
			if (mouseY >= rowY(i) && mouseY < rowY(i) + ROW_H) return i;
		}
		return -1;
	}

	/** Whether the cursor is horizontally on a row's button at the right edge of
	 * the card whose left edge is passed.
	 */
	private boolean onButton(int mouseX, int cardLeft) {
		// Same x formula the draw methods use for the buttons: for a 186 px column, cardLeft + 186
		// - 10 - 23 = cardLeft + 153.
		int buttonX = cardLeft + listWidth() - CARD_PAD - 23;
		return mouseX >= buttonX && mouseX < buttonX + 23;
	}

	private static boolean in(int mouseX, int mouseY, int x, int y, int w, int h) {
		// Half-open on both axes: x and y count as inside, x + w and y + h do not.
		return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
	}

	// ==================== input ====================

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Checked in priority order: Back, then a kick, then an invite, and only then the widgets.
		if (overBack) {
			onClose();
			return true;
		}

		if (hoveredKick >= 0) {
			List<Racer> racers = racers();
			// Bounds-checked again because the roster can change between the frame that set the
			// hover and this click.
			if (hoveredKick < racers.size()) kick(racers.get(hoveredKick).name);
			return true;
		}

		if (hoveredInvite >= 0) {
			if (hoveredInvite < askable.size()) invite(askable.get(hoveredInvite));
			return true;
		}

		// The widgets — Copy and the footer's buttons.
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
		// A positive deltaY scrolls toward the top of the list, one row per notch.
		int step = deltaY > 0 ? -1 : 1;

		if (over == Over.RACERS) {
			racerScroll += step;
			clampScroll();
			return true;
		}
		if (over == Over.FRIENDS) {
			friendScroll += step;
			clampScroll();
			return true;
		}

		// Scrolling outside both lists goes to the default handling.
		return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
	}

	// ==================== backing out ====================

	@Override
	public void onClose() {
		// Leaving the lobby quits the Session, unless we're leaving to start the race.
		if (!starting && Session.isActive()) {
			// Only an active Session is quit.
			Session.quit();
		}
		leave();       // back out into the menus it came from
	}

	private void leave() {
		// Unbinds the status callback, saves the config and returns to the screen that opened the
		// lobby.
		Session.bindStatus(null);
		ConfigManager.save();
		minecraft.gui.setScreen(parent);
	}

	@Override
	public boolean isPauseScreen() {
		// The game is not paused while the lobby is open.
		return false;
	}
}
