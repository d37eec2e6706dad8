/*
 * Turns raw award records into display badges and draws them as boxed icons with tooltips. fold
 * filters and merges the records: any non-rating source becomes at most one custom badge, while
 * grand-champion ratings map to a rank title, are counted per title and keep the newest award
 * time. The result is sorted so custom badges lead and ranked titles follow. draw and tip then
 * render a single Badge, choosing between the custom texture and the rank emblem with its repeat
 * count.
 */
package com.cyrilix.speedrun.client.ui;

import com.cyrilix.speedrun.p2p.MojangAuth;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class Placements {
    private static final String GRAND_CHAMPION = "grand_champion";

    private Placements() {
    }

    /**
     * Returns null for non-positive places, otherwise the smallest entry of Ranks.PLACES that is
     * at least place; if PLACES held 1, 3 and 10, place 2 would give 3. When no entry fits, best
     * stays 0 and 0 is passed to Ranks.titleAtPlace.
     */
    static String titleOf(int place) {
        if (place <= 0) {
            return null;
        }
        // Smallest rank band that still contains the place.
        int best = 0;
        for (int p : Ranks.PLACES) {
            if (place <= p && (best == 0 || p < best)) {
                best = p;
            }
        }
        return Ranks.titleAtPlace(best);
    }

    /**
     * Either custom is set with title and last null, or title is set with custom null; count is
     * how many awards were merged in, and last is the newest award time in epoch milliseconds or
     * null.
     */
    public record Badge(String title, int count, Long last, Custom custom) {
    }

    /**
     * A null array gives an empty list, and null entries are skipped.
     */
    public static List<Badge> fold(MojangAuth.Badge[] raw) {
        if (raw == null) {
            return List.of();
        }
        List<Badge> out = new ArrayList<>();
        for (MojangAuth.Badge b : raw) {
            if (b == null) {
                continue;
            }
            // A null, empty or "rating" source counts as a rating award; any other source names a
            // custom badge, unknown names are dropped, and repeats add nothing.
            if (b.source != null && !b.source.isEmpty() && !"rating".equals(b.source)) {
                Custom c = Custom.of(b.source);
                if (c != null && indexOf(out, c) < 0) {
                    out.add(new Badge(null, 1, null, c));
                }
                continue;
            }
            if (!GRAND_CHAMPION.equals(b.rank)) {
                continue;
            }
            String title = titleOf(b.place);
            if (title == null) {
                continue;
            }
            int at = indexOf(out, title);
            if (at < 0) {
                out.add(new Badge(title, 1, b.awardedAt, null));
            } else {
                Badge held = out.get(at);
                // A repeat award bumps the count and keeps the later of the two timestamps.
                out.set(at, new Badge(title, held.count() + 1, newer(held.last(), b.awardedAt), null));
            }
        }
        // List.sort is stable, so badges with equal order keep their fold order.
        out.sort((a, z) -> Integer.compare(order(a), order(z)));
        return out;
    }

    /**
     * Custom badges rank by enum ordinal; titled badges come after all customs, with later PLACES
     * entries first: with two customs and three places, index 0 gives 5 and index 2 gives 3. A
     * title not found in PLACES sorts last.
     */
    private static int order(Badge b) {
        if (b.custom() != null) {
            return b.custom().ordinal();
        }
        int custom = Custom.values().length;
        for (int i = 0; i < Ranks.PLACES.length; i++) {
            if (b.title().equals(Ranks.titleAtPlace(Ranks.PLACES[i]))) {
                return custom + Ranks.PLACES.length - i;
            }
        }
        return Integer.MAX_VALUE;
    }

    private static int indexOf(List<Badge> xs, String title) {
        for (int i = 0; i < xs.size(); i++) {
            if (title.equals(xs.get(i).title())) {
                return i;
            }
        }
        return -1;
    }

    private static int indexOf(List<Badge> xs, Custom custom) {
        for (int i = 0; i < xs.size(); i++) {
            if (xs.get(i).custom() == custom) {
                return i;
            }
        }
        return -1;
    }

    /**
     * If one argument is null the other is returned, so both null gives null.
     */
    private static Long newer(Long a, Long b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return Math.max(a, b);
    }

    private static int colourOf(Badge b) {
        return b.custom() != null ? b.custom().colour : Ranks.colorOf(b.title());
    }

    public static void draw(GuiGraphicsExtractor g, Font font, Badge b, int x, int y, int w, int h, boolean hot) {
        int accent = colourOf(b);
        Theme.roundedBox(g, x, y, w, h, 4, Theme.mix(-15658476, Theme.withAlpha(accent, 255), hot ? 0.2F : 0.1F));
        Theme.roundedBoxOutline(g, x, y, w, h, 4, Theme.withAlpha(accent, hot ? 0xCC : 0x77));
        if (b.custom() != null) {
            Custom c = b.custom();
            g.blit(RenderPipelines.GUI_TEXTURED, c.texture, x + (w - c.w) / 2, y + (h - c.h) / 2, 0, 0, c.w, c.h, c.w, c.h);
            return;
        }
        // The emblem leaves 4 pixels on each side but never shrinks below 8: a 32 by 28 box gives
        // 20.
        int size = Math.max(8, Math.min(w, h) - 8);
        int cx = x + w / 2;
        int cy = y + h / 2;
        RankEmblem.drawAt(g, cx, cy, b.title(), true, size);
        // The count tag hugs the emblem's lower right corner but is clamped to stay one pixel
        // inside the box.
        if (b.count() > 1) {
            String tag = "x" + b.count();
            int tw = font.width(tag) + 6;
            int th = font.lineHeight + 3;
            int tx = Math.min(cx + size / 2 - tw + 2, x + w - tw - 1);
            int ty = Math.min(cy + size / 2 - th + 2, y + h - th - 1);
            Theme.roundedBox(g, tx, ty, tw, th, 3, 0xF0101218);
            Theme.roundedBoxOutline(g, tx, ty, tw, th, 3, Theme.withAlpha(accent, 0xDD));
            g.text(font, Component.literal(tag), tx + 3, ty + 2, accent, true);
        }
    }

    public static List<Tip.Line> tip(Badge b, Font font) {
        List<Tip.Line> out = Tip.lines();
        if (b.custom() != null) {
            out.add(new Tip.Line(Component.translatable("cyrilix.badge.custom." + b.custom().id), b.custom().colour));
            return out;
        }
        out.add(new Tip.Line(Component.literal(Ranks.nameOf(b.title())), colourOf(b)));
        if (b.last() != null) {
            // Month and year are taken in the system time zone, so near a month boundary they can
            // differ from the UTC date.
            ZonedDateTime z = Instant.ofEpochMilli(b.last()).atZone(ZoneId.systemDefault());
            out.add(new Tip.Line(Component.translatable("cyrilix.badge.last_won", z.getMonthValue() + "/" + z.getYear()), 0xFF6E6E6E));
        }
        return out;
    }

    public enum Custom {
        ADMIN("admin", 26, 26, 0xFFFF7272),
        BETA_TESTER("beta_tester", 26, 26, 0xFF628ADB),
        ;

        final String id;
        final Identifier texture;
        final int w;
        final int h;
        final int colour;

        Custom(String id, int w, int h, int colour) {
            this.id = id;
            // The texture path is built from the id, so each constant needs a matching image under
            // textures/gui/badge.
            this.texture = Identifier.fromNamespaceAndPath("cyrilix_speedrun", "textures/gui/badge/" + id + ".png");
            this.w = w;
            this.h = h;
            this.colour = colour;
        }

        /**
         * Exact, case-sensitive match on id; null or unknown input gives null.
         */
        static Custom of(String s) {
            if (s == null) {
                return null;
            }
            for (Custom c : values()) {
                if (c.id.equals(s)) {
                    return c;
                }
            }
            return null;
        }
    }
}
