/*
 * Gates world rules. A rule is enabled only in PRIVATE run mode and when the config enables it,
 * while level reads the configured level for levelled rules (otherwise 1) whatever the mode.
 */
package com.cyrilix.speedrun.game;

import com.cyrilix.speedrun.config.ConfigManager;

public final class Modifiers {

    private Modifiers() {}

    public static boolean applyNow() {
        return RunMode.current() == RunMode.PRIVATE;
    }

    public static boolean enabled(WorldRule rule) {
        if (!applyNow()) {
            return false;
        }
        return ConfigManager.get().isRuleEnabled(rule);
    }

    public static int level(WorldRule rule) {
        return rule.hasLevels() ? ConfigManager.get().levelOf(rule) : 1;
    }
}
