/*
 * The host end of a lobby room is handled here. start opens a relay connection, and the Handler
 * then routes each frame. "hosted" stores the room code, "peer left" drops a guest, relay verdict,
 * labels and presence frames become messages, and guest "msg" frames go through onGameMessage. A
 * JOIN is checked in a fixed order: protocol, ItemTiers hash, kick list, friends-only. It is then
 * seated in guestNames, rebound if the same name comes back on a new peer id while the relay has
 * it away, or refused if another peer id holds that name. Every other guest
 * message must come from a seated peer and is rewritten to that peer's joined name. kick and drop
 * both remove a guest, report a FORFEIT to onMessage and run onRosterChanged. stop clears all
 * state.
 */
package com.cyrilix.speedrun.session;

import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.game.ItemTiers;
import com.cyrilix.speedrun.p2p.RelayConnection;
import com.cyrilix.speedrun.p2p.Social;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Hosts the lobby through the relay: keeps the guest roster, refuses the wrong version, a
 * kicked name or (in friends-only lobbies) a non-friend, and fans out whatever should reach
 * everyone.
 *
 * <p>Relay-only messages (END and friends) are never accepted from a peer; they reach the
 * game only when rebuilt from the relay's own {@code verdict}/{@code labels}/presence frames.
 */
public class SessionHost {

    private final Consumer<SessionMessage> onMessage;
    private final Runnable onRosterChanged;

    /** peer id -> name the guest joined as; pins who each guest may speak as. */
    private final Map<Integer, String> guestNames = new ConcurrentHashMap<>();
    /** Kicked names (lowercased), refused on rejoin until {@link #stop()}. */
    private final Set<String> kicked = ConcurrentHashMap.newKeySet();
    /** Names the relay reports away mid-race; their seat may be taken back on a new peer id. */
    private final Set<String> away = ConcurrentHashMap.newKeySet();

    private RelayConnection connection;
    /**
     * No-op defaults mean these callbacks are never null, even before start replaces them.
     */
    private Consumer<String> onRoomOpened = code -> {};
    private Consumer<String> onFailed = reason -> {};

    /** The room code the relay handed back. */
    private volatile String roomCode = "";

    public SessionHost(Consumer<SessionMessage> onMessage, Runnable onRosterChanged) {
        this.onMessage = onMessage;
        this.onRosterChanged = onRosterChanged;
    }

    /**
     * Opens the room. Returns immediately; the code arrives through {@code onRoomOpened}
     * once the relay accepts us, and {@code onFailed} fires if it cannot be reached.
     */
    public void start(Consumer<String> onRoomOpened, Consumer<String> onFailed) {
        // Both callbacks are set before connecting so they are in place for the first frame and
        // for a failed connect.
        this.onRoomOpened = onRoomOpened;
        this.onFailed = onFailed;
        connection = new RelayConnection(new Handler());
        connection.connect(RelayConnection.hostUri(ConfigManager.get().relayUrl), onFailed);
    }

    /** Sends {@code message} to every connected guest. */
    public void broadcast(SessionMessage message) {
        if (connection != null) {
            // A null target fans the message out to every guest at once.
            connection.send(message.encode(), null);
        }
    }

    /** Sends {@code message} to one guest. */
    private void sendTo(int peer, SessionMessage message) {
        if (connection != null) {
            connection.send(message.encode(), peer);
        }
    }

    /** The code guests join this room with, blank until the relay opens it. */
    public String roomCode() {
        return roomCode;
    }

    /** Names of the connected guests; order is not guaranteed, treat as a set. */
    public List<String> guestNames() {
        // The copy is a snapshot, so later joins and leaves do not change a list already handed
        // out.
        return List.copyOf(guestNames.values());
    }

    /** Closes the room: forgets guests and kicks, and drops the socket. */
    public void stop() {
        // Clearing kicked means a name kicked here may join a room opened by a later start.
        guestNames.clear();
        kicked.clear();
        away.clear();
        roomCode = "";
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /** Admits one freshly-joined guest, or refuses them with a plain reason. */
    private void admit(int peer, SessionMessage join) {
        // A null name becomes "?". Trimming makes " Bob" and "Bob" the same seat.
        String name = join.name == null ? "?" : join.name.trim();
        int theirs = join.protocol == null ? 0 : join.protocol;
        if (theirs != 21) {
            // A missing protocol counts as 0, which gets the out-of-date message. For example, 20
            // tells the guest to update, while 22 says the host must update.
            refuse(peer, name, theirs < 21
                    ? "Your Cyrilix Speedrun is out of date. Update and restart."
                    : "The host needs to update Cyrilix Speedrun.");
            return;
        }
        // A missing hash is compared as "none", which cannot equal the host's own hash unless
        // dataHash returns that text.
        String ratings = join.ratings == null ? "none" : join.ratings;
        if (!ratings.equals(ItemTiers.dataHash())) {
            refuse(peer, name, "You and the host are on different versions. You both need the same version.");
            return;
        }
        // The lookup goes through key, so a kick of "BOB" also blocks "bob".
        if (kicked.contains(key(name))) {
            refuse(peer, name, "You were kicked from the lobby.");
            return;
        }
        // Friends-only private lobby: a non-friend is turned away.
        if (ConfigManager.get().privateFriendsOnly && !Social.isFriendNamed(name)) {
            refuse(peer, name, "This lobby is friends only.");
            return;
        }
        // A guest who comes back on a new relay peer id while away keeps their seat: rebind the
        // name to the new id and welcome them again without announcing a new join. A name seated
        // under another peer id that is not away is refused.
        Integer previous = null;
        // The scan uses an exact, case-sensitive match on the trimmed name and takes the first
        // hit, unlike kick, which ignores case.
        for (var entry : guestNames.entrySet()) {
            if (name.equals(entry.getValue())) {
                previous = entry.getKey();
                break;
            }
        }
        if (previous != null && previous != peer && !away.remove(name)) {
            refuse(peer, name, "That name is already in the lobby.");
            return;
        }
        if (previous != null) {
            // The old id is removed before the new one is added, so one name never holds two
            // seats.
            guestNames.remove(previous);
            guestNames.put(peer, name);
            CyrilixSpeedrun.LOGGER.info("'{}' rejoined as player {} (was {})", name, peer, previous);
            // A rejoin gets a fresh WELCOME but no onMessage or onRosterChanged call, so the game
            // never sees a second JOIN for that name.
            sendTo(peer, welcomeFor());
            return;
        }
        guestNames.put(peer, name);
        CyrilixSpeedrun.LOGGER.info("'{}' joined the room", name);
        // The guest gets its WELCOME before the game is told of the join. Because the guest is
        // already in guestNames, the roster it receives includes itself.
        sendTo(peer, welcomeFor());
        onMessage.accept(join);
        onRosterChanged.run();
    }

    /** The welcome for the current roster: the host first, then the guests. */
    private SessionMessage welcomeFor() {
        SessionMessage welcome = new SessionMessage(SessionMessage.Type.WELCOME);
        welcome.protocol = 21;
        welcome.ratings = ItemTiers.dataHash();
        List<String> roster = new ArrayList<>();
        // The host's own name always sits at index 0, so a guest can find the host in the roster.
        roster.add(Session.localName());
        // Guests follow in the map's iteration order, which is not join order.
        roster.addAll(guestNames.values());
        welcome.players = roster.toArray(new String[0]);
        return welcome;
    }

    /** Sends a reject with a reason to one guest. */
    private void refuse(int peer, String name, String reason) {
        SessionMessage reject = new SessionMessage(SessionMessage.Type.REJECT);
        reject.text = reason;
        // refuse only sends the REJECT and logs it. Any roster change is up to the caller.
        sendTo(peer, reject);
        CyrilixSpeedrun.LOGGER.info("Refused '{}': {}", name, reason);
    }

    /** Removes a guest from the lobby and from the roster, returning whether one left. */
    public boolean kick(String name) {
        // A null or blank name kicks no one and returns false.
        if (name == null || name.isBlank()) {
            return false;
        }
        Integer peer = null;
        for (var entry : guestNames.entrySet()) {
            // Case is ignored here, so kick("bob") removes a guest seated as "Bob".
            if (name.equalsIgnoreCase(entry.getValue())) {
                peer = entry.getKey();
                break;
            }
        }
        if (peer == null) {
            return false;
        }
        // From here on, the stored spelling is used for the kick key, the reject and the FORFEIT,
        // not the caller's spelling.
        String actual = guestNames.remove(peer);
        // The name goes on the kick list before the reject is sent, so a quick rejoin is already
        // refused.
        kicked.add(key(actual));
        refuse(peer, actual, "You were kicked from the lobby.");
        SessionMessage left = SessionMessage.of(SessionMessage.Type.FORFEIT, actual);
        // "removed" marks this FORFEIT apart from the "disconnected" one that drop sends.
        left.text = "removed";
        onMessage.accept(left);
        onRosterChanged.run();
        CyrilixSpeedrun.LOGGER.info("Kicked '{}' from the room", actual);
        return true;
    }

    private static String key(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    /** A guest's socket is gone: out of the roster and out of the run. */
    private void drop(int peer) {
        // An unknown peer, or one already removed by kick, returns null. A kick followed by the
        // relay's "left" frame therefore yields only one FORFEIT.
        String name = guestNames.remove(peer);
        if (name == null) {
            return;
        }
        away.remove(name);
        SessionMessage left = SessionMessage.of(SessionMessage.Type.FORFEIT, name);
        left.text = "disconnected";
        onMessage.accept(left);
        onRosterChanged.run();
    }

    /** Reacts to the relay's frames. */
    private final class Handler implements RelayConnection.Listener {

        @Override
        public void onFrame(RelayConnection.Frame frame) {
            switch (frame.op == null ? "" : frame.op) {
                case "hosted" -> {
                    // A null room leaves the code blank, so roomCode() still reads "" after a
                    // malformed reply.
                    roomCode = frame.room == null ? "" : frame.room;
                    CyrilixSpeedrun.LOGGER.info("Hosting room {}", roomCode);
                    onRoomOpened.accept(roomCode);
                }
                case "peer" -> {
                    // Only departures are handled here. Guests are seated through their JOIN
                    // message, not through peer frames.
                    if ("left".equals(frame.state) && frame.id != null) {
                        drop(frame.id);
                    }
                }
                // These messages are built from relay fields alone, so they bypass the guest
                // checks in onGameMessage.
                case "verdict" -> onMessage.accept(SessionMessage.fromVerdict(
                        frame.winner, frame.seconds, frame.reason, frame.walkover, frame.voided,
                        frame.conceded, frame.matchId));
                case "labels" -> onMessage.accept(SessionMessage.labels(
                        frame.labels, frame.uuids, RelayConnection.slotsOf(frame.looks)));
                case "away" -> {
                    if (frame.name != null) away.add(frame.name);
                    onMessage.accept(SessionMessage.presence(
                            SessionMessage.Type.AWAY, frame.name, frame.until, frame.seconds));
                }
                case "back" -> onMessage.accept(SessionMessage.presence(
                        SessionMessage.Type.BACK, frame.name, null, null));
                case "forfeited" -> onMessage.accept(SessionMessage.presence(
                        SessionMessage.Type.FORFEITED, frame.name, null, null));
                case "msg" -> onGameMessage(frame);
                case "refused" -> {
                    SessionMessage refused = new SessionMessage(SessionMessage.Type.REFUSED);
                    refused.text = frame.reason;
                    onMessage.accept(refused);
                }
                case "error" -> {
                    // A relay error goes to onFailed, not onMessage, because for the host it means
                    // the lobby could not be opened.
                    String reason = frame.reason == null ? "Couldn't open the lobby." : frame.reason;
                    onFailed.accept(reason);
                }
                default -> CyrilixSpeedrun.LOGGER.debug("Ignored unknown message {}", frame.op);
            }
        }

        /**
         * A guest's own message, stamped by the relay with who sent it: JOIN goes to
         * admission, anything else is passed on only from a seated guest under their name.
         */
        private void onGameMessage(RelayConnection.Frame frame) {
            SessionMessage message = SessionMessage.decode(frame.data);
            if (message == null) {
                return;
            }
            // An unstamped frame gets -1, and no seated guest has that id.
            int peer = frame.from == null ? -1 : frame.from;
            if (message.type == SessionMessage.Type.JOIN) {
                admit(peer, message);
                return;
            }
            // Relay-only and host-only messages are never taken from a guest.
            if (message.isRelayOnly() || message.isHostOnly()) {
                CyrilixSpeedrun.LOGGER.warn("Ignored {} from guest {}, host only", message.type, peer);
                return;
            }
            // A guest may only speak for the player they joined as, so pin the name to the
            // stamped sender.
            String claimed = guestNames.get(peer);
            if (claimed == null) {
                CyrilixSpeedrun.LOGGER.warn("Ignored {} from player {}, not in the room", message.type, peer);
                return;
            }
            // A null name is left alone. Only a conflicting name is rewritten: if peer 3 joined as
            // "Ana" and sends FINISH as "Bo", it is passed on as "Ana".
            if (message.name != null && !claimed.equals(message.name)) {
                CyrilixSpeedrun.LOGGER.warn("Player {} sent {} as '{}' but joined as '{}', fixed",
                        peer, message.type, message.name, claimed);
                message.name = claimed;
            }
            onMessage.accept(message);
        }

        @Override
        public void onClosed(String reason) {
            CyrilixSpeedrun.LOGGER.info("Disconnected: {}", reason);
            // A closed socket goes to the same onFailed callback as a failed start.
            onFailed.accept(reason);
        }
    }
}
