/*
 * Picks a singular or plural translation key by count and passes the count as its argument;
 * exactly 1 uses key plus ".one".
 */
package com.cyrilix.speedrun.client.ui;

import net.minecraft.network.chat.Component;

public final class Plural {

    private Plural() {
    }

    public static Component of(int count, String key) {
        return Component.translatable(count == 1 ? key + ".one" : key, count);
    }
}
