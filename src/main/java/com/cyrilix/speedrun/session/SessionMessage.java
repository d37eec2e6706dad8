/*
 * Every lobby message is one flat record here: a Type plus optional fields, most of them boxed, so
 * a field left unset is null and Gson leaves it out of the JSON. Static factories rebuild the
 * relay's verdict, labels and presence frames, and build grace, carry-on and AFK messages, so
 * their fields are filled in one place. isHostOnly and isRelayOnly divide the types by who may
 * send them, and SessionGuest and SessionHost check both before passing a peer message on. encode
 * and decode turn a message into JSON and back, and decode returns null for any line it cannot
 * use.
 */
package com.cyrilix.speedrun.session;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Map;

/**
 * One message on the lobby wire.
 *
 * <p>A single flat record rather than a class hierarchy: GSON fills the same shape for
 * every type, and unknown fields are ignored on reads.
 */
public class SessionMessage {

    /** Everything the lobby can say. */
    public enum Type {
        /** Guest -> host: introduces themselves. */
        JOIN,
        /** Host -> guest: you're in. Carries the roster, protocol and ratings hash. */
        WELCOME,
        ROSTER,
        ROSTER_REFRESH,
        READY_CHECK,
        LOBBY_READY,
        LOBBY_UNREADY,
        START,
        READY,
        GO,
        EVENT,
        TIME,
        FINISH,
        /** Leaving or being removed before finishing. */
        FORFEIT,
        CHAT,
        VOTE_REQUEST,
        VOTE_OPEN,
        VOTE_CAST,
        VOTE_RESULT,
        REROLL,
        DRAW,
        /** The match is decided: {@code name} = winner, {@code text} = reason. */
        END,
        REMATCH,
        HOST_QUIT,
        LINK_LOST,
        /** Host -> guest: you're refused, {@code text} = plain reason. */
        REJECT,
        /** The relay refused something, {@code text} = its reason. */
        REFUSED,
        AFK,
        LABELS,
        AWAY,
        BACK,
        FORFEITED,
        GRACE,
        GRACE_ANSWER,
        CARRY_ON
    }

    /** What a vote proposes. */
    public enum VoteKind {
        REROLL,
        DRAW
    }

    /**
     * One shared Gson instance serves every encode and decode. Gson instances are thread-safe.
     */
    private static final Gson GSON = new Gson();

    /**
     * decode rejects any message whose type is null, so a decoded message always has one.
     */
    public Type type;

    /** The player the message is about or from. */
    public String name;

    /** Free text: a chat line, a reject reason, a verdict reason. */
    public String text;

    public String uuid;

    public String itemId;

    public String difficulty;

    /**
     * Boxed types let "absent" read as null rather than 0 or false. With Gson's defaults, null
     * fields are also left out when encoding.
     */
    public Long seed;

    public Integer seconds;
    public Integer centis;

    public Integer activity;
    public String state;

    public Boolean waitForAll;

    /** Verdict flags, copied from the relay's verdict frame. */
    public Boolean walkover;
    public Boolean voided;
    public Boolean conceded;
    /** The relay's match id; "" when the verdict carried none. */
    public String matchId;

    public Boolean agree;

    public VoteKind vote;

    public Long voteId;

    public Map<String, Integer> ruleLevels;
    public Map<String, Boolean> rules;

    /** The roster, carried on {@link Type#WELCOME}: the host first, then the guests. */
    public String[] players;

    /** Wire-protocol version; carried on JOIN and WELCOME. */
    public Integer protocol;

    /** {@link com.cyrilix.speedrun.game.ItemTiers#dataHash()}; host and guest must match. */
    public String ratings;

    public Long salt;

    public Integer rerollIndex;

    public String worldDifficulty;

    public Boolean includeEasier;

    public String dimension;

    public String seedText;
    /** Carried on {@link Type#LABELS}. */
    public Map<String, String> labels;

    /** Deadline carried on presence and carry-on messages. */
    public Long until;
    /** Carried on {@link Type#LABELS}, beside {@link #labels}. */
    public Map<String, String> uuids;
    public Map<String, Map<String, String>> looks;

    /** True for a message only the host may send: copies from anyone else are dropped. */
    public boolean isHostOnly() {
        // Every type not listed falls to false, so a new type is open to any peer until it is
        // added here.
        return switch (type) {
            case WELCOME, ROSTER, READY_CHECK, START, GO, VOTE_OPEN, VOTE_RESULT, REROLL, DRAW,
                    HOST_QUIT, REJECT -> true;
            default -> false;
        };
    }

    /**
     * True for messages only the relay may produce: a copy sent by any peer is ignored, so
     * no peer can forge a result.
     */
    public boolean isRelayOnly() {
        // This list and the host-only list share no type. A relay-only type is dropped from every
        // peer, including peer 0, because SessionGuest tests this first.
        return type == Type.END || type == Type.AFK || type == Type.LABELS
                || type == Type.AWAY || type == Type.BACK || type == Type.FORFEITED
                || type == Type.GRACE || type == Type.CARRY_ON;
    }

    /** The relay's labels frame, rebuilt as a message. */
    public static SessionMessage labels(Map<String, String> labels,
                                        Map<String, String> uuids,
                                        Map<String, Map<String, String>> looks) {
        SessionMessage m = new SessionMessage(Type.LABELS);
        m.labels = labels;
        m.uuids = uuids;
        m.looks = looks;
        return m;
    }

    /** The relay's presence frames, rebuilt the same way. */
    public static SessionMessage presence(Type type, String name,
                                          Long until, Integer seconds) {
        // Each presence frame maps to one message keyed by name. BACK and FORFEITED pass null for
        // until and seconds, so those fields stay absent.
        SessionMessage m = of(type, name);
        m.until = until;
        m.seconds = seconds;
        return m;
    }

    /** A grace message: {@code band} goes in {@link #difficulty}, {@code name} is who it is about. */
    public static SessionMessage grace(String band, Integer seconds, String name) {
        SessionMessage m = of(Type.GRACE, name);
        // The band is stored in the difficulty field.
        m.difficulty = band;
        m.seconds = seconds;
        return m;
    }

    /** A carry-on message with its deadline and length. */
    public static SessionMessage carryOn(Long deadline, Integer seconds) {
        SessionMessage m = new SessionMessage(Type.CARRY_ON);
        // Only until and seconds are set, and name stays null, so this message names no player.
        m.until = deadline;
        m.seconds = seconds;
        return m;
    }

    /** A racer's idle state. */
    public static SessionMessage afk(String state, String name, String detail) {
        SessionMessage m = of(Type.AFK, name);
        m.state = state;
        m.text = detail;
        return m;
    }

    /**
     * A relay verdict, rebuilt as an END message. A missing reason reads "Match complete",
     * missing flags are false and a missing match id is "".
     */
    public static SessionMessage fromVerdict(String winner, Integer seconds,
                                             String reason, Boolean walkover, Boolean voided,
                                             Boolean conceded, String matchId) {
        SessionMessage m = new SessionMessage(Type.END);
        m.name = winner;
        m.seconds = seconds;
        m.text = reason == null ? "Match complete" : reason;
        // Boolean.TRUE.equals turns a null flag into false, so all three flags are always non-null
        // after this.
        m.walkover = Boolean.TRUE.equals(walkover);
        m.voided = Boolean.TRUE.equals(voided);
        m.conceded = Boolean.TRUE.equals(conceded);
        // Readers can test the match id against "" without a null check.
        m.matchId = matchId == null ? "" : matchId;
        return m;
    }

    /** Creates an empty message; used by GSON. */
    public SessionMessage() {
    }

    /** Creates an empty message of {@code type}. */
    public SessionMessage(Type type) {
        this.type = type;
    }

    /** Creates a message of {@code type} carrying {@code name}. */
    public static SessionMessage of(Type type, String name) {
        SessionMessage m = new SessionMessage(type);
        m.name = name;
        return m;
    }

    /** Encodes to a single line of compact JSON, ready to send. */
    public String encode() {
        // Gson's default output has no line breaks or indentation, so one message fits on one
        // line.
        return GSON.toJson(this);
    }

    /** Parses one line, returning null (not throwing) on anything malformed or untyped. */
    public static SessionMessage decode(String json) {
        try {
            // An unknown type name leaves type null, and Gson returns null for a JSON null. Either
            // way the message is rejected.
            SessionMessage msg = GSON.fromJson(json, SessionMessage.class);
            return msg == null || msg.type == null ? null : msg;
        } catch (JsonSyntaxException e) {
            return null;
        }
    }
}
