// Stand-in for Minecraft's SoundEngine: owns the channel library and its access; implements the mod's accessor as Mixin would.
package net.minecraft.client.sounds;

import com.cyrilix.speedrun.mixin.SoundEngineAccessor;
import com.mojang.blaze3d.audio.Library;

public class SoundEngine implements SoundEngineAccessor {
    private final Library library = new Library();
    private final ChannelAccess channelAccess = new ChannelAccess(library);

    @Override
    public ChannelAccess cyrilix$channelAccess() { return channelAccess; }

    public void stopAll() { library.stopAll(); }
}
