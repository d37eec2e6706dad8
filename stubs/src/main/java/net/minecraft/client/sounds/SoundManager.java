// Stand-in for Minecraft's SoundManager: records every sound played (id, volume, pitch); stop halts the engine's channels.
package net.minecraft.client.sounds;

import com.cyrilix.speedrun.mixin.SoundManagerAccessor;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager implements SoundManagerAccessor {
    private final SoundEngine soundEngine = new SoundEngine();
    private final List<SoundInstance> played = new CopyOnWriteArrayList<>();

    public void play(SoundInstance sound) { played.add(sound); }

    public List<SoundInstance> played() { return List.copyOf(played); }

    public void stop() { soundEngine.stopAll(); }

    @Override
    public SoundEngine cyrilix$soundEngine() { return soundEngine; }
}
