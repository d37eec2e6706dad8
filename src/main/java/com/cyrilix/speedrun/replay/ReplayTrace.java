/*
 * Holds one recorded pass as a time-ordered list of player samples plus a separate list of
 * discrete moments, and converts it to and from a compact deflated byte format. Encoding runs pack
 * and then deflate; pack writes a header, an optional seed, a palette of string ids, the
 * delta-coded samples and moments, and an always-empty frame section. Decoding runs inflate under
 * a caller ceiling and then read. read walks a Cursor through the same sections in the same order
 * and shares one budget array for summed allocations. It rejects the whole file on any bad count,
 * overrun or trailing byte, and lookup by time is a binary search over the samples.
 */
package com.cyrilix.speedrun.replay;

import com.cyrilix.speedrun.CyrilixSpeedrun;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * One recorded pass, carried as samples in time order plus moments off to the side.
 * The samples are the running timeline; the moments are the things that happened.
 *
 * <p>Everything here is integral, positions in hundredths of a block. The packed form
 * goes through Deflater on its way to a file or a server.
 */
public final class ReplayTrace {
    /**
     * Checked byte for byte by read before the version, seed and body are parsed.
     */
    private static final byte[] MAGIC = {'V', 'R', 'P'};
    /** Newest format written. */
    public static final byte VERSION = 6;
    /**
     * read rejects any file whose fourth byte falls outside MIN_READABLE_VERSION..VERSION;
     * skipFrames also uses that byte to choose the per-spot layout.
     */
    private static final byte MIN_READABLE_VERSION = 3;
    /**
     * Upper bound on the sample count; readSamples also requires count times MIN_SAMPLE_BYTES to
     * fit in the remaining bytes.
     */
    private static final int MAX_SAMPLES = 500_000;
    // Decode-side ceilings, tight enough that a corrupt or hostile count can't make the
    // decoder allocate before the bytes run out.
    private static final int MAX_MOMENTS = 300_000;
    private static final int MAX_FRAMES = 200_000;
    private static final int MAX_CENTIS = 8_640_000; // a day, of trace
    private static final int MAX_PALETTE = 16_384;
    private static final int MAX_ID_BYTES = 160;
    private static final int MAX_SLOTS = 64;
    private static final int MAX_EFFECTS = 32;
    private static final int MAX_ENTITIES_PER_FRAME = 96;
    private static final int MAX_CHAT_BYTES = 256;
    private static final int MAX_NAME_BYTES = 32;
    // Summed across the whole file, so many frames that each clear their own cap can't
    // add up to an oversized allocation.
    private static final int MAX_TOTAL_SLOTS = 4_000_000;
    private static final int MAX_TOTAL_EFFECTS = 400_000;
    private static final int MAX_TOTAL_ENTITY_SPOTS = 6_000_000;
    /**
     * Smallest encoded sample: one byte for the time gap, one each for three zero position deltas,
     * two shorts, four single bytes, a one-byte xp varint, the slot byte, a one-byte flags varint
     * and the event byte, so 1+3+4+4+1+1+1+1 = 15.
     */
    private static final int MIN_SAMPLE_BYTES = 15;
    /** Decompression cap for a deflated pass received from elsewhere. */
    public static final int MAX_DECOMPRESSED_REMOTE = 64 * 1024 * 1024;
    /** The largest deflated pass the encoder produces and the decoder accepts. */
    public static final int MAX_FILE_BYTES = 8 * 1024 * 1024;

    // Namespaced ids, optionally with a bracketed list of block state properties.
    private static final Pattern ID_PATTERN =
            Pattern.compile("^[a-z0-9_.-]{1,64}:[a-z0-9_./-]{1,64}(\\["
                    + "[a-z0-9_]{1,32}=[a-z0-9_-]{1,32}(,[a-z0-9_]{1,32}=[a-z0-9_-]{1,32}){0,15}"
                    + "\\])?$");
    /**
     * Chat senders must match this; readName turns any other name into a blank string.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("^[A-Za-z0-9_.-]{1,32}$");

    /**
     * State bits stored in Sample.flags and written as a varint; the decoder keeps only the low 16
     * bits.
     */
    public static final int FLAG_SPRINTING = 1;
    public static final int FLAG_FLYING = 1 << 1;
    public static final int FLAG_RIDING = 1 << 2;
    public static final int FLAG_BURNING = 1 << 3;
    public static final int FLAG_SNEAKING = 1 << 4;
    /** On the wire: this sample carries a new inventory (see writeSamples). */
    public static final int FLAG_INVENTORY = 1 << 5;
    /** On the wire: this sample carries a new effect list. */
    public static final int FLAG_EFFECTS = 1 << 6;
    public static final int FLAG_SWIMMING = 1 << 7;
    public static final int FLAG_USING = 1 << 8;
    public static final int FLAG_IN_WATER = 1 << 9;
    public static final int FLAG_ON_GROUND = 1 << 10;
    // Bits used only by the encoding; never kept on a decoded sample.
    private static final int ENCODING_FLAGS = FLAG_INVENTORY | FLAG_EFFECTS;

    /**
     * Slot keys for Sample.inventory: hotbar 0..8, main 9..35, armour 36..39, offhand 40;
     * readInventory rejects any slot key above SLOT_COUNT - 1, that is 40.
     */
    public static final int SLOT_HOTBAR = 0;
    public static final int SLOT_MAIN = 9;
    public static final int SLOT_FEET = 36;
    public static final int SLOT_LEGS = 37;
    public static final int SLOT_CHEST = 38;
    public static final int SLOT_HEAD = 39;
    public static final int SLOT_OFFHAND = 40;
    public static final int SLOT_COUNT = SLOT_OFFHAND + 1;

    /** One thing a slot holds. */
    public record Item(String id, int count) {}

    /** A status effect on the player. */
    public record Effect(String id, int amplifier, int seconds) {}

    /**
     * One frame. Positions are in hundredths of a block.
     *
     * <p>The inventory and the effects are whole lists; the encoder writes them only on
     * samples where they changed.
     */
    public record Sample(
            int centis,
            long x, long y, long z,
            int yaw, int pitch,
            int dimension,
            int health, int food, int air,
            int xpLevel, int selectedSlot,
            int flags,
            ReplayEvent event,
            Map<Integer, Item> inventory,
            List<Effect> effects
    ) {
        /**
         * Converts hundredths to blocks, e.g. x = 12345 gives 123.45.
         */
        public double blockX() { return x / 100.0; }
        public double blockZ() { return z / 100.0; }
        /**
         * True when any bit of the mask is set, so a combined mask passes on a single match.
         */
        public boolean has(int flag) { return (flags & flag) != 0; }
        /** null means the slot is empty. */
        public Item slot(int slot) { return inventory.get(slot); }
    }

    /**
     * What happened between samples: the swing, the hit, the block placed, the chat line.
     */
    public record Moment(int centis, ReplayMoment type,
                         int x, int y, int z, String id, int amount,
                         int entityId, String text, String who) {

        /** A moment carrying nothing but its time and type. */
        public static Moment at(int centis, ReplayMoment type) {
            // Unused text fields get empty strings rather than null, and pack's intern skips empty
            // ids, so these never enter the palette.
            return new Moment(centis, type, 0, 0, 0, "", 0, 0, "", "");
        }

        public static Moment block(int centis, int x, int y, int z, String block) {
            return new Moment(centis, ReplayMoment.BLOCK_SET, x, y, z, block, 0, 0, "", "");
        }

        public static Moment item(int centis, ReplayMoment type, String itemId, int amount) {
            return new Moment(centis, type, 0, 0, 0, itemId, amount, 0, "", "");
        }

        public static Moment entity(int centis, ReplayMoment type, int entityId, String kind, int value) {
            // The kind goes in id and so is paletted; value lands in amount, which writeMoments
            // emits only for ENTITY_HURT.
            return new Moment(centis, type, 0, 0, 0, kind, value, entityId, "", "");
        }

        public static Moment mining(int centis, int x, int y, int z, int stage) {
            // Reuses amount for the break stage; readMoments accepts stages 0..10.
            return new Moment(centis, ReplayMoment.MINE_PROGRESS, x, y, z, "", stage, 0, "", "");
        }

        public static Moment number(int centis, ReplayMoment type, int value) {
            return new Moment(centis, type, 0, 0, 0, "", value, 0, "", "");
        }

        public static Moment chat(int centis, String who, String text) {
            // Chat carries no id, so it adds nothing to the palette; who and text are written
            // inline.
            return new Moment(centis, ReplayMoment.CHAT, 0, 0, 0, "", 0, 0, text, who);
        }
    }

    private final List<Sample> samples;
    private final List<Moment> moments;
    /**
     * Boxed so that absence can be told apart from every stored value; pack writes marker 0 for
     * null.
     */
    private final Long seed;

    /**
     * Used directly by read, whose lists are already copies, and by of after copying.
     */
    private ReplayTrace(List<Sample> samples, List<Moment> moments, Long seed) {
        this.samples = samples;
        this.moments = moments;
        this.seed = seed;
    }

    public static ReplayTrace of(List<Sample> samples, List<Moment> moments, Long seed) {
        // List.copyOf takes a snapshot and refuses null elements, so a null samples list or a null
        // entry throws here, while null moments becomes an empty list.
        return new ReplayTrace(List.copyOf(samples), moments == null ? List.of() : List.copyOf(moments), seed);
    }

    public List<Sample> samples() { return samples; }
    public List<Moment> moments() { return moments; }

    /** The world seed this pass was recorded in, or null when none was stored. */
    public Long seed() { return seed; }
    public boolean isEmpty() { return samples.isEmpty(); }
    /**
     * Relies on samples being in time order, as indexAt does.
     */
    public int endCentis() { return samples.isEmpty() ? 0 : samples.get(samples.size() - 1).centis(); }

    /**
     * The sample at or just before the given moment. Between samples we hold the earlier
     * one rather than interpolate.
     */
    public Sample at(int centis) {
        // Null before the first sample or for an empty trace.
        int index = indexAt(centis);
        return index < 0 ? null : samples.get(index);
    }

    /** The index of the sample at or just before the moment, -1 before the first. */
    public int indexAt(int centis) {
        // Binary search for the last sample whose time is at or below the target; needs
        // non-decreasing times. With times 0, 50, 50, 120: query 50 gives 2 because equal times
        // keep moving lo right, 49 gives 0, and -1 gives -1.
        int lo = 0;
        int hi = samples.size() - 1;
        int found = -1;
        while (lo <= hi) {
            // Unsigned shift keeps the midpoint correct even if lo + hi overflowed int.
            int mid = (lo + hi) >>> 1;
            if (samples.get(mid).centis() <= centis) {
                found = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return found;
    }

    /**
     * Serialized and compressed. Answers null when even compressed the pass is larger
     * than {@link #MAX_FILE_BYTES}.
     */
    public byte[] encodeBytes() {
        // Packs the whole trace in memory first; the size check happens only after compressing.
        byte[] bytes = deflate(pack());
        // decodeBytes rejects input over the same limit, so any result returned here can be handed
        // back to it.
        if (bytes.length > MAX_FILE_BYTES) {
            // A file too big to read back is worse than no file.
            return null;
        }
        return bytes;
    }

    private static byte[] deflate(byte[] raw) {
        // BEST_COMPRESSION trades CPU for the smallest output, which matters against the
        // MAX_FILE_BYTES cap.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        try {
            deflater.setInput(raw);
            deflater.finish();
            // The initial buffer guesses an eighth of the raw size, at least 64 bytes; it grows as
            // needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, raw.length / 8));
            byte[] chunk = new byte[64 * 1024];
            while (!deflater.finished()) {
                int wrote = deflater.deflate(chunk);
                // Stops on a stalled deflater so the loop cannot spin forever.
                if (wrote <= 0) break;
                out.write(chunk, 0, wrote);
            }
            return out.toByteArray();
        } finally {
            // Releases the native zlib memory even when deflating throws.
            deflater.end();
        }
    }

    private byte[] pack() {
        // Capacity guess: 1 KiB for header and palette, about 18 bytes per sample and 8 per
        // moment.
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024 + samples.size() * 18 + moments.size() * 8);
        out.write(MAGIC[0]);
        out.write(MAGIC[1]);
        out.write(MAGIC[2]);
        // VERSION is always written, so read takes the version 4+ frame layout for what this
        // produces, though no frames are written.
        out.write(VERSION);

        // Seed marker: 0 for none, or 1 followed by eight big-endian bytes.
        if (seed == null) {
            out.write(0);
        } else {
            out.write(1);
            long s = seed;
            // Emits the seed high byte first; read rebuilds it by shifting left eight and OR-ing
            // each byte, e.g. 0x0102 comes out as 00 00 00 00 00 00 01 02.
            for (int b = 56; b >= 0; b -= 8) {
                out.write((int) ((s >> b) & 0xFF));
            }
        }

        // Insertion order equals index order because each new id gets the current size, so writing
        // keySet in order lets the reader use array position as the index.
        Map<String, Integer> palette = new LinkedHashMap<>();
        for (Sample s : samples) {
            // Every sample's inventory and effect ids are interned, whether or not that sample
            // ends up re-sending its lists.
            for (Item item : s.inventory().values()) intern(palette, item.id());
            for (Effect effect : s.effects()) intern(palette, effect.id());
        }
        for (Moment m : moments) {
            intern(palette, m.id());
        }
        // Palette on the wire: count, then each id as length plus US-ASCII bytes; read caps the
        // count at MAX_PALETTE and each id at MAX_ID_BYTES.
        writeVarint(out, palette.size());
        for (String id : palette.keySet()) {
            byte[] bytes = id.getBytes(StandardCharsets.US_ASCII);
            writeVarint(out, bytes.length);
            out.write(bytes, 0, bytes.length);
        }

        // Sections must stay in this order; read parses palette, samples, moments and frames, then
        // demands the end of the bytes.
        writeSamples(out, palette);
        writeMoments(out, palette);
        // A zero frame count must still be present because read always parses the frame section.
        writeVarint(out, 0); // frames: none written

        return out.toByteArray();
    }

    private static void intern(Map<String, Integer> palette, String id) {
        // Null and empty ids never take a palette slot.
        if (id == null || id.isEmpty()) return;
        // putIfAbsent keeps the first index for duplicates, e.g. ids a, b, a give a=0 and b=1.
        palette.putIfAbsent(id, palette.size());
    }

    private static int index(Map<String, Integer> palette, String id) {
        Integer i = id == null ? null : palette.get(id);
        // An id missing from the palette encodes as index 0, the first entry.
        return i == null ? 0 : i;
    }

    private void writeSamples(ByteArrayOutputStream out, Map<String, Integer> palette) {
        writeVarint(out, samples.size());
        // Running previous values start at zero, matching readSamples, so the first sample's
        // deltas are its absolute values.
        int centis = 0;
        long x = 0;
        long y = 0;
        long z = 0;
        Map<Integer, Item> inventory = null; // null: no baseline, so the first sample carries its own
        List<Effect> effects = null;
        for (Sample s : samples) {
            // Content equality against the last list actually written; the null baseline makes the
            // first sample always carry both lists.
            boolean invChanged = !s.inventory().equals(inventory);
            boolean fxChanged = !s.effects().equals(effects);
            // Any caller-set copies of the encoding flags are dropped so the bits only mean what
            // this sample carries.
            int flags = s.flags() & ~ENCODING_FLAGS; // encoding bits are set per sample below
            if (invChanged) flags |= FLAG_INVENTORY;
            if (fxChanged) flags |= FLAG_EFFECTS;
            // Deltas for time and position, then the fixed-width body
            writeVarint(out, Math.max(0, s.centis() - centis));
            centis = s.centis();
            // Zigzag keeps small negative deltas as short as positive ones: -3 becomes 5 and +3
            // becomes 6, each a single varint byte.
            writeZigzag(out, s.x() - x);
            x = s.x();
            writeZigzag(out, s.y() - y);
            y = s.y();
            writeZigzag(out, s.z() - z);
            z = s.z();
            // Written as 16 bits; readSamples reads them back unsigned, so values are kept modulo
            // 65536, e.g. -90 returns as 65446.
            writeShort(out, s.yaw());
            writeShort(out, s.pitch());
            // Single bytes keep only the low 8 bits; readSamples then clamps dimension to 0..2,
            // health to 200, food to 20 and air to 150.
            out.write(s.dimension() & 0xFF);
            out.write(s.health() & 0xFF);
            out.write(s.food() & 0xFF);
            out.write(s.air() & 0xFF);
            // Negative xp levels are written as 0.
            writeVarint(out, Math.max(0, s.xpLevel()));
            out.write(s.selectedSlot() & 0xFF);
            // With bits up to 10 set, the flags varint takes at most two bytes.
            writeVarint(out, flags);
            // The reader maps this byte back through ReplayEvent.of.
            out.write(s.event().index() & 0xFF);
            if (invChanged) {
                // Inventory body: slot count, then slot key, palette index and item count per
                // slot, all varints.
                writeVarint(out, s.inventory().size());
                for (Map.Entry<Integer, Item> slot : s.inventory().entrySet()) {
                    writeVarint(out, slot.getKey());
                    writeVarint(out, index(palette, slot.getValue().id()));
                    writeVarint(out, slot.getValue().count());
                }
                // The baseline becomes this sample's map, so later samples are compared against
                // it.
                inventory = s.inventory();
            }
            if (fxChanged) {
                writeVarint(out, s.effects().size());
                for (Effect effect : s.effects()) {
                    writeVarint(out, index(palette, effect.id()));
                    // The amplifier keeps its low byte; the reader returns it as 0..255.
                    out.write(effect.amplifier() & 0xFF);
                    writeVarint(out, Math.max(0, effect.seconds()));
                }
                effects = s.effects();
            }
        }
    }

    private void writeMoments(ByteArrayOutputStream out, Map<String, Integer> palette) {
        writeVarint(out, moments.size());
        // Block coordinates are tracked apart from sample positions; BLOCK_SET and MINE_PROGRESS
        // share bx, by and bz, so readMoments must update them for both types too.
        int centis = 0;
        int bx = 0;
        int by = 0;
        int bz = 0;
        for (Moment m : moments) {
            // Same backward-time rule as samples: a negative gap is written as 0.
            writeVarint(out, Math.max(0, m.centis() - centis));
            centis = m.centis();
            out.write(m.type().index() & 0xFF);
            switch (m.type()) {
                // Block positions are zigzag deltas from the previous block moment.
                case BLOCK_SET:
                    // Widened to long so the difference of two extreme ints cannot wrap.
                    writeZigzag(out, (long) m.x() - bx);
                    writeZigzag(out, (long) m.y() - by);
                    writeZigzag(out, (long) m.z() - bz);
                    bx = m.x();
                    by = m.y();
                    bz = m.z();
                    writeVarint(out, index(palette, m.id()));
                    break;
                // Entity id, then the kind from the palette; no amount is written.
                case ENTITY_DIED, ATTACK:
                    writeVarint(out, Math.max(0, m.entityId()));
                    writeVarint(out, index(palette, m.id()));
                    break;
                case ENTITY_HURT:
                    writeVarint(out, Math.max(0, m.entityId()));
                    writeVarint(out, index(palette, m.id()));
                    writeVarint(out, Math.max(0, m.amount()));
                    break;
                case MINE_PROGRESS:
                    writeZigzag(out, (long) m.x() - bx);
                    writeZigzag(out, (long) m.y() - by);
                    writeZigzag(out, (long) m.z() - bz);
                    bx = m.x();
                    by = m.y();
                    bz = m.z();
                    writeVarint(out, Math.max(0, m.amount()));
                    break;
                case SWING, HURT, CONTAINER_OPEN, TAMPER, AWAY, PORTAL_LIT:
                    writeVarint(out, Math.max(0, m.amount()));
                    break;
                case USE, EAT, THROW, ADVANCEMENT, ENCHANTED:
                    writeVarint(out, index(palette, m.id()));
                    break;
                case CRAFT, PICKUP, DROP, SMELTED:
                    writeVarint(out, index(palette, m.id()));
                    writeVarint(out, Math.max(0, m.amount()));
                    break;
                case KILLED_BY:
                    // 0 means no known killer; otherwise the palette index plus one.
                    String killer = m.id();
                    writeVarint(out, killer == null || killer.isEmpty()
                            ? 0
                            : index(palette, killer) + 1);
                    break;
                case CHAT:
                    // The who and what as length-prefixed UTF-8, no palette. Over-cap text
                    // is cut down so the record still decodes.
                    writeText(out, m.who(), MAX_NAME_BYTES);
                    writeText(out, m.text(), MAX_CHAT_BYTES);
                    break;
                case DEATH, CONTAINER_CLOSE, SLEEP:
                    break; // the opcode is the whole fact
            }
        }
    }

    /**
     * A length-prefixed UTF-8 string, truncated (at a codepoint boundary) past the cap.
     */
    private static void writeText(ByteArrayOutputStream out, String value, int maxBytes) {
        // Null is written as a zero-length string.
        String text = value == null ? "" : value;
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxBytes) {
            // bytes[end] is the first byte dropped; a 10xxxxxx byte there means the cut split a
            // character. With cap 32 and a three-byte character in bytes 31..33, bytes[32] is a
            // continuation byte, so end backs up to 31 and 31 bytes are kept.
            int end = maxBytes;
            // Back off a continuation byte if the cut landed mid-codepoint.
            while (end > 0 && (bytes[end] & 0xC0) == 0x80) {
                end--;
            }
            byte[] clipped = new byte[end];
            System.arraycopy(bytes, 0, clipped, 0, end);
            bytes = clipped;
        }
        writeVarint(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        // High byte first, low 16 bits only; Cursor.readShort undoes this.
        out.write((value >> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    private static void writeVarint(ByteArrayOutputStream out, long value) {
        // Negative input is written as 0.
        long v = Math.max(0, value);
        // Seven payload bits per byte, low group first, with the high bit set while more follow:
        // 300 is written as 0xAC 0x02.
        while (v >= 0x80) {
            out.write((int) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        out.write((int) v);
    }

    private static void writeZigzag(ByteArrayOutputStream out, long value) {
        // Moves the sign into bit 0: -3 becomes (-6) ^ (-1) = 5 and 3 becomes 6; Cursor.zigzag
        // reverses it.
        writeVarint(out, (value << 1) ^ (value >> 63));
    }

    /**
     * Decodes a pass under the caller's decompression ceiling, or answers null for anything
     * empty, oversized, malformed, or of a version we don't read.
     */
    public static ReplayTrace decodeBytes(byte[] foreign, int maxDecompressed) {
        // The compressed size is checked before any inflation work.
        if (foreign == null || foreign.length == 0 || foreign.length > MAX_FILE_BYTES) return null;
        try {
            byte[] bytes = inflate(foreign, maxDecompressed);
            return bytes == null ? null : read(bytes);
        } catch (RuntimeException | OutOfMemoryError e) {
            CyrilixSpeedrun.LOGGER.debug("Could not decode replay file", e);
            return null;
        }
    }

    /** Inflates under a ceiling; null on malformed input or output past the ceiling. */
    private static byte[] inflate(byte[] foreign, int ceiling) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(foreign);
            ByteArrayOutputStream out =
                    new ByteArrayOutputStream(Math.min(1024 * 1024, Math.max(1024, foreign.length * 4)));
            byte[] chunk = new byte[64 * 1024];
            while (!inflater.finished()) {
                int read = inflater.inflate(chunk);
                // Zero output while neither input nor a dictionary is needed loops again to let
                // the inflater advance.
                if (read == 0) {
                    // Input ran out before the stream finished: what we were handed isn't a whole stream.
                    if (inflater.needsInput() || inflater.needsDictionary()) return null;
                    continue;
                }
                // Checked before writing, so the buffer never holds more than ceiling bytes.
                if (out.size() + read > ceiling) return null; // the bomb never gets to grow
                out.write(chunk, 0, read);
            }
            return out.toByteArray();
        } catch (DataFormatException | OutOfMemoryError e) {
            return null;
        } finally {
            // Frees native zlib memory on every exit path.
            inflater.end();
        }
    }

    /**
     * Forward-only reader over the inflated bytes with a sticky bad flag: every read past the end
     * returns 0 and sets bad, so callers can read a run of fields and test bad once. read sets at
     * directly to skip the header.
     */
    private static final class Cursor {
        private final byte[] bytes;
        private int at;
        private boolean bad;

        Cursor(byte[] bytes) {
            this.bytes = bytes;
        }

        int left() {
            return bytes.length - at;
        }

        int read() {
            if (at >= bytes.length) {
                bad = true;
                return 0;
            }
            return bytes[at++] & 0xFF;
        }

        int readShort() {
            // Reassembles the big-endian 16 bits from writeShort, giving 0..65535.
            int hi = read();
            int lo = read();
            return ((hi << 8) | lo) & 0xFFFF;
        }

        long varint() {
            long result = 0;
            // At most ten bytes are consumed; if the tenth still has its continuation bit, the
            // cursor is marked bad. Bits shifted past 63 are lost, so a value can come back
            // negative, which count rejects.
            for (int shift = 0; shift < 64; shift += 7) {
                int b = read();
                if (bad) return 0;
                result |= (long) (b & 0x7F) << shift;
                if ((b & 0x80) == 0) return result;
            }
            bad = true;
            return 0;
        }

        long zigzag() {
            long value = varint();
            // Inverse of writeZigzag: 5 gives 2 ^ -1 = -3, and 6 gives 3 ^ 0 = 3.
            return (value >>> 1) ^ -(value & 1);
        }

        /**
         * A count we're willing to act on, capped before any read or allocation it sizes;
         * anything past the cap marks the cursor bad.
         */
        int count(int cap) {
            long n = varint();
            // n < 0 catches varints that set the sign bit.
            if (bad || n < 0 || n > cap) {
                bad = true;
                return 0;
            }
            return (int) n;
        }

        /** A length-prefixed byte blob, rejected past the cap or past the bytes. */
        byte[] blob(int maxBytes) {
            int length = count(maxBytes);
            // The length is checked against the remaining bytes before allocating, so it can never
            // exceed what is left.
            if (bad || length > left()) {
                bad = true;
                return new byte[0];
            }
            byte[] blob = new byte[length];
            System.arraycopy(bytes, at, blob, 0, length);
            at += length;
            return blob;
        }
    }

    private static ReplayTrace read(byte[] bytes) {
        // Ensures the magic and version bytes indexed next exist.
        if (bytes.length < MAGIC.length + 3) return null;
        if (bytes[0] != MAGIC[0] || bytes[1] != MAGIC[1] || bytes[2] != MAGIC[2]) return null;
        // Compared as a signed byte, accepting versions 3 through VERSION.
        if (bytes[3] < MIN_READABLE_VERSION || bytes[3] > VERSION) {
            return null;
        }

        Cursor c = new Cursor(bytes);
        c.at = MAGIC.length + 1; // past the magic and the version byte

        // Seed marker: 0 or 1 plus eight bytes; any other marker is corruption.
        Long seed = null;
        int hasSeed = c.read();
        if (hasSeed == 1) {
            long s = 0;
            for (int i = 0; i < 8; i++) {
                // Each byte shifts in from the right, rebuilding the big-endian value pack wrote;
                // a short file sets bad and shifts in zeros, which the check below rejects.
                s = (s << 8) | c.read();
            }
            if (c.bad) return null;
            seed = s;
        } else if (hasSeed != 0) {
            return null;
        }

        String[] palette = readPalette(c);
        if (palette == null) return null;

        // One budget across the file, not a per-frame cap many frames could multiply.
        int[] budget = {MAX_TOTAL_SLOTS, MAX_TOTAL_EFFECTS, MAX_TOTAL_ENTITY_SPOTS};

        // budget[0], [1] and [2] are the slots, effects and entity spots left; readInventory,
        // readEffects and skipFrames each subtract from their entry and fail once it drops below
        // zero.
        List<Sample> samples = readSamples(c, palette, budget);
        if (samples == null) return null;

        List<Moment> moments = readMoments(c, palette);
        if (moments == null) return null;

        // bytes[3] is the file's version, which decides whether each frame spot has its extra
        // field.
        if (!skipFrames(c, palette, budget, bytes[3])) return null;

        // Nothing after the trace: not a file we wrote.
        if (c.at != bytes.length) return null;

        // The lists are copied so the trace is immutable, like one built through of.
        return new ReplayTrace(List.copyOf(samples), List.copyOf(moments), seed);
    }

    private static List<Sample> readSamples(Cursor c, String[] palette, int[] budget) {
        // Capped at MAX_SAMPLES before the list below is sized from it.
        int count = c.count(MAX_SAMPLES);
        if (c.bad) return null;
        // Every sample takes at least MIN_SAMPLE_BYTES; reject a count the remaining bytes can't hold.
        if (count * (long) MIN_SAMPLE_BYTES > c.left()) return null;

        List<Sample> samples = new ArrayList<>(count);
        int centis = 0;
        long x = 0;
        long y = 0;
        long z = 0;
        // Inventory and effects carry over from the previous sample unless that sample's flag bits
        // say new lists follow; these empty values apply until the first flagged sample.
        Map<Integer, Item> inventory = Map.of();
        List<Effect> effects = List.of();
        for (int i = 0; i < count; i++) {
            // Fields are read in exactly the order writeSamples wrote them; bad is tested once
            // after the fixed body.
            long age = c.varint();
            x += c.zigzag();
            y += c.zigzag();
            z += c.zigzag();

            int yaw = c.readShort();
            int pitch = c.readShort();
            int dimension = c.read();
            int health = c.read();
            int food = c.read();
            int air = c.read();
            long xpLevel = c.varint();
            int selectedSlot = c.read();
            long flags = c.varint();
            int event = c.read();
            if (c.bad) return null;

            // Both encoding bits are tested on the raw flags before they are masked off below.
            if ((flags & FLAG_INVENTORY) != 0) {
                inventory = readInventory(c, palette, budget);
                if (inventory == null) return null;
            }
            if ((flags & FLAG_EFFECTS) != 0) {
                effects = readEffects(c, palette, budget);
                if (effects == null) return null;
            }

            // The gap is capped at MAX_CENTIS before the int cast, so centis stays at most
            // 17,280,000 and cannot overflow before the range check: 8,600,000 plus a gap of
            // 50,000 gives 8,650,000, and the file is rejected.
            centis += (int) Math.min(age, MAX_CENTIS);
            // Time stays inside the file's own horizon; a file that breaks that is discarded whole.
            if (centis < 0 || centis > MAX_CENTIS) return null;

            // Decoded fields are clamped into fixed ranges: xpLevel to 0..1,000,000, selected slot
            // to 0..8, and flags to their low 16 bits with the encoding bits cleared.
            samples.add(new Sample(
                    centis, x, y, z,
                    yaw, pitch,
                    Math.min(2, Math.max(0, dimension)),
                    Math.min(200, health), Math.min(20, food), Math.min(150, air),
                    (int) Math.min(1_000_000, Math.max(0, xpLevel)),
                    Math.min(8, Math.max(0, selectedSlot)),
                    (int) (flags & 0xFFFF) & ~ENCODING_FLAGS, // encoding flags never survive decode
                    ReplayEvent.of((byte) event), inventory, effects
            ));
        }
        return samples;
    }

    private static List<Moment> readMoments(Cursor c, String[] palette) {
        // Capped at MAX_MOMENTS before the list is sized from it.
        int count = c.count(MAX_MOMENTS);
        if (c.bad) return null;
        // Every moment takes at least a one-byte time gap plus the type byte, so two bytes per
        // counted moment must remain.
        if (count * 2L > c.left()) return null;
        List<Moment> moments = new ArrayList<>(count);
        int centis = 0;
        int bx = 0;
        int by = 0;
        int bz = 0;
        for (int i = 0; i < count; i++) {
            long age = c.varint();
            int raw = c.read();
            if (c.bad) return null;
            // An unknown type byte rejects the file, since its payload length cannot be known.
            ReplayMoment type = ReplayMoment.of(raw);
            if (type == null) return null;
            centis += (int) Math.min(age, MAX_CENTIS);
            if (centis < 0 || centis > MAX_CENTIS) return null;
            Moment moment = switch (type) {
                case BLOCK_SET -> {
                    // Deltas accumulate from the previous block or mining moment and are clamped
                    // to ±64,000,000, so the int cast keeps the value.
                    bx = (int) clampCoordinate(bx + c.zigzag());
                    by = (int) clampCoordinate(by + c.zigzag());
                    bz = (int) clampCoordinate(bz + c.zigzag());
                    yield Moment.block(centis, bx, by, bz, lookUp(palette, c));
                }
                case ENTITY_DIED, ATTACK -> {
                    // Entity ids accept any non-negative int.
                    int entity = c.count(Integer.MAX_VALUE - 1);
                    yield Moment.entity(centis, type, entity, lookUp(palette, c), 0);
                }
                case ENTITY_HURT -> {
                    int entity = c.count(Integer.MAX_VALUE - 1);
                    String hurt = lookUp(palette, c);
                    // The kind is read into a local first, so it comes off the stream before the
                    // amount, in the order the writer used.
                    yield Moment.entity(centis, type, entity, hurt, c.count(100_000));
                }
                case MINE_PROGRESS -> {
                    bx = (int) clampCoordinate(bx + c.zigzag());
                    by = (int) clampCoordinate(by + c.zigzag());
                    bz = (int) clampCoordinate(bz + c.zigzag());
                    // The mining stage is capped at 10; a larger value fails the file.
                    yield Moment.mining(centis, bx, by, bz, c.count(10));
                }
                case SWING, HURT, CONTAINER_OPEN, TAMPER, AWAY, PORTAL_LIT ->
                        Moment.number(centis, type, c.count(100_000));
                case USE, EAT, THROW, ADVANCEMENT, ENCHANTED ->
                        Moment.item(centis, type, lookUp(palette, c), 0);
                case CRAFT, PICKUP, DROP, SMELTED -> {
                    String id = lookUp(palette, c);
                    yield Moment.item(centis, type, id, c.count(100_000));
                }
                case KILLED_BY -> {
                    // Accepts 0..palette.length: 0 means no killer, and n means entry n-1. A null
                    // palette entry also becomes an empty string.
                    int ref = c.count(Math.max(0, palette.length));
                    String killer = ref > 0 && ref - 1 < palette.length ? palette[ref - 1] : null;
                    yield Moment.item(centis, type, killer == null ? "" : killer, 0);
                }
                case CHAT -> {
                    String who = readName(c);
                    // The name is read before the text, matching the order of the writeText calls
                    // in writeMoments.
                    yield Moment.chat(centis, who, readChat(c));
                }
                case DEATH, CONTAINER_CLOSE, SLEEP -> Moment.at(centis, type);
            };
            // One bad check covers every read made by the chosen case.
            if (c.bad) return null;
            moments.add(moment);
        }
        return moments;
    }

    /** Frames are no longer kept; they are read past and checked, then discarded. */
    private static boolean skipFrames(Cursor c, String[] palette, int[] budget, int from) {
        // Each frame spot consumes an entity id, a palette index, an extra count field from
        // version 4 on, three zigzag positions and two bytes; the values are discarded and only
        // ranges and budget are enforced.
        int frames = c.count(MAX_FRAMES);
        if (c.bad) return false;
        // A frame needs at least its time gap and its entity count, so two bytes per frame must
        // remain.
        if (frames * 2L > c.left()) return false;
        int centis = 0;
        for (int i = 0; i < frames; i++) {
            long age = c.varint();
            int count = c.count(MAX_ENTITIES_PER_FRAME);
            if (c.bad) return false;
            // Entity spots are charged to the shared budget before the spots are read.
            budget[2] -= count;
            if (budget[2] < 0) return false;
            centis += (int) Math.min(age, MAX_CENTIS);
            if (centis < 0 || centis > MAX_CENTIS) return false;
            for (int j = 0; j < count; j++) {
                c.count(Integer.MAX_VALUE - 1);
                lookUp(palette, c);
                if (from >= 4) {
                    // version 4 and later carry one more field per spot
                    c.count(Math.max(0, palette.length));
                }
                c.zigzag();
                c.zigzag();
                c.zigzag();
                c.read();
                c.read();
                if (c.bad) return false;
            }
        }
        return true;
    }

    private static long clampCoordinate(long value) {
        // ±64,000,000 keeps block coordinates inside int range for the cast in readMoments.
        return Math.max(-64_000_000L, Math.min(64_000_000L, value));
    }

    /** A palette entry, or null when the cursor went bad or the palette is empty. */
    private static String lookUp(String[] palette, Cursor c) {
        // The index is capped at the last entry; with an empty palette the cap is 0 and the result
        // is null. Entries rejected by readPalette also come back null.
        int at = c.count(Math.max(0, palette.length - 1));
        return c.bad || palette.length == 0 ? null : palette[at];
    }

    private static String[] readPalette(Cursor c) {
        int count = c.count(MAX_PALETTE);
        if (c.bad) return null;
        // Sized from a count already capped at MAX_PALETTE.
        String[] palette = new String[count];
        for (int i = 0; i < count; i++) {
            byte[] bytes = c.blob(MAX_ID_BYTES);
            if (c.bad) return null;
            String id = new String(bytes, StandardCharsets.US_ASCII);
            // A malformed id decodes to null rather than failing the file.
            palette[i] = ID_PATTERN.matcher(id).matches() ? id : null;
        }
        return palette;
    }

    private static String readName(Cursor c) {
        byte[] bytes = c.blob(MAX_NAME_BYTES);
        // Any read failure yields blank, but bad stays set, so readMoments still rejects the file.
        if (c.bad) return "";
        String name = new String(bytes, StandardCharsets.UTF_8);
        // A bad name decodes to blank rather than failing the file.
        return NAME_PATTERN.matcher(name).matches() ? name : "";
    }

    private static String readChat(Cursor c) {
        // Cap the bytes we keep, then drop section signs and control characters so crafted
        // formatting codes can't restyle the text when it is rendered.
        byte[] bytes = c.blob(MAX_CHAT_BYTES);
        if (c.bad) return "";
        // Invalid UTF-8 sequences become replacement characters rather than failing.
        String text = new String(bytes, StandardCharsets.UTF_8);
        StringBuilder clean = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Every section sign and control character is removed, so newlines and tabs are
            // dropped too.
            if (ch != '\u00a7' && !Character.isISOControl(ch)) clean.append(ch);
        }
        return clean.toString();
    }

    private static Map<Integer, Item> readInventory(Cursor c, String[] palette, int[] budget) {
        // At most MAX_SLOTS entries, each then charged against budget[0].
        int slots = c.count(MAX_SLOTS);
        if (c.bad) return null;
        budget[0] -= slots;
        if (budget[0] < 0) return null;
        Map<Integer, Item> inventory = new LinkedHashMap<>(Math.max(4, slots));
        for (int i = 0; i < slots; i++) {
            // Slot keys above SLOT_OFFHAND fail the file; a repeated key keeps the later item.
            int slot = c.count(SLOT_COUNT - 1);
            String id = lookUp(palette, c);
            int count = c.count(9999);
            if (c.bad) return null;
            // Entries with a rejected palette id or a count of 0 are dropped rather than failing
            // the file.
            if (id != null && count > 0) inventory.put(slot, new Item(id, count));
        }
        // Returned as an immutable copy, so later samples that carry it over can share the same
        // map.
        return Map.copyOf(inventory);
    }

    private static List<Effect> readEffects(Cursor c, String[] palette, int[] budget) {
        int count = c.count(MAX_EFFECTS);
        if (c.bad) return null;
        budget[1] -= count;
        if (budget[1] < 0) return null;
        List<Effect> effects = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String id = lookUp(palette, c);
            // The amplifier comes back as 0..255 from its single byte.
            int amplifier = c.read();
            int seconds = c.count(1_000_000);
            if (c.bad) return null;
            // Effects whose id failed validation are skipped.
            if (id != null) effects.add(new Effect(id, amplifier, seconds));
        }
        return List.copyOf(effects);
    }
}
