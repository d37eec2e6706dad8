/*
 * Builds and draws the mod's main menu. Each time init runs, it refreshes the online services and
 * reads the rejoin stores, then lays out everything from the current width and height: two tile
 * columns, the wordmark, an optional Discord tile, the account row with its four counter cells and
 * the quests plate, and the footer buttons. Later events rebuild the whole layout with
 * clearWidgets then init: the plate folding itself away, the fold being reopened, or the rejoin
 * offer lapsing. A static flag decides whether this menu or the vanilla one is wanted. tick keeps
 * polling the services and updates the Discord title in place.
 */
package com.cyrilix.speedrun.client.screen;

import com.mojang.blaze3d.Blaze3D;
import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.client.HostedRejoin;
import com.cyrilix.speedrun.client.RejoinStore;
import com.cyrilix.speedrun.client.ui.AccountBanner;
import com.cyrilix.speedrun.client.ui.AccountTile;
import com.cyrilix.speedrun.client.ui.AchievementText;
import com.cyrilix.speedrun.client.ui.CommsButton;
import com.cyrilix.speedrun.client.ui.FlatButton;
import com.cyrilix.speedrun.client.ui.Plural;
import com.cyrilix.speedrun.client.ui.QuestPlate;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.client.ui.Tip;
import com.cyrilix.speedrun.client.ui.VanillaIcon;
import com.cyrilix.speedrun.client.ui.VoidBackground;
import com.cyrilix.speedrun.client.ui.Wordmark;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.config.ModConfig;
import com.cyrilix.speedrun.game.ItemTiers;
import com.cyrilix.speedrun.game.MatchLogs;
import com.cyrilix.speedrun.game.Time;
import com.cyrilix.speedrun.p2p.Achievements;
import com.cyrilix.speedrun.p2p.Chat;
import com.cyrilix.speedrun.p2p.CollectionBook;
import com.cyrilix.speedrun.p2p.DiscordLink;
import com.cyrilix.speedrun.p2p.Hub;
import com.cyrilix.speedrun.p2p.Inbox;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.Online;
import com.cyrilix.speedrun.p2p.Quests;
import com.cyrilix.speedrun.p2p.Social;
import com.cyrilix.speedrun.p2p.Wardrobe;

import java.net.URI;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The mod's title menu, drawn on the void background.
 *
 * <p>What the player does (ranked, matchmaking, leaderboards, replays, settings) sits in the
 * left column, with a rejoin tile at its head when there's a match to return to; what the
 * player owns (shop, locker, collection, social, logs) sits in the right column. The wordmark
 * stands between them. Quit, the vanilla menu and options live on the footer line.
 */
public class CyrilixTitleScreen extends CyrilixScreen {
    /** Set while the player has chosen the vanilla menu instead of this one. */
    private static boolean showingVanilla;

    /** Whether the cyrilix menu should be shown in place of the vanilla one. */
    public static boolean wanted() {
        // True until showVanilla sets the flag; only forShowing clears it again.
        return !showingVanilla;
    }

    /** Shows the plain vanilla menu. */
    public static void showVanilla(Minecraft minecraft) {
        // The flag is set before switching, so wanted() already reports false while the vanilla
        // menu is open.
        showingVanilla = true;
        minecraft.gui.setScreen(new TitleScreen());
    }

    /** Shows the cyrilix menu again. */
    public static void showCyrilix(Minecraft minecraft) {
        // Goes through forShowing so the static flag is cleared as well.
        minecraft.gui.setScreen(forShowing());
    }

    /** A new cyrilix menu, re-enabling it as it's built. */
    public static CyrilixTitleScreen forShowing() {
        // The flag is static, so it holds across every instance and across screen changes.
        showingVanilla = false;
        return new CyrilixTitleScreen();
    }

    public CyrilixTitleScreen() {
        super(Component.literal("Cyrilix Speedrun"));
    }

    // Margin of the two columns from the screen edges.
    private static final int COLUMN_INSET = 20;
    // Margin of the account block from the right edge.
    private static final int ACCOUNT_INSET = 20;
    // Distance of the account row from the top edge.
    private static final int ACCOUNT_TOP = 14;
    // Gap between the account banner and the cells beside it.
    private static final int ACCOUNT_GAP = 8;
    // Tiles in each column.
    private static final int PER_COLUMN = 5;

    // The wordmark and the shine swept across it.
    private static final Identifier LOGO =
            Identifier.fromNamespaceAndPath("cyrilix_speedrun", "textures/gui/logo_title.png");
    /**
     * The shine is drawn by Wordmark.sweep at the same position and size as LOGO.
     */
    private static final Identifier LOGO_SHINE =
            Identifier.fromNamespaceAndPath("cyrilix_speedrun", "textures/gui/logo_title_shine.png");
    /**
     * Used both as the drawn size and as the texture size passed to blit, so the wordmark is drawn
     * at 1:1.
     */
    private static final int LOGO_W = 214;
    private static final int LOGO_H = 85;
    // Space the wordmark wants on each side when it stands between the columns.
    private static final int LOGO_AIR = 28;

    // How far the footer buttons sit above the bottom edge, and the version line.
    private static final int FOOTER_UP = 40;
    /**
     * VERSION_UP is smaller than FOOTER_UP (18 against 40), so the version line sits below the
     * footer buttons.
     */
    private static final int VERSION_UP = 18;

    /**
     * Top left of the four-cell row. Set in buildAccount and read by drawScaled, which frames the
     * cells.
     */
    private int commsX;
    private int commsY;

    /**
     * Width of the cell row: 4 cells at 44 apart, so 176.
     */
    private int commsW;

    /** The achievements cell; its name shows as a tooltip on hover. */
    private CommsButton trophy;

    /** The quests plate in the top left corner. */
    private QuestPlate quests;

    /** Whether the quests plate is open: there's room and the config doesn't have it collapsed. */
    private boolean questsOpen;

    /** Whether the screen has room for the open quests plate at all - see init. */
    private boolean questsRoom;

    /** Set when the plate was just opened from its fold, so the rebuilt plate slides open. */
    private boolean slideQuests;

    /** The cells beside the account banner: achievements, bounties, inbox and chat. */
    private static final int COMMS_CELLS = 4;

    /** The bounties cell, marked until the player has seen bounties once. */
    private CommsButton bounties;

    /**
     * Set by placeLogo on each init and read by drawLogo every frame.
     */
    private int logoX;
    private int logoY;

    /** The local match that can be rejoined, or null. */
    private RejoinStore.Saved rejoinable;
    /** Whether a hosted match can be rejoined instead, when there's no local one. */
    private boolean hostedBack;
    /** The rejoin tile in the left column, shown whenever there's something to rejoin. */
    private AccountTile rejoinTile;

    /**
     * The tile is right-aligned, so its x is the right column's right edge minus this width.
     */
    private static final int DISCORD_W = 176;
    private static final int BLURPLE = 0xFF5865F2; // Discord's brand colour

    /** The Discord tile in the right corner, or null when there's no room for it. */
    private AccountTile discordTile;
    /** The link state the tile's title was last set for - the title is updated when it changes. */
    private boolean discordLinkedShown;

    @Override
    protected void init() {
        super.init();

        // Read fresh on every build, so a rebuild from tick reflects the current offer.
        rejoinable = RejoinStore.offered(minecraft);
        // A hosted match is only offered when there's no local one.
        hostedBack = rejoinable == null && HostedRejoin.offered() != null;
        // These refreshes run on every build; tick repeats the online, collection and quests ones
        // every tick.
        Online.refresh();
        CollectionBook.refresh();
        Wardrobe.refresh();
        Social.refresh();
        Achievements.refresh();
        Quests.refresh();

        // Height of a full column of tiles.
        int blockH = 262;
        // The left column runs one tile longer when it carries the rejoin tile.
        int longest = PER_COLUMN + (rejoinable == null && !hostedBack ? 0 : 1);
        // Tiles are 46 high with 8-pixel gaps. Five tiles give 5*46 + 4*8 = 262, which equals
        // blockH. Six tiles with the rejoin tile give 276 + 40 = 316.
        int longestH = longest * 46 + (longest - 1) * 8;

        // The open quests plate needs width left of the account block and cells, and height
        // for the longest column below it above the footer.
        int cluster = AccountBanner.widthFor(font) + ACCOUNT_GAP + 176;
        // Example: width 854 and a banner 120 wide give cluster = 120 + 8 + 176 = 304. Then room =
        // 854 - 20 - 304 - 16 - 20 = 494, which clears the 285 the open plate needs.
        int room = width - ACCOUNT_INSET - cluster - 16 - COLUMN_INSET;
        int belowQuests = 196;
        // With five tiles, 196 + 262 must fit within height - 46, so the plate has room only from
        // a height of 504.
        boolean tallEnough = belowQuests + longestH <= height - FOOTER_UP - 6;
        questsRoom = tallEnough && room >= 285;
        // The config can collapse the plate, but it can never open one that has no room;
        // buildAccount tells the plate about the missing room through noRoom.
        questsOpen = !ConfigManager.get().questsCollapsed && questsRoom;
        // The columns start below the open plate, or below the folded one, or centred when
        // the screen is tall enough.
        boolean questsFit = questsOpen;
        int foldBottom = 122;
        // Example with the plate folded at height 480: centring gives (480 - 262) / 2 = 109, so
        // top = max(122, 109) = 122. With the plate open at height 700: (700 - 262) / 2 = 219
        // beats 196, so the columns are centred.
        int top = Math.max(
                questsFit ? Math.max(belowQuests, 76) : Math.max(foldBottom, 76),
                (height - blockH) / 2);

        int leftX = COLUMN_INSET;
        // The right column is 132 wide and ends COLUMN_INSET from the right edge.
        int rightX = width - COLUMN_INSET - 132;

        // Left is what you're doing, under the rejoin tile when there is one;
        buildColumn(DOING, leftX, buildComeback(leftX, top), AccountTile.Facing.LEFT);
        // right is what you own.
        int rightEnd = buildColumn(OWNING, rightX,
                top, AccountTile.Facing.RIGHT);

        // Receives the inner edges of the columns: the left column's right edge and the right
        // column's left edge.
        placeLogo(leftX + 132, rightX, top, blockH);
        // Receives the right column's right edge, its top, and the y just below its last tile.
        buildDiscord(rightX + 132, top, rightEnd);
        // Runs after the layout above, since it reads questsOpen, questsRoom and slideQuests.
        buildAccount();
        buildFooter();
    }

    /** The Discord tile, right-aligned with the right column, or nothing where there's no room for it. */
    private void buildDiscord(int columnRight, int columnTop, int columnEnd) {
        // Reset first, so a rebuild with no room leaves it null; tick checks for null before
        // retitling.
        discordTile = null;
        int x = columnRight - DISCORD_W;
        // Under the account row when the columns start low enough to leave a gap there.
        int y = 72;
        // Otherwise at the right column's foot.
        if (y + 46 + 8 > columnTop) y = columnEnd;
        // Example: with columnTop 122, 72 + 54 = 126 > 122, so y becomes columnEnd = 392. At
        // height 480 the tile's bottom is 392 + 46 = 438, past the limit of 434, so the tile is
        // dropped.
        if (y + 46 > height - FOOTER_UP - 6) return;
        // Remembers the state this title was built for, so tick can spot a change.
        discordLinkedShown = DiscordLink.isLinked();
        discordTile = addRenderableWidget(new AccountTile(x, y, DISCORD_W, AccountTile.Facing.LEFT,
                discordTitle(discordLinkedShown), CyrilixTitleScreen::discordNote,
                VanillaIcon.Kind.DISCORD, BLURPLE, this::pressDiscord))
                .noteTint(CyrilixTitleScreen::discordNoteTint)
                .noteDot(CyrilixTitleScreen::discordDot)
                .noRule()
                .fit();
    }

    /** The note's colour: pulsing gold before linking, green once linked. */
    private static int discordNoteTint() {
        // Once linked, the tint is fixed and does not pulse.
        if (DiscordLink.isLinked()) return 0xFF5FD35F;
        // Unlinked, the note pulses between two golds every 1.5 seconds.
        double p = (System.currentTimeMillis() % 1500) / 1500.0;
        int gold = 0xFFFFC23D;
        int pale = 0xFFFFF3B0;
        // The mix factor 0.5 + 0.5*sin(2πp) swings between 0 and 1 over each period: 0.5 at p = 0,
        // 1 at p = 0.25 and 0 at p = 0.75.
        return Theme.mix(gold, pale, (float) (0.5 + 0.5 * Math.sin(p * Math.PI * 2)));
    }

    /**
     * Used when the tile is built and again from tick when the link state changes.
     */
    private static Component discordTitle(boolean linked) {
        return Component.translatable(linked
                ? "cyrilix.button.title_discord_open" : "cyrilix.button.title_discord");
    }

    /** The dot beside the note: green once linked, none before. */
    private static int discordDot() {
        return DiscordLink.isLinked() ? 0xFF5FD35F : 0;
    }

    /** The Discord tile's note: the coins offer before linking, the server's online count after. */
    private static Component discordNote() {
        if (!DiscordLink.isLinked()) return Component.translatable("cyrilix.title.discord_coins");
        // A negative count means the server count is unknown, and the note is then null.
        int online = Online.discord();
        // Formatted with US grouping, so 12345 shows as "12,345".
        return online < 0 ? null : Component.translatable("cyrilix.title.discord_online",
                NumberFormat.getIntegerInstance(Locale.US).format(online));
    }

    /** Opens the server invite once linked, the linking screen before that. */
    private void pressDiscord() {
        if (DiscordLink.isLinked()) {
            Blaze3D.openUri(
                    URI.create("https://invite.example/server"));
            return;
        }
        // Passes this screen along as the linking screen's parent.
        minecraft.gui.setScreen(new DiscordLinkScreen(this));
    }

    /**
     * Centres the wordmark horizontally: between the columns, level with their middle, when
     * there's room for it there; above the columns otherwise.
     */
    private void placeLogo(int leftEdge, int rightEdge, int columnTop, int columnHeight) {
        // The gap between the columns must be at least 214 + 2*28 = 270. At width 854 the gap is
        // 702 - 152 = 550, so the wordmark goes between. At width 400 the gap is 248 - 152 = 96,
        // so it goes above.
        boolean between = rightEdge - leftEdge >= LOGO_W + 2 * LOGO_AIR;
        // The horizontal position is the screen centre in both cases.
        logoX = (width - LOGO_W) / 2;
        // Between the columns, the wordmark is centred on the block height: top + (262 - 85) / 2 =
        // top + 88. Above them, it sits 12 above the column top but never above y 6.
        logoY = between
                ? columnTop + (columnHeight - LOGO_H) / 2
                : Math.max(6, columnTop - LOGO_H - 12);
    }

    /** Fills a column downward from its top, one tile per entry; returns the y below the last tile. */
    private int buildColumn(Entry[] entries, int x, int top, AccountTile.Facing facing) {
        int y = top;
        for (Entry e : entries) {
            // The title key is built from "cyrilix.button.title_" plus the entry key, and every
            // column tile shares the same gold accent.
            addRenderableWidget(new AccountTile(x, y, 132, facing,
                    Component.translatable("cyrilix.button.title_" + e.key()), e.note(), e.icon(),
                    0xFFE8C34A, e.action(this)));
            // The tile pitch is 46 + 8 = 54.
            y += 46 + 8;
        }
        // The result is one gap below the last tile. For example, top 122 with five entries
        // returns 122 + 5*54 = 392.
        return y;
    }

    /** The rejoin tile at the head of the left column when there's a match to return to; returns where the column continues. */
    private int buildComeback(int x, int y) {
        rejoinTile = null;
        // With nothing to rejoin, no tile is added and the column starts at the same y.
        if (rejoinable == null && !hostedBack) return y;
        rejoinTile = addRenderableWidget(new AccountTile(x, y, 132, AccountTile.Facing.LEFT,
                Component.translatable("cyrilix.button.title_rejoin"), this::rejoinNote,
                VanillaIcon.Kind.CLOCK, 0xFFE0523C, this::resumeMatch));
        // The rest of the left column moves down by one tile pitch.
        return y + 46 + 8;
    }

    /** One column tile: key names its lang string, note supplies the line under the title (or null), icon is its picture, and open builds its action for a screen. */
    private record Entry(String key, Supplier<Component> note, VanillaIcon.Kind icon,
                         Function<CyrilixTitleScreen, Runnable> open) {
        Runnable action(CyrilixTitleScreen screen) {
            // A null open gives a null action; every shown entry supplies one.
            return open == null ? null : open.apply(screen);
        }
    }

    // Left column: what you're doing. Right column: what you own.
    private static final Entry[] DOING = {
            new Entry("ranked", null, VanillaIcon.Kind.STAR, s -> () -> s.open(new RankedScreen(s))),
            new Entry("find_match", null, VanillaIcon.Kind.COMPASS, s -> () -> s.open(new FindMatchScreen(s))),
            new Entry("leaderboards", null, VanillaIcon.Kind.LADDER, s -> () -> s.open(new LeaderboardScreen(s))),
            new Entry("replays", null, VanillaIcon.Kind.ENDER_EYE, s -> () -> s.open(new ReplaysScreen(s))),
            new Entry("settings", null, VanillaIcon.Kind.COMPARATOR, s -> () -> s.open(new SettingsScreen(s))),
    };
    /**
     * Each note is a supplier rather than a fixed component, so counts are taken when the tile
     * asks for them.
     */
    private static final Entry[] OWNING = {
            new Entry("shop", CyrilixTitleScreen::coinsLine, VanillaIcon.Kind.COIN, s -> () -> s.open(new ShopScreen(s))),
            new Entry("locker", () -> Plural.of(Wardrobe.ownedCount(), "cyrilix.title.items"), VanillaIcon.Kind.ARMOUR_STAND, s -> () -> s.open(new LockerScreen(s))),
            new Entry("collection", () -> Component.translatable("cyrilix.title.found", CollectionBook.found(), ItemTiers.collection().size()), VanillaIcon.Kind.KNOWLEDGE, s -> () -> s.open(new CollectionScreen(s))),
            new Entry("social", CyrilixTitleScreen::socialLine, VanillaIcon.Kind.HEAD, s -> () -> s.open(new SocialScreen(s))),
            new Entry("logs", () -> Component.translatable("cyrilix.title.logged", MatchLogs.count()), VanillaIcon.Kind.MAP, s -> () -> s.open(new LogsScreen(s))),
    };

    /** Social's note, most pressing first: invites, then requests, then friends online, then the friend count. */
    private static Component socialLine() {
        // Checks run in order, and the first non-zero count decides the note. For example, 2
        // invites and 5 requests show only the invites.
        int invites = Hub.invites().size();
        if (invites > 0) return Component.translatable("cyrilix.title.invites", invites);
        if (Social.waitingCount() > 0) return Component.translatable("cyrilix.title.requests", Social.waitingCount());
        int online = Hub.onlineCount();
        if (online > 0) return Component.translatable("cyrilix.title.online_friends", online);
        return Plural.of(Social.friendCount(), "cyrilix.title.friends");
    }

    /** Your coins, counted, or empty until the count is known. */
    private static Component coinsLine() {
        // A null count means the coins are not known yet.
        Integer coins = MojangAuth.coins();
        if (coins == null) return Component.empty();
        return Component.translatable("cyrilix.title.coins",
                NumberFormat.getIntegerInstance(Locale.US).format(coins));
    }

    /**
     * Each entry lambda passes this screen to the new screen as its parent.
     */
    private void open(Screen screen) {
        minecraft.gui.setScreen(screen);
    }

    /** The account banner in the top right, the four cells left of it, and the quests plate in the top left. */
    private void buildAccount() {
        int x = width - ACCOUNT_INSET;
        int w = AccountBanner.widthFor(font);
        // The banner ends ACCOUNT_INSET from the right edge, and left is its left edge.
        int left = x - w;
        addRenderableWidget(new AccountBanner(left, ACCOUNT_TOP, w,
                () -> minecraft.gui.setScreen(new ProfileScreen(this))));

        // The cells sit 44 apart in one framed row left of the banner.
        commsW = COMMS_CELLS * 44;
        // The row ends ACCOUNT_GAP left of the banner, so it starts at left - 8 - 176.
        commsX = left - ACCOUNT_GAP - commsW;
        commsY = ACCOUNT_TOP;
        // Kept in a field so drawScaled can show its name as a tooltip.
        trophy = addRenderableWidget(new CommsButton(commsX, commsY, 50, AchievementText.TROPHY, 26,
                Component.translatable("cyrilix.title.achievements"), Achievements::unclaimed,
                () -> minecraft.gui.setScreen(new AchievementsScreen(this))));

        // Bounties shows one unseen mark until it's been opened once.
        bounties = addRenderableWidget(new CommsButton(commsX + 44, commsY, 50,
                Component.translatable("cyrilix.title.bounties.icon"), 0xFF4FE08A,
                Component.translatable("cyrilix.title.bounties"),
                () -> ConfigManager.get().bountiesSeen ? 0 : 1, () -> {
            ModConfig cfg = ConfigManager.get();
            // The config is only saved on the first visit; after that the mark reads 0.
            if (!cfg.bountiesSeen) {
                cfg.bountiesSeen = true;
                ConfigManager.save();
            }
            minecraft.gui.setScreen(new BountiesScreen(this));
        }));

        // The inbox counts unread mail plus invites, and pulses while a welcome message waits.
        int tx = commsX + 88;
        // Invites count here and also lead the social tile's note.
        addRenderableWidget(new CommsButton(tx, commsY, 50, VanillaIcon.Kind.MAIL,
                Component.translatable("cyrilix.title.inbox"),
                () -> Inbox.unread() + Hub.invites().size(),
                () -> minecraft.gui.setScreen(new InboxScreen(this))))
                .pulsing(() -> Inbox.welcome() != null);
        addRenderableWidget(new CommsButton(tx + 44, commsY, 50, VanillaIcon.Kind.CHAT,
                Component.translatable("cyrilix.title.chat"),
                Chat::unread,
                () -> minecraft.gui.setScreen(new ChatScreen(this))));

        // The plate slides only when the rebuild was caused by opening the fold and the plate is
        // actually open.
        quests = addRenderableWidget(new QuestPlate(ACCOUNT_INSET, ACCOUNT_TOP,
                questsOpen, slideQuests && questsOpen, this::foldQuests));
        // Without room, the plate is marked as having none, whatever the config says.
        if (!questsRoom) quests.noRoom();
        // The slide only applies to the build right after the fold was opened.
        slideQuests = false;
    }

    /** The plate's fold toggle: flips the saved setting, and rebuilds the screen when that opens a folded plate. */
    private void foldQuests() {
        ModConfig cfg = ConfigManager.get();
        cfg.questsCollapsed = !cfg.questsCollapsed;
        ConfigManager.save();
        // Only opening a folded plate rebuilds here. Collapsing an open plate is picked up in tick
        // through foldedAway.
        if (!cfg.questsCollapsed && !questsOpen) {
            // Rebuild on the next frame so the plate opens with its slide.
            slideQuests = true;
            // The rebuild is deferred through minecraft.execute, so the widgets are not cleared
            // and rebuilt while this toggle is still running.
            minecraft.execute(() -> {
                clearWidgets();
                init();
            });
        }
    }

    /** Quit, the vanilla menu and options along the footer, placed leftward from the right margin. */
    private void buildFooter() {
        int h = 18;
        int y = height - FOOTER_UP;
        int right = width - COLUMN_INSET;
        // Each call returns the width it used, so the next button lands to its left. Quit is
        // rightmost, then the vanilla menu, with options leftmost.
        right -= addFooter(right, y, h, Component.translatable("menu.quit"), minecraft::stop);
        right -= addFooter(right, y, h, Component.translatable("cyrilix.button.vanilla_menu"),
                () -> showVanilla(minecraft));
        addFooter(right, y, h, Component.translatable("menu.options"),
                () -> minecraft.gui.setScreen(new OptionsScreen(this, minecraft.options)));
    }

    /** Places a footer button ending at right, returning the width it takes including its gap. */
    private int addFooter(int right, int y, int h, Component label, Runnable action) {
        // The button is the label width plus 20 pixels of padding.
        int w = font.width(label) + 20;
        addRenderableWidget(new FlatButton(right - w, y, w, h, label, action, FlatButton.Style.GHOST));
        // The extra 6 is the gap before the next button to the left.
        return w + 6;
    }

    /** The rejoin tile's note: the time left to get back in. */
    private Component rejoinNote() {
        // Hosted is checked first; init only sets hostedBack when there is no local match.
        if (hostedBack) return Component.translatable("cyrilix.title.rejoin_note",
                Time.format(HostedRejoin.secondsLeft()));
        RejoinStore.Saved s = rejoinable;
        // Returns empty if the local offer is gone before the rebuild in tick.
        if (s == null) return Component.empty();
        // Read each time the tile asks, so the countdown runs.
        return Component.translatable("cyrilix.title.rejoin_note",
                Time.format(RejoinStore.secondsLeft(s)));
    }

    /** The rejoin tile's action: the hosted-drop screen for a hosted match, the bound launcher for a local one. */
    private void resumeMatch() {
        if (hostedBack) {
            minecraft.gui.setScreen(new HostedDroppedScreen());
            return;
        }
        // With neither offer, pressing does nothing.
        if (rejoinable == null) return;
        // Until bindRejoin runs, this is the empty launcher and nothing happens.
        rejoinLauncher.accept(minecraft);
    }

    // Starts a local rejoin; bound from elsewhere, and does nothing until then.
    private static Consumer<Minecraft> rejoinLauncher = m -> {};

    /**
     * The launcher is static, so one binding serves every instance of the menu.
     */
    public static void bindRejoin(Consumer<Minecraft> launcher) {
        rejoinLauncher = launcher;
    }

    @Override
    protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Drawing order: background, wordmark, cell frame and footer line under the widgets, then
        // the tooltip on top.
        drawBackground(graphics);

        drawLogo(graphics);
        // Drawn before the widgets so the cells paint over their frame.
        CommsButton.frame(graphics, commsX, commsY, commsW, 50, COMMS_CELLS);

        drawFooterLine(graphics);

        drawWidgets(graphics, mouseX, mouseY, partialTick);

        // The achievements cell names itself in a tooltip on hover.
        CommsButton named = trophy != null && trophy.isHovered() ? trophy : null;
        if (named != null) {
            // Drawn after the widgets so the tooltip is not covered by them.
            List<Tip.Line> lines = Tip.lines();
            lines.add(new Tip.Line(named.getMessage(), 0xFFF2F2F2));
            Tip.draw(graphics, font, lines, mouseX, mouseY, width, height);
        }
    }

    /** The void background with its vignette. */
    private void drawBackground(GuiGraphicsExtractor graphics) {
        VoidBackground.draw(graphics, width, height);
        VoidBackground.vignette(graphics, width, height);
    }

    /** The wordmark, with the shine swept across it every frame (see Wordmark). */
    private void drawLogo(GuiGraphicsExtractor graphics) {
        // Blits the whole texture, from UV 0,0, untinted.
        graphics.blit(RenderPipelines.GUI_TEXTURED, LOGO,
                logoX, logoY, 0.0F, 0.0F, LOGO_W, LOGO_H, LOGO_W, LOGO_H, 0xFFFFFFFF);
        Wordmark.sweep(graphics, LOGO_SHINE, logoX, logoY, LOGO_W, LOGO_H, 1f);
    }

    /** The bottom line: mod and game versions, followed by the online count. */
    private void drawFooterLine(GuiGraphicsExtractor graphics) {
        int y = height - VERSION_UP;
        int x = COLUMN_INSET;
        // Rebuilt every frame from the mod version and the game version.
        Component build = Component.literal("Cyrilix Speedrun " + CyrilixSpeedrun.shownVersion(CyrilixSpeedrun.VERSION) + "   Minecraft " + SharedConstants.getCurrentVersion().name());
        graphics.text(font, build, x, y, 0xFF6E6E6E, true);
        // The online count follows the version text after a 10-pixel gap.
        drawOnline(graphics, x + font.width(build) + 10, y);
    }

    /** The online player count with a small dot, or nothing when the count isn't known. */
    private void drawOnline(GuiGraphicsExtractor graphics, int x, int y) {
        int n = Online.count();
        // A negative count means unknown, and then nothing is drawn.
        if (n < 0) return;
        // Green when anyone is online, grey otherwise.
        int mark = n > 0 ? 0xFF5FD35F : 0xFF6E_6E6E;
        // A 3x3 square level with the text, 7 pixels left of the count.
        Theme.fill(graphics, x, y + 2, x + 3, y + 5, mark);
        graphics.text(font, Component.translatable("cyrilix.title.online", n), x + 7, y, mark, true);
    }

    @Override
    public void tick() {
        super.tick();
        Online.refresh();
        CollectionBook.refresh();
        Quests.refresh();
        // An open plate that has folded itself away means the layout must be rebuilt.
        if (questsOpen && quests != null && quests.foldedAway()) {
            clearWidgets();
            init();
            return;
        }
        // Linking can finish while this screen is open - update the tile's title to match.
        boolean linked = DiscordLink.isLinked();
        // Only retitles when the state differs from the one last shown, and only when the tile
        // exists.
        if (discordTile != null && linked != discordLinkedShown) {
            discordLinkedShown = linked;
            discordTile.setMessage(discordTitle(linked));
        }

        // Once the rejoin offer lapses, rebuild without the rejoin tile.
        boolean gone = hostedBack ? HostedRejoin.offered() == null
                : RejoinStore.offered(minecraft) == null;
        // Polls whichever store this build offered. A rebuild happens only while the tile is
        // showing.
        if (rejoinTile != null && gone) {
            // Cleared before init, although init reads both stores again.
            rejoinable = null;
            hostedBack = false;
            clearWidgets();
            init();
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Esc does not close the menu.
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
