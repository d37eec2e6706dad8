// Stand-in for blaze3d's com.mojang.blaze3d.audio.Channel: one audio source as plain state (no audio device).
package com.mojang.blaze3d.audio;

import net.minecraft.world.phys.Vec3;

public class Channel {
    private boolean relative;
    private boolean attenuated = true;
    private Vec3 position = Vec3.ZERO;
    private float pitch = 1f;
    private float volume = 1f;
    private SoundBuffer buffer;
    private boolean playing;
    private boolean stopped;

    public void setRelative(boolean relative) { this.relative = relative; }

    public void disableAttenuation() { attenuated = false; }

    public void setSelfPosition(Vec3 position) { this.position = position; }

    public void setPitch(float pitch) { this.pitch = pitch; }

    public void setVolume(float volume) { this.volume = volume; }

    public void attachStaticBuffer(SoundBuffer buffer) { this.buffer = buffer; }

    /**
     * Unlike an OpenAL source, playing here stays true until stop(), since the stub has no buffer
     * end, and a stopped stub channel never plays again.
     */
    public void play() {
        if (buffer != null && !stopped) playing = true;
    }

    public void stop() {
        playing = false;
        stopped = true;
    }

    public boolean playing() { return playing; }

    public boolean stopped() { return stopped; }

    @Override
    public String toString() {
        return "Channel[playing=" + playing + ", volume=" + volume + ", pitch=" + pitch + ", relative=" + relative
                + ", attenuated=" + attenuated + ", at=" + position + ", buffer=" + (buffer != null) + "]";
    }
}
