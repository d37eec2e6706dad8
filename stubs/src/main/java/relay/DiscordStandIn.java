// Stand-in for the Discord client's local IPC socket: answers the handshake with READY, prints each SET_ACTIVITY.
package relay;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class DiscordStandIn {
    private static final int HANDSHAKE = 0, FRAME = 1, CLOSE = 2, PING = 3, PONG = 4;

    private DiscordStandIn() {}

    /** Argument: the socket path; by default the first one the mod tries ($XDG_RUNTIME_DIR, $TMPDIR, $TMP, $TEMP, /tmp). */
    public static void main(String[] args) throws IOException {
        Path path = args.length > 0 ? Path.of(args[0]) : null;
        for (String var : new String[] {"XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP"}) {
            String dir = System.getenv(var);
            // Only discord-ipc-0 is ever bound, whereas the Discord client takes the first free
            // path of discord-ipc-0 to discord-ipc-9.
            if (path == null && dir != null && !dir.isBlank()) path = Path.of(dir, "discord-ipc-0");
        }
        if (path == null) path = Path.of("/tmp", "discord-ipc-0");
        Files.deleteIfExists(path);
        Path bound = path;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> bound.toFile().delete()));
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(path));
            System.out.println("Discord stand-in listening on " + path);
            while (true) {
                SocketChannel client = server.accept();
                Thread.ofVirtual().start(() -> serve(client));
            }
        }
    }

    private static void serve(SocketChannel client) {
        try (client) {
            while (true) {
                ByteBuffer head = read(client, 8);
                int op = head.getInt(), length = head.getInt();
                String body = StandardCharsets.UTF_8.decode(read(client, length)).toString();
                switch (op) {
                    case HANDSHAKE -> {
                        System.out.println("Handshake " + body);
                        // The handshake is accepted whatever client_id it carries, and READY
                        // carries only a fixed user, whereas the Discord client checks the
                        // client_id and closes the socket on an unknown one.
                        write(client, FRAME, "{\"cmd\":\"DISPATCH\",\"evt\":\"READY\",\"data\":{\"v\":1,"
                                + "\"user\":{\"id\":\"1\",\"username\":\"stand-in\"}}}");
                    }
                    case FRAME -> {
                        JsonObject cmd = JsonParser.parseString(body).getAsJsonObject();
                        JsonObject args = cmd.has("args") ? cmd.getAsJsonObject("args") : new JsonObject();
                        System.out.println(cmd.get("cmd").getAsString() + " " + (args.has("activity") ? args.get("activity") : "(cleared)"));
                        JsonObject reply = new JsonObject();
                        reply.add("cmd", cmd.get("cmd"));
                        reply.add("data", args.has("activity") ? args.get("activity") : null);
                        reply.add("evt", null);
                        reply.add("nonce", cmd.get("nonce"));
                        write(client, FRAME, reply.toString());
                    }
                    case PING -> write(client, PONG, body);
                    case CLOSE -> {
                        System.out.println("Closed by the client");
                        return;
                    }
                    default -> { }
                }
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("Client gone: " + e.getMessage());
        }
    }

    private static ByteBuffer read(SocketChannel ch, int n) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
        while (buf.hasRemaining()) if (ch.read(buf) < 0) throw new IOException("closed");
        return buf.flip();
    }

    private static void write(SocketChannel ch, int op, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(op).putInt(body.length).put(body).flip();
        while (frame.hasRemaining()) ch.write(frame);
    }
}
