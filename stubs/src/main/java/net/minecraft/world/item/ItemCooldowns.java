// Stand-in for Minecraft's ItemCooldowns: cooldown groups and the ticks left on each.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class ItemCooldowns {
    private final Map<Identifier, Integer> left = new HashMap<>();

    public void addCooldown(Identifier group, int ticks) { left.put(group, ticks); }
    public void removeCooldown(Identifier group) { left.remove(group); }

    public void tick() {
        left.replaceAll((group, ticks) -> ticks - 1);
        left.values().removeIf(ticks -> ticks <= 0);
    }
}
