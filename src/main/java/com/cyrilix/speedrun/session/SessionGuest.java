/*
 * The guest end of a lobby room is handled here. connect opens a relay connection whose Handler,
 * once the relay reports "joined", first runs the caller's callback and then sends a JOIN to peer
 * 0 carrying the protocol number and the ItemTiers hash the host checks. Relay frames of other
 * kinds are rebuilt into SessionMessage objects and handed to onMessage. Peer messages are
 * filtered first: relay-only types are dropped from anyone, and host-only types are dropped unless
 * they came from peer 0. send and stop are no-ops until connect has created the connection, and
 * again after stop.
 */
package com.cyrilix.speedrun.session;

import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.game.ItemTiers;
import com.cyrilix.speedrun.p2p.RelayConnection;

import java.util.function.Consumer;

/**
 * The player side of the lobby: joins a room code through the relay and receives the
 * host's broadcasts. To this class the host is peer 0.
 */
public class SessionGuest {

    private final Consumer<SessionMessage> onMessage;
    private final Runnable onDisconnected;

    private volatile RelayConnection connection;
    private volatile boolean inRoom;

    public SessionGuest(Consumer<SessionMessage> onMessage, Runnable onDisconnected) {
        this.onMessage = onMessage;
        this.onDisconnected = onDisconnected;
    }

    /**
     * Joins {@code roomCode}. Once the relay seats us, the JOIN is sent to the host.
     *
     * @param onReachedRelay called once the relay has seated us
     * @param onError        called with a reason if the connection fails
     */
    public void connect(String roomCode, String playerName, Runnable onReachedRelay, Consumer<String> onError) {
        // Every call builds a new connection. The handler keeps the player name and callback so
        // announce can use them once the relay seats us.
        connection = new RelayConnection(new Handler(playerName, onReachedRelay));
        // The join address is built from the configured relay URL and the room code. Connection
        // failures go to onError rather than through onMessage.
        connection.connect(RelayConnection.joinUri(ConfigManager.get().relayUrl, roomCode), onError);
    }

    /** Sends a message to the room. */
    public void send(SessionMessage message) {
        // Before connect, or after stop, messages are dropped without any report.
        if (connection == null) {
            return;
        }
        // A null target sends to the whole room, whereas announce targets peer 0 alone.
        connection.send(message.encode(), null);
    }

    /** Stops the socket. */
    public void stop() {
        inRoom = false;
        if (connection != null) {
            connection.close();
            // Clearing the field turns later send calls into no-ops and lets stop run twice
            // without closing anything again.
            connection = null;
        }
    }

    /** Rebuilds a verdict message from the bare relay frame. */
    private static SessionMessage verdictOf(RelayConnection.Frame frame) {
        // Only the raw frame fields are passed on. Defaults for a missing reason, missing flags
        // and a missing match id are filled in by fromVerdict.
        return SessionMessage.fromVerdict(frame.winner, frame.seconds, frame.reason, frame.walkover,
                frame.voided, frame.conceded, frame.matchId);
    }

    /** Reacts to the relay's frames. */
    private final class Handler implements RelayConnection.Listener {

        private final String playerName;
        private final Runnable onReachedRelay;

        Handler(String playerName, Runnable onReachedRelay) {
            this.playerName = playerName;
            this.onReachedRelay = onReachedRelay;
        }

        /** Introduces us to the host (peer 0) so it can seat us. */
        private void announce() {
            SessionMessage join = SessionMessage.of(SessionMessage.Type.JOIN, playerName);
            // The host admits only protocol 21 and an exactly equal ItemTiers hash. On any
            // mismatch it answers with REJECT.
            join.protocol = 21;
            join.ratings = ItemTiers.dataHash();
            // Target 0 means the JOIN reaches only the host, not the other guests.
            RelayConnection current = connection;
            if (current == null) {
                return;
            }
            current.send(join.encode(), 0);
        }

        @Override
        public void onFrame(RelayConnection.Frame frame) {
            // A null op is mapped to an empty string, which falls through to the default branch
            // and is logged.
            switch (frame.op == null ? "" : frame.op) {
                case "joined" -> {
                    inRoom = true;
                    CyrilixSpeedrun.LOGGER.info("Joined room {} as player {}", frame.room, frame.id);
                    // The caller's callback runs before the JOIN goes out.
                    onReachedRelay.run();
                    announce();
                }
                case "msg" -> {
                    SessionMessage message = SessionMessage.decode(frame.data);
                    if (message == null) {
                        return;
                    }
                    // This check comes before the sender check, so even peer 0 cannot pass an END
                    // or any other relay-only type through a "msg" frame.
                    if (message.isRelayOnly()) {
                        // Results come only from the relay's own frames, never from a peer.
                        CyrilixSpeedrun.LOGGER.warn("Ignored {} from a player, only the server decides results",
                                message.type);
                        return;
                    }
                    // An unstamped frame gets -1, which fails the peer-0 test, so host-only
                    // messages without a sender are dropped. Other messages without a sender still
                    // pass.
                    int from = frame.from == null ? -1 : frame.from;
                    if (message.isHostOnly() && from != 0) {
                        CyrilixSpeedrun.LOGGER.warn("Ignored {} from player {}, host only", message.type, from);
                        return;
                    }
                    onMessage.accept(message);
                }
                // These branches build messages from the relay's own frame fields, so they skip
                // the peer checks applied to "msg".
                case "verdict" -> onMessage.accept(verdictOf(frame));
                case "labels" -> onMessage.accept(SessionMessage.labels(
                        frame.labels, frame.uuids, RelayConnection.slotsOf(frame.looks)));
                case "away" -> onMessage.accept(SessionMessage.presence(
                        SessionMessage.Type.AWAY, frame.name, frame.until, frame.seconds));
                case "back" -> onMessage.accept(SessionMessage.presence(
                        SessionMessage.Type.BACK, frame.name, null, null));
                case "forfeited" -> onMessage.accept(SessionMessage.presence(
                        SessionMessage.Type.FORFEITED, frame.name, null, null));
                case "refused" -> {
                    SessionMessage refused = new SessionMessage(SessionMessage.Type.REFUSED);
                    refused.text = frame.reason;
                    onMessage.accept(refused);
                }
                case "error" -> {
                    SessionMessage reject = new SessionMessage(SessionMessage.Type.REJECT);
                    // Without a relay reason, the fallback text is used. It arrives as REJECT, the
                    // same type the host uses to refuse a guest, so one handler deals with both.
                    reject.text = frame.reason == null ? "That code didn't work." : frame.reason;
                    onMessage.accept(reject);
                }
                // Unknown ops are logged at debug level and otherwise dropped.
                default -> CyrilixSpeedrun.LOGGER.debug("Ignored unknown message {}", frame.op);
            }
        }

        @Override
        public void onClosed(String reason) {
            CyrilixSpeedrun.LOGGER.info("Disconnected: {}", reason);
            inRoom = false;
            // The callback runs on every close the relay connection reports.
            onDisconnected.run();
        }
    }
}
