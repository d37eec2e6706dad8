// Stand-in for Minecraft's WorldPresets: the normal preset's dimensions.
package net.minecraft.world.level.levelgen.presets;

import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class WorldPresets {
    /**
     * Gives bare level keys. Minecraft returns full dimension settings with their generators.
     */
    public static List<ResourceKey<Level>> createNormalWorldDimensions(RegistryAccess registries) {
        return List.of(Level.OVERWORLD, Level.NETHER, Level.END);
    }
}
