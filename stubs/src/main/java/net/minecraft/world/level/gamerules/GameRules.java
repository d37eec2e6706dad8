// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRules: only what the mod calls.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>("advance_time", true);
    public static final GameRule<Boolean> ADVANCE_WEATHER = new GameRule<>("advance_weather", true);
    public static final GameRule<Boolean> FALL_DAMAGE = new GameRule<>("fall_damage", true);
    public static final GameRule<Boolean> FIRE_DAMAGE = new GameRule<>("fire_damage", true);
    public static final GameRule<Boolean> FREEZE_DAMAGE = new GameRule<>("freeze_damage", true);
    public static final GameRule<Boolean> IMMEDIATE_RESPAWN = new GameRule<>("immediate_respawn", false);
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keep_inventory", false);
    public static final GameRule<Boolean> NATURAL_HEALTH_REGENERATION = new GameRule<>("natural_health_regeneration", true);
    public static final GameRule<Boolean> SPAWN_WARDENS = new GameRule<>("spawn_wardens", true);
    public static final GameRule<Boolean> UNIVERSAL_ANGER = new GameRule<>("universal_anger", false);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    /**
     * The server argument is ignored here, and the value is only stored. Minecraft uses the server
     * to apply and announce the change.
     */
    public <T> void set(GameRule<T> rule, T value, MinecraftServer server) { values.put(rule, value); }

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) { return (T) values.getOrDefault(rule, rule.defaultValue()); }
}
