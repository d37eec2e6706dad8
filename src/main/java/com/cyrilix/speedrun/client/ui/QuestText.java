/*
 * Builds the text shown on quest cards. It picks a display line, with the server's own text
 * winning over a language lookup. It maps rarity to a colour, and formats progress as value/target
 * with US digit grouping.
 */
package com.cyrilix.speedrun.client.ui;

import java.text.NumberFormat;
import java.util.Locale;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/** Text helpers for quest cards. */
public final class QuestText {

  private QuestText() {
  }

  /**
   * The quest's display line: the server-sent text if any, else the translated
   * line for its id, else the raw id; empty when there is no id.
   */
  public static String line(String id, int target, String secret) {
    if (secret != null && !secret.isBlank()) return secret;
    if (id == null) return "";
    Language language = Language.getInstance();
    String singular = "cyrilix.quest." + id + ".one";
    // The ".one" variant applies only when target is 1 and the key exists. Otherwise the lookup
    // falls back to the plural key, and then to the raw id.
    if (target == 1 && language.has(singular))
      return Component.translatable(singular).getString();
    String key = "cyrilix.quest." + id;
    if (!language.has(key)) return id;
    return Component.translatable(key, NumberFormat.getIntegerInstance(Locale.US).format(target)).getString();
  }

  /** The card colour for a rarity tier; null counts as common. */
  public static int colour(String rarity) {
    return Cosmetics.tierColour(rarity == null ? "common" : rarity);
  }

  public static String progress(int value, int target) {
    NumberFormat format = NumberFormat.getIntegerInstance(Locale.US);
    // Value is clamped into 0..target, so progress(-3, 10) gives "0/10" and progress(12, 10) gives
    // "10/10".
    return format.format(Math.max(0, Math.min(value, target))) + "/" + format.format(target);
  }
}
