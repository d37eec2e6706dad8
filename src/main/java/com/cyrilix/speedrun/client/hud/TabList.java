/*
 * Draws a replacement tab overlay: a heading above three plates showing listed online players,
 * today's quests, and the viewer's own profile rows. render wraps draw in UiScale push and pop
 * inside finally, so the scale is restored even if drawing throws. draw gathers all data first and
 * takes one shared body height from the tallest section. It then places the plates left to right
 * by advancing px past each width plus GAP. wanted decides whether this overlay applies at all.
 */
package com.cyrilix.speedrun.client.hud;

import com.cyrilix.speedrun.client.ClientState;
import com.cyrilix.speedrun.client.HostedConnect;
import com.cyrilix.speedrun.client.ui.AccountBanner;
import com.cyrilix.speedrun.client.ui.QuestPlate;
import com.cyrilix.speedrun.client.ui.Ranks;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.client.ui.UiScale;
import com.cyrilix.speedrun.client.ui.VanillaIcon;
import com.cyrilix.speedrun.game.AccountXp;
import com.cyrilix.speedrun.game.ItemTiers;
import com.cyrilix.speedrun.p2p.Achievements;
import com.cyrilix.speedrun.p2p.CollectionBook;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.Quests;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

/**
 * Our own Tab list: a centred title, then three side-by-side sections against one tinted plate -
 * players with heads and pings, quests with real progress, and the viewer's own profile. Drawn from
 * the data the mod already carries, so it shows nothing it does not know.
 */
public final class TabList {

    /**
     * The widths sum to 6 + 150 + 6 + 216 + 6 + 168 + 6 = 558 px for the whole box.
     */
    private static final int PAD = 6;
    private static final int GAP = 6;
    private static final int TITLE = 22;
    private static final int ROW = 13;
    private static final int FACE = 16;
    private static final int PLAYERS_W = 150;
    private static final int QUESTS_W = 216;
    private static final int PROFILE_W = 168;

    private TabList() {}

    /* ---- section colours ---- */
    private static final int GOLD = 0xFFE8C34A;
    private static final int PLAYERS = 0xFF55E0E0;
    private static final int PROFILE = 0xFF5FD35F;

    /** Only ours to draw on a race server, or inside a run. */
    public static boolean wanted() {
        final Minecraft minecraft = Minecraft.getInstance();
        // True inside a run, or when the current server counts as a race server.
        return ClientState.isRunning() || HostedConnect.isRaceServer(minecraft.getCurrentServer());
    }

    /**
     * A labelled profile row. A null Pair in the list acts as a spacer in rows.
     */
    private record Pair(String label, String value, int colour) {}

    public static void render(final GuiGraphicsExtractor graphics) {
        final Minecraft minecraft = Minecraft.getInstance();
        UiScale.push(graphics);
        try {
            draw(graphics, minecraft.font, minecraft, UiScale.guiWidth(graphics));
        } finally {
            UiScale.pop(graphics);
        }
    }

    private static void draw(
            final GuiGraphicsExtractor graphics, final Font font, final Minecraft minecraft, final int screenWidth) {
        final List<PlayerInfo> players = players(minecraft);
        final List<Pair> profile = profile();
        // Refresh before reading the book. The quest cards show only when quests are current and
        // the book and its list are non-null.
        Quests.refresh();
        final Quests.Book book = Quests.book();
        final boolean quests = Quests.current() && book != null && book.list != null;

        /* All three plates share the height of the tallest section. */
        final int questsH = quests ? 3 * 44 + ROW : ROW;
        // Players take ROW + 6 = 19 px each, and profile rows take ROW each, counting null spacers
        // as a full row. For example, 5 players (95), 7 profile rows (91) and quests (145) give a
        // body of 145 px and a plate of 22 + 145 + 6 = 173.
        final int bodyH = Math.max(players.size() * (ROW + 6), Math.max(profile.size() * ROW, questsH));
        final int plateH = TITLE + bodyH + PAD;
        final int width = PAD + PLAYERS_W + GAP + QUESTS_W + GAP + PROFILE_W + PAD;
        final int headH = 14;
        final int height = PAD + headH + plateH + PAD;
        // Centred horizontally. For example, a screen width of 640 gives x = (640 - 558) / 2 = 41.
        final int x = (screenWidth - width) / 2;
        final int y = 8;

        Theme.roundedBox(graphics, x, y, width, height, 6, 0xFF1E1F22);
        Theme.roundedBoxOutline(graphics, x, y, width, height, 6, 0xFF424346);

        final Component heading = Component.literal("CYRILIX ").withStyle(ChatFormatting.BOLD)
                .append(Component.literal("SPEEDRUN")
                        .withStyle(style -> style.withBold(true).withColor(0x5AA9F0)));
        graphics.centeredText(font, heading, x + width / 2, y + PAD + 2, 0xFFF2F2F2);

        int px = x + PAD;
        final int py = y + PAD + headH;

        /* ---- players: who every head and ping belongs to ---- */
        plate(
                graphics,
                font,
                px,
                py,
                PLAYERS_W,
                plateH,
                VanillaIcon.Kind.COMPASS,
                Component.translatable("cyrilix.tab.players", players.size()),
                PLAYERS);
        // With no local player, self is null and no row matches, so nothing is highlighted.
        final UUID self = minecraft.player == null ? null : minecraft.player.getUUID();
        int rowY = py + TITLE;
        for (final PlayerInfo info : players) {
            final boolean me = info.getProfile().id().equals(self);
            PlayerFaceExtractor.extractRenderState(graphics, info.getSkin(), px + 7, rowY, FACE);
            // The name is cut to 103 px so it clears the face on the left and the ping bars on the
            // right.
            final String name = cut(font, info.getProfile().name(), PLAYERS_W - 47);
            graphics.text(
                    font,
                    Component.literal(name),
                    px + 7 + FACE + 5,
                    rowY + 4,
                    me ? 0xFF5FD35F : 0xFFF2F2F2,
                    true);
            drawPing(graphics, px + PLAYERS_W - 16, rowY + 4, info.getLatency());
            // A 19 px step per player, the same as the per-player height in bodyH.
            rowY += ROW + 6;
        }
        px += PLAYERS_W + GAP;

        /* ---- quests: the three today's book is after ---- */
        plate(
                graphics,
                font,
                px,
                py,
                QUESTS_W,
                plateH,
                VanillaIcon.Kind.QUEST,
                Component.translatable("cyrilix.quests.title"),
                0xFF5FC9B8);
        if (quests) {
            int cardY = py + TITLE;
            // At most three cards. Null entries are skipped without advancing, so later cards move
            // up.
            for (int i = 0; i < 3 && i < book.list.length; i++) {
                if (book.list[i] != null) {
                    QuestPlate.drawCard(graphics, font, book.list[i], px + PAD, cardY, QUESTS_W - PAD * 2);
                    cardY += 44;
                }
            }
            // A negative value means no reset time is known, so the reset line is left out.
            final long until = Quests.untilReset();
            if (until >= 0) {
                final String resets = Component.translatable("cyrilix.quests.resets", QuestPlate.clockOf(until))
                        .getString();
                graphics.centeredText(font, Component.literal(resets), px + QUESTS_W / 2, cardY + 2, 0xFFAAAAAA);
            }
        } else {
            graphics.centeredText(
                    font, Component.translatable("cyrilix.quests.waiting"), px + QUESTS_W / 2, py + TITLE + 2, 0xFFAAAAAA);
        }
        px += QUESTS_W + GAP;

        /* ---- profile: your own account at a glance ---- */
        plate(
                graphics,
                font,
                px,
                py,
                PROFILE_W,
                plateH,
                VanillaIcon.Kind.STAR,
                Component.translatable("cyrilix.tab.profile"),
                PROFILE);
        rows(graphics, font, profile, px, py + TITLE, PROFILE_W);
    }

    /** A section plate: flat fill, an outline in the section colour, and its icon-led title. */
    private static void plate(
            final GuiGraphicsExtractor graphics,
            final Font font,
            final int x,
            final int y,
            final int width,
            final int height,
            final VanillaIcon.Kind icon,
            final Component title,
            final int colour) {
        Theme.roundedBox(graphics, x, y, width, height, 5, 0xFF2B2D31);
        // The outline uses the section colour at alpha 0x99; the title text uses it at full
        // strength.
        Theme.roundedBoxOutline(graphics, x, y, width, height, 5, Theme.withAlpha(colour, 0x99));
        VanillaIcon.draw(graphics, icon, x + 14, y + 11, 16);
        graphics.text(font, title.copy().withStyle(ChatFormatting.BOLD), x + 26, y + 7, colour, true);
    }

    /** Left/right rows; a null entry leaves a half-row gap. */
    private static void rows(
            final GuiGraphicsExtractor graphics, final Font font, final List<Pair> pairs, final int x, int y, final int width) {
        final int left = x + 7;
        final int right = x + width - 7;
        for (final Pair pair : pairs) {
            if (pair == null) {
                // A null entry advances 6 px (13 / 2), not a full row.
                y += ROW / 2;
                continue;
            }
            graphics.text(font, Component.literal(pair.label()), left, y, 0xFFAAAAAA, true);
            // Value room is the row width minus the label and an 8 px gap. For example, a 168 px
            // plate gives 154 between the insets, and a 30 px label leaves 116.
            final int room = right - left - font.width(pair.label()) - 8;
            final String value = cut(font, pair.value(), room);
            // Right-aligned by subtracting the cut value's own width.
            graphics.text(font, Component.literal(value), right - font.width(value), y, pair.colour(), true);
            y += ROW;
        }
    }

    /** Five bars, lit to the colour of the connection. */
    private static void drawPing(final GuiGraphicsExtractor graphics, final int x, final int y, final int latency) {
        // A negative latency lights no bars. Under 150 lights 5, under 300 lights 4, under 600
        // lights 3, under 1000 lights 2, and anything higher lights 1. For example, 420 ms lights
        // 3.
        final int lit = latency < 0 ? 0 : latency < 150 ? 5 : latency < 300 ? 4 : latency < 600 ? 3 : latency < 1000 ? 2 : 1;
        // Four or five lit bars share one colour, three use GOLD, and fewer use a third colour.
        final int colour = lit >= 4 ? 0xFF5FD35F : lit == 3 ? GOLD : 0xFFE0523C;
        for (int i = 0; i < 5; i++) {
            // Bars grow from 3 to 7 px tall, are 1 px wide every 2 px, and are bottom-aligned at y
            // + 8. Unlit bars are a faint translucent white.
            final int h = 3 + i;
            Theme.fill(
                    graphics,
                    x + i * 2,
                    y + 8 - h,
                    x + i * 2 + 1,
                    y + 8,
                    i < lit ? colour : Theme.withAlpha(0xFFFFFFFF, 0x22));
        }
    }

    private static String cut(final Font font, final String text, final int room) {
        // Null text becomes empty, and text that already fits is returned as is.
        if (text == null) {
            return "";
        }
        if (font.width(text) <= room) {
            return text;
        }
        String plain = text;
        // Characters are removed from the end until the text plus "..." fits. The loop stops at
        // one character, so a very small room can still yield a wider result.
        while (plain.length() > 1 && font.width(plain + "...") > room) {
            plain = plain.substring(0, plain.length() - 1);
        }
        // The trim drops any space left before the ellipsis.
        return plain.trim() + "...";
    }

    private static List<PlayerInfo> players(final Minecraft minecraft) {
        final List<PlayerInfo> sorted = new ArrayList<>();
        final ClientPacketListener connection = minecraft.getConnection();
        // With no connection the list is empty, and the plate title shows a count of 0.
        if (connection == null) {
            return sorted;
        }
        sorted.addAll(connection.getListedOnlinePlayers());
        final UUID self = minecraft.player == null ? null : minecraft.player.getUUID();
        // false sorts before true, so the viewer's own entry comes first. The rest follow in
        // case-insensitive name order.
        sorted.sort(Comparator.comparing((PlayerInfo info) -> !info.getProfile().id().equals(self))
                .thenComparing(info -> info.getProfile().name(), String.CASE_INSENSITIVE_ORDER));
        return sorted;
    }

    private static List<Pair> profile() {
        final List<Pair> rows = new ArrayList<>();
        final MojangAuth.Profile profile = MojangAuth.knownProfile();

        rows.add(new Pair(
                "Level",
                Integer.toString(
                        AccountXp.current(null, null).level()),
                0xFF55E0E0));

        // An absent or unplaced profile uses the "unranked" id and a fixed colour in place of the
        // rank colour.
        final String rankId = profile != null && profile.placed ? Ranks.displayRank(profile) : "unranked";
        final int rankColour = profile != null && profile.placed
                ? Ranks.colorOf(rankId)
                : 0xFFAAAAAA;
        // The rank colour is blended with the light text colour at 0.35 before use.
        rows.add(new Pair("Rank", AccountBanner.rankText(profile), Theme.mix(rankColour, 0xFFF2F2F2, 0.35f)));
        rows.add(new Pair("Rating", AccountBanner.pointsText(profile), 0xFFF2F2F2));

        // Spacer between the rank rows and the account rows.
        rows.add(null);

        final Integer coins = MojangAuth.coins();
        // The coins row appears only when a balance is known. It uses US grouping, for example
        // 12345 becomes "12,345".
        if (coins != null) {
            rows.add(new Pair(
                    "Cyrilix Coins", NumberFormat.getIntegerInstance(Locale.US).format(coins), GOLD));
        }
        // Found entries over the size of the whole item collection.
        rows.add(new Pair("Collection", CollectionBook.found() + "/" + ItemTiers.collection().size(), 0xFFF2F2F2));

        final int unclaimed = Achievements.unclaimed();
        // The achievements row appears only when something is waiting to be claimed.
        if (unclaimed > 0) {
            rows.add(new Pair("Achievements", unclaimed + " to claim", 0xFFFF9A2E));
        }
        return rows;
    }
}
