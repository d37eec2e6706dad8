/*
 * Lists the kinds of event on a POV's timeline and maps each to and from the single byte that
 * stores it.
 */
package com.cyrilix.speedrun.replay;

/**
 * What happened on a POV's timeline.
 *
 * Stored as a byte (the ordinal), so the numbering is part of the file format.
 */
public enum ReplayEvent {
    /** Periodic pose sample. */
    SAMPLE,
    /** Leg start or restart. */
    START,
    /** Crossed a dimension boundary. */
    DIMENSION,
    /** The POV died. */
    DIED,
    /** A player advancement was granted. */
    MILESTONE,
    /** A task objective was found. */
    FOUND,
    /** Match ended on the POV. */
    END;

    /**
     * values() returns a new array on every call, so it is cached once for decoding.
     */
    private static final ReplayEvent[] VALUES = values();

    /**
     * The byte is the ordinal, so reordering or inserting constants changes what stored files
     * mean.
     */
    public byte index() {
        return (byte) ordinal();
    }

    /** Unknown indices decode as plain samples instead of throwing. */
    public static ReplayEvent of(byte value) {
        // Masking reads the byte unsigned, so 0x80 to 0xFF give 128 to 255 and fall back to
        // SAMPLE.
        int index = value & 0xFF;
        return index >= 0 && index < VALUES.length ? VALUES[index] : SAMPLE;
    }
}
