/*
 * One WebSocket to a room on the relay, for a private lobby's host or one of its guests. The relay
 * seats us (a "hosted" or "joined" frame), passes each peer's text along stamped with who sent it,
 * and adds frames of its own (verdicts, labels, presence). Every frame goes to the Listener as it
 * arrives, on the socket's thread. Sends are queued, so they go out in order and none is lost to
 * a send still under way. A link that goes quiet is dropped and reported as closed.
 */
package com.cyrilix.speedrun.p2p;

import com.google.gson.Gson;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class RelayConnection {
    private static final Gson GSON = new Gson();

    /** Told of every frame, and once of the link's end (never after close()). */
    public interface Listener {
        void onFrame(Frame frame);
        void onClosed(String reason);
    }

    /** Every field any room or hosted-match frame can carry; Gson fills those present. */
    public static final class Frame {
        public String op, room, state, winner, reason, matchId, name, data, band, leaver;
        /** Our peer id ("joined") or the peer's ("peer"). */
        public Integer id;
        /** The peer a "msg" came from; 0 is the host. */
        public Integer from;
        public Integer seconds;
        public Long until;
        public Boolean walkover, voided, conceded;
        /** Player name to label id, and to uuid. */
        public Map<String, String> labels, uuids;
        /** Player name to what they wear. */
        public Map<String, List<Wardrobe.Worn>> looks;
    }

    /** An XP grant and where it leaves the player. */
    public static final class Xp {
        public int total, level, into, need, gained;
    }

    private final RelaySocket link;

    public RelayConnection(Listener listener) {
        this.link = new RelaySocket("room", "The connection went quiet.", "Lost the connection.", "The room closed.",
                text -> {
                    Frame frame = GSON.fromJson(text, Frame.class);
                    if (frame != null) listener.onFrame(frame);
                }, listener::onClosed);
    }

    /** The room a host opens. */
    public static URI hostUri(String relayUrl) {
        return URI.create(Hub.websocketBase(relayUrl) + "/room/host");
    }

    /** The room a guest joins by its code. */
    public static URI joinUri(String relayUrl, String roomCode) {
        return URI.create(Hub.websocketBase(relayUrl) + "/room/join?code="
                + URLEncoder.encode(roomCode == null ? "" : roomCode, StandardCharsets.UTF_8));
    }

    /** Name to slot to cosmetic id; worn entries without a slot or id are left out. */
    public static Map<String, Map<String, String>> slotsOf(Map<String, List<Wardrobe.Worn>> looks) {
        if (looks == null) return null;
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        looks.forEach((name, worn) -> {
            if (name == null || worn == null) return;
            Map<String, String> slots = new LinkedHashMap<>();
            for (Wardrobe.Worn w : worn) if (w != null && w.slot != null && w.id != null) slots.put(w.slot, w.id);
            out.put(name, slots);
        });
        return out;
    }

    /** Opens the link; onFailed hears only of a link that never opened. */
    public void connect(URI uri, Consumer<String> onFailed) {
        link.connect(uri, MojangAuth.token(), () -> onFailed.accept("Couldn't reach the server."));
    }

    /** Sends text to one peer (0 is the host), or to the whole room when to is null. */
    public void send(String text, Integer to) {
        if (text == null) return;
        Map<String, Object> frame = new HashMap<>();
        frame.put("op", "msg");
        if (to != null) frame.put("to", to);
        frame.put("data", text);
        link.send(GSON.toJson(frame));
    }

    /** Ends the link; the listener hears nothing more. */
    public void close() {
        link.close();
    }
}
