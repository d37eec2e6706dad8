// Stand-in for Minecraft's SimpleSoundInstance: a sound id with source, volume and pitch.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Holds only id, source, volume and pitch; the game's class also carries position, attenuation,
 * looping and delay.
 */
public record SimpleSoundInstance(Identifier id, SoundSource source, float volume, float pitch) implements SoundInstance {
    private static final float UI_VOLUME = 0.25F;

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.location(), SoundSource.UI, volume, pitch);
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        return forUI(sound, pitch, UI_VOLUME);
    }

    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) {
        return forUI(sound.value(), pitch);
    }

    @Override public Identifier getIdentifier() { return id; }

    @Override public SoundSource getSource() { return source; }

    @Override public float getVolume() { return volume; }

    @Override public float getPitch() { return pitch; }
}
