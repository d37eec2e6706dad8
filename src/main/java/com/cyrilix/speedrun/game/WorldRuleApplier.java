/*
 * Pushes the enabled modifiers onto a running server. applyAll writes each rule's boolean
 * gamerule, pins or frees time and weather, sets instant respawn and then refreshes players; tick
 * repeats only the player part, on every tenth call. Both paths read Modifiers at the moment they
 * run, so applyAll has to run again whenever the modifier set changes. restoreDefaults turns the
 * clock and weather back on and strips invulnerability and infinite effects from online players.
 * giveStarterKit works on its own and hands out items only when that modifier is on.
 */
package com.cyrilix.speedrun.game;

import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.config.ModConfig;

import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.saveddata.WeatherData;

/**
 * Pushes {@link Modifiers} into the world.
 *
 * <p>Gamerules, time and weather are set once through {@link #applyAll};
 * player state (hunger, invulnerability, status effects) is refreshed
 * periodically through {@link #tick}.</p>
 *
 * <p>When day or night is locked, the time is set with {@code /time set} and
 * {@code ADVANCE_TIME} is turned off so the clock stays there.</p>
 */
public final class WorldRuleApplier {

    /** Apply player state every this many ticks — cheap, but pointless every tick. */
    private static final int TICK_INTERVAL = 10;

    /**
     * Counts tick calls since the last player refresh. It is static, so every server passed to
     * tick shares it, and it returns to 0 each time it reaches TICK_INTERVAL.
     */
    private static int tickCounter;

    private WorldRuleApplier() {
    }

    // -- one-shot: run whenever the modifier set changes ---------------------

    /**
     * Apply every gamerule and time/weather setting once, then the player
     * state.
     */
    public static void applyAll(MinecraftServer server) {
        // A null server means nothing is running, so each public entry point returns without
        // touching any state.
        if (server == null) {
            return;
        }
        ModConfig config = ConfigManager.get();

        // Rules without a gamerule return null here and are skipped. valueFor decides which value
        // is written for the rule's on or off state.
        for (WorldRule rule : WorldRule.values()) {
            GameRule<Boolean> gameRule = rule.gameRule();
            if (gameRule != null) {
                boolean enabled = Modifiers.enabled(rule);
                server.getGameRules().set(gameRule, rule.valueFor(enabled), server);
            }
        }

        applyTimeAndWeather(server, config);
        applyRespawnRules(server, config);
        applyToPlayers(server, config);
    }

    private static void applyTimeAndWeather(MinecraftServer server, ModConfig config) {
        boolean alwaysDay = Modifiers.enabled(WorldRule.ALWAYS_DAY);
        // Day wins when both day and night are enabled, so night counts only while day is off.
        boolean alwaysNight = !alwaysDay && Modifiers.enabled(WorldRule.ALWAYS_NIGHT);

        // Let the clock run unless it's being pinned.
        server.getGameRules().set(GameRules.ADVANCE_TIME, !alwaysDay && !alwaysNight, server);
        // The time is set only when it is pinned. With neither rule on, the current time is left
        // alone and the clock just resumes.
        if (alwaysDay) {
            runCommand(server, "time set day");
        } else if (alwaysNight) {
            runCommand(server, "time set midnight");
        }

        boolean clearWeather = Modifiers.enabled(WorldRule.CLEAR_WEATHER);
        // Clear weather likewise wins over permanent thunder when both are enabled.
        boolean endlessStorm = !clearWeather && Modifiers.enabled(WorldRule.PERMANENT_THUNDER);

        // Weather advances only when neither weather rule is on. With both off, the stored weather
        // timers below are zeroed so the normal weather cycle picks new durations.
        server.getGameRules().set(GameRules.ADVANCE_WEATHER, !clearWeather && !endlessStorm, server);

        // Rain and thunder are timed separately, so both are set in every level.
        for (ServerLevel level : server.getAllLevels()) {
            WeatherData weather = level.getWeatherData();
            // Zeroed rain and thunder timers plus a maximal clear timer keep the level dry. The
            // storm branch does the reverse: it zeroes the clear timer and maxes both storm
            // timers.
            if (clearWeather) {
                weather.setRaining(false);
                weather.setThundering(false);
                weather.setRainTime(0);
                weather.setThunderTime(0);
                weather.setClearWeatherTime(Integer.MAX_VALUE);
            } else if (endlessStorm) {
                weather.setClearWeatherTime(0);
                weather.setRaining(true);
                weather.setThundering(true);
                weather.setRainTime(Integer.MAX_VALUE);
                weather.setThunderTime(Integer.MAX_VALUE);
            } else {
                releaseWeatherTimers(weather);
            }
        }
    }

    private static void releaseWeatherTimers(WeatherData weather) {
        weather.setRainTime(0);
        weather.setThunderTime(0);
        weather.setClearWeatherTime(0);
    }

    private static void applyRespawnRules(MinecraftServer server, ModConfig config) {
        // Instant respawn follows the HARDCORE modifier directly, on while it is enabled and off
        // otherwise.
        server.getGameRules().set(GameRules.IMMEDIATE_RESPAWN, Modifiers.enabled(WorldRule.HARDCORE), server);
    }

    // -- periodic: player state that can change mid-session ------------------

    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // The counter is pre-incremented, so calls 1 to 9 return early and the 10th call sees 10,
        // resets to 0 and refreshes.
        if (++tickCounter < TICK_INTERVAL) {
            return;
        }
        tickCounter = 0;
        applyToPlayers(server, ConfigManager.get());
    }

    private static void applyToPlayers(MinecraftServer server, ModConfig config) {
        boolean infiniteSaturation = Modifiers.enabled(WorldRule.INFINITE_SATURATION);
        boolean invulnerable = Modifiers.enabled(WorldRule.INVULNERABLE);

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Topping up food and saturation keeps hunger from ever dropping.
            FoodData food = player.getFoodData();
            // Refills when either value falls below its threshold. For example, food 20 with
            // saturation 14.5 still triggers. Both are then set to full, so the check stays false
            // for a while.
            if (infiniteSaturation && (food.getFoodLevel() < 20 || food.getSaturationLevel() < 15f)) {
                food.setFoodLevel(20);
                food.setSaturation(20f);
            }

            // The flag is written only when it differs. While the modifier is off, this also
            // clears permanent invulnerability that was set elsewhere.
            if (invulnerable != player.isPermanentlyInvulnerable()) {
                player.setPermanentlyInvulnerable(invulnerable);
            }

            applyEffects(player, config);
        }
    }

    private static void applyEffects(ServerPlayer player, ModConfig config) {
        for (WorldRule rule : WorldRule.values()) {
            // Only EFFECT-kind rules that carry an effect holder are handled here. Every other
            // rule is skipped.
            if (rule.kind() != WorldRule.Kind.EFFECT) {
                continue;
            }
            Holder<MobEffect> effect = rule.effect();
            if (effect == null) {
                continue;
            }

            MobEffectInstance active = player.getEffect(effect);

            if (Modifiers.enabled(rule)) {
                // Level 1 gives amplifier 0 and level 2 gives amplifier 1, so the rule's level is
                // shown one step above the raw amplifier.
                int amplifier = Modifiers.level(rule) - 1;
                // Only re-apply when it would change something, so the player
                // doesn't see the effect icon blink every few ticks.
                if (active == null
                        || !active.isInfiniteDuration()
                        || active.getAmplifier() != amplifier) {
                    // Infinite duration, ambient, no particles, icon shown.
                    player.addEffect(new MobEffectInstance(effect, -1, amplifier, true, false, true));
                }
            } else if (active != null && active.isInfiniteDuration()) {
                // Only strip infinite effects, which are the ones this class adds.
                player.removeEffect(effect);
            }
        }
    }

    // -- starter kit ---------------------------------------------------------

    /**
     * Give the starter kit to the player when that modifier is enabled.
     */
    public static void giveStarterKit(ServerPlayer player) {
        // Items are added one stack at a time in this order, so with a nearly full inventory the
        // later stacks are the ones dropped.
        if (!Modifiers.enabled(WorldRule.STARTER_KIT)) {
            return;
        }
        giveIfAbsent(player, new ItemStack(Items.STONE_SWORD));
        giveIfAbsent(player, new ItemStack(Items.STONE_PICKAXE));
        giveIfAbsent(player, new ItemStack(Items.STONE_AXE));
        giveIfAbsent(player, new ItemStack(Items.STONE_SHOVEL));
        giveIfAbsent(player, new ItemStack(Items.COOKED_BEEF, 16));
        giveIfAbsent(player, new ItemStack(Items.TORCH, 32));
        giveIfAbsent(player, new ItemStack(Items.OAK_LOG, 16));
    }

    private static void giveIfAbsent(ServerPlayer player, ItemStack stack) {
        // addItem reports false when the stack did not fit, and the same stack object is then
        // dropped at the player.
        if (!player.addItem(stack)) {
            // Inventory full — drop it at their feet rather than losing it.
            player.drop(stack, false, Prediction.SERVER_ONLY);
        }
    }

    /** Undo the time, weather, invulnerability and effect changes made here. */
    public static void restoreDefaults(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // Time and weather are set free to advance again but keep their current values, so a
        // pinned day simply continues from there; the weather timers are zeroed so the cycle
        // picks new durations.
        server.getGameRules().set(GameRules.ADVANCE_TIME, true, server);
        server.getGameRules().set(GameRules.ADVANCE_WEATHER, true, server);
        for (ServerLevel level : server.getAllLevels()) {
            releaseWeatherTimers(level.getWeatherData());
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.setPermanentlyInvulnerable(false);
            // Checks every rule that has an effect, not only EFFECT-kind ones. It removes only
            // infinite instances, so timed effects survive.
            for (WorldRule rule : WorldRule.values()) {
                Holder<MobEffect> effect = rule.effect();
                if (effect != null) {
                    MobEffectInstance active = player.getEffect(effect);
                    if (active != null && active.isInfiniteDuration()) {
                        player.removeEffect(effect);
                    }
                }
            }
        }
    }

    // -- helpers -------------------------------------------------------------

    private static void runCommand(MinecraftServer server, String command) {
        // Command failures are logged and swallowed, so a failed time change does not stop the
        // weather and player steps that follow.
        try {
            // Runs as the server's own command source, so no player's permissions are involved.
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
        } catch (Exception e) {
            CyrilixSpeedrun.LOGGER.warn("Command failed: {}", command, e);
        }
    }
}
