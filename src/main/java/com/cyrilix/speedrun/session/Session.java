/*
 * Keeps one process-wide match state in static fields and drives it from a single message queue.
 * Host and guest links, race-server entry points and local actions such as say or reportFinish all
 * add SessionMessage objects to the inbox, and drain later polls them and applies each through
 * handle. Outgoing actions go through send, which transmits according to the role and also
 * enqueues the same message, so the local client applies its own action the same way remote
 * clients do. Only the host settles votes, sends GO and rebroadcasts the roster. Results leave
 * through bound callback sinks, and stop resets everything to the lobby baseline.
 */
package com.cyrilix.speedrun.session;

import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.config.ConfigManager;
import com.cyrilix.speedrun.config.ModConfig;
import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.game.DimensionPool;
import com.cyrilix.speedrun.game.ItemTiers;
import com.cyrilix.speedrun.game.MatchRules;
import com.cyrilix.speedrun.game.Practice;
import com.cyrilix.speedrun.game.Target;
import com.cyrilix.speedrun.game.Time;
import com.cyrilix.speedrun.p2p.Hub;
import com.cyrilix.speedrun.p2p.RelayConnection;
import com.cyrilix.speedrun.p2p.Wardrobe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * The shared match state: the roster, live {@link Racer} progress, milestones and the open
 * vote. Incoming messages are queued in one inbox and handled by {@link #drain}.
 */
public final class Session {
    public static final int MAX_RACERS = 16;
    /**
     * broadcastStart adds this to the current time to set readyDeadline, and past that deadline
     * checkEveryoneReady sends GO even if some racers never reported READY. GO_TIMEOUT_MS is
     * 270,000 ms, 30 s longer than this, so a racer waiting on GO gives up only after the host
     * would already have forced it.
     */
    private static final long READY_TIMEOUT_MS = 240_000L; // give up waiting on stragglers after 4 min

    /** How long to wait for GO after reporting ready before giving up on the start. */
    private static final long GO_TIMEOUT_MS = READY_TIMEOUT_MS + 30_000L;

    /** How long a join may sit with no answer before we give up. */
    private static final long JOIN_TIMEOUT_MS = 15_000L;

    /**
     * NONE means no session, and isActive is false. HOST owns a SessionHost and arbitrates. GUEST
     * talks to a host through a SessionGuest. HOSTED is a match run by the race server: its
     * traffic arrives through receiveLine and receiveHostedFrame, and send forwards only some
     * types to lineSink.
     */
    public enum Role { NONE, HOST, GUEST, HOSTED }
    /**
     * The usual order is LOBBY, then READY_CHECK on a READY_CHECK message, LOADING on START,
     * RACING on GO, and FINISHED on END or DRAW. stop always returns to LOBBY. rejoin jumps
     * straight to RACING, and beginHostedMatch starts at LOADING or RACING.
     */
    public enum Phase { LOBBY, READY_CHECK, LOADING, RACING, FINISHED }

    /** An open vote. */
    public static final class Vote {
        public final SessionMessage.VoteKind kind;
        public final String proposer;
        /**
         * This is the host's voteSequence value at the time the vote opened. VOTE_CAST replies
         * carrying a different id are dropped, so a late answer to an earlier vote cannot count
         * toward the current one.
         */
        public final long id;
        /** Who's answered and what they said. */
        public final Map<String, Boolean> responses = new LinkedHashMap<>();

        /**
         * Built only by the VOTE_OPEN handler, which then records the proposer as a yes before
         * anyone else answers.
         */
        Vote(SessionMessage.VoteKind kind, String proposer, long id) {
            this.kind = kind;
            this.proposer = proposer;
            this.id = id;
        }

        /**
         * Any kind other than REROLL is titled as a draw.
         */
        public String title() { return kind == SessionMessage.VoteKind.REROLL ? "Reroll the item?" : "Draw?"; }
    }

    /**
     * This is the only concurrent collection here. The callbacks handed to SessionHost and
     * SessionGuest add to it, as do send and the race-server entry points. drain polls it in
     * arrival order, and stop clears it, which drops anything not yet handled.
     */
    private static final Queue<SessionMessage> inbox = new ConcurrentLinkedQueue<>();
    /**
     * Keyed by player name in insertion order. racer(name) creates an entry on demand, so any
     * message naming an unknown player adds them. Only applyRoster, startHosting,
     * beginHostedMatch, join and stop remove entries.
     */
    private static final Map<String, Racer> racers = new LinkedHashMap<>();
    /**
     * Appended by note, which keeps at most 40 lines and drops the oldest. feed() hands out this
     * live list itself.
     */
    private static final List<String> feed = new ArrayList<>(); // newest-last activity lines
    private static Role role = Role.NONE;
    private static Phase phase = Phase.LOBBY;
    private static SessionHost host;
    private static SessionGuest guest;
    private static Vote openVote;

    // ---- callbacks ----
    /**
     * A chat line from a named player: who said it, their label, the text after the name,
     * and its tone.
     */
    public interface NamedChat {
        void accept(String name, String labelId, String line, Tone tone);
    }

    /** A sound cue for something a rival did. */
    public enum Cue { RIVAL_MOVED, OPPONENT_LEFT, OPPONENT_RETURNED }

    /** The colour a line of chat is drawn in: what kind of message it is. */
    public enum Tone { NEUTRAL, GOOD, BAD, CHAT }

    /**
     * Every sink starts as a no-op, so handle can call it before anything is bound.
     */
    private static BiConsumer<String, Tone> chatSink = (m, t) -> {};
    /**
     * While this is null, named falls back to chatSink with the fully formatted line.
     */
    private static NamedChat namedChatSink = null;
    private static Consumer<Cue> cueSink = c -> {};

    /** Badges, account ids and looks of the players in this match, by name. */
    private static final Map<String, String> labels = new LinkedHashMap<>();
    /**
     * Filled by LABELS and beginHostedMatch, and cleared by stop. rememberMatch copies it into
     * lastAccountIds so the result screen can still resolve accounts after the session has been
     * torn down.
     */
    private static final Map<String, String> accountIds = new LinkedHashMap<>();
    /**
     * A snapshot taken by rememberMatch, or only the opponent's account in rememberMissedMatch.
     * Cleared by forgetLastMatch.
     */
    private static final Map<String, String> lastAccountIds = new LinkedHashMap<>();
    /**
     * Per player, an immutable copy of their slot-to-item map, taken from LABELS. Neither stop nor
     * a new LABELS message clears earlier entries; later ones overwrite them per player.
     */
    private static final Map<String, Map<String, String>> looks = new LinkedHashMap<>();

    /**
     * Receives the whole START message after all match fields have been set from it.
     */
    private static Consumer<SessionMessage> onStart = m -> {};
    /**
     * Receives the reroll index that drawTarget now uses.
     */
    private static IntConsumer onReroll = i -> {};
    /**
     * Receives the end reason for both END and an agreed draw.
     */
    private static Consumer<String> onEnd = m -> {};
    private static Consumer<Vote> onVoteOpened = v -> {};
    private static Runnable onVoteClosed = () -> {};
    private static Runnable onDraw = () -> {};

    /** Runs when the host releases the match (GO). */
    private static Runnable onGo = () -> {};

    /** Runs when the host opens a ready check. */
    private static Runnable onReadyCheck = () -> {};

    /** Runs when the ready check is over, one way or another. */
    private static Runnable onReadyCheckDone = () -> {};

    /** Runs when we are dropped from the match and should return to the menu. */
    private static Runnable onHostQuit = () -> {};

    /** Runs when a public match ends in a walkover, with the reason and whether we won. */
    private static BiConsumer<String, Boolean> onPublicMatchOver = (reason, won) -> {};

    /** Whether a keep-playing offer is waiting for our answer. */
    private static volatile boolean graceOffered;

    /** How long the carry-on lasts once agreed. */
    private static volatile int carryOnSeconds;

    /** When the carry-on ends, unix millis. Zero when not on one. */
    private static volatile long carryOnUntil;

    /** Runs when a keep-playing offer arrives, with its band. */
    private static Consumer<Difficulty> onGraceOffered = b -> {};

    // ---- readiness ----
    /** After this unix-ms time the host sends GO without waiting for stragglers. */
    private static long readyDeadline;
    /** After this unix-ms time, still loading, we give up on the start. */
    private static long goDeadline;

    // ---- match rules (agreed in the lobby, then frozen) ----
    /** The match runs until everyone finishes instead of ending at the first finisher. */
    private static boolean playToLastFinisher;
    /**
     * The roster size captured at START, in broadcastStart or in beginHostedMatch. It lets
     * lastMultiplayer and lastMatchSize reflect the match even after players have dropped out of
     * racers.
     */
    private static int matchSize;
    /**
     * Set only by END: the named winner, or empty when nobody won or the result is voided or
     * conceded.
     */
    private static String matchWinner = "";
    /** A public-queue match. */
    private static boolean publicMatch;
    /** A ranked run. */
    private static boolean ranked;
    /**
     * The last* flags mirror their live counterparts but survive stop, so the closing screen can
     * still read them. Only forgetLastMatch, or the next match setting them, changes them.
     */
    private static boolean lastRanked;
    /** A ranked run with one racer in it. */
    private static boolean rankedSolo;
    private static boolean lastRankedSolo;
    /** A run on a set seed. Kept for the closing screen. */
    private static boolean setSeedRun;
    private static boolean lastSetSeedRun;
    /** This machine is in a match the race server runs. */
    private static boolean hosted;
    /** Whether the last match was hosted. */
    private static boolean lastHosted;
    /** The id of the hosted match, or the empty string. */
    private static volatile String hostedMatch = "";
    /** Takes the messages a hosted match forwards to the race server. */
    private static Consumer<SessionMessage> lineSink = m -> {};

    /** The difficulty band of the current or last public match. */
    private static Difficulty publicBand = Difficulty.MEDIUM;

    // ---- the match that just ended ----
    private static String lastWinner = "";
    /**
     * A time in whole seconds: the winner's reported or live seconds, or zero for a walkover.
     */
    private static int lastWinnerSeconds;
    private static boolean lastPublic;
    private static boolean lastPrivate;
    private static boolean lastMultiplayer;
    private static int lastMatchSize;
    /** How the last match ended, as shown on the result screen. */
    private static String lastEndReason = "";

    /** The last match was voided and counts for nobody. */
    private static boolean lastVoided;
    /**
     * Cleared by rememberMatch, then set by the END handler or rememberMissedMatch after that
     * call, so the order of those steps matters.
     */
    private static boolean lastConceded;
    private static boolean lastDrawn;
    /**
     * Holds the same Racer objects as racers at the time of the snapshot. It is cleared at the
     * next START before resetRacers reuses those objects.
     */
    private static final List<Racer> lastStandings = new ArrayList<>();

    /** An ending is applied once; a repeated END for the same match is ignored. */
    private static boolean matchDecided;
    /**
     * Set from END or a missed-match record. Together with matchDecided, it drops a second END
     * that carries the same id.
     */
    private static String lastMatchId = "";

    public static String lastMatchId() { return lastMatchId; }

    /** Who wants a rematch. */
    private static final Set<String> rematchWanted = new LinkedHashSet<>();

    /** The public match is over for good: no more rematch requests. */
    private static boolean publicOver;

    /**
     * Host-side guard that GO goes out once per match. sendGo sets it, and broadcastStart and stop
     * clear it.
     */
    private static boolean started;

    /** What this match's item is drawn from, so rerolls redraw the same on every client. */
    private static long matchSalt;
    /**
     * Set from START or a restored rejoin, and read by drawTarget and wouldRejoin. stop leaves it
     * as it is.
     */
    private static Difficulty matchBand = Difficulty.MEDIUM;
    /**
     * Set from START's includeEasier, where a missing value counts as false.
     */
    private static boolean matchIncludeEasier;
    /** The match's dimension pool; ANY before a START. Read the effective one via {@link #activeDimension}. */
    private static DimensionPool matchDimension = DimensionPool.ANY;
    /**
     * Null until a START carries a seed, and cleared by stop. While it is null, seedLabel sends no
     * seed text.
     */
    private static Long matchSeed;

    /** The difficulty every racer's world is created at, broadcast in START. */
    private static net.minecraft.world.Difficulty matchWorldDifficulty =
            net.minecraft.world.Difficulty.NORMAL;

    /** How many rerolls the current match has had. */
    private static int matchRerolls;

    /** How many rerolls a public match allows. */
    public static final int PUBLIC_REROLL_LIMIT = 5;

    /** Reroll votes settled in this match, against PUBLIC_REROLL_LIMIT. */
    private static int rerollsSpent;
    /**
     * Pre-incremented by the host before each VOTE_OPEN, so the first vote of a session gets id 1.
     * Reset by stop.
     */
    private static long voteSequence;

    /** A START arriving before this time is ignored as a duplicate. */
    private static long nextStartAllowedAt;
    /**
     * A second START within 5,000 ms of the last one acted on is dropped. This also covers the
     * host's own START, which comes back through the inbox.
     */
    private static final long START_COOLDOWN_MS = 5_000L;
    /**
     * join sets it to the current time plus JOIN_TIMEOUT_MS. drain fails the join if
     * pendingConnected is still set once this time has passed.
     */
    private static long joinDeadline; // 0 = the join is settled, or we never asked
    private static Consumer<String> statusSink = s -> {};
    private static Runnable pendingConnected; // set while a join is awaiting the host's answer
    /**
     * Taken and cleared together with pendingConnected, either by WELCOME on success or by
     * failJoin.
     */
    private static Consumer<String> pendingError;

    /**
     * Every member is static, so no instances are made.
     */
    private Session() {
    }

    /** Wire the chat and match sinks. */
    public static void bind(BiConsumer<String, Tone> chat, Consumer<SessionMessage> start,
            IntConsumer reroll, Consumer<String> end) {
        // These four carry the core match flow: chat text, the START message, the reroll index and
        // the end reason.
        chatSink = chat;
        onStart = start;
        onReroll = reroll;
        onEnd = end;
    }

    /** Named, colour-aware chat and audio cues. */
    public static void bindClientEffects(NamedChat named, Consumer<Cue> cues) {
        // Once named is set, chat from named players goes here instead of chatSink. cues is called
        // for rival milestones and for opponents leaving or returning.
        namedChatSink = named;
        cueSink = cues;
    }

    /** The match we can rejoin, or null. */
    private static Rejoinable rejoinable;

    /**
     * Everything needed to rejoin a match: the room, and what its item is drawn from, so the
     * resumed match draws the same item.
     */
    public record Rejoinable(String roomCode, Difficulty band, DimensionPool dimension,
            boolean includeEasier, long salt, net.minecraft.world.Difficulty worldDifficulty) {
    }

    /**
     * Set by stop through wouldRejoin, or by adoptRejoin. It is cleared only by forgetRejoin; stop
     * leaves an existing value alone.
     */
    public static Rejoinable rejoinable() {
        return rejoinable;
    }

    /** How long a rejoin is offered, in millis. */
    public static long rejoinWindowMs() {
        // Nothing in this class times the window. The value is only returned for callers to use.
        return 20_000L;
    }

    /** Drop the rejoinable match. */
    public static void forgetRejoin() {
        rejoinable = null;
        // Clears the held match first, then tells the bound listener.
        forgetRejoinSink.run();
    }

    /** Restore a rejoinable match. */
    public static void adoptRejoin(Rejoinable target) {
        rejoinable = target;
    }

    /** Installs what {@link #forgetRejoin} runs. */
    public static void bindForgetRejoin(Runnable sink) {
        // A null sink becomes a no-op, so forgetRejoin can always run it.
        forgetRejoinSink = sink == null ? (() -> {}) : sink;
    }

    private static Runnable forgetRejoinSink = () -> {};

    /** Labels that arrived for a hosted match before it began. */
    private static volatile SessionMessage earlyLabels;

    public static void rejoin(Runnable onConnected, Consumer<String> onError) {
        // Read once, so the value cannot change between the null check and the uses below.
        Rejoinable back = rejoinable;
        if (back == null) {
            // With no held match, only the error callback runs and no connection is attempted.
            onError.accept("No match to rejoin.");
            return;
        }
        // join calls stop first. Because stop replaces rejoinable only when it has a new one, the
        // held match survives, and the fields below are not among those stop resets.
        join(back.roomCode(), onConnected, onError);
        // Restore what the item is drawn from, as a START would.
        matchDimension = back.dimension() == null ? DimensionPool.ANY : back.dimension();
        matchIncludeEasier = back.includeEasier();
        matchSalt = back.salt();
        matchWorldDifficulty = back.worldDifficulty() == null
                ? net.minecraft.world.Difficulty.NORMAL : back.worldDifficulty();
        if (back.band() != null) {
            matchBand = back.band();
        }
        // This must follow join, which sets the phase to LOBBY. The rejoined match is already
        // underway, so the ready check and GO are skipped. Being in RACING also lets holdsRejoin
        // offer the match again if this link drops, once WELCOME has filled the roster.
        phase = Phase.RACING;
        // stop inside join has cleared ranked and publicMatch, so this applies the private policy
        // at the restored world difficulty.
        MatchRules.set(worldRules());
    }

    /** Who's away, and when they forfeit. Empty when nobody is. */
    private static String awayName = "";
    /**
     * A unix-millis forfeit time from the AWAY message, where zero means no deadline.
     */
    private static long awayUntil;

    public static String awayName() { return awayName; }
    public static int awaySecondsLeft() {
        // Returns -1 when nobody is away or no deadline is known. Otherwise it gives whole seconds
        // left, rounded down and clamped at zero: a deadline 12,500 ms away gives 12, and a passed
        // deadline gives 0.
        if (awayName.isEmpty() || awayUntil == 0) return -1;
        return (int) Math.max(0, (awayUntil - System.currentTimeMillis()) / 1000L);
    }

    /** The badge a player chose, by name. Null if the name isn't known yet. */
    public static String labelIdOf(String name) {
        return name == null ? null : labels.get(name);
    }

    /** The account behind a name, if we have it. */
    public static String accountIdOf(String name) {
        return name == null ? null : accountIds.get(name);
    }

    /**
     * The account a name had in the last decided match, or its current one.
     */
    public static String lastAccountIdOf(String name) {
        // The frozen value wins, so a name keeps the account it had in the decided match. If the
        // name is not in the snapshot, this falls back to the live map.
        if (name == null) return null;
        String frozen = lastAccountIds.get(name);
        return frozen != null ? frozen : accountIds.get(name);
    }

    /** What a player wears in a slot: {@code null} if this match never told us their look,
     *  empty if the slot is empty. */
    public static String lookOf(String name, String slot) {
        // There are three outcomes. Null means no look is known for the player. An empty string
        // means the look is known but the slot is empty. Anything else is the worn item.
        if (name == null || slot == null) return null;
        Map<String, String> mine = looks.get(name);
        if (mine == null) return null;
        String worn = mine.get(slot);
        return worn == null ? "" : worn;
    }

    /** Whether we have any look for them. */
    public static boolean lookKnown(String name) {
        return name != null && looks.containsKey(name);
    }

    /** The loading background, or the empty string. */
    public static String matchBackground() {
        // Returns an empty string until the Wardrobe reports itself known, instead of asking it
        // for a slot.
        return Wardrobe.known()
                ? Wardrobe.inSlot("loading_background") : "";
    }

    /** Whether the wardrobe is known at all. */
    public static boolean matchBackgroundKnown() {
        return Wardrobe.known();
    }

    /** Replaces control characters and section signs with spaces, so remote text carries no
     *  formatting codes. */
    static String plainText(String text) {
        return text.replaceAll("[\\p{Cntrl}\\u00A7]", " ");
    }

    /**
     * suffix already carries its lead, ": " for chat or " " for events, because the named sink
     * draws it after the name and label. line is the fully formatted fallback for plain chat.
     */
    private static void named(String name, String suffix, String line, Tone tone) {
        if (namedChatSink == null) {
            chatSink.accept(line, tone);
            return;
        }
        namedChatSink.accept(name, labelIdOf(name), suffix, tone);
    }

    /**
     * opened runs only for votes proposed by someone else, closed runs whenever a vote is cleared
     * (including on every stop), and draw runs on an agreed draw.
     */
    public static void bindVotes(Consumer<Vote> opened, Runnable closed, Runnable draw) {
        onVoteOpened = opened;
        onVoteClosed = closed;
        onDraw = draw;
    }

    /**
     * Called when a GO message is handled, after the phase has moved to RACING.
     */
    public static void bindGo(Runnable go) {
        onGo = go;
    }

    /**
     * opened runs on READY_CHECK. closed runs when START arrives and on every stop.
     */
    public static void bindReadyCheck(Runnable opened, Runnable closed) {
        onReadyCheck = opened;
        onReadyCheckDone = closed;
    }

    /**
     * Called whenever this client is dropped: a lost link, the host closing the room, or a start
     * that never came.
     */
    public static void bindHostQuit(Runnable hostQuit) {
        onHostQuit = hostQuit;
    }

    /**
     * Called only for a walkover in a public match, with the end reason and whether the local
     * player is the winner.
     */
    public static void bindPublicMatch(BiConsumer<String, Boolean> onOver) {
        onPublicMatchOver = onOver;
    }

    /**
     * Receives the band from the GRACE message. It runs only when the offer is for the local
     * player and that player is still racing.
     */
    public static void bindGraceOffer(Consumer<Difficulty> onOffer) {
        onGraceOffered = onOffer;
    }

    /** Answer a keep-playing offer. */
    public static void answerGrace(boolean agree) {
        // This acts only while active and while an offer is pending. Clearing graceOffered first
        // makes a second answer a no-op.
        if (!isActive() || !graceOffered) return;
        graceOffered = false;
        // The local countdown starts only when we agree. For example, carryOnSeconds of 90 sets
        // carryOnUntil to now plus 90,000 ms. A later CARRY_ON message from the server can replace
        // both values.
        if (agree && carryOnSeconds > 0) {
            // Start the local clock now that we have agreed.
            carryOnUntil = System.currentTimeMillis() + (long) carryOnSeconds * 1000L;
        }
        // In a hosted match, GRACE_ANSWER is one of the types send forwards. handle has no case
        // for it, so the local copy does nothing.
        SessionMessage r = SessionMessage.of(SessionMessage.Type.GRACE_ANSWER, localName);
        r.agree = agree;
        send(r);
    }

    /** Seconds of the carry-on, or zero. */
    public static int carryOnSeconds() { return carryOnSeconds; }

    /** Whether a carry-on window is running. */
    public static boolean isCarryingOn() { return carryOnUntil > 0 && isActive(); }

    /** Milliseconds left on the carry-on window. */
    public static long carryOnMillisLeft() {
        // Zero when no window is running. It is also clamped at zero once the end time has passed.
        if (!isCarryingOn()) return 0;
        return Math.max(0, carryOnUntil - System.currentTimeMillis());
    }

    /** Fraction of the window remaining, 1.0 down to 0. */
    public static float carryOnShare() {
        // Returns a full bar, 1.0, when there is no window or no known length. Otherwise it is the
        // time left over the full length: with 45,000 ms left of a 90-second window, the share is
        // 0.5. The min clamps the value when CARRY_ON set an end time beyond the agreed length.
        if (!isCarryingOn() || carryOnSeconds <= 0) return 1f;
        return Math.min(1f, carryOnMillisLeft() / (carryOnSeconds * 1000f));
    }

    /**
     * Zeroing carryOnUntil is what makes isCarryingOn false.
     */
    private static void forgetCarryOn() {
        carryOnUntil = 0;
        carryOnSeconds = 0;
    }

    /** Status lines while joining. */
    public static void bindStatus(Consumer<String> sink) {
        // A null sink is replaced with a no-op.
        statusSink = sink != null ? sink : s -> {};
    }

    public static void setLocalName(String name) {
        // A null or blank name becomes "You". racers and the vote and rematch maps are keyed by
        // the name in effect when an entry was added, so isLocal and racers.get(localName) only
        // match entries made under the current name.
        localName = name != null && !name.isBlank() ? name : "You";
    }

    private static String localName = "You";

    public static String localName() {
        return localName;
    }

    public static Role role() {
        return role;
    }

    public static Phase phase() {
        return phase;
    }

    /**
     * Whether the host can open a ready check now.
     */
    public static boolean canHostStart() {
        // This requires the host role and at least one other racer. The ready check may then open
        // from LOBBY, READY_CHECK or FINISHED, but not while a match is loading or running.
        if (role != Role.HOST) return false;
        if (racers.size() <= 1) return false;
        return phase != Phase.LOADING && phase != Phase.RACING;
    }

    /**
     * The world rules for this match.
     */
    public static MatchRules.Policy worldRules() {
        // The checks are in precedence order: ranked beats public queue, and only a private match
        // uses the chosen world difficulty.
        if (ranked) return MatchRules.Policy.forRanked();
        if (publicMatch) return MatchRules.Policy.forPublicQueue();
        return MatchRules.Policy.forPrivate(matchWorldDifficulty);
    }

    /** The world difficulty chosen for this match, from START. */
    public static net.minecraft.world.Difficulty worldDifficulty() {
        return matchWorldDifficulty;
    }

    public static boolean isPublicMatch() { return publicMatch; }

    public static boolean isRanked() { return ranked; }

    public static boolean wasRanked() { return lastRanked; }

    public static boolean isSetSeed() { return setSeedRun; }
    public static boolean wasSetSeed() { return lastSetSeedRun; }

    public static boolean isRankedSolo() { return rankedSolo; }

    public static boolean wasRankedSolo() { return lastRankedSolo; }

    /** The band of the current or last public match. */
    public static Difficulty publicBand() { return publicBand; }

    public static boolean wantsRematch() {
        // Reads the set that REMATCH messages maintain, including our own message echoed back
        // through the inbox.
        return rematchWanted.contains(localName);
    }

    public static int rematchCount() {
        return rematchWanted.size();
    }

    public static int matchPlayerCount() {
        // Never below 1, so callers get a count even before the roster arrives.
        return Math.max(1, racers.size());
    }

    public static boolean canRematch() {
        return racers.size() > 1;
    }

    /** Seconds left to wait for GO while loading, or -1. */
    public static int startWaitSecondsLeft() {
        // Returns -1 unless we are loading and reportReady has set a deadline. Otherwise it gives
        // whole seconds left, rounded down and clamped at zero.
        if (goDeadline == 0 || phase != Phase.LOADING) return -1;
        return (int) Math.max(0, (goDeadline - System.currentTimeMillis()) / 1000L);
    }

    /** Who we're still waiting on to load, once we are ready ourselves. */
    public static List<String> stillLoading() {
        // This stays empty until we have reported READY ourselves. Racers who are already finished
        // or out are not counted as waiting.
        if (!isActive() || phase != Phase.LOADING) return List.of();
        Racer you = racers.get(localName);
        if (you == null || !you.ready) return List.of();
        List<String> waiting = new ArrayList<>();
        for (Racer racer : racers.values()) {
            if (!racer.ready && !racer.isDone()) waiting.add(racer.name);
        }
        return waiting;
    }

    /** Modifiers can be changed solo, or by the host outside a running match. */
    public static boolean canEditModifiers() {
        // Solo play always allows edits. In a session only the host may edit, and not while a
        // match is loading or racing.
        if (!isActive()) return true;
        if (role != Role.HOST) return false;
        return phase != Phase.LOADING && phase != Phase.RACING;
    }

    public static boolean canStartLocally() {
        return !isActive();
    }

    public static boolean isActive() {
        return role != Role.NONE;
    }

    public static boolean isMultiplayer() {
        // Counts the live roster, so a lobby with only ourselves is not multiplayer.
        return isActive() && racers.size() > 1;
    }

    public static boolean playsToLastFinisher() {
        return playToLastFinisher;
    }

    public static boolean localIsMatchWinner() {
        // An empty winner never matches, even if localName were somehow empty.
        return !matchWinner.isEmpty() && matchWinner.equals(localName);
    }

    public static List<Racer> racers() {
        // A new list, but the Racer objects are shared with the live map, so changing one changes
        // the match state.
        return new ArrayList<>(racers.values());
    }

    public static boolean isMatchDecided() {
        return matchDecided;
    }

    public static String lastWinner() {
        return lastWinner;
    }

    public static int lastWinnerSeconds() {
        return lastWinnerSeconds;
    }

    public static boolean lastWinnerWasLocal() {
        return !lastWinner.isEmpty() && lastWinner.equals(localName);
    }

    public static boolean wasPublic() {
        return lastPublic;
    }

    public static boolean wasPrivate() {
        return lastPrivate;
    }

    public static boolean wasMultiplayer() {
        return lastMultiplayer;
    }

    public static int lastMatchSize() {
        return lastMatchSize;
    }

    public static boolean wasVoided() {
        return lastVoided;
    }

    public static boolean wasConceded() {
        return lastConceded;
    }

    public static boolean wasDrawn() {
        return lastDrawn;
    }

    public static String lastEndReason() {
        return lastEndReason;
    }

    /** The standings of the last match, or the current racers if none were kept. */
    public static List<Racer> finalStandings() {
        // After a decided match this gives the frozen roster, which outlives stop. Before that it
        // gives the live racers.
        if (!lastStandings.isEmpty()) return new ArrayList<>(lastStandings);
        return racers();
    }

    private static void rememberMatch(String winner, int winnerSeconds, String reason) {
        rememberMatch(winner, winnerSeconds, reason, false);
    }

    private static void rememberMatch(String winner, int winnerSeconds, String reason, boolean voided) {
        // matchDecided set here is what makes the END handler ignore a repeat of the same match
        // id.
        matchDecided = true;
        lastWinner = winner == null ? "" : winner;
        lastWinnerSeconds = winnerSeconds;
        lastEndReason = reason == null ? "" : reason;
        lastVoided = voided;
        // The conceded and drawn flags are reset here. Callers such as DRAW and END set them after
        // this call, so they must come later.
        lastConceded = false;
        lastDrawn = false;
        lastPublic = publicMatch;
        // This needs a live role, which is why giveUpOnStart records the match before calling
        // stop.
        lastPrivate = isActive() && !publicMatch;
        // With 4 racers at START and 2 left on the roster, matchSize is 4 and racers.size() is 2,
        // so lastMultiplayer is true and lastMatchSize is 4.
        lastMultiplayer = racers.size() > 1 || matchSize > 1;
        lastMatchSize = Math.max(matchSize, racers.size());
        lastStandings.clear();
        lastStandings.addAll(racers.values());
        lastAccountIds.clear();
        lastAccountIds.putAll(accountIds);
    }

    /**
     * Record a public match that ended while we weren't in it, and return its end line.
     */
    public static String rememberMissedMatch(String me, Difficulty band, boolean isRanked, String opponent,
            String opponentUuid, String winner, Integer seconds, String reason, boolean walkover, boolean voided,
            boolean conceded, String matchId) {
        String mine = me == null ? "" : me;
        String theirs = opponent == null ? "" : opponent;
        String won = winner == null ? "" : winner;
        // A missing time counts as zero, and negative times are clamped to zero.
        int time = seconds == null ? 0 : Math.max(0, seconds);
        String line;
        // The end line is chosen in order. A voided or conceded match uses its reason or "No
        // winner". A named winner without a walkover gets a winning-time line. A walkover won by
        // the opponent reads "You left. Match lost". No winner uses the reason unless it starts
        // with "Race" or "Match complete". The remaining case is a walkover we won, which uses the
        // reason or "You win".
        if (voided || conceded) {
            line = reason != null && !reason.isBlank() ? reason : "No winner";
        } else if (!won.isEmpty() && !walkover) {
            line = won + " wins with a time of " + Time.format(time);
        } else if (walkover && !won.isEmpty() && !won.equals(mine)) {
            line = "You left. Match lost";
        } else if (won.isEmpty()) {
            line = reason != null && !reason.isBlank() && !reason.startsWith("Race")
                    && !reason.startsWith("Match complete") ? reason : "No winner";
        } else {
            line = reason != null && !reason.isBlank() ? reason : "You win";
        }
        matchDecided = true;
        lastMatchId = matchId == null ? "" : matchId;
        lastWinner = won;
        // A walkover carries no race time, so the recorded time is zero even if seconds were
        // given.
        lastWinnerSeconds = walkover ? 0 : time;
        lastEndReason = line;
        lastVoided = voided;
        lastConceded = conceded;
        lastPublic = true;
        lastPrivate = false;
        lastRanked = isRanked;
        lastRankedSolo = false;
        lastSetSeedRun = false;
        lastMultiplayer = true;
        // The size is fixed at 2 because standings are built from us and at most one opponent.
        lastMatchSize = 2;
        publicBand = band == null ? Difficulty.MEDIUM : band;
        lastStandings.clear();
        // With no opponent named, only our own row is built.
        for (String name : theirs.isEmpty() ? List.of(mine) : List.of(mine, theirs)) {
            Racer r = new Racer(name);
            // The winner row is FINISHED only when there is a real result. Everyone else is OUT:
            // "left" when a walkover went to someone else, otherwise "did not finish". With winner
            // P2, a walkover, and us as P1, P2 gets "last one standing" at 0 s and P1 gets "left".
            if (!voided && !conceded && name.equals(won)) {
                r.status = Racer.Status.FINISHED;
                r.seconds = walkover ? 0 : time;
                r.detail = walkover ? "last one standing" : "found it";
            } else {
                r.status = Racer.Status.OUT;
                r.detail = walkover && !name.equals(won) && !won.isEmpty() ? "left" : "did not finish";
            }
            lastStandings.add(r);
        }
        lastAccountIds.clear();
        // Only the opponent's account is kept. Ours is not stored here.
        if (!theirs.isEmpty() && opponentUuid != null && !opponentUuid.isBlank()) {
            lastAccountIds.put(theirs, opponentUuid);
        }
        return line;
    }

    public static void forgetLastMatch() {
        // Clears only the record of the finished match. The live match fields and the current
        // racers are left as they are.
        matchDecided = false;
        lastMatchId = "";
        lastWinner = "";
        lastWinnerSeconds = 0;
        lastEndReason = "";
        lastVoided = false;
        lastConceded = false;
        lastDrawn = false;
        lastPublic = false;
        lastPrivate = false;
        lastMultiplayer = false;
        lastMatchSize = 0;
        lastAccountIds.clear();
        lastRanked = false;
        lastRankedSolo = false;
        lastSetSeedRun = false;
        lastHosted = false;
        lastStandings.clear();
    }

    public static List<String> feed() {
        // The live list, not a copy. note mutates it and stop and START clear it.
        return feed;
    }

    public static Vote openVote() {
        return openVote;
    }

    /**
     * Open a lobby. onRoomOpened gets the room code; onFailed gets the reason if hosting fails
     * before the race.
     */
    public static void startHosting(Consumer<String> onRoomOpened, Consumer<String> onFailed) {
        // stop comes first, so any earlier host or guest link is closed and all match state is
        // reset before the new room exists.
        stop();
        // Host traffic goes into the inbox. The second callback queues a ROSTER_REFRESH instead of
        // broadcasting directly, so the roster is rebuilt during drain with the rest of the state
        // changes.
        host = new SessionHost(inbox::add, () -> inbox.add(new SessionMessage(SessionMessage.Type.ROSTER_REFRESH)));
        role = Role.HOST;
        phase = Phase.LOBBY;
        racers.clear();
        // The host is the first racer, and broadcastRoster also lists the host first.
        racers.put(localName, new Racer(localName));
        feed.clear();
        joinedRoom = "";
        lastRanked = false;
        lastRankedSolo = false;
        // The phase is read when the failure happens. Before loading, the caller's onFailed gets
        // the reason. During loading or racing a LINK_LOST is queued instead, and handling it
        // stops the session and runs onHostQuit.
        host.start(onRoomOpened, reason -> {
            // Mid-race, a failure drops the match instead.
            if (phase != Phase.LOADING && phase != Phase.RACING) {
                onFailed.accept(reason);
                return;
            }
            inbox.add(messageWithText(SessionMessage.Type.LINK_LOST, "Connection lost."));
        });
    }

    /** Begin a ranked solo run run by the race server. */
    public static void beginHostedSolo(boolean setSeed) {
        // The role is not changed here. The hosted flag alone makes activeDimension return ANY.
        // Both the live and last flags are set, so the result screen reads them after the run
        // ends.
        forgetLastMatch();
        ranked = true;
        lastRanked = true;
        rankedSolo = true;
        lastRankedSolo = true;
        setSeedRun = setSeed;
        lastSetSeedRun = setSeed;
        hosted = true;
        lastHosted = true;
    }

    public static boolean wasHosted() {
        return lastHosted;
    }

    public static void endHostedSolo() {
        // This does nothing unless a solo hosted run is on. A hosted match (role HOSTED) is
        // cleared by stop instead. The last* flags are kept for the closing screen.
        if (!hosted || role == Role.HOSTED) return;
        hosted = false;
        ranked = false;
        rankedSolo = false;
        setSeedRun = false;
    }

    /** Whether this machine is in a match run by the race server. */
    public static boolean isHosted() { return hosted; }

    /** Whether the current session is a hosted match. */
    public static boolean isHostedMatch() { return role == Role.HOSTED; }

    /** The match id a hosted peer answers to, or the empty string. */
    public static String hostedMatch() { return hostedMatch; }

    /** Where a hosted match's outgoing messages go. */
    public static void bindLines(Consumer<SessionMessage> sink) {
        // A null sink is replaced with a no-op.
        lineSink = sink != null ? sink : m -> {};
    }

    /**
     * Open a match that the race server runs instead of a peer.
     */
    public static void beginHostedMatch(String matchId, Difficulty band, boolean ranked, String peer,
            String peerUuid, boolean started) {
        // stop closes any other session first, and forgetLastMatch clears the previous result so
        // this match starts with no decided record.
        stop();
        forgetLastMatch();
        role = Role.HOSTED;
        hostedMatch = matchId == null ? "" : matchId;
        hosted = true;
        lastHosted = true;
        matchDimension = DimensionPool.ANY;
        // Hosted matches count as public, so rematch requests, the reroll limit and walkover
        // handling all apply.
        publicMatch = true;
        publicBand = band;
        matchBand = band;
        Session.ranked = ranked;
        lastRanked = ranked;
        rankedSolo = false;
        lastRankedSolo = false;
        setSeedRun = false;
        lastSetSeedRun = false;
        racers.clear();
        // We are always a racer. The peer is added only when a name is given, and their account
        // only when it is non-blank.
        racer(localName);
        if (peer != null && !peer.isBlank()) {
            racer(peer);
            if (peerUuid != null && !peerUuid.isBlank()) {
                accountIds.put(peer, peerUuid);
            }
        }
        matchSize = racers.size();
        matchWinner = "";
        matchDecided = false;
        lastWinner = "";
        lastWinnerSeconds = 0;
        lastEndReason = "";
        lastVoided = false;
        lastStandings.clear();
        lastMatchId = "";

        rematchWanted.clear();
        graceOffered = false;
        forgetCarryOn();
        feed.clear();
        matchRerolls = 0;
        rerollsSpent = 0;
        // The per-match rule overrides are cleared, as stop and END also do, so nothing from an
        // earlier START carries into this match.
        ConfigManager.get().sessionRules = null;
        ConfigManager.get().sessionLevels = null;
        // A match the server reports as already started goes straight to RACING. Otherwise
        // hostedRacing promotes it later.
        phase = started ? Phase.RACING : Phase.LOADING;

        // Labels that arrived before the match began are applied now.
        takeEarlyLabels();
    }

    public static void hostedRacing() {
        // Only moves a hosted match from LOADING to RACING. Any other role or phase is left alone.
        if (role == Role.HOSTED && phase == Phase.LOADING) {
            phase = Phase.RACING;
        }
    }

    /** The match the early labels were for, and when they arrived. */
    private static volatile String earlyLabelsMatch = "";
    /**
     * Unix millis when the held labels arrived. takeEarlyLabels measures their age from this.
     */
    private static volatile long earlyLabelsAt;

    /** Early labels older than this are dropped. */
    private static final long EARLY_LABELS_MS = 60_000L;
    /**
     * Read by callers to notice that labels, accounts or looks have changed, without comparing the
     * maps.
     */
    private static volatile int labelsVersion;

    /** Bumped whenever labels, account ids or looks arrive. */
    public static int labelsVersion() { return labelsVersion; }

    private static void takeEarlyLabels() {
        // All three values are read into locals and the held labels are cleared before checking,
        // so one arrival is applied at most once.
        SessionMessage early = earlyLabels;
        String from = earlyLabelsMatch;
        long at = earlyLabelsAt;
        earlyLabels = null;
        // Held labels apply only to the match they were addressed to, and only within 60 s: labels
        // that arrived 45 s before the match began are used, while ones 61 s old are dropped. They
        // are handled directly rather than queued, which needs the HOSTED role set just before.
        if (early == null || !hostedMatch.equals(from)) return;
        if (System.currentTimeMillis() - at > EARLY_LABELS_MS) return;
        handle(early);
    }

    /** A line from the race server for a hosted match; only match traffic is queued. */
    public static void receiveLine(String line) {
        // Outside a hosted match, lines are dropped before they are decoded.
        if (role != Role.HOSTED) return;
        SessionMessage msg = SessionMessage.decode(line);
        if (msg == null || msg.type == null) return;
        switch (msg.type) {
            // Only match traffic is queued. Other types, such as START or CHAT, are logged at
            // debug level and dropped.
            case EVENT, TIME, FINISH, FORFEIT, VOTE_OPEN, VOTE_RESULT, DRAW, REMATCH, ROSTER -> {
                inbox.add(msg);
            }
            default -> CyrilixSpeedrun.LOGGER.debug("Ignored {} from race server", msg.type);
        }
    }

    /** A frame from the race server. Labels for a match not yet begun are held until it does. */
    public static void receiveHostedFrame(String matchId, RelayConnection.Frame frame) {
        if (frame == null || frame.op == null) return;
        // Only frames for the current hosted match are turned into messages. Each known op is
        // rebuilt as the matching SessionMessage, and unknown ops yield null.
        if (role == Role.HOSTED && matchId != null && matchId.equals(hostedMatch)) {
            SessionMessage rendered = switch (frame.op) {
                // The verdict's end text comes from voidLine, so a voided match names who left
                // early relative to the local player.
                case "verdict" -> SessionMessage.fromVerdict(frame.winner, frame.seconds, voidLine(frame, localName), frame.walkover, frame.voided, frame.conceded, frame.matchId);
                case "labels" -> SessionMessage.labels(frame.labels, frame.uuids, RelayConnection.slotsOf(frame.looks));
                case "away" -> SessionMessage.presence(SessionMessage.Type.AWAY, frame.name, frame.until, frame.seconds);
                case "back" -> SessionMessage.presence(SessionMessage.Type.BACK, frame.name, null, null);
                case "forfeited" -> SessionMessage.presence(SessionMessage.Type.FORFEITED, frame.name, null, null);
                case "afk" -> SessionMessage.afk(frame.state, frame.name, frame.reason);
                case "grace" -> SessionMessage.grace(frame.band, frame.seconds, frame.name);
                case "carryon" -> SessionMessage.carryOn(frame.until, frame.seconds);
                case "refused" -> messageWithText(SessionMessage.Type.REFUSED, frame.reason);
                // Only chat is taken from a relayed peer message.
                case "msg" -> {
                    // A relayed peer message is decoded and kept only if it is CHAT. Anything else
                    // yields null and is dropped.
                    SessionMessage inner = SessionMessage.decode(frame.data);
                    yield inner != null && inner.type == SessionMessage.Type.CHAT ? inner : null;
                }
                default -> null;
            };
            if (rendered != null) inbox.add(rendered);
            return;
        }
        // Frames for a match that is not current are ignored, except labels. Those are held for
        // takeEarlyLabels, and a newer one replaces the older.
        if ("labels".equals(frame.op) && matchId != null && !matchId.isEmpty()) {
            earlyLabels = SessionMessage.labels(frame.labels, frame.uuids, RelayConnection.slotsOf(frame.looks));
            earlyLabelsMatch = matchId;
            earlyLabelsAt = System.currentTimeMillis();
        }
    }

    /** The end line of a verdict: its reason, or who left early when it was voided. */
    public static String voidLine(RelayConnection.Frame frame, String me) {
        if (frame == null) return null;
        // The reason is passed through unless the frame is voided. A voided frame says whether the
        // local player or the opponent left.
        if (!Boolean.TRUE.equals(frame.voided)) return frame.reason;
        if (frame.leaver != null && frame.leaver.equals(me)) return "You left early";
        return "Opponent left early";
    }

    /** The room this machine is hosting or has joined, or the empty string. */
    public static String currentRoom() {
        // A hosting room code comes first. Otherwise this gives the code typed to join.
        String hosting = roomCode();
        if (!hosting.isEmpty()) return hosting;
        return joinedRoom == null ? "" : joinedRoom;
    }

    /**
     * Put someone out of the lobby. Host only.
     */
    public static boolean kick(String name) {
        // Returns false when we are not hosting or when the name is our own. Otherwise the host
        // reports whether the kick happened.
        if (host == null || isLocalName(name)) return false;
        return host.kick(name);
    }

    public static String roomCode() {
        return host == null ? "" : host.roomCode();
    }

    private static String joinedRoom = ""; // what we typed to join

    // ---- lifecycle ----

    /**
     * Join a room by its code.
     */
    public static void join(String code, Runnable connected, Consumer<String> onError) {
        stop();
        pendingConnected = connected;
        pendingError = onError;
        // The join has 15,000 ms to get a WELCOME before drain gives up.
        joinDeadline = System.currentTimeMillis() + JOIN_TIMEOUT_MS;
        // pendingConnected is read when the link drops, not when the callback is built. Losing the
        // link before WELCOME queues HOST_QUIT, which fails the join. Losing it afterwards queues
        // LINK_LOST.
        guest = new SessionGuest(inbox::add, () -> inbox.add(messageWithText(
                pendingConnected != null ? SessionMessage.Type.HOST_QUIT
                        : SessionMessage.Type.LINK_LOST, "Lost connection to the host.")));
        role = Role.GUEST;
        phase = Phase.LOBBY;
        racers.clear();
        feed.clear();
        // Remembered for currentRoom and for building a Rejoinable if the match later drops.
        joinedRoom = code == null ? "" : code;
        lastRanked = false;
        lastRankedSolo = false;
        // A connect error is queued as REJECT, which reports it and fails the join in drain.
        guest.connect(code, localName,
                () -> statusSink.accept("Joining..."),
                error -> inbox.add(messageWithText(SessionMessage.Type.REJECT, error)));

    }

    /** Give up on a pending join and report why. */
    private static void failJoin(String reason) {
        // The error callback is read before stop, which clears pendingError. With no callback, the
        // reason goes to the status line.
        Consumer<String> error = pendingError;
        pendingConnected = null;
        pendingError = null;
        stop();
        if (error != null) {
            error.accept(reason);
        } else {
            statusSink.accept(reason);
        }
    }

    /** Leave the lobby. If we were hosting, this tears the room down for everyone. */
    public static void quit() {
        // The host tells the guests before stop tears down the room.
        if (role == Role.HOST && host != null) {
            host.broadcast(messageWithText(SessionMessage.Type.HOST_QUIT, "The host closed the lobby."));
        }
        // Leaving mid-race is a forfeit.
        if (phase == Phase.RACING && (role == Role.HOST || role == Role.GUEST)) {
            SessionMessage forfeit = SessionMessage.of(SessionMessage.Type.FORFEIT, localName);
            forfeit.text = "left the match";
            send(forfeit);
        }

        stop();
        // stop may have just stored a Rejoinable through wouldRejoin. A deliberate quit drops it,
        // so this must follow stop.
        forgetRejoin();
    }

    /**
     * Whether we are a guest in a running multiplayer match we could rejoin.
     */
    public static boolean holdsRejoin() {
        // All four must hold: guest role, at least two racers, racing, and a known room code.
        return role == Role.GUEST && isMultiplayer()
                && phase == Phase.RACING && !joinedRoom.isEmpty();
    }

    /**
     * The match we could rejoin after leaving now, or null.
     */
    public static Rejoinable wouldRejoin() {
        if (!holdsRejoin()) return null;
        // Captures what drawTarget needs, so a rejoin draws the same item.
        return new Rejoinable(joinedRoom, matchBand, matchDimension,
                matchIncludeEasier, matchSalt, matchWorldDifficulty);
    }

    /** Disconnect and reset all match state back to the baseline. */
    public static void stop() {
        // Keep a way back into a running match.
        Rejoinable held = wouldRejoin();
        // This runs before anything is reset, because wouldRejoin reads the role, phase, roster
        // and room code that the lines below clear.
        if (held != null) rejoinable = held;

        if (host != null) {
            // Only a hosting client closes invites and its room.
            Hub.closeInvites();
            host.stop();
            host = null;
        }
        if (guest != null) {
            guest.stop();
            guest = null;
        }
        // Hosted state is cleared only for a hosted match. A hosted solo run keeps its flags until
        // endHostedSolo.
        if (role == Role.HOSTED) {
            hosted = false;
            hostedMatch = "";
        }
        role = Role.NONE;
        phase = Phase.LOBBY;

        nextStartAllowedAt = 0;
        readyDeadline = 0;
        goDeadline = 0;
        publicMatch = false;
        ranked = false;
        rankedSolo = false;
        setSeedRun = false;
        joinedRoom = "";
        matchSeed = null;
        publicOver = false;
        rematchWanted.clear();
        openVote = null;
        matchRerolls = 0;
        rerollsSpent = 0;
        voteSequence = 0;
        started = false;
        playToLastFinisher = false;
        matchSize = 0;
        matchWinner = "";
        // The ready-check UI is told it is over on every stop, whether or not a check was open.
        onReadyCheckDone.run();
        joinDeadline = 0;
        pendingConnected = null;
        pendingError = null;
        ConfigManager.get().sessionRules = null;
        ConfigManager.get().sessionLevels = null;
        racers.clear();
        feed.clear();
        // Accounts are cleared but labels and looks are not. LABELS clears and replaces labels the
        // next time it arrives.
        accountIds.clear();

        // Queued messages not yet handled are dropped. When stop runs from inside handle, such as
        // on LINK_LOST, the rest of that drain batch is discarded.
        inbox.clear();
        // Ends any vote UI, as closeVote does, without going through closeVote.
        onVoteClosed.run();
    }

    /**
     * Send a message from this client, and apply it locally too.
     */
    private static void send(SessionMessage message) {
        if (role == Role.HOST && host != null) {
            // The host broadcasts to every guest. A guest sends only to the host, which passes it
            // on.
            host.broadcast(message);
        } else if (role == Role.GUEST && guest != null) {
            guest.send(message);
        } else if (role == Role.HOSTED) {
            // A hosted match forwards only these to the race server.
            switch (message.type) {
                case REMATCH, CHAT, VOTE_REQUEST, VOTE_CAST, GRACE_ANSWER -> lineSink.accept(message);
                default -> { }
            }
        } else {
            // With no session, the message is neither sent nor applied.
            return;
        }
        // Queuing our own message means handle applies it later in drain. For the host, this is
        // how its own VOTE_REQUEST, LOBBY_READY and READY get arbitrated.
        inbox.add(message);
    }

    // ---- host actions ----

    /**
     * Open a new ready check. Host only.
     */
    public static void proposeNewMatch() {
        // This acts only when canHostStart allows it. Invites close because the roster is about to
        // be fixed for the match.
        if (!canHostStart()) return;
        Hub.closeInvites();
        // A new match: everyone re-readies.
        for (Racer racer : racers.values()) {
            // Cleared locally at once. The READY_CHECK handler clears them again on every client
            // when the message comes back.
            racer.lobbyReady = false;
        }
        send(new SessionMessage(SessionMessage.Type.READY_CHECK));
    }

    public static Long matchSeed() {
        return matchSeed;
    }

    /**
     * Ready up in the ready check.
     */
    public static void readyUp() {
        if (isActive() && phase == Phase.READY_CHECK) {
            // Ignored outside a ready check. handle marks lobbyReady, and on the host checks
            // whether everyone is ready.
            send(SessionMessage.of(SessionMessage.Type.LOBBY_READY, localName));
        }
    }

    /** Pull ourselves out of the ready check, without leaving. */
    public static void unready() {
        if (isActive() && phase == Phase.READY_CHECK) {
            // Clears only lobbyReady. The racer stays in the roster.
            send(SessionMessage.of(SessionMessage.Type.LOBBY_UNREADY, localName));
        }
    }

    /** True when we are ready in the lobby. */
    public static boolean isLocallyReady() {
        Racer us = racers.get(localName);
        return us != null && us.lobbyReady;
    }

    /** Begin the match from the ready check. Host only. Seed and salt are drawn here and
     *  broadcast in START so every racer loads the same world and item. */
    public static void beginMatch() {
        // The phase moves to LOADING before the broadcast, so canHostStart turns false at once.
        if (role != Role.HOST || phase != Phase.READY_CHECK) return;
        phase = Phase.LOADING;
        Random rng = new Random();
        ModConfig cfg = ConfigManager.get();
        // A fresh seed and salt are drawn per match. The config's playToLastFinisher goes in as
        // the practice argument, which becomes START's waitForAll.
        broadcastStart(rng.nextLong(), rng.nextLong(),
                cfg.difficulty, cfg.playToLastFinisher);
    }

    public static void broadcastStart(long seed, long salt, Difficulty band, boolean practice) {
        // Only the host sends START. Every other client takes the seed, salt and rules from the
        // message.
        if (role != Role.HOST) return;
        // The host's settings go out with START so every racer plays by them.
        ModConfig cfg = ConfigManager.get();
        SessionMessage start = new SessionMessage(SessionMessage.Type.START);
        start.seed = seed;
        start.salt = salt;
        // The band comes from the argument, while the world difficulty, item pool and rule
        // snapshots come from the host's current config.
        start.difficulty = band.id();
        start.worldDifficulty = cfg.privateWorldDifficulty().getSerializedName();
        start.includeEasier = cfg.includeEasierItems;
        start.dimension = cfg.dimensionPool.id();
        start.waitForAll = practice;
        start.rules = cfg.ruleSnapshot();
        start.ruleLevels = cfg.levelSnapshot();
        rematchWanted.clear();
        // Racers are reset here and again when START is handled, so the host is in a clean state
        // before its own message comes back.
        resetRacers();
        started = false;
        matchSize = racers.size();
        matchWinner = "";
        // From now, checkEveryoneReady will send GO after READY_TIMEOUT_MS even if not everyone
        // has loaded.
        readyDeadline = System.currentTimeMillis() + READY_TIMEOUT_MS;
        send(start);
    }

    private static net.minecraft.world.Difficulty parseWorldDifficulty(String name) {
        // A blank name, or one that byName does not resolve, falls back to NORMAL.
        if (name == null || name.isBlank()) return net.minecraft.world.Difficulty.NORMAL;
        net.minecraft.world.Difficulty d = net.minecraft.world.Difficulty.byName(name);
        return d == null ? net.minecraft.world.Difficulty.NORMAL : d;
    }

    public static void requestRematch() {
        setRematch(true);
    }

    public static void cancelRematch() {
        setRematch(false);
    }

    /** Turn a rematch down for good. Hosted matches only. */
    public static void refuseRematch() {
        // Only hosted matches can refuse. publicOver then blocks setRematch and makes REMATCH
        // messages ignored.
        if (role != Role.HOSTED) return;
        rematchWanted.clear();
        publicOver = true;
    }

    private static void setRematch(boolean wanted) {
        // Rematches exist only in a public match that is not over. Nothing is sent when the wanted
        // state already matches what is recorded for us.
        if (!isActive() || !publicMatch || publicOver) return;
        if (rematchWanted.contains(localName) == wanted) return;
        SessionMessage m = SessionMessage.of(SessionMessage.Type.REMATCH, localName);
        m.agree = wanted;
        send(m);
    }

    /**
     * We're in the world and ready to start.
     */
    public static void reportReady() {
        if (!isActive()) return;
        // The deadline is set before READY goes out: 270,000 ms from now. After that, drain gives
        // up on the start if GO has not moved us out of LOADING.
        goDeadline = System.currentTimeMillis() + GO_TIMEOUT_MS;
        send(SessionMessage.of(SessionMessage.Type.READY, localName));
    }

    /**
     * The match never started: record that and leave.
     */
    private static void giveUpOnStart() {
        // The deadline is cleared first so later checks cannot fire again.
        goDeadline = 0;
        String line = "The match never started.";
        chatSink.accept(line, Tone.BAD);
        // The match is recorded before stop, because stop clears the role and racers that
        // rememberMatch reads.
        rememberMatch("", 0, line);
        stop();
        onHostQuit.run();
    }

    /** Release the match to everyone. Host only. */
    private static void sendGo() {
        // This guard lets both the all-ready path and the deadline path call it safely: GO goes
        // out once.
        if (role != Role.HOST || started) return;
        started = true;
        send(new SessionMessage(SessionMessage.Type.GO));
    }

    /** Begin the match once everyone in the lobby is ready. */
    private static void checkEveryoneLobbyReady() {
        // When everyone on the roster is lobby-ready, the host begins the match. A FORFEIT or a
        // roster change re-runs this check, since the set of racers may have shrunk.
        if (role != Role.HOST || phase != Phase.READY_CHECK || racers.isEmpty()) return;
        if (racers.values().stream().allMatch(racer -> racer.lobbyReady)) {
            beginMatch();
        }
    }

    /** Send GO once everyone is loaded in. */
    private static void checkEveryoneReady() {
        if (role != Role.HOST || started || racers.isEmpty()) return;
        if (phase != Phase.LOADING) return;
        // A racer is ready only after their READY message has been handled.
        boolean all = racers.values().stream().allMatch(racer -> racer.ready);
        // Stragglers give up after the deadline and get pulled in too.
        boolean gaveUp = System.currentTimeMillis() > readyDeadline;
        // GO goes out when all racers are ready, or as soon as the deadline passes. drain also
        // runs this check, so the deadline works with no new messages arriving.
        if (all || gaveUp) {
            sendGo();
        }
    }

    /** Announce our own milestone, for the activity feed. */
    public static void announce(String text) {
        if (!isActive()) return;
        // Travels as EVENT. Every client adds it as a milestone, and only other clients show it in
        // chat.
        SessionMessage m = SessionMessage.of(SessionMessage.Type.EVENT, localName);
        m.text = text;
        send(m);
    }

    /** Report elapsed time and current activity so everyone can see where you are. */
    public static void reportTime(int seconds, int centis, int activity, String itemId) {
        // Sent only while racing.
        if (!isActive() || phase != Phase.RACING) return;
        SessionMessage m = SessionMessage.of(SessionMessage.Type.TIME, localName);
        m.seconds = seconds;
        m.centis = centis;
        m.activity = activity;
        if (itemId != null && !itemId.isBlank()) m.itemId = itemId;
        // The pool is sent only when the match restricts it.
        if (matchDimension != DimensionPool.ANY) m.dimension = matchDimension.id();
        m.seedText = seedLabel();
        send(m);
    }

    /**
     * The match seed as text, or null.
     */
    private static String seedLabel() {
        Long seed = matchSeed;
        // The decimal text of the seed, or null before any START.
        return seed == null ? null : String.valueOf(seed.longValue());
    }

    /** Report that we found the item, with the final time. */
    public static void reportFinish(int seconds, int centis, String itemId) {
        if (!isActive()) return;
        // The local racer is marked at once, and the echoed FINISH then sets the same fields
        // again. No check for isDone is made, so a later call overwrites an earlier time.
        Racer me = racer(localName);
        me.status = Racer.Status.FINISHED;
        me.seconds = seconds;
        me.centis = centis;
        me.detail = "found it";
        SessionMessage m = SessionMessage.of(SessionMessage.Type.FINISH, localName);
        m.seconds = seconds;
        m.centis = centis;
        m.itemId = itemId;
        if (matchDimension != DimensionPool.ANY) m.dimension = matchDimension.id();
        m.seedText = seedLabel();
        send(m);
    }

    /** Report that we're out (died, quit, or timed out). */
    public static void reportOut(String reason, String itemId) {
        if (!isActive()) return;
        Racer me = racer(localName);
        // A racer who is already finished or out sends nothing.
        if (me.isDone()) return;
        me.status = Racer.Status.OUT;
        me.detail = reason == null ? "" : reason;
        SessionMessage m = SessionMessage.of(SessionMessage.Type.FORFEIT, localName);
        // The reason travels as the message text, and FORFEIT treats "disconnected" as
        // DISCONNECTED.
        m.text = me.detail;
        if (itemId != null && !itemId.isBlank()) m.itemId = itemId;
        send(m);
    }

    /** Send a chat line to everyone. */
    public static void say(String text) {
        // Null or blank text is not sent.
        if (!isActive() || text == null || text.isBlank()) return;
        SessionMessage m = SessionMessage.of(SessionMessage.Type.CHAT, localName);
        m.text = text;
        send(m);
        // And into our own log.
        named(localName, ": " + text, "<" + localName + "> " + text, Tone.CHAT);
    }

    /** Propose a vote. The proposer counts as in favour. */
    public static void proposeVote(SessionMessage.VoteKind kind) {
        // Nothing is sent while a vote is open, or for a reroll that is not allowed. The host
        // checks both again when handling VOTE_REQUEST.
        if (!isActive() || openVote != null) return;
        if (kind == SessionMessage.VoteKind.REROLL && !canProposeReroll()) return;
        SessionMessage m = SessionMessage.of(SessionMessage.Type.VOTE_REQUEST, localName);
        m.vote = kind;
        send(m);
    }

    /** Cast our vote on the open vote. */
    public static void castVote(boolean agree) {
        if (!isActive() || openVote == null) return;
        SessionMessage m = SessionMessage.of(SessionMessage.Type.VOTE_CAST, localName);
        m.vote = openVote.kind;
        m.agree = agree;
        // The id ties the answer to this vote, so the host drops it if a different vote is open by
        // then.
        m.voteId = openVote.id;
        send(m);
    }

    /** Reroll is allowed outside ranked, while nobody has stopped racing and, in a public
     *  match, rerolls remain. */
    public static boolean canProposeReroll() {
        if (!isActive() || isRanked()) return false;
        if (anyoneStoppedRacing()) return false;
        // Outside public matches rerolls are unlimited. In a public match with 5 already spent,
        // this returns false.
        return !publicMatch || rerollsSpent < PUBLIC_REROLL_LIMIT;
    }

    /** Whether anyone has finished or is out. */
    private static boolean anyoneStoppedRacing() {
        // True as soon as one racer has finished, is out or has disconnected.
        return racers.values().stream().anyMatch(Racer::isDone);
    }

    /** How many rerolls a public match has left; -1 when rerolls are unlimited. */
    public static int rerollsLeft() {
        // With 3 spent this gives 2, never below 0, and -1 outside public matches.
        return publicMatch ? Math.max(0, PUBLIC_REROLL_LIMIT - rerollsSpent) : -1;
    }

    /** Announce the current roster (after a join). */
    private static void broadcastRoster() {
        if (role != Role.HOST || host == null) return;
        List<String> names = new ArrayList<>();
        // The host comes first, then the guests as SessionHost reports them. Receivers call
        // applyRoster, which drops anyone missing from this list.
        names.add(localName);
        names.addAll(host.guestNames());
        SessionMessage roster = new SessionMessage(SessionMessage.Type.ROSTER);
        roster.players = names.toArray(new String[0]);
        send(roster);
    }

    /**
     * Handle everything in the inbox, then check the start and join deadlines.
     */
    public static void drain() {
        SessionMessage msg;
        while ((msg = inbox.poll()) != null) {
            // One bad message is logged and skipped, so the rest of the queue is still handled.
            try {
                handle(msg);
            } catch (Exception e) {
                CyrilixSpeedrun.LOGGER.warn("Bad match message", e);
            }
        }
        // The ready deadline is checked on every drain, so GO goes out after the timeout even with
        // no new READY.
        if (role == Role.HOST && !started && readyDeadline > 0) {
            checkEveryoneReady();
        }
        // Once the GO deadline passes while still loading, giveUpOnStart stops the session. The
        // return skips the join check, which no longer applies after stop.
        if (goDeadline > 0 && phase == Phase.LOADING
                && System.currentTimeMillis() > goDeadline) {
            giveUpOnStart();
            return;
        }
        // A guest still waiting for WELCOME past the deadline fails the join.
        if (role == Role.GUEST && pendingConnected != null
                && System.currentTimeMillis() > joinDeadline) {
            failJoin("The host didn't respond.");
        }
    }

    private static void handle(SessionMessage m) {
        // With no session, late messages change nothing.
        if (role == Role.NONE) return;
        switch (m.type) {
            case EVENT -> {
                Racer r = racer(m.name);
                // Remote text is stripped of formatting before it is kept or shown.
                String text = m.text == null ? null : plainText(m.text);
                // Every sender's milestone is kept. Chat, the feed and a sound cue are added only
                // for rivals.
                if (text != null) r.addMilestone(text);
                if (!isLocal(m.name)) {
                    note(m.name + " " + text);
                    named(m.name, " " + text, m.name + " " + text, Tone.NEUTRAL);
                    cueSink.accept(Cue.RIVAL_MOVED);
                }
            }
            case TIME -> {
                Racer r = racer(m.name);
                // Live seconds only move forward, so a late or out-of-order TIME cannot pull the
                // clock back. Centis fall back to a conversion of the seconds when absent.
                if (m.seconds != null && m.seconds > r.liveSeconds) r.liveSeconds = m.seconds;
                int incoming = m.centis != null ? m.centis : Time.toCentis(m.seconds == null ? 0 : m.seconds);
                r.syncLive(incoming);
            }
            case FINISH -> {
                Racer r = racer(m.name);
                r.status = Racer.Status.FINISHED;
                // A missing time counts as zero.
                r.seconds = m.seconds == null ? 0 : m.seconds;
                // Without centis, derive them from the seconds.
                r.centis = m.centis == null ? Time.toCentis(r.seconds) : m.centis;
                // The live clock never drops below the final time.
                r.liveSeconds = Math.max(r.liveSeconds, r.seconds);
                r.liveCentis = r.centis;
                r.liveAt = 0L; // finished racers freeze on their reported time
                note(m.name + " found the item in " + Time.format(r.seconds));
                // Only a rival's finish prints the bar to beat.
                if (!isLocal(m.name)) announceRivalFinish(r);
            }
            case FORFEIT -> {
                Racer r = racer(m.name);
                // The text "disconnected" marks the racer DISCONNECTED. Any other text, including
                // none, marks them OUT.
                r.status = "disconnected".equals(m.text) ? Racer.Status.DISCONNECTED : Racer.Status.OUT;
                r.detail = m.text == null ? "" : m.text;
                note(m.name + " " + r.statusPhrase());
                if (!isLocal(m.name)) {
                    // A death gets its own line, and other exits use the racer's status phrase.
                    String line = "died".equals(r.detail)
                            ? m.name + " died and is out."
                            : m.name + " " + r.statusPhrase();
                    chatSink.accept(line, Tone.NEUTRAL);
                }
                // An exit can leave only ready racers, so the host re-checks whether the ready
                // check can start the match.
                checkEveryoneLobbyReady();
            }
            case VOTE_OPEN -> {
                // A VOTE_OPEN missing its kind, proposer or id is ignored.
                if (m.vote == null || m.name == null || m.voteId == null) break;
                openVote = new Vote(m.vote, m.name, m.voteId);
                openVote.responses.put(m.name, true); // proposer is in favour
                chatSink.accept(m.name + " started a vote: " + openVote.title(), Tone.NEUTRAL);
                if (!isLocal(m.name)) onVoteOpened.accept(openVote);
                // Checked at once, so a vote with only the proposer still racing passes straight
                // away. With two racers and one finished, stillHere is 1 and the proposer's yes is
                // enough.
                resolveVote();
            }
            case VOTE_RESULT -> {
                closeVote();
                // Every settled reroll vote counts against the limit, whether it passed or not.
                if (m.vote == SessionMessage.VoteKind.REROLL) rerollsSpent++;
                String what = m.vote == SessionMessage.VoteKind.REROLL ? "Reroll" : "Draw";
                // Approved, refused with a reason from the host, or declined by a named player, in
                // that order.
                if (Boolean.TRUE.equals(m.agree)) {
                    note(what + " approved");
                    chatSink.accept(what + " approved.", Tone.GOOD);
                } else if (m.text != null && !m.text.isBlank()) {
                    note(what + " cancelled");
                    chatSink.accept(m.text, Tone.BAD);
                } else {
                    String by = m.name == null ? "someone" : m.name;
                    note(what + " declined by " + by);
                    chatSink.accept(what + " declined by " + by + ".", Tone.BAD);
                }
                // The count shown already includes this vote. With 4 spent it prints "1 reroll
                // left."
                if (m.vote == SessionMessage.VoteKind.REROLL && publicMatch) {
                    int left = rerollsLeft();
                    chatSink.accept(left == 1 ? "1 reroll left." : left + " rerolls left.", Tone.NEUTRAL);
                }
            }
            case DRAW -> {
                // Session rule overrides are cleared and any open vote is closed before the draw
                // is recorded.
                phase = Phase.FINISHED;
                ConfigManager.get().sessionRules = null;
                ConfigManager.get().sessionLevels = null;
                closeVote();
                // An agreed draw ends the match for everyone still racing.
                for (Racer r : racers.values()) {
                    if (r.status == Racer.Status.RACING) {
                        r.status = Racer.Status.OUT;
                        r.detail = "drew";
                    }
                }
                // rememberMatch resets lastDrawn, so lastDrawn is set after it.
                rememberMatch("", 0, "Draw agreed");
                lastDrawn = true;
                onDraw.run();
                onEnd.accept("Draw agreed");
            }
            case REMATCH -> {
                // REMATCH is ignored outside public matches and after a walkover.
                if (!publicMatch || publicOver) return;
                // A missing agree counts as wanting a rematch.
                boolean to = m.agree == null || m.agree;
                if (to) rematchWanted.add(m.name); else rematchWanted.remove(m.name);
                note(m.name + (to ? " wants a rematch" : " isn't ready"));
                if (!isLocal(m.name)) chatSink.accept(to ? m.name + " wants a rematch." : m.name + " isn't ready anymore.", Tone.NEUTRAL);
            }
            case ROSTER -> applyRoster(m.players);
            case CHAT -> {
                // Our own line was already shown by say. Remote text is stripped of formatting
                // codes first.
                if (!isLocal(m.name) && m.text != null) {
                    String line = plainText(m.text);
                    named(m.name, ": " + line, "<" + m.name + "> " + line, Tone.CHAT);
                }
            }
            case VOTE_REQUEST -> {
                // Host arbitrates: ignore a request while a vote is open, and a reroll that isn't
                // allowed, then open the vote for everyone.
                if (role != Role.HOST || m.vote == null || m.name == null) break;
                if (openVote != null) break;
                if (m.vote == SessionMessage.VoteKind.REROLL && !canProposeReroll()) break;
                SessionMessage open = new SessionMessage(SessionMessage.Type.VOTE_OPEN);
                open.vote = m.vote;
                open.name = m.name;
                // The id is pre-incremented, so every opened vote gets a fresh id.
                open.voteId = ++voteSequence;
                send(open);
            }
            case VOTE_CAST -> {
                // A cast with no vote open, or with no answer, is ignored.
                if (openVote == null || m.agree == null) break;
                // A reply to a different vote is ignored.
                if (m.voteId != null && m.voteId != openVote.id) break;
                // A repeat answer from the same name replaces the earlier one.
                openVote.responses.put(m.name, m.agree);
                resolveVote();
            }
            case JOIN -> {
                // The joiner gets a racer entry and, on the host, everyone gets the updated
                // roster.
                racer(m.name);
                note(m.name + " joined");
                broadcastRoster();
            }
            case WELCOME -> {
                // WELCOME carries the roster. It settles the pending join, so drain's timeout no
                // longer applies.
                applyRoster(m.players);
                statusSink.accept("Joined! Waiting for the host to start.");
                Runnable connected = pendingConnected;
                pendingConnected = null;
                pendingError = null;
                // The callback is taken and cleared before it runs, so it runs once.
                if (connected != null) connected.run();
            }
            // Queued by the host's roster callback, so the broadcast happens inside drain.
            case ROSTER_REFRESH -> broadcastRoster();
            case READY_CHECK -> {
                // Every client enters the ready check when the message arrives, including the host
                // through its own echo.
                phase = Phase.READY_CHECK;
                // Fresh lobby, fresh ready: nobody carries last match's ready across.
                for (Racer racer : racers.values()) racer.lobbyReady = false;
                note("New match started");
                chatSink.accept("The host started a new match. Ready up!", Tone.NEUTRAL);
                onReadyCheck.run();
            }
            case LOBBY_READY -> {
                // racer creates an entry if the name is new.
                racer(m.name).lobbyReady = true;
                note(m.name + " is ready");
                checkEveryoneLobbyReady();
            }
            case LOBBY_UNREADY -> {
                racer(m.name).lobbyReady = false;
                note(m.name + " isn't ready");
            }
            case START -> {
                // Reject a START that arrives inside the cooldown window of the last one acted on.
                if (System.currentTimeMillis() < nextStartAllowedAt) {
                    // The logged figure is the gap since the last START: with 3,000 ms of cooldown
                    // left, it logs 2,000.
                    CyrilixSpeedrun.LOGGER.warn(
                            "Ignored duplicate START ({} ms after the last)",
                            START_COOLDOWN_MS - (nextStartAllowedAt - System.currentTimeMillis()));
                    return;
                }
                // The cooldown starts only from a START that is acted on, so a dropped duplicate
                // does not extend it.
                nextStartAllowedAt = System.currentTimeMillis() + START_COOLDOWN_MS;
                phase = Phase.LOADING;
                onReadyCheckDone.run();
                closeVote();
                resetRacers();
                matchSize = racers.size();
                matchWinner = "";
                matchDecided = false;
                lastWinner = "";
                lastWinnerSeconds = 0;
                lastEndReason = "";
                lastVoided = false;
                lastStandings.clear();
                lastMatchId = "";
                // Only an explicit true makes the match run until everyone finishes.
                playToLastFinisher = Boolean.TRUE.equals(m.waitForAll);
                rematchWanted.clear();
                graceOffered = false;
                forgetCarryOn();
                feed.clear();
                matchSeed = m.seed;
                // A missing salt counts as 0, and a missing band falls back to "medium".
                matchSalt = m.salt == null ? 0L : m.salt;
                matchBand = Difficulty.byId(m.difficulty == null ? "medium" : m.difficulty);
                matchIncludeEasier = Boolean.TRUE.equals(m.includeEasier);
                // Together with the salt, band and reroll count reset just below, these are the
                // inputs drawTarget uses, so every client that handled the same START draws the
                // same item.
                matchDimension = DimensionPool.byId(m.dimension);
                matchRerolls = 0;
                rerollsSpent = 0;
                matchWorldDifficulty = parseWorldDifficulty(m.worldDifficulty);
                // Set after the world difficulty is parsed, since the private policy uses it.
                MatchRules.set(worldRules());

                ConfigManager.get().sessionRules = m.rules;
                ConfigManager.get().sessionLevels = m.ruleLevels;
                // onStart runs last, when every match field already reflects this START.
                onStart.accept(m);
            }
            case READY -> {
                racer(m.name).ready = true;
                note(m.name + " is ready");
                // On the host this may send GO. Elsewhere checkEveryoneReady returns at once.
                checkEveryoneReady();
            }
            case GO -> {
                phase = Phase.RACING;
                // Clearing the deadline stops drain from giving up after GO.
                goDeadline = 0;
                onGo.run();
            }
            case REROLL -> {
                closeVote();
                note("New item rolled");
                // The host sends the index. Without one, the local count goes up by one.
                matchRerolls = m.rerollIndex == null ? matchRerolls + 1 : m.rerollIndex;
                onReroll.accept(matchRerolls);
            }
            case GRACE -> {
                // The offer is addressed to one racer; ignore others'.
                if (m.name != null && !m.name.equals(localName)) {
                    CyrilixSpeedrun.LOGGER.info("Keep playing offer was for {}, ignored", m.name);
                    break;
                }
                // Nothing to keep playing if we're already out.
                if (racer(localName).isDone()) {
                    CyrilixSpeedrun.LOGGER.info("Keep playing offer dropped, already out ({})", racer(localName).detail);
                    break;
                }
                CyrilixSpeedrun.LOGGER.info("Keep playing offer: {} s", m.seconds);
                graceOffered = true;
                // A missing or negative length becomes 0, and then answerGrace starts no local
                // countdown even on agreement.
                carryOnSeconds = m.seconds == null ? 0 : Math.max(0, m.seconds);
                onGraceOffered.accept(Difficulty.byId(m.difficulty));
            }
            case CARRY_ON -> {
                // Only positive values replace the current ones.
                if (m.seconds != null && m.seconds > 0) carryOnSeconds = m.seconds;
                if (m.until != null && m.until > 0) carryOnUntil = m.until;
            }
            case END -> {
                // A repeated END for a match already decided is ignored.
                String id = m.matchId == null ? "" : m.matchId;
                // A repeat END is skipped only when it carries the same non-empty id as a match
                // already decided. Without an id, every END is applied.
                if (matchDecided && !id.isEmpty() && id.equals(lastMatchId)) return;
                phase = Phase.FINISHED;
                closeVote();
                graceOffered = false;
                forgetCarryOn();
                // A decided match cannot be rejoined, and the away notice is cleared.
                forgetRejoin();
                awayName = ""; awayUntil = 0;

                ConfigManager.get().sessionRules = null;
                ConfigManager.get().sessionLevels = null;
                // A voided or conceded match has no winner, whoever the message names.
                boolean void_ = Boolean.TRUE.equals(m.voided);
                // noStanding covers both void and conceded, and then no winner is recorded even if
                // the message names one.
                boolean noStanding = void_ || Boolean.TRUE.equals(m.conceded);
                matchWinner = (m.name != null && !noStanding) ? m.name : "";
                lastMatchId = m.matchId == null ? "" : m.matchId;
                Racer w = matchWinner.isEmpty() ? null : racers.get(matchWinner);
                // A winner still racing, for example by walkover, is marked finished with the
                // given time, or their live seconds when none is given.
                if (w != null && w.status == Racer.Status.RACING) {
                    w.status = Racer.Status.FINISHED;
                    w.seconds = m.seconds == null ? w.liveSeconds : m.seconds;
                    w.detail = "last one standing";
                }
                // Anybody still racing did not finish.
                for (Racer racer : racers.values()) {
                    if (racer.status == Racer.Status.RACING) {
                        racer.status = Racer.Status.OUT;
                        // Racers who already have a detail keep it.
                        if (racer.detail.isBlank())
                            racer.detail = "did not finish";
                    }
                }
                String reason = m.text == null ? "Lobby closed" : m.text;
                boolean walkover = Boolean.TRUE.equals(m.walkover);
                // A named winner with a time, and no walkover, replaces the reason with a winning
                // line, which is also noted in the feed.
                if (m.name != null && m.seconds != null && !walkover) {
                    reason = m.name + " wins with " + Time.format(m.seconds);
                    note(reason);
                }
                rememberMatch(matchWinner,
                        w != null ? w.seconds : (m.seconds == null ? 0 : m.seconds), reason,
                        Boolean.TRUE.equals(m.voided));
                lastConceded = Boolean.TRUE.equals(m.conceded);
                // A draw here means no winner, no walkover and no void or concession.
                lastDrawn = matchWinner.isEmpty() && !walkover && !noStanding;
                // A public walkover closes the rematch option for good.
                if (publicMatch && walkover) {
                    publicOver = true;
                    onPublicMatchOver.accept(reason, localIsMatchWinner());
                }
                onEnd.accept(reason);
            }
            case LINK_LOST -> {
                String reason = m.text == null ? "Connection lost." : m.text;
                // holdsRejoin is read before stop, since stop stores the Rejoinable and then
                // clears the role it depends on.
                boolean held = holdsRejoin();
                if (held) {
                    chatSink.accept(reason + " You can still rejoin.", Tone.BAD);
                    stop();
                    onHostQuit.run();
                    break;
                }
                chatSink.accept(reason, Tone.BAD);
                stop();
                onHostQuit.run();
            }
            case HOST_QUIT -> {
                // Only a guest acts on the host closing the room.
                if (role != Role.GUEST) break;
                String reason = m.text == null ? "The host closed the lobby." : m.text;
                if (pendingConnected != null) {
                    // Never got in: the join fails.
                    failJoin("The host closed the connection before you joined.");
                    break;
                }
                chatSink.accept(reason, Tone.BAD);
                stop();
                // The host closing the room is final, so any rejoin stop stored is dropped.
                forgetRejoin();
                onHostQuit.run();
            }
            case AFK -> {
                // Only the state "kicked" removes a rival from the race. A plain AFK report
                // changes no status.
                boolean kicked = "kicked".equals(m.state);
                boolean mine = isLocal(m.name);
                String reason = m.text == null ? "" : m.text;

                if (kicked && !mine) {
                    Racer afk = racer(m.name);
                    if (!afk.isDone()) {
                        afk.status = Racer.Status.OUT;
                        afk.detail = "went idle";
                    }
                }

                note(mine ? (kicked ? "You were kicked" : "You went AFK") : (m.name + (kicked ? " was kicked" : " went AFK")));
                // Our own AFK or kick shows the server's reason. A rival's kick is good news, and
                // their AFK is neutral.
                if (mine) {
                    chatSink.accept(reason, Tone.BAD);
                } else if (kicked) {
                    chatSink.accept(m.name + " was kicked for being AFK.", Tone.GOOD);
                } else {
                    chatSink.accept(m.name + " is AFK.", Tone.NEUTRAL);
                }
            }
            case REFUSED -> {
                // The server refused our message: say so.
                chatSink.accept(m.text == null ? "Message not sent." : m.text, Tone.BAD);
            }
            case REJECT -> {
                // The host refused to let us in.
                String reason = m.text == null ? "The host didn't let you in." : m.text;
                chatSink.accept(reason, Tone.BAD);
                // The reason is shown in chat, and then the pending join's error callback also
                // gets it.
                failJoin(reason);
            }
            case LABELS -> {
                // Labels are replaced wholesale, while accounts and looks are merged per player.
                // Blank ids and accounts are skipped.
                labels.clear();
                if (m.labels != null) m.labels.forEach((user, id) -> {
                    if (id != null && !id.isBlank()) labels.put(user, id);
                });
                if (m.uuids != null) m.uuids.forEach((user, uuid) -> {
                    if (uuid != null && !uuid.isBlank()) accountIds.put(user, uuid);
                });
                if (m.looks != null) m.looks.forEach((user, slots) -> {
                    if (slots != null) looks.put(user, Map.copyOf(slots));
                });
                labelsVersion++;
            }
            case AWAY -> {
                // Our own AWAY is ignored. Only one away player is tracked, and a new AWAY
                // replaces the last.
                if (isLocal(m.name)) break;
                awayName = m.name == null ? "" : m.name;
                awayUntil = m.until == null ? 0 : m.until;
                // When no window is sent, the chat line says 60 s. awayUntil still comes only from
                // the message.
                int window = m.seconds == null ? 60 : m.seconds;
                note(awayName + " lost connection");
                chatSink.accept(awayName + " disconnected. They have " + window + "s to rejoin.", Tone.NEUTRAL);
                cueSink.accept(Cue.OPPONENT_LEFT);
            }
            case BACK -> {
                if (isLocal(m.name)) break;
                // Clears the away notice whichever player was recorded.
                awayName = "";
                awayUntil = 0;
                note(m.name + " reconnected");
                chatSink.accept(m.name + " is back.", Tone.GOOD);
                cueSink.accept(Cue.OPPONENT_RETURNED);
            }
            case FORFEITED -> {
                if (isLocal(m.name)) break;
                awayName = "";
                awayUntil = 0;
                Racer r = racer(m.name);
                // A rival who did not return is out with "left", unless they had already finished
                // or were out.
                if (!r.isDone()) {
                    r.status = Racer.Status.OUT;
                    r.detail = "left";
                }
                note(m.name + " forfeited");
                chatSink.accept(m.name + " didn't rejoin and forfeits.", Tone.GOOD);
            }
            default -> {
            }
        }
    }

    // ---- roster / racer state ----

    private static void applyRoster(String[] players) {
        // A null roster changes nothing.
        if (players == null) return;
        for (String p : players) racer(p);
        // Drop anyone not on the roster.
        racers.keySet().retainAll(List.of(players));
        checkEveryoneLobbyReady();
    }

    private static void closeVote() {
        // The vote is cleared locally and the UI is told. Both VOTE_RESULT and REROLL call this
        // too.
        openVote = null;
        onVoteClosed.run();
    }

    /**
     * Settle the open vote. Host only: one no cancels it, and it passes once everyone still
     * racing has said yes.
     */
    private static void resolveVote() {
        // Only the host settles votes. Other clients wait for VOTE_RESULT.
        if (openVote == null || role != Role.HOST) return;

        // The first no in answer order cancels the vote and is named in the result.
        String objector = openVote.responses.entrySet().stream()
                .filter(e -> !e.getValue()).map(Map.Entry::getKey).findFirst().orElse(null);

        if (objector != null) {
            SessionMessage cancelled = new SessionMessage(SessionMessage.Type.VOTE_RESULT);
            cancelled.vote = openVote.kind;
            cancelled.agree = false;
            cancelled.name = objector;
            send(cancelled);
            closeVote();
            return;
        }

        // Only racers still racing must answer. With three racers, one finished, yeses from the
        // two still racing pass the vote.
        long stillHere = racers.values().stream().filter(r -> !r.isDone()).count();
        long answered = racers.values().stream()
                .filter(r -> !r.isDone() && openVote.responses.containsKey(r.name)).count();
        if (answered < stillHere) return;
        SessionMessage.VoteKind agreed = openVote.kind;
        // The vote is closed before the final check, so a refused reroll does not stay open.
        closeVote();
        // A reroll may have stopped being allowed while the vote was open.
        if (agreed == SessionMessage.VoteKind.REROLL && !canProposeReroll()) {
            SessionMessage no = new SessionMessage(SessionMessage.Type.VOTE_RESULT);
            no.vote = agreed;
            no.agree = false;
            no.text = anyoneStoppedRacing() ? "Too late to reroll." : "No rerolls left.";
            send(no);
            return;
        }
        SessionMessage result = new SessionMessage(SessionMessage.Type.VOTE_RESULT);
        result.vote = agreed;
        result.agree = true;
        send(result);
        // An approved draw sends DRAW, and an approved reroll sends the next index.
        if (agreed == SessionMessage.VoteKind.DRAW) {
            send(new SessionMessage(SessionMessage.Type.DRAW));
        } else {
            // Every client draws the new item from the new index.
            SessionMessage rr = new SessionMessage(SessionMessage.Type.REROLL);
            // The host counts the index and sends it, so every client adopts the same value
            // instead of counting by itself.
            rr.rerollIndex = ++matchRerolls;
            send(rr);
        }
    }

    private static void resetRacers() {
        for (Racer r : racers.values()) {
            // Everyone is back to racing with cleared times, details, READY flags and milestones.
            // lobbyReady is left as it is.
            r.status = Racer.Status.RACING;
            r.seconds = 0;
            r.liveSeconds = 0;
            r.centis = 0;
            r.liveCentis = 0;
            r.liveAt = 0L;
            r.detail = "";
            r.ready = false;
            r.milestones.clear();
        }
    }

    /** A rival reported their find time. If we're still racing, this becomes the bar to beat. */
    private static void announceRivalFinish(Racer rival) {
        // The finish is always shown. The bar to beat follows only if we are still racing.
        String t = Time.format(rival.seconds);
        chatSink.accept(rival.name + " found the item in " + t + "!", Tone.BAD);
        Racer me = racers.get(localName);
        if (me == null || me.isDone()) return;
        if (playToLastFinisher) {
            chatSink.accept("Keep going. The match ends when everyone finishes.", Tone.NEUTRAL);
        } else {
            chatSink.accept("Beat " + t + " to win.", Tone.NEUTRAL);
        }
    }

    /** True once at least one racer has found their item. */
    public static boolean someoneHasFinished() {
        // True once any racer's status is FINISHED.
        return fastestFinisher() != null;
    }

    /** The fastest finisher, or null if none. */
    private static Racer fastestFinisher() {
        // The minimum seconds among finished racers.
        return racers.values().stream()
                .filter(r -> r.status == Racer.Status.FINISHED)
                .min(Comparator.comparingInt(r -> r.seconds))
                .orElse(null);
    }

    /**
     * The current match's item. Every client draws from the same band, pool, salt and reroll
     * index, so they face an identical item, and a reroll redraws the same way on each.
     */
    public static Target drawTarget() {
        // The same band, pool flag, salt and reroll index on every client give the same item.
        return ItemTiers.draw(matchBand, matchIncludeEasier, matchDimension, matchSalt, matchRerolls);
    }

    /** The current match's dimension pool. Read the effective one via {@link #activeDimension}. */
    public static DimensionPool matchDimension() {
        return matchDimension;
    }

    /**
     * The pool this world draws from right now: ANY for a hosted match or practice, the
     * match's pool in a session, otherwise the configured one.
     */
    public static DimensionPool activeDimension() {
        // Checked in order: a hosted run, then the live session, then practice, then the saved
        // config.
        if (hosted) return DimensionPool.ANY;
        if (isActive()) return matchDimension;
        if (Practice.isActive()) return DimensionPool.ANY;
        return ConfigManager.get().dimensionPool;
    }

    /** The current match's band. */
    public static Difficulty matchBand() { return matchBand; }

    // ---- helpers ----

    private static SessionMessage messageWithText(SessionMessage.Type type, String text) {
        SessionMessage m = new SessionMessage(type);
        m.text = text;
        return m;
    }

    private static Racer racer(String name) {
        // A null name is stored under "?", so messages without a sender share that one entry.
        String key = name == null ? "?" : name;
        Racer existing = racers.get(key);
        if (existing != null) return existing;
        Racer created = new Racer(key);
        racers.put(key, created);
        return created;
    }

    /**
     * Is this name the player at the controls?
     */
    public static boolean isLocalName(String name) {
        return isLocal(name);
    }

    private static boolean isLocal(String name) {
        // Compared against the current localName only.
        return localName.equals(name);
    }

    private static void note(String line) {
        // Appends the line, then drops the oldest while there are more than 40, so the feed stays
        // capped.
        feed.add(line);
        while (feed.size() > 40) feed.remove(0);
    }
}
