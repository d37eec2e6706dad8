// Stand-in for the mod's online relay server: HTTP and WebSocket on one loopback port, state in memory.
package relay;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.DefaultFileRegion;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Relay {
    static final Gson GSON = new com.google.gson.GsonBuilder().disableHtmlEscaping().create();
    private static final Set<String> SOCKETS = Set.of("/hub", "/lobby", "/room/host", "/room/join");
    final State state;
    private final EventLoopGroup group = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
    private final Channel server;

    private Relay(int port, String raceHost, int racePort) throws InterruptedException {
        state = new State(raceHost, racePort);
        server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1 << 20), new Handler());
                    }
                }).bind("127.0.0.1", port).sync().channel();
    }

    /** Starts on 127.0.0.1 (port 0 = a free port); race tickets point at 127.0.0.1:25565. */
    public static Relay start(int port) {
        return start(port, "127.0.0.1", 25565);
    }

    public static Relay start(int port, String raceHost, int racePort) {
        try {
            return new Relay(port, raceHost, racePort);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return ((InetSocketAddress) server.localAddress()).getPort();
    }

    /** Names /auth/verify answers with 403. */
    public void refuse(String name) {
        synchronized (state) { state.refused.add(name.toLowerCase(java.util.Locale.ROOT)); }
    }

    /** Cuts every hub link without a close frame, as a dropped network would. */
    public void dropHubs() {
        synchronized (state) { for (User u : state.byUuid.values()) if (u.hub != null) u.hub.ch.close(); }
    }

    /** Whether the named player's hub link is open. */
    public boolean linked(String name) {
        synchronized (state) {
            User u = state.byName.get(name.toLowerCase(java.util.Locale.ROOT));
            return u != null && u.hub != null;
        }
    }

    /** How long a racer who drops mid-race keeps the seat (default 20 s, the client's window). */
    public Relay rejoinWindow(long ms) {
        synchronized (state) { state.live.rejoinMs = ms; }
        return this;
    }

    /** The folder whose replays the relay offers (see Replays). */
    public Relay replays(java.nio.file.Path dir) {
        synchronized (state) { state.replays.dir = dir; }
        return this;
    }

    public void stop() {
        server.close().syncUninterruptibly();
        group.shutdownGracefully(0, 1, java.util.concurrent.TimeUnit.SECONDS).syncUninterruptibly();
    }

    /** Arguments: [port] [--refuse NAME]... [--race HOST:PORT] [--replays DIR] */
    public static void main(String[] args) {
        int port = 8765;
        String raceHost = "127.0.0.1";
        int racePort = 25565;
        List<String> refuse = new java.util.ArrayList<>();
        String replays = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--refuse" -> refuse.add(args[++i]);
                case "--replays" -> replays = args[++i];
                case "--race" -> {
                    String[] hp = args[++i].split(":");
                    raceHost = hp[0];
                    racePort = Integer.parseInt(hp[1]);
                }
                default -> port = Integer.parseInt(args[i]);
            }
        }
        Relay relay = start(port, raceHost, racePort);
        refuse.forEach(relay::refuse);
        if (replays != null) relay.replays(java.nio.file.Path.of(replays));
        System.out.println("Relay stand-in on http://127.0.0.1:" + relay.port() + " (race server " + raceHost + ":" + racePort + ")");
    }

    /** One open WebSocket: its path, its user (null on a room socket opened signed out), and its room and peer id. */
    static final class Conn {
        final Channel ch;
        final String path;
        final User user;
        final Map<String, String> query;
        Live.Room room;
        int peer;

        Conn(Channel ch, String path, User user, Map<String, String> query) {
            this.ch = ch;
            this.path = path;
            this.user = user;
            this.query = query;
        }

        void send(Object frame) {
            ch.writeAndFlush(new TextWebSocketFrame(GSON.toJson(frame)));
        }

        void close(int code, String reason) {
            ch.writeAndFlush(new CloseWebSocketFrame(code, reason)).addListener(ChannelFutureListener.CLOSE);
        }
    }

    private final class Handler extends ChannelInboundHandlerAdapter {
        private WebSocketServerHandshaker shaker;
        private Conn conn;
        private final StringBuilder partial = new StringBuilder();

        @Override public void channelRead(ChannelHandlerContext ctx, Object msg) {
            try {
                if (msg instanceof FullHttpRequest req) request(ctx, req);
                else if (msg instanceof WebSocketFrame frame) frame(ctx, frame);
            } finally {
                ReferenceCountUtil.release(msg);
            }
        }

        private void request(ChannelHandlerContext ctx, FullHttpRequest req) {
            QueryStringDecoder uri = new QueryStringDecoder(req.uri());
            Map<String, String> query = new HashMap<>();
            uri.parameters().forEach((k, v) -> query.put(k, v.getFirst()));
            String auth = req.headers().get(HttpHeaderNames.AUTHORIZATION);
            String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            if (uri.path().startsWith("/replays/file/")) {
                file(ctx, req, bearer, uri.path().substring("/replays/file/".length()));
                return;
            }
            if ("websocket".equalsIgnoreCase(req.headers().get(HttpHeaderNames.UPGRADE))) {
                User user;
                synchronized (state) { user = state.tokens.get(bearer); }
                if (!SOCKETS.contains(uri.path())) { reply(ctx, req, 404, State.m("error", "not found")); return; }
                if (user == null && !uri.path().startsWith("/room/")) { // rooms also take players not signed in
                    reply(ctx, req, 401, State.m("error", "Sign in first."));
                    return;
                }
                String url = "ws://" + req.headers().get(HttpHeaderNames.HOST) + uri.path();
                shaker = new WebSocketServerHandshakerFactory(url, null, true, 1 << 20).newHandshaker(req);
                if (shaker == null) {
                    WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
                    return;
                }
                Conn c = new Conn(ctx.channel(), uri.path(), user, query);
                shaker.handshake(ctx.channel(), req).addListener(f -> {
                    if (!f.isSuccess()) return;
                    conn = c;
                    synchronized (state) { state.live.opened(c); }
                });
                return;
            }
            State.Reply out;
            String text = req.content().toString(StandardCharsets.UTF_8);
            try {
                JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
                synchronized (state) { out = state.http(req.method().name(), uri.path(), query, bearer, body); }
            } catch (RuntimeException e) {
                out = new State.Reply(400, State.m("error", "Bad request."));
            }
            reply(ctx, req, out.status(), out.body());
        }

        /** A replay file, whole (200) or the asked range "bytes=A-B" or "bytes=A-" (206). */
        private void file(ChannelHandlerContext ctx, FullHttpRequest req, String bearer, String name) {
            java.nio.file.Path path;
            synchronized (state) {
                if (state.tokens.get(bearer) == null) {
                    reply(ctx, req, 401, State.m("error", "Sign in first."));
                    return;
                }
                path = state.replays.file(name);
            }
            if (path == null) {
                reply(ctx, req, 404, State.m("error", "No such replay."));
                return;
            }
            try {
                java.io.RandomAccessFile in = new java.io.RandomAccessFile(path.toFile(), "r");
                long total = in.length(), from = 0, to = total - 1;
                HttpResponse res = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
                java.util.regex.Matcher range = java.util.regex.Pattern.compile("bytes=(\\d+)-(\\d*)")
                        .matcher(String.valueOf(req.headers().get(HttpHeaderNames.RANGE)));
                if (range.matches()) {
                    from = Long.parseLong(range.group(1));
                    if (!range.group(2).isEmpty()) to = Math.min(to, Long.parseLong(range.group(2)));
                    if (from > to) {
                        in.close();
                        reply(ctx, req, 416, State.m("error", "Range not satisfiable."));
                        return;
                    }
                    res.setStatus(HttpResponseStatus.PARTIAL_CONTENT);
                    res.headers().set(HttpHeaderNames.CONTENT_RANGE, "bytes " + from + "-" + to + "/" + total);
                }
                res.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/octet-stream");
                HttpUtil.setContentLength(res, to - from + 1);
                boolean keep = HttpUtil.isKeepAlive(req);
                HttpUtil.setKeepAlive(res, keep);
                ctx.write(res);
                ctx.write(new DefaultFileRegion(in.getChannel(), from, to - from + 1));
                var done = ctx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
                if (!keep) done.addListener(ChannelFutureListener.CLOSE);
            } catch (java.io.IOException e) {
                reply(ctx, req, 500, State.m("error", "Could not read that replay."));
            }
        }

        private void reply(ChannelHandlerContext ctx, FullHttpRequest req, int status, Object body) {
            byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
            FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(status),
                    Unpooled.wrappedBuffer(bytes));
            res.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json");
            HttpUtil.setContentLength(res, bytes.length);
            boolean keep = HttpUtil.isKeepAlive(req);
            HttpUtil.setKeepAlive(res, keep);
            var done = ctx.writeAndFlush(res);
            if (!keep) done.addListener(ChannelFutureListener.CLOSE);
        }

        private void frame(ChannelHandlerContext ctx, WebSocketFrame frame) {
            if (frame instanceof PingWebSocketFrame) {
                ctx.writeAndFlush(new PongWebSocketFrame(frame.content().retain()));
            } else if (frame instanceof CloseWebSocketFrame) {
                shaker.close(ctx.channel(), (CloseWebSocketFrame) frame.retain());
            } else if (!(frame instanceof PongWebSocketFrame) && conn != null) {
                partial.append(frame.content().toString(StandardCharsets.UTF_8));
                if (!frame.isFinalFragment()) return;
                String text = partial.toString();
                partial.setLength(0);
                JsonObject json;
                try {
                    json = JsonParser.parseString(text).getAsJsonObject();
                } catch (RuntimeException e) {
                    return;
                }
                try {
                    synchronized (state) { state.live.frame(conn, json); }
                } catch (RuntimeException e) { // a malformed frame is ignored
                }
            }
        }

        @Override public void channelInactive(ChannelHandlerContext ctx) {
            if (conn != null) synchronized (state) { state.live.closed(conn); }
        }

        @Override public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            ctx.close();
        }
    }
}
