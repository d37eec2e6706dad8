/*
 * Caches two relay reads, the public bounty board and this player's winnings. Each lives in
 * volatile fields with its own in-flight flag and is refreshed on a timer that retries faster
 * until the first read lands. Until the board arrives, view() returns a placeholder that matches
 * the band pricing at band 0. The pricing functions turn a player count into a band, the band into
 * a full reward in cents, and each reward into a rounded share of it. totalAt sums the open
 * rewards, and money formats cents for display.
 */
package com.cyrilix.speedrun.p2p;

import com.google.gson.Gson;
import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.config.ConfigManager;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The bounty board: first-finish bounties, hidden-challenge bounties and the monthly prizes, read
 * from the relay, plus this player's own winnings. Read-only here.
 */
public final class Bounties {
    private Bounties() {}

    private static final Gson GSON = new Gson();

    /** One winner of a bounty. */
    public static final class Winner {
        public int place;
        public String name;
        public long cents;
        public long at;
    }

    /** One first-finish bounty and its winners. */
    public static final class First {
        public String id;
        /** The posted reward, in cents. */
        public long cents;
        /** The runner-up reward, in cents. */
        public long runnerUp;
        /**
         * Defaults to open when a reply omits the field, because Gson keeps field initializers for
         * classes with a no-argument constructor, so totalAt then counts it.
         */
        public boolean open = true;
        /**
         * Starts empty so a reply without winners leaves an empty array, not null.
         */
        public Winner[] winners = new Winner[0];
        public int finishers;
    }

    /** One hidden-challenge bounty: its tier, reward, how many there are and how many are found. */
    public static final class Secret {
        public String tier;
        public long cents;
        public int total;
        public int found;
        public Winner[] winners = new Winner[0];
    }

    /** The monthly prizes and their winners. */
    public static final class Monthly {
        public String month;
        public long elo;
        public long seed;
        public long clip;
        public String last;
        public MonthlyWinner[] winners = new MonthlyWinner[0];
    }

    public static final class MonthlyWinner {
        public String bounty;
        public String name;
        public long cents;
    }

    public static final class Range {
        public long min;
        public long max;
    }

    public static final class Recent {
        public String bounty;
        public int place;
        public String name;
        public long cents;
        public long at;
    }

    public static final class View {
        public Recent[] recent = new Recent[0];
        public long totalWon;
        public boolean live;
        public int players;
        public Range range;
        public First[] firsts = new First[0];
        public Secret[] secrets = new Secret[0];
        public Monthly monthly;
        public String error;
    }

    /** This player's own winnings. */
    public static final class Me {
        public boolean optedIn;
        public long won;
        public long balance;
        public long pending;
        /** Counts per hidden bounty, keyed by id. */
        public Map<String, Integer> secrets = new HashMap<>();
        public String error;
    }

    private static volatile Me me;
    private static volatile long meAt;
    private static volatile long meAskedAt;
    private static final AtomicBoolean ME_FETCHING = new AtomicBoolean();

    /** This player's winnings, or null until read. */
    public static Me me() {
        return me;
    }

    /** Read your winnings: every minute once known, retried every 30 seconds until the first read lands. */
    public static void refreshMe() {
        long now = System.currentTimeMillis();
        // Before the first read, the wait is measured from the last request, so a lost reply is
        // retried after 30 seconds; after that it is measured from the last completion, one
        // minute.
        if (me != null ? now - meAt < TTL_MS : now - meAskedAt < RETRY_MS) return;
        String token = MojangAuth.token();
        if (token == null) return;
        if (!ME_FETCHING.compareAndSet(false, true)) return;
        // Recorded when the request goes out; only the wait before the first read uses it.
        meAskedAt = now;
        String url = MojangAuth.httpBase(ConfigManager.get().relayUrl) + "/bounties/me?t="
                + URLEncoder.encode(token, StandardCharsets.UTF_8);
        MojangAuth.get(url).thenApply(body -> GSON.fromJson(body, Me.class)).whenComplete((m, ex) -> {
            // Unlike the board, a winnings reply is checked only for an error field.
            if (ex == null && m != null && m.error == null) me = m;
            // An error keeps the previous read.
            meAt = System.currentTimeMillis();
            ME_FETCHING.set(false);
        });
    }

    private static volatile View view;
    private static volatile long at;
    private static final AtomicBoolean FETCHING = new AtomicBoolean();
    private static volatile long askedAt;
    private static final long TTL_MS = 60_000L;
    private static final long RETRY_MS = 30_000L;

    /** The smallest cashout, in cents. */
    public static final long CASHOUT_MIN_CENTS = 1000L;

    /** The current bounty view, or the placeholder until the first read lands. */
    public static View view() {
        View v = view;
        // Callers never see null, and totalAt can rely on firsts and secrets being non-null,
        // because both refresh and the placeholder guarantee it.
        return v != null ? v : PLACEHOLDER;
    }

    /** Request the bounty view when the cache is stale: every minute once known, every 30 seconds until then. */
    public static void refresh() {
        long now = System.currentTimeMillis();
        if (view != null ? now - at < TTL_MS : now - askedAt < RETRY_MS) return;
        if (!FETCHING.compareAndSet(false, true)) return; // a fetch is already out
        askedAt = now;
        // Unlike refreshMe, the board needs no token.
        String url = MojangAuth.httpBase(ConfigManager.get().relayUrl) + "/bounties";
        MojangAuth.get(url).thenApply(body -> GSON.fromJson(body, View.class)).whenComplete((v, ex) -> {
            // adopt only a real read; an error leaves the prior view (or the placeholder) in place
            if (ex == null && v != null && v.error == null
                    && v.firsts != null && v.secrets != null && v.monthly != null) view = v;
            else CyrilixSpeedrun.LOGGER.debug("Could not get bounties");
            // Set on failure too, so a failed read waits like a good one before the next try.
            at = System.currentTimeMillis();
            FETCHING.set(false);
        });
    }

    /** Placeholder so the panels render before the first read returns. */
    public static final View PLACEHOLDER = placeholder();

    /**
     * Every figure here equals the band-0 pricing: first level_100 is share(2500, 1.0, 0) = 2500
     * cents, its runner-up is 2.5 dollars rounded up to 300 cents, and easy is 200 cents raised to
     * the 500 floor.
     */
    private static View placeholder() {
        View v = new View();
        v.firsts = new First[] {
            first("level_100", 2500, 300), first("all_items", 2500, 300),
            first("speed_god", 2500, 300), first("grand_champion", 300, 0),
        };
        v.secrets = new Secret[] {
            secret("easy", 500, 6), secret("medium", 500, 5), secret("hard", 800, 3), secret("impossible", 1500, 2),
        };
        Monthly m = new Monthly();
        // elo and clip are the floors of eloAt and clipAt at band 0, and seed is 1000 / 5.
        m.elo = 1000; m.seed = 200; m.clip = 500;
        v.monthly = m;
        Range r = new Range();
        r.min = 200; r.max = 2500;
        v.range = r;
        return v;
    }

    private static First first(String id, long cents, long runnerUp) {
        First f = new First(); f.id = id; f.cents = cents; f.runnerUp = runnerUp; return f;
    }

    private static Secret secret(String tier, long cents, int total) {
        Secret s = new Secret(); s.tier = tier; s.cents = cents; s.total = total; return s;
    }

    // ─── The bounty curve ──────────────────────────────────────────────────────────────────────
    //
    // Every reward is a share of the full reward of the player band.

    /** The band the board prices against for this many players. */
    public static int bandOf(long players) {
        // Fewer than 50 players gives band 0, which fullAt prices at 2500 cents.
        if (players < 50) return 0; // too few players: no band
        long lo = 50;
        // The band limits grow by ×2, ×2.5 and ×2 in turn, giving 50, 100, 250, 500, 1000, 2500,
        // 5000 and so on.
        double[] m = {2.0, 2.5, 2.0};
        for (int i = 0; ; i++) {
            long hi = Math.round(lo * m[i % 3]);
            // Returns the largest limit not above players: 300 players pass 250 and stop at 500,
            // so the band is 250; the cast is clamped to int.
            if (hi > players) return (int) Math.min(Integer.MAX_VALUE, lo);
            lo = hi;
        }
    }

    /** The full reward of a band in cents (band × 100), or 2500 without a band. */
    public static long fullAt(int band) {
        // Example: band 250 gives 25000 cents, a full reward of $250.
        return band <= 0 ? 2500L : (long) band * 100L;
    }

    /** A fraction of a full reward, rounded up to whole dollars and never below the floor. */
    private static long share(long full, double pct, long floor) {
        // pct is a fraction of full (1.0 is all of it); dividing by 100 turns cents into dollars
        // before rounding up. Example: full 2500 and pct 0.1 give 2.5, rounded up to 3 dollars,
        // which is 300 cents.
        return Math.max(floor, (long) Math.ceil(full * pct / 100.0) * 100L);
    }

    /**
     * One first's posted reward at a band, in cents. The values in {@link #PLACEHOLDER} are this
     * formula at band 0.
     */
    public static long firstAt(String slot, int band, boolean runnerUp) {
        long full = fullAt(band);
        if ("grand_champion".equals(slot)) {
            // the grand champion pays no runner-up
            return runnerUp ? 0 : share(full, 0.1, 0);
        }
        // the full reward for the winner, a tenth of it for the runner-up
        return share(full, runnerUp ? 0.1 : 1.0, 0);
    }

    /** One hidden challenge's reward at a band, in cents, never below 500; unknown tiers pay nothing. */
    public static long secretAt(String tier, int band) {
        double pct = switch (tier) {
            case "easy" -> 0.05;
            case "medium" -> 0.15;
            case "hard" -> 0.3;
            case "impossible" -> 0.6;
            default -> 0;
        };
        // Example at band 0: medium is 2500 × 0.15 / 100 = 3.75 dollars, rounded up to 400 cents
        // and lifted to the 500 floor.
        return pct <= 0 ? 0 : share(fullAt(band), pct, 500);
    }

    /** The monthly prizes at a band, in cents. */
    public static long eloAt(int band) { return share(fullAt(band), 0.1, 1000); }
    /**
     * A fifth of the ELO prize with its floor already applied, so band 0 gives 1000 / 5 = 200
     * cents.
     */
    public static long seedAt(int band) { return Math.round(share(fullAt(band), 0.1, 1000) / 5.0); }
    /**
     * Example at band 250: 25000 × 0.025 / 100 = 6.25, rounded up to 700 cents, which is above the
     * 500 floor.
     */
    public static long clipAt(int band) { return share(fullAt(band), 0.025, 500); }

    /**
     * The board's open total at a band: the open firsts, the hidden challenges not yet found, the ELO
     * prize, five seed prizes and four clip prizes.
     */
    public static long totalAt(View v, int band) {
        long t = 0;
        // Closed firsts add nothing, and the grand champion counts only its winner share.
        for (First f : v.firsts) if (f.open) t += firstAt(f.id, band, false);
        // Found challenges are subtracted and the remainder clamped at zero. With the placeholder
        // at band 0 the sum is 7800 from firsts, 10900 from challenges and 4000 from the monthly
        // prizes, 22700 cents in all.
        for (Secret s : v.secrets) t += Math.max(0, s.total - s.found) * secretAt(s.tier, band);
        t += eloAt(band) + seedAt(band) * 5 + clipAt(band) * 4;
        return t;
    }

    // ─── formatting ────────────────────────────────────────────────────────────────────────────

    /** "$2,500" / "$300"; cents show only when present ("$1.50"). */
    public static String money(long cents) {
        // Example: 250000 cents gives $2,500 and 150 gives $1.50; Locale.ROOT keeps the comma
        // grouping and the dot the same on every machine.
        long whole = cents / 100;
        long frac = Math.abs(cents % 100);
        String dollars = String.format(Locale.ROOT, "%,d", whole);
        return frac == 0 ? "$" + dollars : "$" + dollars + String.format(Locale.ROOT, ".%02d", frac);
    }
}
