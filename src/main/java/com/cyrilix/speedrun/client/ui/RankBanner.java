/*
 * Draws the ranked home screen's banner from the signed-in player's profile: the frame and
 * backdrop, a rank badge tile, the name, the rank line, a progress meter with a caption and an
 * optional next-rank crest, the win/loss record, and an active-ban notice. draw runs every step in
 * a fixed order, so later layers paint over earlier ones. A null profile short-circuits to an
 * unranked badge and the caller's hint text. Everything below that branch reads the profile only
 * after it has been classed as placed or unplaced, and that class picks the meter, caption and
 * record layout.
 */
package com.cyrilix.speedrun.client.ui;

import com.cyrilix.speedrun.p2p.MojangAuth;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * The ranked home screen's identity banner: a framed panel over a rank backdrop.
 * <p>
 * Laid out as a content band (badge, big name, rank line, a crest-coloured progress meter and a
 * compact record). A placed player's meter tracks the climb to the next rank; an unplaced player
 * sees only the placing progress. Profiles that carry a ban show how long that has to run, in-panel.
 */
public final class RankBanner {

    /** Fixed banner height, so a caller can lay out content beneath it. */
    public static final int HEIGHT = 112;

    /**
     * Inset from the panel's edges. It is used for the title, the divider line, the badge tile's
     * left side and the right edge that all right-aligned text lines up against.
     */
    private static final int PAD = 10;
    /**
     * Side of the square tile behind the big emblem. The text column starts 12 pixels to its
     * right.
     */
    private static final int BADGE_BOX = 82;

    /** The rank emblem's size inside its tile. */
    private static final int BADGE = 72;
    /** The next-rank crest at the meter's right end, small enough not to crowd the points. */
    private static final int NEXT_BADGE = 28;
    /** Bar thickness. */
    private static final int BAR_H = 9;

    private RankBanner() {
    }

    /** Draw the banner at {@code (x, y)}, {@code width} wide and {@link #HEIGHT} tall. */
    public static void draw(GuiGraphicsExtractor g, Font font, int x, int y, int width,
                            Component profileTitle, MojangAuth.Profile p, RankBackdrop.Choice bg,
                            Component hint, int hintColor) {
        // Base fill first, then the backdrop, then the outline, so the border is drawn over the
        // backdrop's edges.
        Theme.roundedBox(g, x, y, width, HEIGHT, 4, 0xFF1E1F22);
        // With no profile the backdrop gets null instead of the chosen backdrop.
        RankBackdrop.draw(g, x, y, width, HEIGHT, p == null ? null : bg);
        Theme.roundedBoxOutline(g, x, y, width, HEIGHT, 4, 0xFF555659);
        g.text(font, profileTitle.copy().withStyle(ChatFormatting.BOLD), x + PAD, y + 7, 0xFFF2F2F2);
        Theme.fill(g, x + PAD, y + 19, x + width - PAD, y + 20, 0xFF555659);

        // No profile: show the question-mark emblem and the caller's hint beside it, wrapped to
        // the width left after the tile. Nothing else is drawn.
        if (p == null) {
            RankEmblem.drawAt(g, x + PAD + BADGE_BOX / 2, y + 24 + BADGE_BOX / 2, RankTitle.UNRANKED, false,
                    BADGE);
            g.textWithWordWrap(font, hint, x + PAD + BADGE_BOX + 12, y + 54,
                    width - PAD * 2 - BADGE_BOX - 12, hintColor);
            return;
        }

        String rank = Ranks.displayRank(p);
        // A player counts as placed only when a rating is present too. Every later unboxing of
        // p.rating happens behind this flag, so a null rating can't throw.
        boolean placed = p.placed && p.rating != null;
        // Unplaced players get a neutral grey instead of the rank colour, for both the rank line
        // and the meter.
        int crest = placed ? Ranks.colorOf(rank) : 0xFF6E6E6E;
        badgeTile(g, x + PAD, y + 24, rank, placed);

        // tx is the left edge of the text column, and rightEdge is where right-aligned text ends.
        int tx = x + PAD + BADGE_BOX + 12;
        int rightEdge = x + width - PAD;
        // The name first and largest. A tag prefixes it at the same scale; the scale fits the WHOLE
        // run, not the text alone, so a long name steps down rather than running off the panel.
        NameLabel tag = NameLabel.of(p.name);
        if (tag == null) {
            Component nameLine = Component.literal(p.name);
            int s = BigText.fit(font, nameLine, rightEdge - tx, 2);
            BigText.draw(g, font, nameLine, tx, y + 26, 0xFFF2F2F2, s, 1);
        } else {
            // The tag and the name are measured as one run. Scale 2 is used only if the doubled
            // run fits the column; otherwise the run is drawn at 1. There is no finer step like
            // the one BigText.fit offers.
            int wide = tag.tagWidth(font, p.name) + NameLabel.runWidthOf(font, p.name);
            int s = wide * 2 <= rightEdge - tx ? 2 : 1;
            Matrix3x2fStack pose = g.pose();
            // The pose is pushed before translating and scaling, and popped in finally, so an
            // exception while drawing can't leave the scale applied to the rest of the screen.
            pose.pushMatrix();
            pose.translate(tx, y + 26);
            pose.scale(s, s);
            try {
                NameLabel.drawTaggedLeft(g, font, tag, p.name, 0, 0, 0xFFF2F2F2);
            } finally {
                pose.popMatrix();
            }
        }
        Component rankLine = Component.literal(placed ? Ranks.nameOf(rank) : "Unranked").copy()
                .withStyle(ChatFormatting.BOLD);
        g.text(font, rankLine, tx, y + 47, crest);

        // The next rank's crest sits at the right end of the meter, small, so it never competes with
        // the rank you wear. The meter ends just short of it. When there is no next badge, or the
        // player is unplaced, the meter gets the full width and no crest.
        String next = placed ? nextBadge(p, rank) : null;
        // With a next crest, the meter and the right-aligned points stop 4 pixels short of the
        // 28-pixel crest. For example, rightEdge 300 gives meterEnd 268.
        int meterEnd = next == null ? rightEdge : rightEdge - NEXT_BADGE - 4;
        if (placed) {
            Component total = Component.translatable("cyrilix.ranked.points", p.rating);
            // The points total is right-aligned to meterEnd on the rank line's row.
            g.text(font, total, meterEnd - font.width(total), y + 47, 0xFFF2F2F2);
        }

        // Meter tracks the next rank; when nothing is above, it is a full bar.
        drawBar(g, font, tx, y + 60, rightEdge, meterEnd, next, p, placed, crest);
        drawRecord(g, font, tx, y + 74, p, placed);

        // A ban shows only while it is in force. A bannedUntil of zero or less counts as
        // permanent. A timestamp still in the future shows the time remaining. A past timestamp
        // hides the line even though the banned flag is still set.
        if (p.banned && (p.bannedUntil <= 0 || p.bannedUntil > System.currentTimeMillis())) {
            Component banLine = p.bannedUntil <= 0
                    ? Component.translatable("cyrilix.ranked.banned_forever")
                    : Component.translatable("cyrilix.ranked.banned_note", Ranks.remaining(p.bannedUntil));
            g.text(font, banLine, rightEdge - font.width(banLine), y + 96, 0xFFE0523C);
        }
    }

    /** The rank's crest in its own tile. */
    private static void badgeTile(GuiGraphicsExtractor g, int x, int y, String rank, boolean placed) {
        // The tile is translucent black (alpha 85) so the backdrop shows through behind the
        // emblem.
        Theme.roundedBox(g, x, y, BADGE_BOX, BADGE_BOX, 4, Theme.withAlpha(0, 85));
        Theme.roundedBoxOutline(g, x, y, BADGE_BOX, BADGE_BOX, 4, 0xFF555659);
        RankEmblem.drawAt(g, x + BADGE_BOX / 2, y + BADGE_BOX / 2, rank, placed, BADGE);
    }

    /**
     * The rank meter, ending at {@code meterEnd} to leave room for the next crest. When there is a
     * next rank the fill is the climb toward it and the caption counts the points left; when there
     * is none the bar is full, shines, and the caption speaks of the leaderboard place. An unplaced
     * player's fill is placing-matches played.
     */
    private static void drawBar(GuiGraphicsExtractor g, Font font, int tx, int barY, int rightEdge,
                                int meterEnd, String next, MojangAuth.Profile p, boolean placed, int crest) {
        // Unplaced: the fill is games played over placement matches, and zero placement matches
        // gives an empty bar instead of a division by zero. For example, 3 of 5 games fills 0.6 of
        // the bar.
        if (!placed) {
            float placing = p.placementMatches == 0 ? 0f : (float) p.placementGames / p.placementMatches;
            Theme.progressBar(g, tx, barY, meterEnd - tx, BAR_H, placing, 0xFFAAAAAA);
            Component n = Component.translatable("cyrilix.ranked.placing", p.placementGames, p.placementMatches);
            g.text(font, n, meterEnd - font.width(n), barY + BAR_H + 5, 0xFF6E6E6E);
            return;
        }
        // A null next threshold means there is no rank above, so the bar is drawn full and shines.
        Integer nextAt = Ranks.nextThreshold(p.rank);
        Component caption;
        if (nextAt == null) {
            Theme.progressBar(g, tx, barY, meterEnd - tx, BAR_H, 1f, crest);
            shine(g, tx + 1, barY + 1, meterEnd - 1, barY + BAR_H - 1);
            // No rank above: the goal is the next leaderboard place.
            caption = placeNote(p);
        } else {
            // A missing floor counts as 0. The fraction is clamped to 0..1, and the span is at
            // least 1, so equal thresholds can't divide by zero. For example, floor 1000, next
            // 1200 and rating 1150 give 150/200 = 0.75, and the caption reads 50 points.
            Integer floor = Ranks.thresholdOf(p.rank);
            int lo = floor == null ? 0 : floor;
            float frac = Math.max(0f, Math.min(1f,
                    (p.rating - lo) / (float) Math.max(1, nextAt - lo)));
            Theme.progressBar(g, tx, barY, meterEnd - tx, BAR_H, frac, crest);
            caption = Component.translatable("cyrilix.ranked.points_to_rank",
                    Math.max(0, nextAt - p.rating), Ranks.nameOf(Ranks.nextRankId(p.rank)));
        }
        // The caption is right-aligned to the meter's end, below the bar, clear of the crest.
        if (next != null) {
            // The crest is centred half its size in from rightEdge, level with the middle of the
            // bar, in the gap that meterEnd leaves.
            RankEmblem.drawAt(g, rightEdge - NEXT_BADGE / 2, barY + BAR_H / 2, next, true, NEXT_BADGE);
        }
        g.text(font, caption, meterEnd - font.width(caption), barY + BAR_H + 5, 0xFF6E6E6E);
    }

    /** The emblem waiting above {@code rank}: the next rank, or - with none above - the next Speed title. */
    private static String nextBadge(MojangAuth.Profile p, String rank) {
        // This uses the profile's own rank id to check for a rank above, but the displayed rank to
        // pick the Speed title, so the two lookups can see different ids.
        return Ranks.nextThreshold(p.rank) != null
                ? Ranks.nextRankId(p.rank)
                : Ranks.nextSpeedTitle(rank);
    }

    /**
     * Only called for placed players, so p.rating is not null here.
     */
    private static Component placeNote(MojangAuth.Profile p) {
        Integer pos = p.position;
        // No known position, or first place, means there is no higher place to chase, so the
        // caption is the max message.
        if (pos == null || pos <= 1) return Component.translatable("cyrilix.ranked.max");
        int goal = Ranks.chasedPlace(pos);
        Integer cut = Ranks.placeCutoff(goal, p.ladder);
        // A points-to-place caption shows only when the target place's cutoff is known and still
        // above the rating. Otherwise the caption just states the current position.
        if (cut != null && cut > p.rating) {
            return Component.translatable("cyrilix.ranked.points_to_place", cut - p.rating, goal);
        }
        return Component.translatable("cyrilix.ranked.place_now", pos);
    }

    /** A soft highlight band sweeping across the meter, clipped to it. */
    private static void shine(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
        // Bounds are inset one pixel inside the bar by the caller, and an empty or inverted span
        // draws nothing.
        int w = x1 - x0;
        if (w <= 0) return;
        int band = 14;
        int travel = w + band * 2;
        // The band moves one pixel every 26 ms and wraps after w + 28 steps, so it enters and
        // leaves fully off the bar. For example, w = 100 gives travel 128, and head runs from x0 -
        // 14 to x0 + 113.
        int head = x0 - band + (int) ((System.currentTimeMillis() / 26L) % travel);
        Clip.on(g, x0, y0, x1, y1);
        for (int i = 0; i < band; i++) {
            int px = head + i;
            if (px < x0 || px >= x1) continue;
            // Alpha follows half a sine across the band: zero at both ends and about 90 in the
            // middle, so the band has soft edges.
            float t = (float) i / (band - 1);
            int alpha = (int) (90 * Math.sin(t * Math.PI));
            Theme.fill(g, px, y0, px + 1, y1, Theme.withAlpha(0xFFFFFF, alpha));
        }
        Clip.off(g);
    }

    /** A compact line: the match record, and - once placed - the streaks. */
    private static void drawRecord(GuiGraphicsExtractor g, Font font, int tx, int y,
                                   MojangAuth.Profile p, boolean placed) {
        g.text(font, Component.translatable("cyrilix.ranked.record", p.wins, p.losses, p.draws),
                tx, y, 0xFFAAAAAA);
        // Unplaced players get only the record line. The two streak lines sit 11 and 22 pixels
        // below it.
        if (!placed) return;
        streak(g, font, tx, y + 11, "cyrilix.ranked.streak_current", p.streak,
                p.streak > 0 ? 0xFF5FD35F : 0xFFAAAAAA);
        streak(g, font, tx, y + 22, "cyrilix.ranked.streak_best", p.bestStreak, 0xFFF2F2F2);
    }

    /**
     * Draws a grey label with the number 4 pixels to its right in the given colour. The current
     * streak is green only when it is above zero.
     */
    private static void streak(GuiGraphicsExtractor g, Font font, int tx, int y,
                               String key, int value, int valueColor) {
        Component label = Component.translatable(key);
        g.text(font, label, tx, y, 0xFF6E6E6E);
        g.text(font, Component.literal(String.valueOf(value)), tx + font.width(label) + 4, y, valueColor);
    }
}
