// Stand-in for blaze3d's com.mojang.blaze3d.audio.SoundBuffer: decoded PCM and its format, held in memory.
package com.mojang.blaze3d.audio;

import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public record SoundBuffer(ByteBuffer data, AudioFormat format) {}
