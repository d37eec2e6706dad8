/*
 * Loads item difficulty ratings, families, a blacklist and per-mode allow-lists from two bundled
 * JSON resources, once and lazily, into static maps that every public query reads after calling
 * load(). Those maps drive classification (lingering potions are lifted two bands, and the Nether
 * can have its own ratings), the eligible pool (filtered by dimension, seed gate and band) and a
 * weighted pick that gives each family equal weight, with wood at double and most of the weight
 * moved to seed-reachable targets. draw replays picks deterministically from a salt. bandTargets,
 * listFingerprint and poolReport turn pools into compact strings, and dataHash fingerprints the
 * data files together with the code-side tuning.
 */
package com.cyrilix.speedrun.game;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cyrilix.speedrun.CyrilixSpeedrun;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Item difficulty ratings, families and dimension allow-lists loaded from the
 * bundled data files, and the weighted draws made from them.
 */
public final class ItemTiers {

    private static final String DATA_PATH = "/cyrilix_speedrun/tiers.json";
    private static final String DIMENSIONS_PATH = "/cyrilix_speedrun/dimensions.json";
    /** Lingering potions rate this many bands above their base rating, capped at the hardest. */
    private static final int LINGERING_SHIFT = 2;

    /**
     * Rating key to band, where a key is an item id path or potion_of_<effect>; it stays empty if
     * loading fails, so every lookup then falls back to MEDIUM.
     */
    private static Map<String, Difficulty> tiers = Map.of();
    /**
     * Rating key to family name; a key with no entry acts as its own family everywhere
     * families.getOrDefault(key, key) is used.
     */
    private static Map<String, String> families = Map.of();
    /**
     * Keys left out of collection, pool and bandTargets; classify still rates them.
     */
    private static Set<String> blacklist = Set.of();
    /**
     * Mode id to its allow-listed rating keys; ANY never gets an entry.
     */
    private static Map<String, Set<String>> dimensions = Map.of();
    /**
     * Nether-only rating overrides, read only by the two-argument classify.
     */
    private static Map<String, Difficulty> netherTiers = Map.of();
    /** Short fingerprint of the loaded data. */
    private static String dataHash = "none";
    /**
     * Guards load so the files are read at most once per run, even when that read fails.
     */
    private static boolean loaded;
    /** Every player-facing collectible and the difficulty each sits in, built on first use. */

    private static java.util.List<Entry> collection;

    private ItemTiers() {}

    private static synchronized void load() {
        if (loaded) return;
        // Set before reading, so an exception partway through is never retried and later calls
        // keep whatever fields were already replaced.
        loaded = true;
        try (InputStream in = ItemTiers.class.getResourceAsStream(DATA_PATH)) {
            if (in == null) {
                CyrilixSpeedrun.LOGGER.error("{} is missing, every item defaults to Medium", DATA_PATH);
                return;
            }
            byte[] raw = in.readAllBytes();
            // Gson returns null for a missing items, families or blacklist section, so the call on
            // it throws into the catch and leaves all three maps unchanged.
            JsonObject root = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, Difficulty> t = new LinkedHashMap<>();
            for (var e : root.getAsJsonObject("items").entrySet()) {
                t.put(e.getKey(), Difficulty.byId(e.getValue().getAsString()));
            }
            Map<String, String> f = new LinkedHashMap<>();
            for (var e : root.getAsJsonObject("families").entrySet()) {
                f.put(e.getKey(), e.getValue().getAsString());
            }
            Set<String> b = new LinkedHashSet<>();
            root.getAsJsonArray("blacklist").forEach(x -> b.add(x.getAsString()));
            // Assigned only after all three sections parse, so a bad file never leaves one of
            // these maps updated and another stale.
            tiers = t;
            families = f;
            blacklist = b;
            // Sets dimensions and netherTiers itself and returns that file's bytes, or an empty
            // array when the file is missing or unreadable.
            byte[] rawDimensions = loadDimensions();
            // The gate table and the picking weights live in code, so they join the
            // hash here: a tuning change has to show up in the fingerprint.
            byte[] rawGates = (SeedDifficulty.tableFingerprint() + tuningFingerprint()).getBytes(StandardCharsets.UTF_8);
            // One joined digest so a change in any input moves the fingerprint.
            byte[] combined = new byte[raw.length + rawDimensions.length + rawGates.length];
            // Layout is tiers file, then dimensions file, then gate and tuning text; for example
            // 100, 40 and 20 bytes fill a 160-byte buffer at offsets 0, 100 and 140.
            System.arraycopy(raw, 0, combined, 0, raw.length);
            System.arraycopy(rawDimensions, 0, combined, raw.length, rawDimensions.length);
            System.arraycopy(rawGates, 0, combined, raw.length + rawDimensions.length, rawGates.length);
            dataHash = shortHash(combined);
            CyrilixSpeedrun.LOGGER.info("Loaded {} items in {} families ({} blacklisted, {} in the Nether), ratings {}",
                    tiers.size(), Set.copyOf(families.values()).size(), blacklist.size(),
                    dimensionKeys(DimensionPool.NETHER).size(), dataHash);
        } catch (Exception e) {
            // Any failure before the digest leaves dataHash at "none".
            CyrilixSpeedrun.LOGGER.error("Could not read {}", DATA_PATH, e);
        }
    }

    /** Reads the per-mode allow-lists and Nether ratings; returns the raw bytes for the data hash. */
    private static byte[] loadDimensions() {
        // Called only from load, inside its synchronized block.
        try (InputStream in = ItemTiers.class.getResourceAsStream(DIMENSIONS_PATH)) {
            if (in == null) {
                CyrilixSpeedrun.LOGGER.error("{} is missing, dimension modes will be empty", DIMENSIONS_PATH);
                return new byte[0];
            }
            byte[] raw = in.readAllBytes();
            JsonObject root = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, Set<String>> byMode = new LinkedHashMap<>();
            for (DimensionPool pool : DimensionPool.values()) {
                if (pool == DimensionPool.ANY) continue; // the full pool: never read from file
                Set<String> allowed = new LinkedHashSet<>();
                // A mode the file omits still gets an empty set, so allowedIn rejects every target
                // in it.
                if (root.has(pool.id())) {
                    root.getAsJsonArray(pool.id()).forEach(x -> allowed.add(x.getAsString()));
                }
                byMode.put(pool.id(), allowed);
            }
            // Assigned before the Nether ratings parse, so a later failure leaves the new
            // allow-lists in place and the old netherTiers.
            dimensions = byMode;
            // Optional Nether rating overrides; empty when the file has none.
            Map<String, Difficulty> netherBands = new LinkedHashMap<>();
            if (root.has("netherTiers")) {
                root.getAsJsonObject("netherTiers").entrySet()
                        .forEach(entry -> netherBands.put(entry.getKey(),
                                Difficulty.byId(entry.getValue().getAsString())));
            }
            netherTiers = netherBands;
            // Returned so load can fold this file into the data hash.
            return raw;
        } catch (Exception e) {
            CyrilixSpeedrun.LOGGER.error("Could not read {}", DIMENSIONS_PATH, e);
            return new byte[0];
        }
    }

    /** The allow-list for a restricted mode; the full pool is not a list. */
    private static Set<String> dimensionKeys(DimensionPool pool) {
        // An unknown mode id yields an empty set rather than null.
        return dimensions.getOrDefault(pool.id(), Set.of());
    }

    /** Whether the target may be collected in this mode; the full pool allows all. */
    public static boolean allowedIn(DimensionPool pool, Target target) {
        load();
        // A null pool counts as the full pool.
        if (pool == null || pool == DimensionPool.ANY) return true;
        // The Nether pool never holds lingering potions.
        if (pool == DimensionPool.NETHER && target.item() == Items.LINGERING_POTION) return false;
        // Potions are matched by potion_of_<effect>, so every bottle form of an allowed effect
        // passes, except lingering in the Nether.
        return dimensionKeys(pool).contains(ratingKey(target));
    }

    /** A short fingerprint of the rating data. */
    public static String dataHash() {
        load();
        return dataHash;
    }

    /** The first 8 bytes of SHA-256 over the data files, hex-encoded. */
    private static String shortHash(byte[] raw) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(raw);
            StringBuilder hex = new StringBuilder(16);
            // Eight bytes at two hex digits each give 16 characters; Formatter prints a negative
            // byte as its unsigned value, so each byte is always exactly two digits.
            for (int i = 0; i < 8; i++) hex.append(String.format("%02x", digest[i]));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "none"; // SHA-256 ships with every JVM; this cannot happen
        }
    }

    /** The rating key for a target: "stone" for items, "potion_of_swiftness" for potions. */
    public static String ratingKey(Target target) {
        // A non-null potion takes precedence over the item, so plain, splash and lingering bottles
        // of one effect share one key.
        if (target.potion() != null) return "potion_of_" + target.potion();
        return idOf(target.item());
    }

    /** One player-facing collectible: its rating and the target users collect. */
    public record Entry(String key, Difficulty difficulty, Target target) {}

    /**
     * Every collectible, sorted easiest first, then by key. Each potion effect
     * appears once, as a plain potion.
     */
    public static synchronized java.util.List<Entry> collection() {
        load();
        // Built once; load never reruns, so the cached list never goes stale.
        if (collection != null) return collection;
        java.util.List<Entry> built = new java.util.ArrayList<>(tiers.size());
        for (var rated : tiers.entrySet()) {
            if (blacklist.contains(rated.getKey())) continue;
            Target target = targetForRating(rated.getKey());
            // Skips keys for which targetForRating yields null.
            if (target == null) continue;
            built.add(new Entry(rated.getKey(), rated.getValue(), target));
        }
        // Sorted by band ordinal first and by key within a band, which gives catalogue its order.
        built.sort(java.util.Comparator.comparingInt((Entry e) -> e.difficulty().ordinal())
                .thenComparing(Entry::key));
        // An immutable copy, so callers cannot change the shared cache.
        collection = java.util.List.copyOf(built);
        return collection;
    }

    /** The library catalogue at one difficulty, in collection order. */
    public static java.util.List<Target> catalogue(Difficulty band) {
        // Only entries exactly at the band; easier bands are not included.
        java.util.List<Target> out = new java.util.ArrayList<>();
        for (Entry entry : collection()) {
            if (entry.difficulty() == band) out.add(entry.target());
        }
        return out;
    }

    /** The display target for a rating key; potions become their Potion of X form. */
    public static Target targetForRating(String key) {
        if (key == null || key.isEmpty()) return null;
        if (key.startsWith("potion_of_")) {
            // Always the plain POTION item; splash and lingering forms are never built here.
            return new Target(Items.POTION, key.substring("potion_of_".length()));
        }
        return Target.parse(key);
    }

    /** True if the key is rated and not blacklisted. */
    public static boolean isObtainable(String ratingKey) {
        load();
        return tiers.containsKey(ratingKey) && !blacklist.contains(ratingKey);
    }

    /** The difficulty of a target from its rating key; lingering potions rate higher. */
    public static Difficulty classify(Target target) {
        load();
        // Unrated keys default to MEDIUM.
        Difficulty base = tiers.getOrDefault(ratingKey(target), Difficulty.MEDIUM);
        if (target.item() != Items.LINGERING_POTION) return base;
        // For example, a base at ordinal 1 lifts to ordinal 3, and a base within two of the last
        // value is capped at the last value.
        int lingering = Math.min(base.ordinal() + LINGERING_SHIFT, Difficulty.values().length - 1);
        return Difficulty.values()[lingering];
    }

    /**
     * The difficulty of a target in a mode. A Nether-specific rating wins
     * where one exists; everything else rates the same in every dimension.
     */
    public static Difficulty classify(Target target, DimensionPool dimension) {
        // In every mode but the Nether this is the plain rating.
        if (dimension != DimensionPool.NETHER) return classify(target);
        load();
        Difficulty band = netherTiers.get(ratingKey(target));
        // An override replaces the whole result, including the lingering lift.
        return band == null ? classify(target) : band;
    }

    /** The family of a target's rating key, or the rating key itself when it has none. */
    public static String familyOf(Target target) {
        load();
        String key = ratingKey(target);
        return families.getOrDefault(key, key);
    }

    /**
     * Why the current seed treats this target as it does, for the library
     * detail view.
     */
    public static String gateNote(Target target) {
        load();
        String key = ratingKey(target);
        return SeedDifficulty.explain(key, families.getOrDefault(key, key));
    }

    /**
     * The eligible pool at a difficulty, as pick draws from it.
     */
    public static java.util.List<Target> pool(Difficulty difficulty, boolean includeEasier,
                                              DimensionPool dimension, java.util.Collection<String> excludedIds) {
        load();
        // Copied once so the membership checks below are set lookups; null means nothing is
        // excluded.
        Set<String> excluded = excludedIds == null ? Set.of() : new LinkedHashSet<>(excludedIds);
        java.util.List<Target> pool = new java.util.ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            // Skipped here because one potion item stands for many effects; the second loop adds
            // each effect per bottle form.
            if (Target.POTION_ITEMS.contains(item)) continue; // potions flow in below
            String id = idOf(item);
            // Items must have a registry id, a rating and no blacklist entry.
            if (id == null || !isObtainable(id) || excluded.contains(id)) continue;
            Target target = Target.of(item);
            if (!allowedIn(dimension, target)) continue;
            Difficulty tier = classify(target, dimension);
            // Only items go through the seed gate; the potions added below never do.
            if (!passesGate(target, tier, dimension) || !fits(tier, difficulty, includeEasier)) continue;
            pool.add(target);
        }
        // Each rated effect is offered in all three bottle forms, so the pool lists items in
        // registry order, then plain, splash and lingering potions.
        for (Item bottle : java.util.List.of(Items.POTION, Items.SPLASH_POTION, Items.LINGERING_POTION)) {
            for (String key : tiers.keySet()) {
                if (!key.startsWith("potion_of_") || blacklist.contains(key)) continue;
                Target target = new Target(bottle, key.substring("potion_of_".length()));
                // Exclusion is checked per bottle form, using the target id.
                if (excluded.contains(target.id())) continue;
                if (!allowedIn(dimension, target)) continue;
                if (!fits(classify(target, dimension), difficulty, includeEasier)) continue;
                pool.add(target);
            }
        }
        return pool;
    }

    private static boolean passesGate(Target target, Difficulty tier, DimensionPool dimension) {
        // In the Nether, every target passes.
        if (dimension == DimensionPool.NETHER) return true; // the seed gate never applies in the Nether
        // Bands harder than GATED_UP_TO are never gated.
        if (tier.ordinal() > SeedDifficulty.GATED_UP_TO.ordinal()) return true;
        String key = ratingKey(target);
        return SeedDifficulty.allows(key, families.getOrDefault(key, key));
    }

    /** Full-pool overload. */
    public static java.util.List<Target> pool(Difficulty difficulty, boolean includeEasier,
                                              java.util.Collection<String> excludedIds) {
        // Uses the full pool, with no dimension filter and no Nether ratings.
        return pool(difficulty, includeEasier, DimensionPool.ANY, excludedIds);
    }

    /** With includeEasier any tier up to the band fits; otherwise only the band itself. */
    private static boolean fits(Difficulty tier, Difficulty band, boolean includeEasier) {
        // For example, with band at ordinal 2, tiers 0 to 2 fit when includeEasier is set, and
        // only tier 2 fits otherwise.
        return includeEasier ? tier.ordinal() <= band.ordinal() : tier == band;
    }

    /** Families that weigh double in a pick: the wood types. */
    private static final Set<String> WOOD_FAMILIES = Set.of(
            "oak", "birch", "spruce", "jungle", "acacia", "dark_oak", "mangrove",
            "cherry", "pale_oak", "bamboo", "poplar");

    /** Golden-ratio stride between re-roll seeds. */
    private static final long REROLL_STRIDE = 0x9E3779B97F4A7C15L;

    /** Draw weight of a wood family. */
    private static final double WOOD_WEIGHT = 2.0;

    /** A family's draw weight: wood doubles, everything else is neutral. */
    private static double weightOf(String family) {
        // Returns a literal 2.0 or 1.0, and the same literal as WOOD_WEIGHT.
        return WOOD_FAMILIES.contains(family) ? 2.0 : 1.0;
    }

    /**
     * Everything that shapes a pick besides the item list: the tuning
     * constants. These change draw outcomes without moving the item
     * list or the gate table, and the data hash has to see them.
     */
    private static String tuningFingerprint() {
        // The text joins the data hash in load, so changing HOME_SHARE, WOOD_WEIGHT or the wood
        // family set changes dataHash.
        StringBuilder out = new StringBuilder(256);
        out.append("home ").append(HOME_SHARE).append('\n');
        out.append("wood ").append(WOOD_WEIGHT);
        // Sorted because Set.of has no fixed iteration order, and the hash must not change between
        // runs.
        WOOD_FAMILIES.stream().sorted().forEach(family -> out.append(' ').append(family));
        return out.append('\n').toString();
    }

    /** Share of the pick weight given to the reachable subset when both subsets are present. */
    private static final double HOME_SHARE = 0.60;

    /**
     * Draws one target from the pool: each family weighs the same (wood
     * double), shared evenly among its members.
     */
    public static Target pick(Difficulty difficulty, boolean includeEasier, DimensionPool dimension,
                              java.util.Collection<String> excludedIds, Random random) {
        // Returns null when nothing is eligible, which draw treats as the end of a sequence.
        java.util.List<Target> pool = pool(difficulty, includeEasier, dimension, excludedIds);
        if (pool.isEmpty()) return null;
        Map<String, Integer> sizes = new LinkedHashMap<>();
        // Counts how many pool members each family has, so a family's weight can be shared among
        // them.
        for (Target t : pool) sizes.merge(familyOf(t), 1, Integer::sum);
        // Most picks come from what this seed can reach: the probability is split
        // by reach first, then spread across families and members on each side.
        boolean favourHome = dimension != DimensionPool.NETHER
                && difficulty.ordinal() <= SeedDifficulty.GATED_UP_TO.ordinal();
        // weights and home run parallel to pool by index.
        double[] weights = new double[pool.size()];
        boolean[] home = new boolean[pool.size()];
        double homeTotal = 0, awayTotal = 0;
        for (int i = 0; i < pool.size(); i++) {
            Target target = pool.get(i);
            String key = ratingKey(target);
            String family = familyOf(target);
            // For example, a wood family with 4 members in the pool gives each member 2.0 / 4 =
            // 0.5, and a family with one member gives it 1.0.
            weights[i] = weightOf(family) / sizes.get(family);
            // The same home rule as poolReport, so reports match the way picks are weighted.
            home[i] = favourHome && SeedDifficulty.isHome(key, families.getOrDefault(key, key));
            if (home[i]) homeTotal += weights[i]; else awayTotal += weights[i];
        }
        // Rescales only when both sides are present; for example, a home total of 3 and an away
        // total of 1 become 0.6 and 0.4, so home targets draw 60% together.
        if (homeTotal > 0 && awayTotal > 0) {
            double homeScale = HOME_SHARE / homeTotal;
            double awayScale = (1.0 - HOME_SHARE) / awayTotal;
            for (int i = 0; i < pool.size(); i++) weights[i] *= home[i] ? homeScale : awayScale;
        }
        double total = 0;
        for (double w : weights) total += w;
        // roll lies in [0, total), so each target is hit with probability weight / total.
        double roll = random.nextDouble() * total;
        for (int i = 0; i < pool.size(); i++) {
            roll -= weights[i];
            if (roll <= 0) return pool.get(i);
        }
        // Reached only when floating-point rounding leaves roll just above zero after the last
        // subtraction.
        return pool.get(pool.size() - 1);
    }

    /**
     * The attempt-th draw for a salt: attempt 0 is the start target, each
     * re-roll excludes the targets drawn before it. Stateless, so the same
     * salt always replays the same sequence.
     */
    public static Target draw(Difficulty band, boolean includeEasier, DimensionPool dimension,
                              long salt, int rerollIndex) {
        java.util.List<String> seen = new java.util.ArrayList<>();
        Target last = null;
        // A negative rerollIndex is treated as 0; the loop makes rerollIndex + 1 picks and returns
        // the last.
        for (int i = 0; i <= Math.max(0, rerollIndex); i++) {
            // Each attempt seeds a fresh Random from salt plus i strides, with long overflow
            // wrapping, so a result depends only on salt, the index and the data, never on earlier
            // RNG state.
            Target next = pick(band, includeEasier, dimension, seen,
                    new Random(salt + i * REROLL_STRIDE));
            // When exclusions empty the pool, returns the previous draw, or null on attempt 0.
            if (next == null) return last;
            last = next;
            // Draws already made are excluded from later attempts.
            seen.add(next.id());
        }
        return last;
    }

    /**
     * The rated targets at one band, sorted: an item is its id, a potion
     * effect in a bottle form is "form#effect".
     */
    public static java.util.List<String> bandTargets(Difficulty band) {
        load();
        java.util.List<String> out = new java.util.ArrayList<>();
        for (var entry : tiers.entrySet()) {
            String key = entry.getKey();
            if (blacklist.contains(key)) continue;
            if (!key.startsWith("potion_of_")) {
                if (entry.getValue() == band) out.add(key);
                continue;
            }
            String effect = key.substring("potion_of_".length());
            // Plain and splash forms rate at the effect's own band.
            if (entry.getValue() == band) {
                out.add("potion#" + effect);
                out.add("splash_potion#" + effect);
            }
            // The lingering form uses the same capped two-band lift as classify, so it can appear
            // in a harder band than its effect.
            int lifted = Math.min(entry.getValue().ordinal() + LINGERING_SHIFT,
                    Difficulty.values().length - 1);
            if (Difficulty.values()[lifted] == band) out.add("lingering_potion#" + effect);
        }
        // Sorted so positions in the list are stable for the bit sets in poolReport.
        out.sort(java.util.Comparator.naturalOrder());
        return out;
    }

    /** FNV-1a fingerprint of bandTargets, 32 bits hex: one string instead of the lists. */
    public static String listFingerprint(Difficulty band) {
        // FNV-1a 32-bit offset basis; int multiplication wraps, which is the intended 32-bit
        // arithmetic.
        int hash = 0x811C9DC5;
        for (String id : bandTargets(band)) {
            for (int i = 0; i < id.length(); i++) hash = (hash ^ id.charAt(i)) * 0x01000193;
            // Mixes a separator after each id, so ["ab","c"] and ["a","bc"] hash differently.
            hash = (hash ^ 0xA) * 0x01000193;
        }
        // %08x prints a negative int as unsigned hex, always eight digits.
        return String.format("%08x", hash);
    }

    /**
     * One pool as bit sets over bandTargets, Base64-encoded: pool marks the
     * eligible options, home the reachable subset, list is the listFingerprint.
     */
    public record PoolReport(String pool, String home, String list) {}

    /**
     * Reports which of band's targets the pool holds, using the same pool call and home rule as
     * pick.
     */
    public static PoolReport poolReport(Difficulty band, boolean includeEasier, DimensionPool dimension) {
        java.util.List<String> order = bandTargets(band);
        Map<String, Integer> index = new LinkedHashMap<>();
        for (int i = 0; i < order.size(); i++) index.put(order.get(i), i);
        boolean[] inPool = new boolean[order.size()];
        boolean[] atHome = new boolean[order.size()];
        boolean favourHome = dimension != DimensionPool.NETHER
                && band.ordinal() <= SeedDifficulty.GATED_UP_TO.ordinal();
        // With no exclusions; when includeEasier is set, easier-band targets are also returned.
        for (Target target : pool(band, includeEasier, dimension, Set.of())) {
            Integer at = index.get(target.id());
            // Targets not in bandTargets(band), such as those from easier bands, have no bit and
            // are dropped.
            if (at == null) continue;
            inPool[at] = true;
            String key = ratingKey(target);
            atHome[at] = favourHome && SeedDifficulty.isHome(key, families.getOrDefault(key, key));
        }
        return new PoolReport(bits(inPool), bits(atHome), listFingerprint(band));
    }

    private static String bits(boolean[] flags) {
        // Rounds up to whole bytes; for example, 10 flags take 2 bytes.
        byte[] bytes = new byte[(flags.length + 7) / 8];
        for (int i = 0; i < flags.length; i++) {
            // Least significant bit first; for example, flag 9 sets bit 1 of byte 1.
            if (flags[i]) bytes[i >> 3] |= (byte) (1 << (i & 7));
        }
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** Id path without the namespace (e.g. "stone"). */
    public static String idOf(Item item) {
        Identifier key = BuiltInRegistries.ITEM.getKey(item);
        // Returns the path only, so ids in every namespace share one key space.
        return key == null ? null : key.getPath();
    }

    public static Target byId(String id) {
        return Target.parse(id);
    }

    /** Eligible target count at a difficulty, for list previews. */
    public static int countFor(Difficulty difficulty, boolean includeEasier, DimensionPool dimension) {
        // Counts from collection, so the result ignores the seed gate and exclusions, and counts
        // each potion effect only in its plain form.
        int count = 0;
        for (Entry entry : collection()) {
            Target target = entry.target();
            if (!allowedIn(dimension, target)) continue;
            if (!fits(classify(target, dimension), difficulty, includeEasier)) continue;
            count++;
        }
        return count;
    }
}
