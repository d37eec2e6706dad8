// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: a typed key for item stack data.
package net.minecraft.core.component;

import net.minecraft.resources.Identifier;

public record DataComponentType<T>(Identifier id) {
    @Override public String toString() { return id.toString(); }

    // Whether a change in this component alone leaves the held item in hand without the swap animation; none of the
    // stand-in's components is such.
    public boolean ignoreSwapAnimation() { return false; }
}
