/*
 * Defines the mod's custom network payloads: each record is one message with a Type id under the
 * cyrilix_speedrun namespace and a StreamCodec that writes its fields to a ByteBuf and reads them
 * back in the same order. Enum fields share one ordinal-based codec that falls back to a fixed
 * constant on an unknown ordinal, so such input decodes instead of failing. Short records use
 * StreamCodec.composite, while RunState, HistoryEntry, Watch, WatchEnd and Eyes write their fields
 * by hand with StreamCodec.of. Several records carry sentinel instances such as NONE or SHUT, or
 * flag bit masks read through helper methods.
 */
package com.cyrilix.speedrun.net;

import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.game.RunRecord;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * All custom payloads and their hand-written codecs.
 */
public final class Payloads {
    /**
     * Private constructor: the class only groups static codecs and nested payload records and is
     * never instantiated.
     */
    private Payloads() {}

    /**
     * Builds a payload id in the fixed cyrilix_speedrun namespace, e.g. id("run_state") gives
     * cyrilix_speedrun:run_state; each path used below is distinct, so every Type gets its own id.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("cyrilix_speedrun", path);
    }

    /** An ordinal-coded enum codec; an out-of-range ordinal decodes to {@code fallback}. */
    private static <E extends Enum<E>> StreamCodec<ByteBuf, E> enumCodec(E[] values, E fallback) {
        // Writes only the constant's ordinal as a VarInt, so the wire meaning depends on
        // declaration order: reordering or inserting enum constants changes what a given number
        // means, while appending new constants keeps existing numbers valid.
        return StreamCodec.of(
            (buf, v) -> ByteBufCodecs.VAR_INT.encode(buf, v.ordinal()),
            buf -> {
                int i = ByteBufCodecs.VAR_INT.decode(buf);
                // Out-of-range ordinals never throw; with Action's fourteen constants (ordinals 0
                // to 13), an incoming 14 or -1 decodes silently as that codec's fallback,
                // TOGGLE_RUN.
                return i >= 0 && i < values.length ? values[i] : fallback;
            });
    }

    /**
     * Shared by every payload with a Difficulty field; an unknown ordinal decodes as MEDIUM.
     */
    private static final StreamCodec<ByteBuf, Difficulty> DIFFICULTY =
        enumCodec(Difficulty.values(), Difficulty.MEDIUM);

    /** The state of the live run. */
    public record RunState(
        boolean running, String itemId, int elapsedCentis, Difficulty difficulty, int rerollsUsed,
        int activity
    ) implements CustomPacketPayload {
        public static final Type<RunState> TYPE = new Type<>(Payloads.id("run_state"));
        /**
         * Encoder and decoder must list the six fields in the same order; the decoder relies on
         * Java evaluating constructor arguments left to right, so each decode call consumes the
         * next field from the buffer. Negative values in the VarInt fields cost five bytes each,
         * while small positive ones take one.
         */
        public static final StreamCodec<ByteBuf, RunState> CODEC = StreamCodec.of(
            (buf, v) -> {
                ByteBufCodecs.BOOL.encode(buf, v.running);
                ByteBufCodecs.STRING_UTF8.encode(buf, v.itemId);
                ByteBufCodecs.VAR_INT.encode(buf, v.elapsedCentis);
                Payloads.DIFFICULTY.encode(buf, v.difficulty);
                ByteBufCodecs.VAR_INT.encode(buf, v.rerollsUsed);
                ByteBufCodecs.VAR_INT.encode(buf, v.activity);
            },
            buf -> new RunState(
                ByteBufCodecs.BOOL.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf), Payloads.DIFFICULTY.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf)));
        /**
         * Returns the shared TYPE constant, which ties every instance to its registered id; the
         * same pattern repeats in each payload below.
         */
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Used by HistoryEntry, RunFinished and WatchEnd; an unknown outcome ordinal decodes as LOST.
     */
    private static final StreamCodec<ByteBuf, RunRecord.Outcome> OUTCOME_CODEC =
        enumCodec(RunRecord.Outcome.values(), RunRecord.Outcome.LOST);

    /** One finished run in the history. */
    public record HistoryEntry(String itemId, String winnerName, RunRecord.Outcome outcome,
                               Difficulty difficulty, int seconds, long date) {
        /**
         * HistoryEntry is not a CustomPacketPayload and has no Type, so it only travels nested
         * inside History through this codec.
         */
        public static final StreamCodec<ByteBuf, HistoryEntry> CODEC = StreamCodec.of(
            (buf, v) -> {
                ByteBufCodecs.STRING_UTF8.encode(buf, v.itemId);
                ByteBufCodecs.STRING_UTF8.encode(buf, v.winnerName);
                Payloads.OUTCOME_CODEC.encode(buf, v.outcome);
                Payloads.DIFFICULTY.encode(buf, v.difficulty);
                ByteBufCodecs.VAR_INT.encode(buf, v.seconds);
                // date goes out as a fixed eight-byte long through the raw ByteBuf rather than a
                // VarInt, and the decoder reads it with readLong as its last field to match.
                buf.writeLong(v.date);
            },
            buf -> new HistoryEntry(
                ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf),
                Payloads.OUTCOME_CODEC.decode(buf), Payloads.DIFFICULTY.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf), buf.readLong()));

        /**
         * Copies the six public fields of a RunRecord one to one; a field added to RunRecord is
         * not carried over unless it is also added here, in toRecord and in both codec lambdas.
         */
        public static HistoryEntry from(com.cyrilix.speedrun.game.RunRecord r) {
            return new HistoryEntry(r.itemId, r.winnerName, r.outcome, r.difficulty, r.seconds, r.date);
        }

        /**
         * Builds a fresh RunRecord through its no-argument constructor and assigns the same six
         * fields, so from(entry.toRecord()) yields an entry equal to the original.
         */
        public com.cyrilix.speedrun.game.RunRecord toRecord() {
            var r = new com.cyrilix.speedrun.game.RunRecord();
            r.itemId = itemId; r.winnerName = winnerName; r.outcome = outcome;
            r.difficulty = difficulty; r.seconds = seconds; r.date = date;
            return r;
        }
    }

    /** The run history. */
    public record History(List<HistoryEntry> entries) implements CustomPacketPayload {
        public static final Type<History> TYPE = new Type<>(Payloads.id("history"));
        /**
         * Writes the entry count followed by each entry through HistoryEntry.CODEC; decoding fills
         * a new ArrayList in wire order.
         */
        public static final StreamCodec<ByteBuf, History> CODEC = StreamCodec.composite(
            ByteBufCodecs.collection(ArrayList::new, HistoryEntry.CODEC), History::entries, History::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** The run ended. */
    public record RunFinished(String itemId, String winnerName, RunRecord.Outcome outcome, int seconds, int centis,
                              String detail) implements CustomPacketPayload {
        public static final Type<RunFinished> TYPE = new Type<>(Payloads.id("run_finished"));
        /**
         * composite encodes the fields in the listed order and passes them in that order to the
         * canonical constructor, so the getter order here must match the record's component order;
         * seconds and centis are sent as two separate VarInts.
         */
        public static final StreamCodec<ByteBuf, RunFinished> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, RunFinished::itemId,
            ByteBufCodecs.STRING_UTF8, RunFinished::winnerName,
            OUTCOME_CODEC, RunFinished::outcome,
            ByteBufCodecs.VAR_INT, RunFinished::seconds,
            ByteBufCodecs.VAR_INT, RunFinished::centis,
            ByteBufCodecs.STRING_UTF8, RunFinished::detail,
            RunFinished::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Reveals the goal item. */
    public record Reveal(String itemId, boolean reroll, Difficulty band) implements CustomPacketPayload {
        public static final Type<Reveal> TYPE = new Type<>(Payloads.id("reveal"));
        /**
         * band reuses the shared DIFFICULTY codec, so an unknown ordinal arrives as MEDIUM.
         */
        public static final StreamCodec<ByteBuf, Reveal> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, Reveal::itemId,
            ByteBufCodecs.BOOL, Reveal::reroll,
            DIFFICULTY, Reveal::band,
            Reveal::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** The start signal. */
    public record Go() implements CustomPacketPayload {
        /**
         * Single shared instance; Go has no components, so every Go equals this one.
         */
        public static final Go INSTANCE = new Go();
        public static final Type<Go> TYPE = new Type<>(Payloads.id("go"));
        /**
         * unit writes no bytes and decoding always returns INSTANCE, so the message is identified
         * purely by its Type id.
         */
        public static final StreamCodec<ByteBuf, Go> CODEC = StreamCodec.unit(INSTANCE);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Sent by ordinal through enumCodec, so the order of these constants is part of the wire
     * format and both sides must share it.
     */
    public enum Action { TOGGLE_RUN, REROLL, FORFEIT, DRAW, PLAY_AGAIN, APPLY_MODIFIERS, WIN_BY_DEFAULT, LOSE_RACE, SPECTATE, REVEAL_DONE, READY, STARTED, TELEPORT, NEXT_PLAYER }

    /** A control action. */
    public record RunAction(Action action) implements CustomPacketPayload {
        public static final Type<RunAction> TYPE = new Type<>(Payloads.id("run_action"));
        /**
         * The enum codec is built inline here; an ordinal outside 0 to 13 decodes as TOGGLE_RUN
         * instead of being rejected.
         */
        public static final StreamCodec<ByteBuf, RunAction> CODEC = StreamCodec.composite(
            enumCodec(Action.values(), Action.TOGGLE_RUN), RunAction::action, RunAction::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** A pointer position and whether it is open. */
    public record Pointer(boolean open, short x, short y) implements CustomPacketPayload {
        public static final Type<Pointer> TYPE = new Type<>(Payloads.id("pointer"));
        /**
         * x and y travel as two-byte shorts, so positions must already fit in -32768 to 32767 when
         * the record is built.
         */
        public static final StreamCodec<ByteBuf, Pointer> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, Pointer::open, ByteBufCodecs.SHORT, Pointer::x,
            ByteBufCodecs.SHORT, Pointer::y, Pointer::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Starts a shared run with the given item and difficulty. */
    public record StartShared(String itemId, Difficulty difficulty) implements CustomPacketPayload {
        public static final Type<StartShared> TYPE = new Type<>(Payloads.id("start_shared"));
        /**
         * Writes the item id first and then the difficulty by ordinal; an unknown difficulty
         * decodes as MEDIUM.
         */
        public static final StreamCodec<ByteBuf, StartShared> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, StartShared::itemId, DIFFICULTY, StartShared::difficulty,
            StartShared::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** A milestone text line. */
    public record Milestone(String text) implements CustomPacketPayload {
        public static final Type<Milestone> TYPE = new Type<>(Payloads.id("milestone"));
        public static final StreamCodec<ByteBuf, Milestone> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, Milestone::text, Milestone::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** A chat line as JSON. */
    public record Line(String json) implements CustomPacketPayload {
        public static final Type<Line> TYPE = new Type<>(Payloads.id("line"));
        /**
         * json is sent as a plain string; nothing in this codec parses or checks it.
         */
        public static final StreamCodec<ByteBuf, Line> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, Line::json, Line::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** The status of a watched racer. flags bits: {@link #RUNNING}, {@link #AWAY}. */
    public record Watch(String racer, String itemId, int centis, Difficulty band, String kind, int flags, String next)
            implements CustomPacketPayload {
        /**
         * Bit masks for flags: flags 3 sets both bits, 2 means AWAY only, 0 means neither; other
         * bits are carried through the codec but not read by this record.
         */
        public static final int RUNNING = 1;
        public static final int AWAY = 2;
        public static final Type<Watch> TYPE = new Type<>(Payloads.id("watch"));
        /**
         * Seven fields in a fixed order with strings and numbers interleaved; the decoder must
         * read racer, itemId, centis, band, kind, flags and next in exactly this sequence.
         */
        public static final StreamCodec<ByteBuf, Watch> CODEC = StreamCodec.of(
            (buf, v) -> {
                ByteBufCodecs.STRING_UTF8.encode(buf, v.racer);
                ByteBufCodecs.STRING_UTF8.encode(buf, v.itemId);
                ByteBufCodecs.VAR_INT.encode(buf, v.centis);
                Payloads.DIFFICULTY.encode(buf, v.band);
                ByteBufCodecs.STRING_UTF8.encode(buf, v.kind);
                ByteBufCodecs.VAR_INT.encode(buf, v.flags);
                ByteBufCodecs.STRING_UTF8.encode(buf, v.next);
            },
            buf -> new Watch(
                ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf), Payloads.DIFFICULTY.decode(buf),
                ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                ByteBufCodecs.STRING_UTF8.decode(buf)));
        /** Whether the {@link #RUNNING} bit is set. */
        public boolean running() { return (flags & RUNNING) != 0; }
        /** Whether the {@link #AWAY} bit is set. */
        public boolean away() { return (flags & AWAY) != 0; }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** The result of a watched racer's run. */
    public record WatchEnd(String racer, String itemId, String winnerName, RunRecord.Outcome outcome,
                           int centis, String detail, String next) implements CustomPacketPayload {
        public static final Type<WatchEnd> TYPE = new Type<>(Payloads.id("watch_end"));
        /**
         * Same hand-written pattern as Watch: winnerName and outcome follow itemId, and outcome
         * uses OUTCOME_CODEC so an unknown value decodes as LOST.
         */
        public static final StreamCodec<ByteBuf, WatchEnd> CODEC = StreamCodec.of(
            (buf, v) -> {
                ByteBufCodecs.STRING_UTF8.encode(buf, v.racer);
                ByteBufCodecs.STRING_UTF8.encode(buf, v.itemId);
                ByteBufCodecs.STRING_UTF8.encode(buf, v.winnerName);
                Payloads.OUTCOME_CODEC.encode(buf, v.outcome);
                ByteBufCodecs.VAR_INT.encode(buf, v.centis);
                ByteBufCodecs.STRING_UTF8.encode(buf, v.detail);
                ByteBufCodecs.STRING_UTF8.encode(buf, v.next);
            },
            buf -> new WatchEnd(
                ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf),
                ByteBufCodecs.STRING_UTF8.decode(buf), Payloads.OUTCOME_CODEC.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf),
                ByteBufCodecs.STRING_UTF8.decode(buf)));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** The state of a recipe book. */
    public record Book(boolean open, int tab, int page, boolean craftable, String search)
            implements CustomPacketPayload {
        /** Book closed. */
        public static final Book SHUT = new Book(false, 0, 0, false, "");
        /**
         * MAX_SEARCH is not checked on its own; the codec below passes MAX_SEARCH * 4, that is
         * 200, as the string limit for search.
         */
        public static final int MAX_SEARCH = 50;
        public static final Type<Book> TYPE = new Type<>(Payloads.id("book"));
        /**
         * Fields are written open, tab, page, craftable, search, matching the record's component
         * order as composite requires; SHUT encodes as two false booleans, two zero VarInts and an
         * empty string.
         */
        public static final StreamCodec<ByteBuf, Book> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, Book::open,
            ByteBufCodecs.VAR_INT, Book::tab,
            ByteBufCodecs.VAR_INT, Book::page,
            ByteBufCodecs.BOOL, Book::craftable,
            ByteBufCodecs.stringUtf8(MAX_SEARCH * 4), Book::search,
            Book::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** The screen a client has open. {@link #NONE} means nothing open. */
    public record OwnScreen(int kind, int page, int pages, int line, List<String> text, long pos, boolean front)
            implements CustomPacketPayload {
        /**
         * Values for kind; NONE_KIND (0) marks that no screen is open and is what NONE carries.
         */
        public static final int NONE_KIND = 0;
        public static final int SIGN = 1;
        public static final int BOOK_EDIT = 2;
        public static final int BOOK_READ = 3;
        public static final int ANVIL = 4;
        public static final int BOOK_SIGN = 5;
        /** Nothing open. */
        public static final OwnScreen NONE = new OwnScreen(NONE_KIND, 0, 0, 0, List.of(), 0L, false);
        /**
         * Used below as MAX_TEXT * 4, so each text entry is limited to 4096 by the codec.
         */
        public static final int MAX_TEXT = 1024;
        public static final Type<OwnScreen> TYPE = new Type<>(Payloads.id("own_screen"));
        /**
         * list(8) applied to the string codec bounds text to eight entries, each limited to 4096;
         * a list or string past either bound makes the codec fail rather than truncate.
         */
        public static final StreamCodec<ByteBuf, OwnScreen> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, OwnScreen::kind,
            ByteBufCodecs.VAR_INT, OwnScreen::page,
            ByteBufCodecs.VAR_INT, OwnScreen::pages,
            ByteBufCodecs.VAR_INT, OwnScreen::line,
            ByteBufCodecs.stringUtf8(MAX_TEXT * 4).apply(ByteBufCodecs.list(8)), OwnScreen::text,
            ByteBufCodecs.LONG, OwnScreen::pos,
            ByteBufCodecs.BOOL, OwnScreen::front,
            OwnScreen::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** A ride jump strength in percent. */
    public record RideJump(int percent) implements CustomPacketPayload {
        public static final Type<RideJump> TYPE = new Type<>(Payloads.id("ride_jump"));
        public static final StreamCodec<ByteBuf, RideJump> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RideJump::percent, RideJump::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** A slot drag; the slot list is bounded by {@link #MAX_SLOTS}. */
    public record Drag(int kind, List<Integer> slots) implements CustomPacketPayload {
        /** No drag. */
        public static final Drag NONE = new Drag(-1, List.of());
        /**
         * Bounds slots through list(MAX_SLOTS) below, so a list of more than 128 entries makes the
         * codec fail; NONE's kind of -1 takes five bytes as a VarInt.
         */
        public static final int MAX_SLOTS = 128;
        public static final Type<Drag> TYPE = new Type<>(Payloads.id("drag"));
        public static final StreamCodec<ByteBuf, Drag> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Drag::kind,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(MAX_SLOTS)), Drag::slots,
            Drag::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** A book button pick. */
    public record BookPick(int button) implements CustomPacketPayload {
        /** No button. */
        public static final BookPick NONE = new BookPick(-1);
        /**
         * button is a VarInt, so NONE's -1 takes five bytes on the wire.
         */
        public static final Type<BookPick> TYPE = new Type<>(Payloads.id("book_pick"));
        public static final StreamCodec<ByteBuf, BookPick> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, BookPick::button, BookPick::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * An entity's pose, a pointer position and raw byte frames. {@code flags} tells which
     * parts are valid ({@link #RESET}, {@link #POSE}, {@link #POINTER}, {@link #POINTER_OPEN}).
     * The frame count and frame sizes are bounded on decode.
     */
    public record Eyes(
        int entity, int flags,
        double x, double y, double z, float yaw, float pitch, float head,
        short pointerX, short pointerY,
        List<byte[]> frames
    ) implements CustomPacketPayload {
        /**
         * Independent bits for flags: e.g. flags 6 means POSE and POINTER are valid while RESET
         * and POINTER_OPEN are not.
         */
        public static final int RESET = 1;
        public static final int POSE = 2;
        public static final int POINTER = 4;
        public static final int POINTER_OPEN = 8;
        /**
         * Checked on decode before the list is allocated, so a large count read from the buffer
         * cannot make the decoder reserve a huge ArrayList.
         */
        private static final int MAX_FRAMES = 4096;
        /**
         * Per-frame limit of 262144 bytes, enforced by the byteArray codec built with it for each
         * frame on both encode and decode.
         */
        private static final int MAX_FRAME_BYTES = 256 * 1024;
        public static final Type<Eyes> TYPE = new Type<>(Payloads.id("eyes"));
        public static final StreamCodec<ByteBuf, Eyes> CODEC = StreamCodec.of(
            (buf, v) -> {
                ByteBufCodecs.VAR_INT.encode(buf, v.entity);
                ByteBufCodecs.VAR_INT.encode(buf, v.flags);
                ByteBufCodecs.DOUBLE.encode(buf, v.x);
                ByteBufCodecs.DOUBLE.encode(buf, v.y);
                ByteBufCodecs.DOUBLE.encode(buf, v.z);
                ByteBufCodecs.FLOAT.encode(buf, v.yaw);
                ByteBufCodecs.FLOAT.encode(buf, v.pitch);
                ByteBufCodecs.FLOAT.encode(buf, v.head);
                ByteBufCodecs.SHORT.encode(buf, v.pointerX);
                ByteBufCodecs.SHORT.encode(buf, v.pointerY);
                // The count precedes the frames so the decoder knows how many length-prefixed
                // arrays follow; the encoder does not compare it with MAX_FRAMES, so a sender must
                // keep it within 4096 or the receiving decode throws.
                ByteBufCodecs.VAR_INT.encode(buf, v.frames.size());
                for (byte[] frame : v.frames)
                    ByteBufCodecs.byteArray(MAX_FRAME_BYTES).encode(buf, frame);
            },
            buf -> {
                // Fields are read into locals in exactly the encoder's order (two VarInts, three
                // doubles, three floats, two shorts, then the count) before the record is built.
                int entity = ByteBufCodecs.VAR_INT.decode(buf);
                int flags = ByteBufCodecs.VAR_INT.decode(buf);
                double x = ByteBufCodecs.DOUBLE.decode(buf);
                double y = ByteBufCodecs.DOUBLE.decode(buf);
                double z = ByteBufCodecs.DOUBLE.decode(buf);
                float yaw = ByteBufCodecs.FLOAT.decode(buf);
                float pitch = ByteBufCodecs.FLOAT.decode(buf);
                float head = ByteBufCodecs.FLOAT.decode(buf);
                short pointerX = ByteBufCodecs.SHORT.decode(buf);
                short pointerY = ByteBufCodecs.SHORT.decode(buf);
                int count = ByteBufCodecs.VAR_INT.decode(buf);
                // A negative or oversized count throws IllegalArgumentException, which aborts
                // decoding of this payload before any frame is read.
                if (count < 0 || count > MAX_FRAMES)
                    throw new IllegalArgumentException("Too many frames: " + count);
                List<byte[]> frames = new ArrayList<>(count);
                for (int i = 0; i < count; i++)
                    frames.add(ByteBufCodecs.byteArray(MAX_FRAME_BYTES).decode(buf));
                return new Eyes(entity, flags, x, y, z, yaw, pitch, head, pointerX, pointerY, frames);
            });
        /**
         * True if any bit of the given mask is set, e.g. with flags 2, has(POSE) is true and
         * has(POSE | POINTER) is also true.
         */
        public boolean has(int flag) { return (flags & flag) != 0; }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** The race is over. */
    public record RaceOver(String matchId, String seed, String itemId) implements CustomPacketPayload {
        public static final Type<RaceOver> TYPE = new Type<>(Payloads.id("race_over"));
        /**
         * Three strings written in the order matchId, seed, itemId; seed travels as text, not as a
         * number.
         */
        public static final StreamCodec<ByteBuf, RaceOver> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, RaceOver::matchId,
            ByteBufCodecs.STRING_UTF8, RaceOver::seed,
            ByteBufCodecs.STRING_UTF8, RaceOver::itemId,
            RaceOver::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Sets the target item. */
    public record SetTarget(String itemId) implements CustomPacketPayload {
        public static final Type<SetTarget> TYPE = new Type<>(Payloads.id("set_target"));
        /**
         * A single string field; any text, including an empty one, passes through unchecked.
         */
        public static final StreamCodec<ByteBuf, SetTarget> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, SetTarget::itemId, SetTarget::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
