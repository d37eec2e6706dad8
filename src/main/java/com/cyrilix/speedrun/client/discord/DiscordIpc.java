/*
 * Connects to a local Discord client and exchanges length-prefixed JSON messages with it. open()
 * probes numbered endpoints (named pipes on Windows, unix socket files elsewhere) and wraps the
 * first one that answers. write() frames and sends one message. poll() drains whatever has arrived
 * into a shared buffer, cuts it into whole frames and keeps any partial tail for the next call.
 * Each instance holds exactly one transport: the pipe or the socket is non-null, never both, and
 * every method branches on which one it has.
 */
package com.cyrilix.speedrun.client.discord;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Discord's local IPC: a framed stream delivered through named pipes on Windows
 * and unix sockets elsewhere. Every message is an {int op}{int length}{JSON}
 * frame, which is all the framing the client needs.
 */
final class DiscordIpc implements AutoCloseable {

    /**
     * Opcodes, written as the first little-endian int of each frame header.
     */
    static final int HANDSHAKE = 0;
    static final int FRAME = 1;
    static final int CLOSE = 2;
    static final int PING = 3;
    static final int PONG = 4;

    /**
     * One decoded message: its opcode and its UTF-8 body as text.
     */
    record Frame(int op, String json) {}

    /**
     * Exactly one of these is set, chosen by open(); the other stays null.
     */
    private final RandomAccessFile pipe;
    private final SocketChannel socket;

    // Bytes received but not yet split into whole frames; reused across polls.
    private final ByteBuffer pending = ByteBuffer.allocate(64 * 1024).order(ByteOrder.LITTLE_ENDIAN);

    private DiscordIpc(RandomAccessFile pipe, SocketChannel socket) {
        this.pipe = pipe;
        this.socket = socket;
    }

    /** Finds a running Discord. Throws {@link IOException} if it isn't there. */
    static DiscordIpc open() throws IOException {
        // Any os.name containing "win" selects the named-pipe path; a missing property counts as
        // not Windows.
        boolean windows = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("win");
        // Indexes 0 to 9 are tried in order and the first that connects wins, so when two
        // endpoints exist the lower-numbered one is used.
        for (int i = 0; i < 10; i++) {
            if (windows) {
                try {
                    return new DiscordIpc(new RandomAccessFile("\\\\.\\pipe\\discord-ipc-" + i, "rw"), null);
                } catch (IOException notThere) {
                    // try the next pipe
                }
            } else {
                for (Path path : unixCandidates(i)) {
                    // Absent paths are skipped so no channel is opened only to fail on connect.
                    if (!Files.exists(path)) continue;
                    try {
                        SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
                        channel.connect(UnixDomainSocketAddress.of(path));
                        // Non-blocking, so poll() returns at once with whatever has arrived, and
                        // write() has to loop on partial writes.
                        channel.configureBlocking(false);
                        return new DiscordIpc(null, channel);
                    } catch (IOException | UnsupportedOperationException ignored) {
                        // try the next socket
                    }
                }
            }
        }
        throw new IOException("Discord not running");
    }

    /**
     * Builds the socket paths to try for index i: for each set variable D, D/name plus two
     * sandboxed-install layouts under D, then /tmp/name last. Blank or unset variables are
     * skipped, and a path repeats if two variables share a value.
     */
    private static List<Path> unixCandidates(int i) {
        List<Path> out = new ArrayList<>();
        String name = "discord-ipc-" + i;
        for (String variable : new String[] {"XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP"}) {
            String dir = System.getenv(variable);
            if (dir == null || dir.isBlank()) continue;
            out.add(Path.of(dir, name));
            out.add(Path.of(dir, "app", "com.discordapp.Discord", name)); // flatpak
            out.add(Path.of(dir, "snap.discord", name)); // snap
        }
        out.add(Path.of("/tmp", name));
        return out;
    }

    void write(int op, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        // The header is 8 bytes, op then body length in bytes, both little-endian; write(FRAME,
        // "{}") yields 10 bytes: 01 00 00 00, 02 00 00 00, then the two body bytes.
        ByteBuffer frame = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(op).putInt(body.length).put(body).flip();
        if (pipe != null) {
            // The backing array holds exactly header plus body, so it can be written whole.
            pipe.write(frame.array());
        } else {
            // A healthy pipe takes the whole presence update in one call. If the
            // socket's send buffer is full, dropping the frame would break the
            // framing for everything that follows it, so wait for it to drain.
            long deadline = System.currentTimeMillis() + 2000;
            while (frame.hasRemaining()) {
                // A non-blocking write may accept only part of the buffer; the position advances
                // and the loop resumes from there, spinning only while nothing is accepted.
                if (socket.write(frame) == 0) {
                    if (System.currentTimeMillis() > deadline) throw new IOException("write timed out");
                    Thread.onSpinWait();
                }
            }
        }
    }

    /**
     * Reads whatever Discord has sent since the last call — READY, close, ping.
     */
    List<Frame> poll() throws IOException {
        if (pipe != null) {
            long available = pipe.length();
            if (available > 0) {
                // Reads are capped at the buffer's free space so put() cannot overflow; the rest
                // stays in the pipe for a later poll.
                byte[] bytes = new byte[(int) Math.min(available, pending.remaining())];
                int read = pipe.read(bytes);
                if (read < 0) throw new IOException("closed");
                pending.put(bytes, 0, read);
            }
        } else {
            // Reads into the free tail of pending; zero bytes is normal on a non-blocking socket,
            // and only -1 means the peer closed.
            int read = socket.read(pending);
            if (read < 0) throw new IOException("closed");
        }

        List<Frame> frames = new ArrayList<>();
        // Switches pending from filling to draining; compact() at the end switches it back,
        // keeping unread bytes at the front.
        pending.flip();
        while (pending.remaining() >= 8) {
            pending.mark();
            int op = pending.getInt();
            int length = pending.getInt();
            // The 60 KiB cap leaves room for the 8-byte header inside the 64 KiB buffer, so any
            // accepted frame can arrive in full.
            if (length < 0 || length > 60 * 1024) throw new IOException("bad message");
            if (pending.remaining() < length) {
                // only part of this message has arrived; wait for the rest
                pending.reset();
                break;
            }
            byte[] body = new byte[length];
            pending.get(body);
            frames.add(new Frame(op, new String(body, StandardCharsets.UTF_8)));
        }
        pending.compact();
        return frames;
    }

    @Override
    public void close() {
        try {
            // Close failures are ignored; only one of the two transports is ever set.
            if (pipe != null) pipe.close();
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }
}
