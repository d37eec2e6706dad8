/*
 * Plays cached audio files as client-side sounds. prepare starts one daemon thread per key that
 * decodes the Ogg file with JOrbis, evens out its loudness, records its length in ticks and
 * milliseconds, and stores a SoundBuffer. play later looks that buffer up, borrows a static source
 * from the sound engine's channel pool and attaches the buffer to it. Each started source is
 * logged with a release tick, and tick, which must run once per client tick, stops and drops
 * sources whose time has come. The maps are shared with the decode threads; the playing list and
 * the tick counter are guarded by locking on the list.
 */
package com.cyrilix.speedrun.media;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;
import com.mojang.blaze3d.audio.SoundBuffer;
import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.mixin.SoundEngineAccessor;
import com.cyrilix.speedrun.mixin.SoundManagerAccessor;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Custom-audio player for media.
 *
 * <p>Cached files are decoded once, off-thread, into a native
 * {@link SoundBuffer} and attached to a static source from the engine's
 * channel pool, so the same file can play several times at once.</p>
 */
public final class MediaSounds {

    /**
     * One borrowed source and the client tick at or after which tick releases it.
     */
    private record Playing(ChannelAccess.ChannelHandle handle, long dueTick) {}

    /** Slack past a clip's length before its source is released. */
    private static final int RELEASE_MARGIN_TICKS = 5;

    /**
     * Decoded buffers by key, filled only by decode; play treats a key as ready only once its
     * buffer is here.
     */
    private static final Map<String, SoundBuffer> buffers = new ConcurrentHashMap<>();
    /**
     * Clip length in ticks at 20 per second, used by play to schedule the release.
     */
    private static final Map<String, Integer> lengths = new ConcurrentHashMap<>();
    /**
     * Keys whose decode thread has been started, so a second prepare for the same key returns
     * early; the mark stays even if decoding fails, so a failed key is not queued again.
     */
    private static final Map<String, Boolean> started = new ConcurrentHashMap<>();
    /** Decoded length per key, in milliseconds. */
    private static final Map<String, Integer> lengthsMs = new ConcurrentHashMap<>();
    /** Playing clips awaiting release once they have run their length. */
    private static final List<Playing> playing = new ArrayList<>();
    /**
     * Number of tick calls so far; only read and changed while holding the playing lock.
     */
    private static long clientTick;

    private MediaSounds() {
    }

    /**
     * Every public method treats a null or empty key as no sound.
     */
    private static boolean nothing(String id) {
        return id == null || id.isEmpty();
    }

    /** Queues a cached key for decode, once. */
    public static void prepare(String id) {
        if (nothing(id)) return;
        // Skips keys that are already decoded or already queued.
        if (buffers.containsKey(id) || started.containsKey(id)) return;

        Path file = MediaCache.path(id);
        // Nothing is marked when there is no cached file, so a later prepare call tries again.
        if (file == null) {
            return;
        }
        // Marked before the thread starts, so a quick repeat call does not spawn a second decoder.
        started.put(id, Boolean.TRUE);
        Thread worker = new Thread(() -> decode(id, file), "cyrilix-media-decode");
        // Daemon, so a slow decode never keeps the JVM alive at shutdown.
        worker.setDaemon(true);
        worker.start();
    }

    /** The one loudness every clip is brought to. */
    private static final float TARGET_RMS = 0.10f;
    /** Peak limit as a fraction of full scale -- a little under, so we never touch 1.0. */
    private static final float CEILING = 0.89f;
    /** Most allowed boost (~18dB). */
    private static final float MAX_GAIN = 8.0f;
    /** Most allowed cut. */
    private static final float MIN_GAIN = 0.05f;
    private static final float HOSTED_CEILING = 0.5f;

    /**
     * Rescales a decoded clip so clips play at a similar loudness.
     *
     * <p>Measures the clip's RMS (perceived loudness) and peak, takes the
     * tighter of the gain that reaches the target loudness and the gain that
     * puts the peak at the ceiling, clamps it, and applies it in place.
     * 16-bit little-endian PCM only.</p>
     */
    private static void normalise(String id, java.nio.ByteBuffer pcm, AudioFormat format) {
        // Only 16-bit little-endian samples are handled; any other format plays unchanged.
        if (format.getSampleSizeInBits() != 16 || format.isBigEndian()) {
            return;
        }
        // The duplicate shares the pcm content but has its own position and byte order, so samples
        // are rewritten in place while the caller's buffer keeps its own settings.
        java.nio.ByteBuffer buf = pcm.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        // Counts every 16-bit value across all channels, so interleaved stereo is measured as one
        // stream.
        int samples = buf.remaining() / 2;
        if (samples <= 0) {
            return;
        }
        double sumSquares = 0;
        int peak = 0;
        for (int i = 0; i < samples; i++) {
            // Absolute indexing from the current position, so the view's position never moves.
            int v = buf.getShort(buf.position() + i * 2);
            sumSquares += (double) v * (double) v;
            int a = Math.abs(v);
            if (a > peak) {
                peak = a;
            }
        }
        // A peak of zero means every sample is zero, which would also make byPeak divide by zero.
        if (peak <= 0) {
            return; // dead silence -- nothing to scale
        }
        // RMS as a fraction of full scale, from 0 to 1.
        double rms = Math.sqrt(sumSquares / samples) / 32767.0;
        if (rms <= 0) {
            return;
        }
        // Gain that brings this clip to the target loudness, but never so large
        // that its peak goes past the ceiling.
        float byLoudness = (float) (TARGET_RMS / rms);
        float byPeak = (CEILING * 32767.0f) / peak;
        // Worked example: rms 0.05 and peak 16384 give byLoudness 2.0 and byPeak about 29163 /
        // 16384 = 1.78. The gain is therefore 1.78, and the peak lands at the ceiling instead of
        // clipping.
        float gain = Math.min(byLoudness, byPeak);
        // Clamped to 0.05..8, so a nearly silent clip is boosted at most eightfold and a loud one
        // is never cut below a twentieth.
        gain = Math.max(MIN_GAIN, Math.min(MAX_GAIN, gain));
        // A gain within 2% of unity skips the rewrite pass.
        if (gain > 0.98f && gain < 1.02f) {
            return; // already where we want it
        }
        for (int i = 0; i < samples; i++) {
            int idx = buf.position() + i * 2;
            int s = Math.round(buf.getShort(idx) * gain);
            // Clamped to the short range before the cast, so an out-of-range value saturates
            // instead of wrapping around.
            buf.putShort(idx, (short) Math.max(-32768, Math.min(32767, s)));
        }
        CyrilixSpeedrun.LOGGER.info("Normalised {}: rms {} peak {}, gain {}x", id,
                String.format("%.3f", rms), String.format("%.2f", peak / 32767.0f),
                String.format("%.2f", gain));
    }

    /** The decoded length of a key, in milliseconds, or 0 if it has not decoded here. */
    public static int lengthMs(String id) {
        // Zero for empty keys, for keys not yet decoded and for keys whose decode failed.
        return nothing(id) ? 0 : lengthsMs.getOrDefault(id, 0);
    }

    /** Runs off-thread: decode, normalise, measure, and stage the native buffer. */
    private static void decode(String id, Path file) {
        // Both the file stream and the decoder are closed even if decoding throws.
        try (InputStream in = Files.newInputStream(file);
             JOrbisAudioStream stream = new JOrbisAudioStream(in)) {
            AudioFormat format = stream.getFormat();
            ByteBuffer pcm = stream.readAll();
            // Frames are bytes divided by frame size; the max keeps a zero or negative size from
            // dividing by zero.
            int frames = pcm.remaining() / Math.max(1, format.getFrameSize());
            // Example: 88200 frames at 44100 Hz is 2.0 seconds, which gives 40 ticks here and 2000
            // ms below.
            int ticks = Math.round(frames / Math.max(1f, format.getFrameRate()) * 20f);
            // Normalised before the buffer is built, so the native buffer gets the rescaled
            // samples.
            normalise(id, pcm, format);
            lengths.put(id, ticks);
            lengthsMs.put(id, Math.round(frames / Math.max(1f, format.getFrameRate()) * 1000f));
            // Stored last, so by the time play can see the buffer, both lengths are already in
            // place.
            buffers.put(id, new SoundBuffer(pcm, format));
        } catch (Exception e) {
            // Any failure leaves the key without a buffer, so play stays silent for it.
            CyrilixSpeedrun.LOGGER.warn("Could not decode sound {}", id, e);
        }
    }

    /** Plays a decoded sound, if it is ready, at the given volume. */
    public static void play(String id, float volume) {
        // Stays silent until decode has stored a buffer; play never starts a decode itself.
        if (nothing(id)) return;
        SoundBuffer buf = buffers.get(id);
        if (buf == null) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getSoundManager() == null) return;

        float master = mc.options.getFinalSoundSourceVolume(SoundSource.MASTER);
        // Custom clips play at half the configured gain, scaled by master volume. Example: volume
        // 1, master 0.8 and configured gain 1 give 1 x 0.8 x 0.5 = 0.4.
        float own = 0.5F * ConfigManager.get().customAudioGain();
        float gain = Math.max(0f, Math.min(1f, volume * master * own));
        // Zero gain, from a muted master or a zero volume, plays nothing and borrows no source.
        if (gain <= 0) return;
        ChannelAccess channels = channelAccess(mc);
        if (channels == null) return;

        // Held until the attached source has run its length, then released.
        int dueIn = lengths.getOrDefault(id, 40) + RELEASE_MARGIN_TICKS;
        // createHandle completes later, so the release tick is counted from clientTick at
        // completion rather than at this call. A clip with no recorded length is held for 40 ticks
        // plus the margin.
        channels.createHandle(Library.Pool.STATIC).thenAccept(handle -> {
            if (handle == null) return; // no free source, stay silent
            handle.execute(channel -> {
                // Played at the listener, without distance fade, at unity pitch.
                channel.setRelative(true);
                channel.disableAttenuation();
                channel.setSelfPosition(Vec3.ZERO);
                channel.setPitch(1.0F);
                channel.setVolume(gain);
                channel.attachStaticBuffer(buf);
                channel.play();
            });
            // Locked like every other use of the list, since tick and stopAll walk it too.
            synchronized (playing) {
                playing.add(new Playing(handle, clientTick + dueIn));
            }
        });
    }

    /**
     * Must be called once per client tick; release times are counted in these calls, so a skipped
     * call delays every release.
     */
    public static void tick() {
        synchronized (playing) {
            clientTick++;
            // The counter still advances when nothing is playing.
            if (playing.isEmpty()) return;
            playing.removeIf(p -> {
                // Example: a 40-tick clip added at tick 100 is due at 145, and it is released on
                // the call that brings the counter to 145.
                if (p.dueTick() > clientTick) return false;
                release(p.handle());
                return true;
            });
        }
    }

    /** Stops and drops everything. */
    public static void stopAll() {
        // Every held source is stopped and released. A handle still being created is added after
        // the clear and released by tick as usual.
        synchronized (playing) {
            for (Playing p : playing) {
                p.handle().execute(channel -> channel.stop());
                release(p.handle());
            }
            playing.clear();
        }
    }

    /** Stops the channel, ignoring any failure. */
    private static void release(ChannelAccess.ChannelHandle handle) {
        // execute may throw if the channel is already gone; the failure is dropped because the
        // source is being let go anyway.
        try {
            handle.execute(Channel::stop);
        } catch (Exception ignored) {
        }
    }

    /** Minecraft's channel access is private; reached through accessors. */
    private static ChannelAccess channelAccess(Minecraft mc) {
        try {
            // The accessors read the sound manager's engine and then the engine's channel pool; a
            // missing engine or any failure gives null, and play then stays silent.
            SoundEngine engine = ((SoundManagerAccessor) mc.getSoundManager()).cyrilix$soundEngine();
            return engine == null ? null : ((SoundEngineAccessor) engine).cyrilix$channelAccess();
        } catch (Exception e) {
            CyrilixSpeedrun.LOGGER.debug("No sound channel free for media", e);
            return null;
        }
    }
}
