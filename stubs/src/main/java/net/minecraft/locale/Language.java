// Stand-in for Minecraft's net.minecraft.locale.Language: a key -> text table the client installs.
package net.minecraft.locale;

import java.util.Map;

/**
 * Starts with an empty table; the game's starts with the bundled English one.
 */
public class Language {
    private static volatile Language instance = new Language(Map.of());
    private final Map<String, String> table;

    public Language(Map<String, String> table) { this.table = Map.copyOf(table); }

    public static Language getInstance() { return instance; }

    public static void inject(Language language) { instance = language; }

    public boolean has(String key) { return table.containsKey(key); }

    public String getOrDefault(String key) { return table.getOrDefault(key, key); }
}
