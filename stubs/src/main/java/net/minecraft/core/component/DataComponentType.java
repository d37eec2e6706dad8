// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: a typed key for item stack data.
package net.minecraft.core.component;

import net.minecraft.resources.Identifier;

public record DataComponentType<T>(Identifier id) {
    @Override public String toString() { return id.toString(); }
}
