/*
 * Lists the world rules a run can enable, each with a category, a display title, a kind, and an
 * optional vanilla hook. Three short constructors feed into the full one and choose the kind. With
 * no hook a rule is CUSTOM at level 1; a gamerule gives the passed vanilla kind at level 1; an
 * effect gives EFFECT with its own top level. Callers read the hook through gameRule or effect,
 * turn the checkbox into a stored value with valueFor, and carry rules over the wire with key and
 * byKey.
 */
package com.cyrilix.speedrun.game;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;

/**
 * The toggles and buffs a speedrun can wear.
 *
 * <p>Four kinds:
 * <ul>
 *   <li>{@link Kind#VANILLA} / {@link Kind#VANILLA_INVERTED} are the game's own
 *       boolean gamerules. An inverted rule stores the opposite of its checkbox
 *       (see {@link #valueFor(boolean)}): {@code UHC} enabled means natural
 *       health regeneration off.</li>
 *   <li>{@link Kind#EFFECT} rules apply a vanilla mob effect, with a level up to
 *       {@link #maxLevel()}.</li>
 *   <li>{@link Kind#CUSTOM} rules have no vanilla hook.</li>
 * </ul>
 *
 * <p>{@link #key()} is the stable key for the wire and the lang;
 * {@link #title()} is a plain English display title.
 */
public enum WorldRule {

    // --- Easier -------------------------------------------------------------
    INFINITE_SATURATION(Category.EASY, "Infinite Saturation"),
    /**
     * The trailing number is maxLevel: SPEED goes up to 6, while NIGHT_VISION at 1 stays a plain
     * checkbox because hasLevels needs more than 1.
     */
    SPEED(Category.EASY, "Speed", () -> MobEffects.SPEED, 6),
    HASTE(Category.EASY, "Haste", () -> MobEffects.HASTE, 5),
    JUMP_BOOST(Category.EASY, "Jump Boost", () -> MobEffects.JUMP_BOOST, 6),
    NIGHT_VISION(Category.EASY, "Night Vision", () -> MobEffects.NIGHT_VISION, 1),
    WATER_BREATHING(Category.EASY, "Water Breathing", () -> MobEffects.WATER_BREATHING, 1),
    RESISTANCE(Category.EASY, "Resistance", () -> MobEffects.RESISTANCE, 5),
    INVULNERABLE(Category.EASY, "Invulnerable"),
    /**
     * KEEP_INVENTORY stores the checkbox as is, so enabling it sets the gamerule to true.
     */
    KEEP_INVENTORY(Category.EASY, "Keep Inventory", Kind.VANILLA, () -> GameRules.KEEP_INVENTORY),
    /**
     * Enabling NO_FALL_DAMAGE stores false in the fall damage gamerule.
     */
    NO_FALL_DAMAGE(Category.EASY, "No Fall Damage", Kind.VANILLA_INVERTED, () -> GameRules.FALL_DAMAGE),
    NO_FIRE_DAMAGE(Category.EASY, "No Fire Damage", Kind.VANILLA_INVERTED, () -> GameRules.FIRE_DAMAGE),
    NO_FREEZING(Category.EASY, "No Freezing", Kind.VANILLA_INVERTED, () -> GameRules.FREEZE_DAMAGE),
    NO_WARDEN(Category.EASY, "No Warden", Kind.VANILLA_INVERTED, () -> GameRules.SPAWN_WARDENS),
    ALWAYS_DAY(Category.EASY, "Always Day"),
    CLEAR_WEATHER(Category.EASY, "Clear Weather"),
    STARTER_KIT(Category.EASY, "Starter Kit"),

    // --- Harder -------------------------------------------------------------
    HARDCORE(Category.HARD, "Hardcore"),
    ALWAYS_NIGHT(Category.HARD, "Always Night"),
    PERMANENT_THUNDER(Category.HARD, "Permanent Thunder"),
    MINING_FATIGUE(Category.HARD, "Mining Fatigue", () -> MobEffects.MINING_FATIGUE, 2),
    SLOWNESS(Category.HARD, "Slowness", () -> MobEffects.SLOWNESS, 5),
    WEAKNESS(Category.HARD, "Weakness", () -> MobEffects.WEAKNESS, 3),
    HUNGER(Category.HARD, "Hunger", () -> MobEffects.HUNGER, 5),
    UHC(Category.HARD, "UHC", Kind.VANILLA_INVERTED, () -> GameRules.NATURAL_HEALTH_REGENERATION),
    UNIVERSAL_ANGER(Category.HARD, "Universal Anger", Kind.VANILLA, () -> GameRules.UNIVERSAL_ANGER);

    /**
     * Groups rules into easier and harder sets; each title is plain English, like the rule titles.
     */
    public enum Category {
        EASY("Easy"),
        HARD("Hard");

        private final String title;
        Category(String title) { this.title = title; }
        public String title() { return title; }
    }

    public enum Kind {
        /** A vanilla gamerule, stored as the checkbox says. */
        VANILLA,
        /** A vanilla gamerule stored as the opposite of the checkbox. */
        VANILLA_INVERTED,
        /** A vanilla mob effect, up to {@link #maxLevel()}. */
        EFFECT,
        /** No vanilla hook. */
        CUSTOM
    }

    private final Category category;
    private final String title;
    private final Kind kind;
    // SUPPLIERS, not the objects: gamerules and effects are resolved at call time.
    private final Supplier<GameRule<Boolean>> rule;
    private final Supplier<Holder<MobEffect>> effect;
    private final int maxLevel;

    /**
     * No hook means CUSTOM at level 1, with both suppliers null.
     */
    WorldRule(Category category, String title) {
        this(category, title, Kind.CUSTOM, null, null, 1);
    }

    WorldRule(Category category, String title, Kind kind, Supplier<GameRule<Boolean>> rule) {
        this(category, title, kind, rule, null, 1);
    }

    WorldRule(Category category, String title, Supplier<Holder<MobEffect>> effect, int maxLevel) {
        this(category, title, Kind.EFFECT, null, effect, maxLevel);
    }

    /**
     * The only constructor that assigns fields; the others fill in the kind, null suppliers and
     * level 1 before delegating here.
     */
    WorldRule(Category category, String title, Kind kind,
              Supplier<GameRule<Boolean>> rule, Supplier<Holder<MobEffect>> effect, int maxLevel) {
        this.category = category;
        this.title = title;
        this.kind = kind;
        this.rule = rule;
        this.effect = effect;
        this.maxLevel = maxLevel;
    }

    public Category category() { return category; }

    public Kind kind() { return kind; }

    /** The gamerule, resolved at call time; {@code null} for effect/custom rules. */
    public GameRule<Boolean> gameRule() { return rule == null ? null : rule.get(); }

    /** The vanilla effect, resolved at call time; {@code null} for gamerule/custom rules. */
    public Holder<MobEffect> effect() { return effect == null ? null : effect.get(); }

    /** {@literal 1} for toggles, the highest level for effect rules. */
    public int maxLevel() { return maxLevel; }

    /** True when the rule can be set to a level above 1 rather than a bare checkbox. */
    public boolean hasLevels() { return maxLevel > 1; }

    /**
     * Map the player-facing {@code enabled} state to the stored gamerule value.
     * Only meaningful for the two vanilla kinds; inverted just flips it.
     */
    public boolean valueFor(boolean enabled) {
        // Example: for UHC, enabled true returns false; for KEEP_INVENTORY, enabled true returns
        // true.
        return kind == Kind.VANILLA_INVERTED ? !enabled : enabled;
    }

    /** The plain English display title. */
    public String title() { return title; }

    /** Stable key for the lang and the wire: the lower-case constant name. */
    public String key() { return name().toLowerCase(); }

    /** Resolve a key back to its rule, ignoring case; {@code null} for an unknown key. */
    public static WorldRule byKey(String key) {
        // A linear scan over all constants. A null key matches nothing, because
        // equalsIgnoreCase(null) is false, so it returns null.
        for (WorldRule r : values()) if (r.key().equalsIgnoreCase(key)) return r;
        return null;
    }
}
