/*
 * Reads and writes the VRX replay container: a fixed header whose section table gives each section
 * an absolute offset and length, plus codecs for the deflated meta, world-index and body sections
 * and for the small world-frame payloads. A writer builds the section bytes with the encode
 * methods and the table with writeHeader. A reader calls readHeader, finds each section by kind,
 * then calls the matching decode method. Every decoder returns null on malformed input instead of
 * throwing, and caps each untrusted count and size: section count, block count, record counts,
 * frame and string lengths and inflated output. World blocks and the body share one delta-timed
 * record format, built by writeRecord and parsed by readRecords.
 */
package com.cyrilix.speedrun.replay;

import com.cyrilix.speedrun.net.Payloads;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The replay container: a small VRX header whose section table points at the race trace, the
 * player/match info, the body records, the world index and the world records.
 *
 * <p>World records are framed and deflated in blocks, and the index maps each block to the
 * wall-clock span it holds, so a block is read by one seek plus one inflate.
 *
 * <p>The header carries its own version byte; a file whose version this build doesn't know is
 * rejected.
 */
public final class ReplayContainer {
    /** "VRX" — the container magic. */
    private static final byte[] MAGIC = {'V', 'R', 'X'};
    /** The container version this build writes and reads. */
    public static final byte VERSION = 1;

    /**
     * The table stores section ids as one byte and looks them up by value, so these numbers belong
     * to the file format.
     */
    public static final int SECTION_TRACE = 1;
    public static final int SECTION_META = 2;
    public static final int SECTION_BODY = 3;
    public static final int SECTION_WORLD_INDEX = 4;
    public static final int SECTION_WORLD = 5;

    /** World record kinds. */
    public static final int WORLD_PLAY = 0;
    /**
     * Each record stores its kind as one unsigned byte, so these values belong to the format.
     */
    public static final int WORLD_CONFIG = 1;
    public static final int WORLD_RECONNECT = 2;
    public static final int WORLD_CHUNK_AGAIN = 3;
    /** A pointer frame; see [pointer]. */
    public static final int WORLD_POINTER = 4;
    /** A book payload; see [book]. */
    public static final int WORLD_BOOK = 5;
    /** A book pick; see [bookPick]. */
    public static final int WORLD_BOOK_PICK = 6;
    /** A drag payload; see [drag]. */
    public static final int WORLD_DRAG = 7;
    /** A ride-jump strength, clamped to [0..100]. */
    public static final int WORLD_RIDE_JUMP = 8;
    /** An own-screen payload; see [ownScreen]. */
    public static final int WORLD_OWN_SCREEN = 9;

    /** Body record kinds: overworld, nether and End play. */
    public static final int BODY_OVERWORLD = 0;
    /**
     * Body kinds share the per-record kind byte with the world kinds but live in a separate
     * section, so the same numbers do not clash.
     */
    public static final int BODY_NETHER = 1;
    public static final int BODY_END = 2;

    /** The section cap a well-formed file never approaches; bounds the header read. */
    private static final int MAX_SECTIONS = 16;
    /** Bytes read up front: enough for the header at every legal section count. */
    public static final int HEAD_BYTES = 256 * 1024;

    /** Size cap for an untrusted replay file. */
    public static final long MAX_FILE_BYTES = 512L * 1024 * 1024;
    /** The uncompressed block size target. */
    public static final int BLOCK_TARGET = 256 * 1024;
    /** A single block's decode cap. */
    public static final int MAX_BLOCK_RAW = 16 * 1024 * 1024;
    /** A single framed packet's cap. */
    public static final int MAX_FRAME = 8 * 1024 * 1024 + 64;
    /** A legitimate index never holds more blocks than this. */
    private static final int MAX_BLOCKS = 200_000;
    /** A legitimate file never holds more clock holds than this. */
    private static final int MAX_HOLDS = 4096;
    /** A legitimate body never decodes past this. */
    private static final int MAX_BODY_RAW = 128 * 1024 * 1024;
    /** Caps on untrusted counters. */
    public static final long MAX_TOTAL_RAW = 1024L * 1024L * 1024L;
    public static final int MAX_TOTAL_RECORDS = 4_000_000;
    public static final long MAX_GAP_MS = 86_400_000L;
    public static final int MAX_BLOCK_RECORDS = 1_000_000;
    private static final int MAX_BODY_RECORDS = 2_000_000;

    /**
     * Static codec only; never instantiated.
     */
    private ReplayContainer() {}

    /**
     * One section-table entry: where a section's bytes sit in the file.
     *
     * @param kind SECTION_* id
     * @param offset absolute file offset of the first byte
     * @param length the section's byte length
     */
    public record Section(int kind, long offset, long length) {
        /**
         * readHeader rejects tables whose offset plus length would overflow, so a parsed section's
         * end is always a real position.
         */
        public long end() {
            return offset + length;
        }
    }

    /**
     * A parsed container header: the file-format version, the section table and the header's
     * encoded length.
     */
    public record Header(int version, List<Section> sections, int headerLength) {
        /** The section of [kind], or null — sections are looked up by id, never by position. */
        public Section find(int kind) {
            // On duplicate kinds the first entry in table order wins.
            for (Section section : sections) {
                if (section.kind() == kind) {
                    return section;
                }
            }
            return null;
        }

        /** True for a file that carries a non-empty world section and a world index. */
        public boolean hasWorld() {
            Section world = find(SECTION_WORLD);
            // A world section without an index counts as no world, because its blocks could not be
            // located.
            return world != null && world.length() > 0 && find(SECTION_WORLD_INDEX) != null;
        }
    }

    /** True when the bytes start with a VRX container's magic. */
    public static boolean isContainer(byte[] head) {
        // At least four bytes are required so the version byte at index 3 exists; the version
        // itself is checked by readHeader.
        return head != null && head.length >= 4
            && head[0] == MAGIC[0] && head[1] == MAGIC[1] && head[2] == MAGIC[2];
    }

    /** The encoded header size for [sections] entries: magic, version, count, then the table. */
    public static int headerLength(int sections) {
        // 3 magic bytes, 1 version byte and a 4-byte count make 8; each entry adds a 1-byte kind
        // and two 8-byte longs, so 5 sections need 8 + 85 = 93 bytes.
        return 8 + sections * 17;
    }

    /**
     * Parses the header out of [head] (the first bytes of a file of [fileLength] bytes). Returns
     * null on anything malformed — wrong magic, unknown version, an implausible table, sections
     * that overlap the header or run past the file — so a hostile file can never describe a seek
     * hole.
     */
    public static Header readHeader(byte[] head, long fileLength) {
        if (!isContainer(head) || head.length < 8) {
            return null;
        }
        // The version byte is read unsigned, so only the exact VERSION value is accepted.
        int version = head[3] & 0xff;
        if (version != VERSION) {
            return null;
        }
        // The section count is a big-endian int at bytes 4 to 7.
        int count = readInt(head, 4);
        // With at most MAX_SECTIONS entries the header is never larger than 8 + 16 × 17 = 280
        // bytes, well inside HEAD_BYTES.
        if (count < 1 || count > MAX_SECTIONS) {
            return null;
        }
        int headerLength = headerLength(count);
        // The whole table must already be in head; a short read returns null rather than reading
        // past the array.
        if (head.length < headerLength) {
            return null;
        }
        List<Section> sections = new ArrayList<>(count);
        int at = 8;
        for (int i = 0; i < count; i++) {
            int kind = head[at] & 0xff;
            long offset = readLong(head, at + 1);
            long length = readLong(head, at + 9);
            at += 17;
            // A section may not start inside the header, may not have a negative length, and may
            // not have an offset + length that wraps past Long.MAX_VALUE, which shows up as a sum
            // smaller than offset.
            if (offset < headerLength || length < 0 || offset + length < offset) {
                return null;
            }
            // A fileLength of zero or less skips the end-of-file check, so only a positive length
            // bounds the sections.
            if (fileLength > 0 && offset + length > fileLength) {
                return null;
            }
            sections.add(new Section(kind, offset, length));
        }
        // The returned table is immutable and keeps file order; lookups go through find.
        return new Header(version, List.copyOf(sections), headerLength);
    }

    /** Builds a header for the given sections, in section order. */
    public static byte[] writeHeader(List<Section> sections) {
        // Offsets are written exactly as given, so the caller must place sections at or after
        // headerLength(count) or readHeader will reject them.
        ByteArrayOutputStream out = new ByteArrayOutputStream(headerLength(sections.size()));
        out.write(MAGIC[0]);
        out.write(MAGIC[1]);
        out.write(MAGIC[2]);
        out.write(VERSION);
        writeInt(out, sections.size());
        for (Section section : sections) {
            // ByteArrayOutputStream.write(int) keeps only the low byte, so kinds must fit in 0 to
            // 255.
            out.write(section.kind());
            writeLong(out, section.offset());
            writeLong(out, section.length());
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------
    //  Section: META
    // ---------------------------------------------------------------------------

    /** One hold on the match clock: [lengthMs] wall-ms starting at [fromMs]. */
    public record Hold(long fromMs, long lengthMs) {}

    /**
     * Everything the section table can't say about a file: the protocol and span its bytes were
     * written for, the match clock's hold schedule (see [raceCentis]), the POV's identity and
     * skin, and the finalCentis claim.
     */
    public record Meta(
        int protocol,
        long startedAt,
        long endedAt,
        int finalCentis,
        List<Hold> holds,
        String uuid,
        String name,
        String skinValue,
        String skinSignature,
        boolean truncated
    ) {
        /** The released race time [wallMs] into the recording, in hundredths of a second. */
        public int raceCentis(long wallMs) {
            if (wallMs <= 0) {
                return 0;
            }
            // This relies on holds being sorted by fromMs, which decodeMeta guarantees; the first
            // hold starting at or after wallMs ends the scan.
            long held = 0;
            for (Hold hold : holds) {
                if (hold.fromMs() >= wallMs) {
                    break;
                }
                // A hold that is still running at wallMs counts only its elapsed part: with hold
                // (1000, 500) and wallMs 1200, held is 200 and race time is (1200 − 200) / 10 =
                // 100 centis.
                held += Math.min(hold.lengthMs(), wallMs - hold.fromMs());
            }
            long centis = Math.max(0, (wallMs - held) / 10);
            // The result is capped at finalCentis, and a negative finalCentis caps it at 0.
            return (int) Math.min(centis, Math.max(0, finalCentis));
        }

        /** The wall-ms whose released race time is [centis] — the inverse of [raceCentis]. */
        public long wallMsFor(int centis) {
            // Walks forward from race-ms to wall-ms, adding the full length of each hold that
            // starts at or before the running wall time. With hold (1000, 500) and centis 150,
            // target 1500 becomes wall 2000, and raceCentis(2000) gives (2000 − 500) / 10 = 150
            // back.
            long target = Math.max(0, centis) * 10L;
            long wall = target;
            for (Hold hold : holds) {
                if (hold.fromMs() > wall) {
                    break;
                }
                wall += hold.lengthMs();
            }
            // Clamped to the recording span, so times past the end map to its last moment.
            return Math.min(wall, durationMs());
        }

        /** The recording's wall-span in ms (end − start); never zero. */
        public long durationMs() {
            // The floor of 1 ms keeps the span positive even when endedAt equals startedAt.
            return Math.max(1, this.endedAt - this.startedAt);
        }
    }

    /** Encodes [meta] to the deflated section-2 payload. */
    public static byte[] encodeMeta(Meta meta) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(512);
        writeInt(out, meta.protocol());
        writeLong(out, meta.startedAt());
        writeLong(out, meta.endedAt());
        writeInt(out, meta.finalCentis());
        // Only the first MAX_HOLDS holds are written, and the count written matches, so
        // decodeMeta's cap never rejects a payload from this encoder.
        writeInt(out, Math.min(MAX_HOLDS, meta.holds().size()));
        for (int i = 0; i < meta.holds().size() && i < MAX_HOLDS; i++) {
            writeLong(out, meta.holds().get(i).fromMs());
            writeLong(out, meta.holds().get(i).lengthMs());
        }
        writeString(out, meta.uuid());
        writeString(out, meta.name());
        writeString(out, meta.skinValue());
        writeString(out, meta.skinSignature());
        // The truncated flag is the last byte; decodeMeta treats it as optional.
        out.write(meta.truncated() ? 1 : 0);
        return deflate(out.toByteArray(), Deflater.BEST_COMPRESSION);
    }

    /** Decodes a deflated section-2 payload; null when corrupt. */
    public static Meta decodeMeta(byte[] deflated) {
        // Meta is small, so inflation stops at 1 MiB.
        byte[] raw = inflate(deflated, 1024 * 1024);
        if (raw == null) {
            return null;
        }
        try {
            // A one-element array serves as the shared read cursor that every cursor helper
            // advances.
            int[] at = {0};
            int protocol = readInt(raw, at);
            long startedAt = readLong(raw, at);
            long endedAt = readLong(raw, at);
            int finalCentis = readInt(raw, at);
            int count = readInt(raw, at);
            if (count < 0 || count > MAX_HOLDS) {
                return null;
            }
            List<Hold> holds = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                long from = readLong(raw, at);
                long length = readLong(raw, at);
                // Holds with zero or negative length are dropped, so fewer holds may come back
                // than the stored count.
                if (length > 0) {
                    holds.add(new Hold(from, length));
                }
            }
            // raceCentis and wallMsFor both depend on this ascending order, whatever order the
            // file stored.
            holds.sort((a, b) -> Long.compare(a.fromMs(), b.fromMs()));
            String uuid = readString(raw, at);
            String name = readString(raw, at);
            String skinValue = readString(raw, at);
            String skinSignature = readString(raw, at);
            // A payload that ends right after the signature decodes as not truncated.
            boolean truncated = at[0] < raw.length && raw[at[0]] != 0;
            // This check runs after all fields are read, so a reversed span returns null only once
            // the payload has parsed fully.
            if (endedAt < startedAt) {
                return null;
            }
            return new Meta(protocol, startedAt, endedAt, finalCentis, List.copyOf(holds),
                uuid, name, skinValue, skinSignature, truncated);
        } catch (IndexOutOfBoundsException malformed) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------
    //  Section: WORLD INDEX
    // ---------------------------------------------------------------------------

    /**
     * One world block: where it sits in the section, how large it is both ways, and the wall-ms
     * span it holds records for.
     */
    public record Block(long offset, int compressed, int raw, long firstWall, long lastWall, int records) {}

    /** Encodes [blocks] to the deflated index payload. */
    public static byte[] encodeIndex(List<Block> blocks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(16 + blocks.size() * 40);
        // Fields go in the order decodeIndex reads them: offset, compressed, raw, firstWall,
        // lastWall, records, which is 36 bytes per block before deflation.
        writeInt(out, blocks.size());
        for (Block block : blocks) {
            writeLong(out, block.offset());
            writeInt(out, block.compressed());
            writeInt(out, block.raw());
            writeLong(out, block.firstWall());
            writeLong(out, block.lastWall());
            writeInt(out, block.records());
        }
        return deflate(out.toByteArray(), Deflater.BEST_COMPRESSION);
    }

    /**
     * Decodes a deflated index payload, validating every block against the section it indexes:
     * in-bounds offsets (the seek-hole guard at the index level), sane sizes, and total raw-byte
     * and record caps. Null when any of it fails.
     */
    public static List<Block> decodeIndex(byte[] deflated, long worldLength) {
        // At 36 bytes per block, MAX_BLOCKS blocks need about 7.2 MB, well under this 64 MiB
        // inflate cap.
        byte[] raw = inflate(deflated, 64 * 1024 * 1024);
        if (raw == null) {
            return null;
        }
        try {
            int[] at = {0};
            int count = readInt(raw, at);
            if (count < 0 || count > MAX_BLOCKS) {
                return null;
            }
            List<Block> blocks = new ArrayList<>(count);
            long totalRaw = 0;
            long totalRecords = 0;
            for (int i = 0; i < count; i++) {
                // Java evaluates constructor arguments left to right, so the six reads consume the
                // fields in their written order.
                Block block = new Block(readLong(raw, at), readInt(raw, at), readInt(raw, at),
                    readLong(raw, at), readLong(raw, at), readInt(raw, at));
                // A block offset is relative to the world section, so each block's compressed
                // bytes must end within worldLength, the section's length.
                if (block.offset() < 0 || block.compressed() <= 0 || block.raw() <= 0
                    || block.raw() > MAX_BLOCK_RAW
                    || block.offset() > worldLength - block.compressed()
                    || block.records() < 0 || block.records() > MAX_BLOCK_RECORDS) {
                    return null;
                }
                totalRaw += block.raw();
                totalRecords += block.records();
                // Running totals are checked after every block, so an oversized index fails as
                // soon as it crosses a cap instead of after a full parse.
                if (totalRaw > MAX_TOTAL_RAW || totalRecords > MAX_TOTAL_RECORDS) {
                    return null;
                }
                blocks.add(block);
            }
            return List.copyOf(blocks);
        } catch (IndexOutOfBoundsException malformed) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------
    //  Blocks: shared by the WORLD section and the BODY section
    // ---------------------------------------------------------------------------

    /**
     * One record as stored: [varint Δwall-ms][u8 kind][varint frame length][frame]. The reader
     * rejects gaps above [MAX_GAP_MS].
     */
    public record Record(long wall, int kind, byte[] frame) {}

    /** Appends one record to [out]; a negative gap is written as zero. */
    public static void writeRecord(ByteArrayOutputStream out, long sinceLast, int kind, byte[] frame, int offset,
        int length) {
        // readRecords rejects negative gaps, so clamping to zero keeps every written record
        // readable.
        writeVarLong(out, Math.max(0, sinceLast));
        // Only the low byte of kind is stored.
        out.write(kind & 0xff);
        writeVarint(out, length);
        out.write(frame, offset, length);
    }

    /**
     * Decodes one block's records back into wall-clock ms. [firstWall] is the clock BEFORE the
     * first record. Null on a torn or implausible record.
     */
    public static List<Record> readRecords(byte[] raw, long firstWall) {
        // Parses from byte 0 under the per-block record cap; decodeBody instead starts past its
        // 8-byte clock.
        return readRecords(raw, 0, firstWall, MAX_BLOCK_RECORDS);
    }

    private static List<Record> readRecords(byte[] raw, int start, long firstWall, int maxRecords) {
        List<Record> records = new ArrayList<>();
        int[] at = {start};
        long wall = firstWall;
        try {
            // The loop ends only at the exact end of raw; a record cut short anywhere throws and
            // yields null.
            while (at[0] < raw.length) {
                // The cap is checked before each record, so going over it rejects the block
                // instead of truncating it.
                if (records.size() >= maxRecords) return null;
                long since = readVarLong(raw, at);
                // This also catches the -1 that an over-long varint returns.
                if (since < 0 || since > MAX_GAP_MS) {
                    return null;
                }
                // Times add up: with firstWall 5000 and gaps 0, 20, 30 the records land at 5000,
                // 5020 and 5050.
                wall += since;
                // Kinds pass through unchecked; interpreting them is left to the consumer.
                int kind = raw[at[0]++] & 0xff;
                int length = readVarint(raw, at);
                // The negative check also catches the -1 from an over-long length varint.
                if (length < 0 || length > MAX_FRAME || at[0] + length > raw.length) {
                    return null;
                }
                // Each frame is copied out so records don't share the inflated buffer.
                byte[] frame = new byte[length];
                System.arraycopy(raw, at[0], frame, 0, length);
                at[0] += length;
                records.add(new Record(wall, kind, frame));
            }
            return records;
        } catch (IndexOutOfBoundsException malformed) {
            return null;
        }
    }

    /** The body payload: the clock at its first record, then the records as deltas off it. */
    public static byte[] encodeBody(List<Record> records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, records.size() * 40));
        // The first record's own time becomes the base clock, so that record's gap is always 0.
        long first = records.isEmpty() ? 0 : records.get(0).wall();
        writeLong(out, first);
        // last tracks the latest time written, so a record earlier than one before it is written
        // with gap 0 and decodes at the later time. Walls 100, 90, 120 become gaps 0, 0, 20 and
        // decode as 100, 100, 120.
        long last = first;
        for (Record record : records) {
            writeRecord(out, record.wall() - last, record.kind(), record.frame(), 0, record.frame().length);
            last = Math.max(last, record.wall());
        }
        // The body uses level 6, while meta and index use BEST_COMPRESSION.
        return deflate(out.toByteArray(), 6);
    }

    /** Decodes a deflated body payload; null when torn. */
    public static List<Record> decodeBody(byte[] deflated) {
        byte[] raw = inflate(deflated, MAX_BODY_RAW);
        // Inflate failure stays null, but a payload too short for the 8-byte base clock decodes as
        // an empty body.
        if (raw == null || raw.length < 8) {
            return raw == null ? null : List.of();
        }
        long first = readLong(raw, 0);
        // Records begin right after the 8-byte base clock, under the body's own record cap.
        return readRecords(raw, 8, first, MAX_BODY_RECORDS);
    }

    // ---------------------------------------------------------------------------
    //  World frame payloads
    // ---------------------------------------------------------------------------

    /** A pointer frame: an open pointer with its position, or closed. */
    public record Pointer(boolean open, int x, int y) {
        /**
         * Shared value for every closed pointer; its coordinates carry no meaning.
         */
        public static final Pointer CLOSED = new Pointer(false, 0, 0);
    }

    public static byte[] pointer(Pointer pointer) {
        // Each coordinate is stored as two big-endian bytes, so values are clamped to the short
        // range; x = 40000 is stored as 32767.
        int x = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, pointer.x()));
        int y = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, pointer.y()));
        return new byte[] {
            (byte) (pointer.open() ? 1 : 0),
            (byte) (x >> 8), (byte) x,
            (byte) (y >> 8), (byte) y
        };
    }

    public static Pointer pointer(byte[] payload) {
        // Only an exact 5-byte payload decodes; any other size is null.
        if (payload == null || payload.length != 5) return null;
        // A closed pointer decodes to CLOSED whatever coordinate bytes follow.
        if (payload[0] == 0) return Pointer.CLOSED;
        // Casting to short sign-extends, so the bytes FF FE give −2.
        short x = (short) (((payload[1] & 0xff) << 8) | (payload[2] & 0xff));
        short y = (short) (((payload[3] & 0xff) << 8) | (payload[4] & 0xff));
        return new Pointer(true, x, y);
    }

    /** A book payload, encoded with the book codec. */
    public static byte[] book(Payloads.Book book) {
        // The buffer is freed in finally even if encoding throws, and the bytes are copied out
        // before that.
        ByteBuf buffer = Unpooled.buffer();
        try {
            Payloads.Book.CODEC.encode(buffer, book);
            byte[] out = new byte[buffer.readableBytes()];
            buffer.readBytes(out);
            return out;
        } finally {
            buffer.release();
        }
    }

    public static Payloads.Book book(byte[] payload) {
        // Anything empty or over 512 bytes is refused before decoding is tried.
        if (payload == null || payload.length == 0 || payload.length > 512) return null;
        ByteBuf buffer = Unpooled.wrappedBuffer(payload);
        try {
            // Codec failures surface as RuntimeException and become null.
            return Payloads.Book.CODEC.decode(buffer);
        } catch (RuntimeException unreadable) {
            return null;
        } finally {
            // Releasing the wrapped buffer does not free the caller's array.
            buffer.release();
        }
    }

    public static byte[] bookPick(int button) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(2);
        // Shifting by one stores −1, and anything below it after clamping, as 0, so the varint is
        // never negative; button 2 is stored as 3.
        writeVarint(out, Math.max(-1, button) + 1);
        return out.toByteArray();
    }

    public static Integer bookPick(byte[] payload) {
        if (payload == null || payload.length == 0 || payload.length > 5) return null;
        try {
            // Undoes the +1 shift, so a stored 0 reads back as −1.
            return readVarint(payload, new int[] {0}) - 1;
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    public static byte[] ownScreen(Payloads.OwnScreen screen) {
        ByteBuf buffer = Unpooled.buffer();
        try {
            Payloads.OwnScreen.CODEC.encode(buffer, screen);
            byte[] out = new byte[buffer.readableBytes()];
            buffer.readBytes(out);
            return out;
        } finally {
            buffer.release();
        }
    }

    public static Payloads.OwnScreen ownScreen(byte[] payload) {
        // Own-screen payloads may be up to 40000 bytes, much larger than the other payload caps.
        if (payload == null || payload.length == 0 || payload.length > 40000) return null;
        ByteBuf buffer = Unpooled.wrappedBuffer(payload);
        try {
            return Payloads.OwnScreen.CODEC.decode(buffer);
        } catch (RuntimeException unreadable) {
            return null;
        } finally {
            buffer.release();
        }
    }

    public static byte[] rideJump(int percent) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(2);
        // Clamped to 0 to 100 before writing, so 150 is stored as 100.
        writeVarint(out, Math.max(0, Math.min(100, percent)));
        return out.toByteArray();
    }

    public static Integer rideJump(byte[] payload) {
        if (payload == null || payload.length == 0 || payload.length > 5) return null;
        try {
            // The value is not clamped again on read, so a payload from another writer can return
            // any varint value.
            return readVarint(payload, new int[] {0});
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    public static byte[] drag(Payloads.Drag drag) {
        ByteBuf buffer = Unpooled.buffer();
        try {
            Payloads.Drag.CODEC.encode(buffer, drag);
            byte[] out = new byte[buffer.readableBytes()];
            buffer.readBytes(out);
            return out;
        } finally {
            buffer.release();
        }
    }

    public static Payloads.Drag drag(byte[] payload) {
        // Drag payloads are capped at 1024 bytes before decoding.
        if (payload == null || payload.length == 0 || payload.length > 1024) return null;
        ByteBuf buffer = Unpooled.wrappedBuffer(payload);
        try {
            return Payloads.Drag.CODEC.decode(buffer);
        } catch (RuntimeException unreadable) {
            return null;
        } finally {
            buffer.release();
        }
    }

    // ---------------------------------------------------------------------------
    //  Compression + primitives
    // ---------------------------------------------------------------------------

    public static byte[] deflate(byte[] raw, int level) {
        Deflater deflater = new Deflater(level);
        try {
            deflater.setInput(raw);
            deflater.finish();
            // The output starts at a quarter of the input size (at least 64 bytes) and grows as
            // needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, raw.length / 4));
            byte[] chunk = new byte[64 * 1024];
            while (!deflater.finished()) {
                int wrote = deflater.deflate(chunk);
                // If the deflater produces nothing and wants more input, the loop stops instead of
                // spinning.
                if (wrote <= 0 && deflater.needsInput()) {
                    break;
                }
                out.write(chunk, 0, wrote);
            }
            return out.toByteArray();
        } finally {
            // end() frees the deflater's native memory on every path.
            deflater.end();
        }
    }

    /** Inflates [deflated], bounded by [max] (an adversarial block cannot expand past it). */
    public static byte[] inflate(byte[] deflated, int max) {
        if (deflated == null) {
            return null;
        }
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(deflated);
            // The first guess is 4× expansion, but never more than max.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(max, Math.max(64, deflated.length * 4)));
            byte[] chunk = new byte[64 * 1024];
            while (!inflater.finished()) {
                int read = inflater.inflate(chunk);
                // No output with more input wanted means the stream is cut short, and a preset
                // dictionary cannot be supplied here; both return null.
                if (read == 0) {
                    if (inflater.needsInput() || inflater.needsDictionary()) {
                        return null;
                    }
                    continue;
                }
                // The size is checked before writing, so the output never grows past max.
                if (out.size() + read > max) {
                    return null;
                }
                out.write(chunk, 0, read);
            }
            return out.toByteArray();
        } catch (DataFormatException malformed) {
            return null;
        } finally {
            inflater.end();
        }
    }

    /** Reads a protobuf-style varint at [at[0]], advancing it; -1 on an over-long varint. */
    public static int readVarint(byte[] in, int[] at) {
        // Reads seven bits per byte, low group first, for at most five bytes: AC 02 gives 0x2C |
        // (2 << 7) = 300.
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in[at[0]++] & 0xff;
            value |= (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        // Five bytes that all set the continuation bit give −1; a fifth byte with high bits can
        // also produce a negative value through the 28-bit shift, which the callers' range checks
        // then reject.
        return -1;
    }

    /** The packet id Minecraft frames lead with, or -1 when the frame has no readable id. */
    public static int packetId(byte[] frame) {
        if (frame == null || frame.length == 0) {
            return -1;
        }
        try {
            // A frame that ends inside its leading varint returns −1 instead of throwing.
            return readVarint(frame, new int[] {0});
        } catch (IndexOutOfBoundsException torn) {
            return -1;
        }
    }

    private static long readVarLong(byte[] in, int[] at) {
        long value = 0;
        // Same scheme as readVarint for at most ten bytes; a tenth continuation byte returns −1.
        for (int shift = 0; shift < 70; shift += 7) {
            int b = in[at[0]++] & 0xff;
            value |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        return -1;
    }

    public static void writeVarint(ByteArrayOutputStream out, int value) {
        // The unsigned shift lets a negative value end after five bytes instead of looping
        // forever; 300 is written as AC 02.
        while ((value & ~0x7f) != 0) {
            out.write((value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    private static void writeVarLong(ByteArrayOutputStream out, long value) {
        while ((value & ~0x7fL) != 0) {
            out.write((int) ((value & 0x7f) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        // Big-endian; write(int) keeps only the low 8 bits of each shifted value.
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    private static void writeLong(ByteArrayOutputStream out, long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            out.write((int) (value >>> shift));
        }
    }

    private static int readInt(byte[] in, int at) {
        return ((in[at] & 0xff) << 24) | ((in[at + 1] & 0xff) << 16) | ((in[at + 2] & 0xff) << 8) | (in[at + 3] & 0xff);
    }

    private static int readInt(byte[] in, int[] at) {
        // Cursor forms read at at[0] and then advance it past the value.
        int value = readInt(in, at[0]);
        at[0] += 4;
        return value;
    }

    private static long readLong(byte[] in, int at) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (in[at + i] & 0xff);
        }
        return value;
    }

    private static long readLong(byte[] in, int[] at) {
        long value = readLong(in, at[0]);
        at[0] += 8;
        return value;
    }

    private static void writeString(ByteArrayOutputStream out, String value) {
        // Null is written as an empty string, so it reads back as "" and not as null.
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        // Only the first 65536 UTF-8 bytes are kept, the same limit readString accepts.
        int length = Math.min(bytes.length, 65536);
        writeVarint(out, length);
        out.write(bytes, 0, length);
    }

    private static String readString(byte[] in, int[] at) {
        int length = readVarint(in, at);
        // Throwing IndexOutOfBoundsException, not returning, lets decodeMeta's catch turn a bad
        // string into a null Meta.
        if (length < 0 || length > 65536 || at[0] + length > in.length) {
            throw new IndexOutOfBoundsException("string");
        }
        String value = new String(in, at[0], length, StandardCharsets.UTF_8);
        at[0] += length;
        return value;
    }
}
