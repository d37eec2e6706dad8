// Stand-in for Minecraft's net.minecraft.sounds.SoundSource: the volume categories the mod and its stand-ins name.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, BLOCKS, NEUTRAL, PLAYERS, UI
}
