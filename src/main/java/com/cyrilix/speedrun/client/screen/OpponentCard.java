/*
 * Keeps one opponent's ranked profile in static fields and draws a card for them from it, together
 * with their live race state. request starts an asynchronous fetch and records which name it is
 * for, and the callbacks store the result only if that name is still current, so a clear discards
 * late replies. draw stacks its sections from top to bottom: each helper takes the current y and
 * returns where the next section starts. The race section reads Session and is clipped to the
 * card.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.ui.Clip;
import com.cyrilix.speedrun.client.ui.Marquee;
import com.cyrilix.speedrun.client.ui.NameLabel;
import com.cyrilix.speedrun.client.ui.RankEmblem;
import com.cyrilix.speedrun.client.ui.Ranks;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.game.Time;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.RankedApi;
import com.cyrilix.speedrun.session.Racer;
import com.cyrilix.speedrun.session.Session;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * One cached ranked profile for a named opponent, so any screen can draw the same card
 * without fetching on its own. Only one opponent is held at a time: requesting another
 * drops the last.
 */
public final class OpponentCard {

    private OpponentCard() {}

    /**
     * The name the cached data belongs to; every reader compares against it before using profile.
     */
    private static String forName = "";
    private static MojangAuth.Profile profile;
    private static String error = "";
    /**
     * True from request until a callback for the current name arrives or clear runs.
     */
    private static boolean loading;

    /** Fetches the named opponent's profile, replacing any previous one. */
    public static void request(String name) {
        if (name == null || name.isBlank()) return;
        // While a fetch is loading, a request for any other name is ignored rather than replacing
        // it, so the caller must request again later.
        if (name.equals(forName) || loading) return;

        // State is reset before the fetch so that readers see the loading state instead of the
        // previous opponent's profile.
        forName = name;
        profile = null;
        error = "";
        loading = true;

        RankedApi.loadProfileOf(name, loaded -> {
            // A reply for a name that is no longer current, such as after clear, is dropped.
            if (!name.equals(forName)) return;
            profile = loaded;
            loading = false;
        }, reason -> {
            // The same staleness check applies to the failure path.
            if (!name.equals(forName)) return;
            error = reason;
            loading = false;
        });
    }

    /** The held profile when it belongs to this player, else null. */
    public static MojangAuth.Profile profileOf(String name) {
        return name != null && name.equals(forName) ? profile : null;
    }

    public static boolean isLoading() { return loading; }

    /** Drops the held opponent so the next request starts fresh. */
    public static void clear() {
        // request rejects blank names, so no pending callback's name can match the reset forName,
        // and clearing also voids any fetch in progress.
        forName = "";
        profile = null;
        error = "";
        loading = false;
    }

    /**
     * Draws the compact opponent card inside the given box: the name, the rank emblem with
     * its rating, the win and loss record, and this race's live split and progress. Reads
     * whatever has loaded, else a placeholder line.
     */
    public static void draw(GuiGraphicsExtractor graphics, Font font,
                     int x, int y, int width, int height, String name) {
        // name must be non-null here. A card drawn for anyone other than the held opponent gets no
        // profile and shows the placeholder line.
        MojangAuth.Profile held = name.equals(forName) ? profile : null;
        int accent = held == null ? -10835472 : Ranks.colorOf(Ranks.displayRank(held));

        Theme.panel(graphics, x, y, width, height, -13947599);

        int cx = x + width / 2;
        int cy = y + 12;

        cy = drawName(graphics, font, cx, cy, name);
        cy = drawRank(graphics, font, x, cx, cy, width, held);
        cy = drawRecord(graphics, font, cx, cy, held, name);

        // This race's own progress, clipped to the card.
        Clip.on(graphics, x + 1, y + 1, x + width - 1, y + height - 1);
        drawRace(graphics, font, x, cx, cy, width, y + height, name);
        Clip.off(graphics);
    }

    /** The racer in the live match by this name, or null when they are not in it. */
    private static Racer racerNamed(String name) {
        for (Racer racer : Session.racers()) {
            // A linear scan by exact name; if names repeat, the first match wins.
            if (racer.name.equals(name)) return racer;
        }
        return null;
    }

    /**
     * The opponent's name, with its animated tag above when they have a name label,
     * else the plain name.
     */
    private static int drawName(GuiGraphicsExtractor graphics, Font font, int cx, int y,
                         String name) {
        NameLabel label = NameLabel.of(name);
        // With a label, the name block takes 28 px (12 for the tag line plus 16); without one, it
        // takes 16.
        if (label != null) {
            graphics.centeredText(font, label.animatedTag(name), cx, y, -855310);
            y += 12;
            NameLabel.drawCentred(graphics, font, name, cx, y, -855310);
            return y + 16;
        }
        graphics.centeredText(font, Component.literal(name), cx, y, -855310);
        return y + 16;
    }

    /** The rank emblem with the rank name or placement progress, and the rating. */
    private static int drawRank(GuiGraphicsExtractor graphics, Font font, int x, int cx, int y,
                         int width, MojangAuth.Profile held) {
        if (held == null) {
            graphics.centeredText(font, Component.literal(statusLine()), cx, y, -9539986);
            return y + 20;
        }

        // The emblem is centred 14 px below the section top, and the text starts 32 px down, below
        // it.
        RankEmblem.drawCompact(graphics, cx, y + 14, Ranks.displayRank(held), held.placed);
        y += 32;

        // Unplaced players show placement progress: for example, placementGames 3 and
        // placementMatches 5 give Placements 3/5.
        String rankName = held.placed
                ? Ranks.nameOf(Ranks.displayRank(held))
                : "Placements " + held.placementGames + "/" + held.placementMatches;
        graphics.centeredText(font, Component.literal(rankName), cx, y,
                Ranks.colorOf(Ranks.displayRank(held)));
        y += 12;

        if (held.rating != null) {
            // Show the peak only when it is above the current rating.
            String points = held.rating + " points"
                    + ((held.peak != null && held.peak > held.rating) ? "   Peak " + held.peak : "");
            graphics.centeredText(font, Component.literal(points), cx, y, -5592406);
            y += 12;
        }
        return y + 6;
    }

    /** The win, loss and draw record, streaks, and any recent abandons. */
    private static int drawRecord(GuiGraphicsExtractor graphics, Font font, int cx, int y,
                           MojangAuth.Profile held, String name) {
        // Without a profile, nothing is drawn and y is returned unchanged.
        if (held == null) return y;

        String record = held.wins + "W   " + held.losses + "L   " + held.draws + "D";
        graphics.centeredText(font, Component.literal(record), cx, y, -855310);
        y += 12;

        String streaks = "Streak " + held.streak + "   Best " + held.bestStreak;
        graphics.centeredText(font, Component.literal(streaks), cx, y, -9539986);
        y += 12;

        // A sign they have left matches recently or carry a ban.
        if (held.abandonStreak > 0 || held.banLevel > 0) {
            // The larger of the two counts is shown: abandonStreak 1 with banLevel 2 reads "Left 2
            // matches recently", and a count of 1 uses the singular "match".
            int abandoned = Math.max(held.abandonStreak, held.banLevel);
            graphics.centeredText(font,
                    Component.literal("Left " + abandoned
                            + " match" + (abandoned == 1 ? "" : "es") + " recently"),
                    cx, y, -1522870);
            y += 12;
        }
        return y + 6;
    }

    /**
     * This race's own numbers: their status, their split or projected time, and their
     * latest milestone beneath when there is room.
     */
    private static void drawRace(GuiGraphicsExtractor graphics, Font font, int x, int cx,
                          int y, int width, int bottom, String name) {
        Racer racer = racerNamed(name);
        // An opponent who is not in the live match gets no divider and no race lines at all.
        if (racer == null) return;

        Theme.divider(graphics, x + 12, y, width - 24);
        y += 8;

        // While this opponent is disconnected, say so and how long until they forfeit.
        int awaySeconds = Session.awaySecondsLeft();
        // The countdown applies only when the away name matches this card. A negative value counts
        // as no countdown, so the normal status is shown.
        if (name.equals(Session.awayName()) && awaySeconds >= 0) {
            graphics.centeredText(font, Component.literal("DISCONNECTED"), cx, y, -2076100);
            graphics.centeredText(font, Component.literal("Forfeits in " + Time.format(awaySeconds)),
                    cx, y + 12, -1522870);
            return;
        }

        graphics.centeredText(font, Component.literal(racer.statusText()), cx, y,
                racer.isDone() ? -5592406 : -855310);
        y += 12;

        // Their exact split once they have finished, otherwise their projected time.
        int centis = racer.status == Racer.Status.FINISHED
                ? (racer.centis > 0 ? racer.centis : Time.toCentis(racer.seconds))
                : racer.projectedCentis();
        if (centis > 0) {
            graphics.centeredText(font, Component.literal(Time.formatPrecise(centis)), cx, y, -855310);
            y += 14;
        }

        // One milestone, scrolling in place, only when there is room and one has landed.
        if (!racer.milestones.isEmpty() && y + 8 < bottom) {
            String latest = racer.milestones.get(racer.milestones.size() - 1);
            Marquee.drawCentred(graphics, font, latest, cx, y, width - 16, -9539986);
        }
    }

    /** What to show in the rank slot before, or instead of, a loaded profile. */
    private static String statusLine() {
        // Shown in the rank slot whenever no profile is held for this name.
        if (loading) return "Loading...";
        if (!error.isBlank()) return error;
        return "No ranked games";
    }
}
