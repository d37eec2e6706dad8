// Stand-in for Minecraft's JOrbisAudioStream: decodes with javax.sound (no Ogg Vorbis decoder here, so an Ogg file fails with IOException).
package net.minecraft.client.sounds;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Reads only what javax.sound can read and turns it into signed 16-bit little-endian PCM at the
 * source's rate and channel count; the game's class decodes Ogg Vorbis with JOrbis.
 */
public class JOrbisAudioStream implements AutoCloseable {
    private final AudioInputStream stream;

    public JOrbisAudioStream(InputStream in) throws IOException {
        AudioInputStream source;
        try {
            source = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
        } catch (UnsupportedAudioFileException e) {
            throw new IOException("Unsupported audio", e);
        }
        AudioFormat from = source.getFormat();
        AudioFormat pcm = new AudioFormat(from.getSampleRate(), 16, from.getChannels(), true, false);
        stream = from.matches(pcm) ? source : AudioSystem.getAudioInputStream(pcm, source);
    }

    public AudioFormat getFormat() { return stream.getFormat(); }

    public ByteBuffer readAll() throws IOException {
        byte[] bytes = stream.readAllBytes();
        return ByteBuffer.allocateDirect(bytes.length).put(bytes).flip();
    }

    @Override
    public void close() throws IOException { stream.close(); }
}
