/*
 * Draws a corner card for the first racer in the active session whose name is not local. The card
 * shows a heading, the racer's head and name, their rank and record, and then either their race
 * clock or a forfeit countdown. render resolves the name, asks OpponentCard for data, and looks up
 * the profile and the racer. It then picks the full or compact emblem size with fits and sizes the
 * background from measureHeight before drawing anything. Each draw method takes the running y
 * cursor and returns the next one, so the blocks stack in order. measureHeight must track every
 * change to those steps.
 */
package com.cyrilix.speedrun.client.hud;

import com.cyrilix.speedrun.client.screen.OpponentCard;
import com.cyrilix.speedrun.client.ui.Cosmetics;
import com.cyrilix.speedrun.client.ui.Marquee;
import com.cyrilix.speedrun.client.ui.NameLabel;
import com.cyrilix.speedrun.client.ui.PlayerHead;
import com.cyrilix.speedrun.client.ui.RankEmblem;
import com.cyrilix.speedrun.client.ui.Ranks;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.client.ui.UiScale;
import com.cyrilix.speedrun.game.Time;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.Wardrobe;
import com.cyrilix.speedrun.session.Racer;
import com.cyrilix.speedrun.session.Session;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * Corner card for the opponent in a race: who they are, their rank and record, and their race clock.
 */
public final class OpponentHud {

    /**
     * Fixed card width. It drives the right-aligned x, the centre line, every inner width (WIDTH -
     * 2 * PADDING = 212) and the minimum screen width in fits.
     */
    private static final int WIDTH = 232;
    private static final int PADDING = 10;
    private static final int ROW_H = 11;

    private static final int FACE = 28;
    private static final int EMBLEM_W = 96;
    private static final int EMBLEM_H = 84;
    /** Compact emblem height when the HUD cannot afford the full card. */
    private static final int COMPACT_H = 30;
    /**
     * CLOCK_H is the vertical slot reserved for the scaled clock. drawRace and measureHeight both
     * add CLOCK_H + 2, so these must change together.
     */
    private static final float CLOCK_SCALE = 1.6f;
    private static final int CLOCK_H = 15;

    /** Never let the HUD grow to swallow the whole game area. */
    private static final float MAX_HEIGHT_SHARE = 0.66f;
    /** Screen width left free beside the card for the run card. */
    private static final int ROOM_FOR_RUN_CARD = 214;

    private OpponentHud() {}

    public static void render(final GuiGraphicsExtractor graphics, final Font font) {
        final String name = opponentName();
        // An empty name means there is no active session or no racer who is not local. In that
        // case nothing is requested or drawn.
        if (name.isEmpty()) {
            return;
        }
        // Kicks off the card's download.
        OpponentCard.request(name);
        // held is null while the lookup is pending or when no record exists. Every block below has
        // a branch for null.
        final MojangAuth.Profile held = OpponentCard.profileOf(name);
        final Racer racer = racerNamed(name);
        // Every colour below passes through Theme.fade with this single constant.
        final float opacity = 1f;

        /*
         * Fit the full card or step down to the compact one.
         */
        final boolean full = fits(graphics, name, held, racer);
        final int height = measureHeight(font, name, held, racer, full);
        // Right-aligned with a 4 px margin. For example, a GUI width of 480 gives x = 480 - 232 -
        // 4 = 244.
        final int x = UiScale.guiWidth(graphics) - WIDTH - 4;
        final int y = 4;
        // The accent tints the head frame and a running clock. It takes the rank colour when a
        // profile is held and a fixed neutral colour otherwise.
        final int accent = held == null ? 0xFF6E6E6E : Ranks.colorOf(Ranks.displayRank(held));

        Theme.roundedRect(graphics, x, y, WIDTH, height, Theme.fade(0xFF1E1F22, opacity));
        Theme.roundedOutline(graphics, x, y, WIDTH, height, Theme.fade(0xFF555659, opacity));

        final int centre = x + WIDTH / 2;
        int cursor = y + PADDING;

        /* Who the room is looking at, the name on its own line. */
        graphics.centeredText(font, Component.translatable("cyrilix.hud.racing"), centre, cursor,
                Theme.fade(0xFF6E6E6E, opacity));
        // Heading row plus a 3 px gap. measureHeight counts the same ROW_H + 3 in its starting
        // value.
        cursor += ROW_H + 3;
        cursor = drawWho(graphics, font, centre, cursor, name, held, accent, opacity);
        /* Their rank and record. */
        cursor = drawRank(graphics, font, x, centre, cursor, held, opacity, full);
        // The race block is last, so its returned y is not needed.
        drawRace(graphics, font, x, centre, cursor, name, racer, accent, opacity);
    }

    /**
     * The rival's identity: framed head, name tag and name.
     */
    private static int drawWho(
            final GuiGraphicsExtractor graphics,
            final Font font,
            final int centre,
            int y,
            final String name,
            final MojangAuth.Profile held,
            final int accent,
            final float opacity) {
        // The head is drawn only when a drawable uuid exists. Otherwise the name block starts at
        // the same y, and measureHeight skips the same amount.
        final String uuid = accountIdOf(name, held);
        if (uuid != null) {
            final int box = PlayerHead.framedSize(FACE);
            PlayerHead.drawFramed(graphics, name, uuid, centre - box / 2, y, FACE, Theme.fade(accent, opacity));
            // Advance past the framed box plus 5 px, which matches the head term in measureHeight.
            y += box + 5;
        }
        // label may be null. Then no tag row is drawn and a long name scrolls in the plain colour.
        final NameLabel label = NameLabel.of(name);
        if (label != null) {
            graphics.centeredText(font, label.animatedTag(name), centre, y, Theme.fade(0xFFF2F2F2, opacity));
            y += ROW_H;
        }
        /* Names too wide for the card scroll instead. */
        final int room = WIDTH - PADDING * 2;
        // room is 232 - 20 = 212 px. A name up to that width is drawn still through NameLabel; a
        // wider one goes to the marquee with the same width.
        if (font.width(name) <= room) {
            NameLabel.drawCentred(graphics, font, label, name, centre, y, Theme.fade(0xFFF2F2F2, opacity));
        } else {
            Marquee.drawCentred(graphics, font, name, centre, y, WIDTH - PADDING * 2,
                    Theme.fade(label == null ? 0xFFF2F2F2 : label.nameColor(name), opacity));
        }
        // The name row plus a 4 px gap. measureHeight adds ROW_H + 4 whether or not a head or tag
        // was drawn.
        return y + ROW_H + 4;
    }

    /** Their rank block. Returns the y to draw the race block at. */
    private static int drawRank(
            final GuiGraphicsExtractor graphics,
            final Font font,
            final int x,
            final int centre,
            int y,
            final MojangAuth.Profile held,
            final float opacity,
            final boolean full) {
        // The divider sits at the incoming y and content starts 7 px below. measureHeight adds
        // this 7 in both of its rank branches.
        Theme.divider(graphics, x + PADDING, y, WIDTH - PADDING * 2);
        y += 7;
        if (held == null) {
            graphics.centeredText(
                    font,
                    /* Tell a pending lookup apart from a missing record. */
                    Component.translatable(OpponentCard.isLoading() ? "cyrilix.hud.looking_up" : "cyrilix.hud.no_record"),
                    centre,
                    y,
                    Theme.fade(0xFF6E6E6E, opacity));
            // Without a profile the block is one line plus 5 px, the same 7 + ROW_H + 5 that
            // measureHeight adds.
            return y + ROW_H + 5;
        }
        // No worn emblem in ranked rooms.
        final Wardrobe.Item worn = !Session.isRanked() && held.emblem != null && !held.emblem.isEmpty()
                ? Wardrobe.item(held.emblem)
                : null;
        if (worn != null) {
            // In compact mode the worn emblem is 26 px square and shifted 2 px down, so it ends at
            // 28 within the 30 px COMPACT_H slot.
            final int box = full ? EMBLEM_H : 26;
            final int top = full ? y : y + 2;
            // ready is called every frame before draw, and the current clock time is passed
            // through so the cosmetic can animate.
            Cosmetics.ready(worn);
            Cosmetics.draw(graphics, font, worn, centre - box / 2, top, box, box, System.currentTimeMillis(),
                    true, false, Ranks.displayRank(held));
            // The cursor advances by the slot height, not the box size, so it matches
            // measureHeight for both sizes.
            y += (full ? EMBLEM_H + 2 : COMPACT_H + 2);
        } else if (full) {
            // The emblem is positioned by its centre: 42 px is half of the 84 px full slot. The
            // compact call below uses 14 px into its 30 px slot.
            RankEmblem.draw(graphics, centre, y + 42, Ranks.displayRank(held), held.placed);
            y += EMBLEM_H + 2;
        } else {
            RankEmblem.drawCompact(graphics, centre, y + 14, Ranks.displayRank(held), held.placed);
            y += COMPACT_H + 2;
        }
        // One ROW_H per record line. measureHeight calls recordLines again, so both see the same
        // count.
        for (final RecordLine line : recordLines(held)) {
            graphics.centeredText(font, Component.literal(line.text), centre, y, Theme.fade(line.color, opacity));
            y += ROW_H;
        }
        // Trailing 4 px gap before the race block, also counted in measureHeight.
        return y + 4;
    }

    /** One line of the record: its text and colour. */
    private record RecordLine(String text, int color) {}

    /**
     * Every fact the card can say about them, in reading order. The rank leads, or the placement
     * progress while they are still placing.
     */
    private static List<RecordLine> recordLines(final MojangAuth.Profile held) {
        final List<RecordLine> lines = new ArrayList<>();
        // The first line is always present and always in the rank colour. A placed player shows
        // the rank name; otherwise placement progress shows, for example 3 games of 5 gives
        // "Placements 3/5".
        lines.add(new RecordLine(
                held.placed
                        ? Ranks.nameOf(Ranks.displayRank(held))
                        : "Placements " + held.placementGames + "/" + held.placementMatches,
                Ranks.colorOf(Ranks.displayRank(held))));
        // The rating line only appears when a rating exists. Peak is added only when strictly
        // higher, for example 1200 with peak 1350 gives "1200 pts   Peak 1350"; a peak equal to
        // the rating is left off.
        if (held.rating != null) {
            String rating = held.rating + " pts";
            if (held.peak != null && held.peak > held.rating) {
                rating += "   Peak " + held.peak;
            }
            lines.add(new RecordLine(rating, 0xFFF2F2F2));
        }
        lines.add(new RecordLine(held.wins + "W   " + held.losses + "L   " + held.draws + "D", 0xFFAAAAAA));
        // The sign of streak selects the wording. For example, 4 gives "4 win streak" and -3 gives
        // "3 losses in a row"; zero adds no line.
        if (held.streak != 0) {
            lines.add(new RecordLine(
                    held.streak > 0 ? held.streak + " win streak" : (-held.streak) + " losses in a row",
                    held.streak > 0 ? 0xFFE8C34A : 0xFF6E6E6E));
        }
        if (held.abandonStreak > 0) {
            lines.add(new RecordLine("Leaves matches", 0xFFE0523C));
        }
        return lines;
    }

    /**
     * The race itself: their clock, their state, and their latest milestone.
     */
    private static void drawRace(
            final GuiGraphicsExtractor graphics,
            final Font font,
            final int x,
            final int centre,
            int y,
            final String name,
            final Racer racer,
            final int accent,
            final float opacity) {
        // Without a racer entry the whole block, divider included, is skipped, as it is in
        // measureHeight.
        if (racer == null) {
            return;
        }
        Theme.divider(graphics, x + PADDING, y, WIDTH - PADDING * 2);
        y += 7;

        /*
         * Disconnected opponents get a forfeit countdown instead of a clock.
         */
        final int awaySeconds = Session.awaySecondsLeft();
        // A countdown applies only when the away name is this opponent and awaySecondsLeft is not
        // negative. It takes two rows and returns before the clock, matching the 7 + 2 * ROW_H in
        // measureHeight.
        if (name.equals(Session.awayName()) && awaySeconds >= 0) {
            graphics.centeredText(font, Component.literal("DISCONNECTED"), centre, y, Theme.fade(0xFFE0523C, opacity));
            graphics.centeredText(
                    font,
                    Component.literal("Forfeits in " + Time.format(awaySeconds)),
                    centre,
                    y + ROW_H,
                    Theme.fade(0xFFE8C34A, opacity));
            return;
        }

        final boolean finished = racer.status == Racer.Status.FINISHED;
        // A racer who is done but not finished is treated as out.
        final boolean done = racer.isDone();

        /* Runners who are out show their status instead of a time. */
        final String clock = done && !finished
                ? racer.statusText()
                : Time.formatPrecise(finished
                        ? (racer.centis > 0 ? racer.centis : Time.toCentis(racer.seconds))
                        : racer.projectedCentis());

        // Finished and out use fixed colours, and only a running clock takes the accent.
        final int color = finished ? 0xFF5FD35F : done ? 0xFF6E6E6E : accent;

        /* The clock earns the biggest type on the card. */
        final Matrix3x2fStack pose = graphics.pose();
        // The push/pop pair keeps the translate and scale from reaching anything drawn after the
        // clock.
        pose.pushMatrix();
        // The shift is by half the scaled width so the scaled text is centred. For example, a text
        // 40 px wide becomes 64 px, so its left edge sits 32 px left of centre.
        pose.translate(centre - font.width(clock) * CLOCK_SCALE / 2f, y);
        pose.scale(CLOCK_SCALE, CLOCK_SCALE);
        graphics.text(font, Component.literal(clock), 0, 0, Theme.fade(color, opacity));
        pose.popMatrix();
        y += CLOCK_H + 2;

        graphics.centeredText(
                font,
                Component.literal(finished ? "finished" : (done ? "out" : "elapsed")),
                centre,
                y,
                Theme.fade(0xFF6E6E6E, opacity));
        y += ROW_H;

        // Only the latest milestone is shown, scrolled within the 212 px inner width.
        // measureHeight reserves its row only when the list is non-empty.
        if (!racer.milestones.isEmpty()) {
            Marquee.drawCentred(
                    graphics,
                    font,
                    racer.milestones.get(racer.milestones.size() - 1),
                    centre,
                    y,
                    WIDTH - PADDING * 2,
                    Theme.fade(0xFF6E6E6E, opacity));
        }
    }

    /* ---- measuring ---- */

    /**
     * The panel's height, computed the same way {@link #render} lays it out. Used to prove it fits
     * before it is allowed to paint.
     */
    private static int measureHeight(
            final Font font, final String name, final MojangAuth.Profile held, final Racer racer, final boolean full) {
        // Top and bottom padding plus the heading line.
        int height = PADDING + ROW_H + 3 + PADDING;
        // Each term below mirrors one advance in the draw methods. A change to a gap there must be
        // repeated here.
        if (accountIdOf(name, held) != null) {
            height += PlayerHead.framedSize(FACE) + 5;
        }
        if (NameLabel.of(name) != null) {
            height += ROW_H;
        }
        height += ROW_H + 4;
        if (held == null) {
            height += 7 + ROW_H + 5;
        } else {
            // For a placed profile with a rating and no streak, full mode gives 7 + 86 + 3 * 11 +
            // 4 = 130.
            height += 7 + (full ? EMBLEM_H + 2 : COMPACT_H + 2) + recordLines(held).size() * ROW_H + 4;
        }
        if (racer != null) {
            final int awaySeconds = Session.awaySecondsLeft();
            // Same away test as drawRace. Both read Session in the same frame, so they pick the
            // same branch.
            if (name.equals(Session.awayName()) && awaySeconds >= 0) {
                height += 7 + ROW_H + ROW_H;
            } else {
                height += 7 + CLOCK_H + 2 + ROW_H;
                if (!racer.milestones.isEmpty()) {
                    height += ROW_H;
                }
            }
        }
        return height;
    }

    /**
     * Their uuid, from their looked-up profile or the room's own record. Null only when neither holds.
     */
    private static String accountIdOf(final String name, final MojangAuth.Profile held) {
        // The profile uuid wins when PlayerHead.canDraw accepts it. Otherwise the session's record
        // is tried, and if both are rejected there is no head.
        if (held != null && PlayerHead.canDraw(held.uuid)) {
            return held.uuid;
        }
        final String fromRoom = Session.accountIdOf(name);
        return PlayerHead.canDraw(fromRoom) ? fromRoom : null;
    }

    private static String opponentName() {
        if (!Session.isActive()) {
            return "";
        }
        // The first racer who is not local, in Session.racers order. When there are several
        // opponents only that one gets a card.
        for (final Racer racer : Session.racers()) {
            if (!Session.isLocalName(racer.name)) {
                return racer.name;
            }
        }
        return "";
    }

    /**
     * Whether the full card fits: the screen is wide enough for it beside the run card, and its height
     * stays within the allowed share of the screen.
     */
    private static boolean fits(
            final GuiGraphicsExtractor graphics, final String name, final MojangAuth.Profile held, final Racer racer) {
        // The screen must be at least 232 + 214 = 446 px wide. Anything narrower forces the
        // compact card.
        if (UiScale.guiWidth(graphics) < WIDTH + ROOM_FOR_RUN_CARD) {
            return false;
        }
        // Measures with the full layout using the client's font. For example, a GUI height of 300
        // allows at most 198 px.
        final Font font = Minecraft.getInstance().font;
        return measureHeight(font, name, held, racer, true)
                <= UiScale.guiHeight(graphics) * MAX_HEIGHT_SHARE;
    }

    private static Racer racerNamed(final String name) {
        for (final Racer racer : Session.racers()) {
            // Exact, case-sensitive match. The first match is returned, and null if none.
            if (racer.name.equals(name)) {
                return racer;
            }
        }
        return null;
    }
}
