// Stand-in for Minecraft's net.minecraft.world.Difficulty: only what the mod calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD;

    public String getSerializedName() { return name().toLowerCase(); }

    public Component getDisplayName() { return Component.translatable("options.difficulty." + getSerializedName()); }

    public static Difficulty byName(String name) {
        for (Difficulty d : values()) if (d.getSerializedName().equals(name)) return d;
        return null;
    }
}
