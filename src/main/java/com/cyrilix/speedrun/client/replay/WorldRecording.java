/*
 * Opens a replay container, checks its metadata against the requested protocol, then walks every
 * world block once to fill parallel per-sample arrays: wall clock relative to the run start, block
 * number, payload offset and length inside the inflated block, packet id, record kind and packed
 * chunk. Queries binary-search the wall clock with indexAt and slice frames out of blocks inflated
 * through unpack, which keeps the eight most recently used blocks. The one RandomAccessFile is
 * used by open, by every block read and by close. indexAt only works if wall never decreases, so
 * each block's firstWall must be at or after the last time reached in the block before it.
 */
package com.cyrilix.speedrun.client.replay;

import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.replay.ReplayContainer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.network.protocol.game.GamePacketTypes;
import net.minecraft.network.protocol.game.GameProtocols;

/**
 * Random access into the segmented world section on disk: a flattened sample index holding each sample's frame inside its block, wall clock, chunk
 * and kind, with blocks inflated on demand through a small cache.
 * <p>Open validates enough of the container and metadata to refuse bad files, then an indexing pass walks it once collecting sample
 * coordinates, so blocks stay compressed until a query asks for them.</p>
 */
public final class WorldRecording implements AutoCloseable {

    /** Play direction packet ids by type, taken from the clientbound protocol template. */
    static final Map<PacketType<?>, Integer> PLAY = new HashMap<>();

    static {
        // Fills PLAY once at class load with every clientbound play packet type and its id.
        GameProtocols.CLIENTBOUND_TEMPLATE.details().listPackets((type, id) -> PLAY.put(type, id));
    }

    static int id(PacketType<?> type) {
        return PLAY.getOrDefault(type, -1);
    }

    /**
     * Resolved once from PLAY; a type missing from the template gets -1.
     */
    private static final int CHUNK_WITH_LIGHT   = id(GamePacketTypes.CLIENTBOUND_LEVEL_CHUNK_WITH_LIGHT);
    private static final int FORGET_CHUNK       = id(GamePacketTypes.CLIENTBOUND_FORGET_LEVEL_CHUNK);
    private static final int LIGHT_UPDATE       = id(GamePacketTypes.CLIENTBOUND_LIGHT_UPDATE);
    private static final int BLOCK_UPDATE       = id(GamePacketTypes.CLIENTBOUND_BLOCK_UPDATE);
    private static final int SECTION_UPDATE     = id(GamePacketTypes.CLIENTBOUND_SECTION_BLOCKS_UPDATE);
    private static final int BLOCK_ENTITY       = id(GamePacketTypes.CLIENTBOUND_BLOCK_ENTITY_DATA);
    private static final int BLOCK_EVENT        = id(GamePacketTypes.CLIENTBOUND_BLOCK_EVENT);

    /** Sentinel: a sample that touches no chunk. */
    public static final long NO_CHUNK = Long.MIN_VALUE;

    private final RandomAccessFile file;
    /**
     * An immutable copy of the decoded body records, taken in open.
     */
    public final List<ReplayContainer.Record> body;
    public final ReplayContainer.Meta meta;
    private final List<ReplayContainer.Block> blocks;
    /**
     * Absolute file position of the world section; each block's offset is added to it in unpack.
     */
    private final long worldOffset;

    /**
     * Number of filled entries; the arrays below may be longer.
     */
    private int count;
    /**
     * Parallel arrays where entry i describes sample i. They start at 4096 and grow only together
     * through grow, so all of them keep the same length.
     */
    private long[] wall = new long[4096];
    private int[] block = new int[4096];
    private int[] offset = new int[4096];
    private int[] length = new int[4096];
    private int[] packet = new int[4096];
    private byte[] kind = new byte[4096];
    private long[] chunk = new long[4096];

    /**
     * The third constructor argument makes iteration order access order, so this acts as a
     * least-recently-used cache that evicts the eldest block when a put brings it to nine entries.
     */
    private final Map<Integer, byte[]> cache = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, byte[]> eldest) {
            return size() > 8;
        }
    };

    private WorldRecording(RandomAccessFile file, ReplayContainer.Meta meta, List<ReplayContainer.Record> body,
            List<ReplayContainer.Block> blocks, long worldOffset) {
        this.file = file;
        this.meta = meta;
        this.body = body;
        this.blocks = blocks;
        this.worldOffset = worldOffset;
    }

    /**
     * Opens {@code file} if its world section can be read as {@code protocol}; otherwise returns null and writes the refusal to the log and,
     * for refused files, to {@link #lastRefusal}.
     */
    public static WorldRecording open(Path file, int protocol) {
        RandomAccessFile random = null;
        try {
            random = new RandomAccessFile(file.toFile(), "r");
            long length = random.length();
            // Files over 1 << 29 bytes (512 MiB) are refused, which also keeps the int casts below
            // in range.
            if (length > 1L << 29) return fail(random, "too large");
            // The header buffer is the first 1024 bytes, or the whole file if it is shorter.
            byte[] head = new byte[(int) Math.min(length, 1024L)];
            random.readFully(head);
            ReplayContainer.Header container = ReplayContainer.readHeader(head, length);
            if (container == null || !container.hasWorld()) return fail(random, "no world");
            // Sections are found by number: 2 metadata, 3 body, 4 block index, 5 world data. A
            // missing section makes read throw, which goes to the catch below, so lastRefusal is
            // not set for that case.
            ReplayContainer.Meta meta = ReplayContainer.decodeMeta(read(random, container.find(2)));
            if (meta == null) return fail(random, "no metadata");
            if (meta.protocol() != protocol) return fail(random, "wrong version (" + meta.protocol() + ")");
            List<ReplayContainer.Record> base = ReplayContainer.decodeBody(read(random, container.find(3)));
            ReplayContainer.Section world = container.find(5);
            List<ReplayContainer.Block> index = ReplayContainer.decodeIndex(read(random, container.find(4)), world.length());
            if (base == null || index == null || index.isEmpty()) return fail(random, "unreadable");
            // From here the recording holds the file; fail closes it if indexing rejects a block.
            WorldRecording recording = new WorldRecording(random, meta, List.copyOf(base), index, world.offset());
            if (!recording.index()) return fail(random, "corrupt block");
            return recording;
        } catch (IOException | RuntimeException e) {
            CyrilixSpeedrun.LOGGER.warn("Could not open recording world: {}", e.toString());
            if (random != null) try { random.close(); } catch (IOException ignored) { }
            return null;
        }
    }

    /** Why the last refused {@link #open} was refused. */
    static volatile String lastRefusal = "";

    /**
     * Records the reason, logs it and closes the file, returning null so callers can write return
     * fail(...).
     */
    private static WorldRecording fail(RandomAccessFile random, String reason) throws IOException {
        lastRefusal = reason;
        CyrilixSpeedrun.LOGGER.info("Recording world not opened: {}", reason);
        random.close();
        return null;
    }

    private static byte[] read(RandomAccessFile random, ReplayContainer.Section section) throws IOException {
        // Any single section over 1 << 28 bytes (256 MiB) is treated like a missing one.
        if (section == null || section.length() > (1 << 28)) throw new IOException("missing section");
        byte[] bytes = new byte[(int) section.length()];
        random.seek(section.offset());
        random.readFully(bytes);
        return bytes;
    }

    /**
     * Each record in an inflated block is a varlong delta in ms, one kind byte, a varint size,
     * then that many payload bytes. The first delta counts from the block's firstWall. For
     * example, firstWall 1000, startedAt 400 and deltas 0 then 50 give relative times 600 and 650.
     * It rejects more than 1,000,000 records in a block, 4,000,000 in total, or a delta above one
     * day. Reads past the buffer throw and are caught in open.
     */
    private boolean index() throws IOException {
        for (int b = 0; b < blocks.size(); b++) {
            ReplayContainer.Block at = blocks.get(b);
            byte[] raw = unpack(b);
            if (raw == null) return false;
            int[] cursor = {0};
            long time = at.firstWall();
            int inBlock = 0;
            while (cursor[0] < raw.length) {
                if (++inBlock > 1_000_000 || count >= 4_000_000) return false;
                long since = readVarLong(raw, cursor);
                // readVarLong returns -1 for an over-long varint, so it is rejected here too.
                if (since < 0 || since > 86_400_000L) return false;
                time += since;
                int recordKind = raw[cursor[0]++] & 0xFF;
                int size = ReplayContainer.readVarint(raw, cursor);
                if (size < 0 || cursor[0] + size > raw.length) return false;
                add(time - meta.startedAt(), b, cursor[0], size, recordKind, raw);
                cursor[0] += size;
            }
        }
        return true;
    }

    /**
     * grow runs before anything is written, because both this method and again write at position
     * count.
     */
    private void add(long relative, int b, int start, int size, int recordKind, byte[] raw) {
        if (count == wall.length) grow();
        // Kind 3 records that point at an earlier chunk sample become copies of it. Other kind 3
        // records fall through and are stored as they are.
        if (recordKind == 3 && again(relative, raw, start, size)) return;
        int id = -1;
        long key = NO_CHUNK;
        // Only kinds 0 and 1 carry a leading packet id, and only kind 0 gets a chunk key. Every
        // other record keeps id -1 and NO_CHUNK.
        if (size > 0 && (recordKind == 0 || recordKind == 1)) {
            int[] at = {start};
            id = ReplayContainer.readVarint(raw, at);
            if (recordKind == 0) key = chunkOf(id, raw, at[0], start + size);
        }
        wall[count] = relative;
        this.block[count] = b;
        this.offset[count] = start;
        this.length[count] = size;
        this.packet[count] = id;
        this.kind[count] = (byte) recordKind;
        this.chunk[count] = key;
        count++;
    }

    /**
     * Expands a kind 3 record that points back at an earlier kind 0 chunk-with-light sample into a copy of that sample at the new time.
     * Returns false when the record does not point at such a sample, so it is indexed as it is.
     */
    private boolean again(long relative, byte[] raw, int start, int size) {
        // The target is a sample index, not a byte position. target < count means only samples
        // indexed earlier can be copied.
        int target;
        try {
            target = ReplayContainer.readVarint(raw, new int[]{start});
        } catch (IndexOutOfBoundsException malformed) {
            return false;
        }
        if (size <= 0 || target < 0 || target >= count) return false;
        if (kind[target] != 0 || packet[target] != CHUNK_WITH_LIGHT) return false;
        // The copy shares the target's block, offset and length, so frame returns the target's
        // bytes for it.
        wall[count] = relative;
        block[count] = block[target];
        offset[count] = offset[target];
        length[count] = length[target];
        packet[count] = CHUNK_WITH_LIGHT;
        kind[count] = 0;
        chunk[count] = chunk[target];
        count++;
        return true;
    }

    /** Chunk column a full payload writes, packed x in the low half and z in the high half. */
    private static long chunkOf(int id, byte[] raw, int at, int end) {
        try {
            if (id == CHUNK_WITH_LIGHT && at + 8 <= end) return pack(readInt(raw, at), readInt(raw, at + 4));
            if (id == FORGET_CHUNK && at + 8 <= end) {
                long packed = readLong(raw, at);
                return pack((int) packed, (int) (packed >> 32));
            }
            if (id == LIGHT_UPDATE) {
                int[] cursor = {at};
                int x = ReplayContainer.readVarint(raw, cursor);
                int z = ReplayContainer.readVarint(raw, cursor);
                return pack(x, z);
            }
            if ((id == BLOCK_UPDATE || id == BLOCK_ENTITY || id == BLOCK_EVENT) && at + 8 <= end) {
                long pos = readLong(raw, at);
                // Shifting by four turns block coordinates into chunk coordinates, and the
                // arithmetic shift rounds negatives down: x 37 gives 2, x -1 gives -1.
                return pack(BlockPos.getX(pos) >> 4, BlockPos.getZ(pos) >> 4);
            }
            if (id == SECTION_UPDATE && at + 8 <= end) {
                long section = readLong(raw, at);
                return pack(SectionPos.x(section), SectionPos.z(section));
            }
        } catch (IndexOutOfBoundsException ignored) {
            // A truncated payload yields no chunk.
        }
        return NO_CHUNK;
    }

    /**
     * x is masked so its sign does not spread into the high half. For example, x -1 and z 2 pack
     * to 0x00000002FFFFFFFF.
     */
    private static long pack(int x, int z) {
        return ((long) x & 0xFFFFFFFFL) | ((long) z << 32);
    }

    private void grow() {
        wall = Arrays.copyOf(wall, wall.length * 2);
        block = Arrays.copyOf(block, block.length * 2);
        offset = Arrays.copyOf(offset, offset.length * 2);
        length = Arrays.copyOf(length, length.length * 2);
        packet = Arrays.copyOf(packet, packet.length * 2);
        kind = Arrays.copyOf(kind, kind.length * 2);
        chunk = Arrays.copyOf(chunk, chunk.length * 2);
    }

    public int count() {
        return count;
    }

    public long wall(int index) {
        return wall[index];
    }

    public int packetId(int index) {
        return packet[index];
    }

    public int kind(int index) {
        return kind[index];
    }

    /** The chunk sample {@code index} touches, or {@link #NO_CHUNK}. */
    public long chunk(int index) {
        return chunk[index];
    }

    /** Pointer decoded from sample {@code index} if it is a kind 4 record, otherwise null. */
    public ReplayContainer.Pointer pointer(int index) {
        if (kind[index] != 4) return null;
        return ReplayContainer.pointer(frame(index));
    }

    /** The sample's protocol frame, or null if its block cannot be read. */
    public byte[] frame(int index) {
        byte[] raw;
        try {
            raw = unpack(block[index]);
        } catch (IOException io) {
            return null;
        }
        if (raw == null) return null;
        byte[] out = new byte[length[index]];
        System.arraycopy(raw, offset[index], out, 0, out.length);
        return out;
    }

    /** First sample with wall clock at or after {@code relative}, so seeking lands on the start of that moment. */
    public int indexAt(long relative) {
        int low = 0, high = count;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (wall[mid] < relative) low = mid + 1;
            else high = mid;
        }
        return low;
    }

    /**
     * Cache hits skip the disk. The seek and read are done together while holding the file lock so
     * they cannot interleave with another read. Inflation is capped at 1 << 24 bytes and must
     * match the block's declared raw size. A failed block is not cached, so it is retried on the
     * next call. The indexing pass also fills this cache, leaving the last eight blocks inflated.
     */
    private byte[] unpack(int index) throws IOException {
        byte[] raw = cache.get(index);
        if (raw != null) return raw;
        ReplayContainer.Block at = blocks.get(index);
        byte[] packed = new byte[at.compressed()];
        synchronized (file) {
            file.seek(worldOffset + at.offset());
            file.readFully(packed);
        }
        raw = ReplayContainer.inflate(packed, 1 << 24);
        if (raw == null || raw.length != at.raw()) return null;
        cache.put(index, raw);
        return raw;
    }

    @Override
    public void close() {
        try {
            file.close();
        } catch (IOException ignored) {
            // Nothing useful to do with a failed close here.
        }
    }

    /**
     * Reads little-endian groups of seven bits, at most ten bytes; -1 means the continuation bit
     * never cleared.
     */
    private static long readVarLong(byte[] in, int[] at) {
        long value = 0;
        for (int shift = 0; shift < 70; shift += 7) {
            int b = in[at[0]++] & 0xFF;
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        return -1;
    }

    /**
     * Big-endian, as is readLong below; neither checks bounds, so a short buffer throws
     * IndexOutOfBoundsException.
     */
    private static int readInt(byte[] in, int at) {
        return ((in[at] & 0xFF) << 24) | ((in[at + 1] & 0xFF) << 16) | ((in[at + 2] & 0xFF) << 8) | (in[at + 3] & 0xFF);
    }

    private static long readLong(byte[] in, int at) {
        long value = 0;
        for (int i = 0; i < 8; i++) value = (value << 8) | (in[at + i] & 0xFF);
        return value;
    }
}
