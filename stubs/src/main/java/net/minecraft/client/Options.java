// Stand-in for Minecraft's net.minecraft.client.Options: the key mappings and settings the mod reads.
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.sounds.SoundSource;
import org.lwjgl.glfw.GLFW;

public class Options {
    public final KeyMapping keyShift = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", GLFW.GLFW_KEY_TAB, KeyMapping.Category.MISC);
    public final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);
    public int renderDistance = 12;

    /**
     * Returns the field as is; Minecraft also caps it by the server's view distance.
     */
    public int getEffectiveRenderDistance() { return renderDistance; }

    public float getFinalSoundSourceVolume(SoundSource source) {
        float master = volumes.getOrDefault(SoundSource.MASTER, 1f);
        return source == SoundSource.MASTER ? master : master * volumes.getOrDefault(source, 1f);
    }
}
