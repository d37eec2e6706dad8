/*
 * Runs the full-screen intro that covers the world before a match, as a timeline shared through
 * static state. open() arms it and shows the loading screen. tick() keeps that screen up and calls
 * worldReady() until a level exists, which starts the clock and lays out each player's card and
 * the sorted cue beats. tick() then fires due beats, follows roster changes until go(), and, once
 * go() has fixed the exit time, fires the out cue and calls release(). release() clears the state
 * and runs the callback from whenReleased().
 */
package com.cyrilix.speedrun.client;

import com.mojang.authlib.GameProfile;
import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.client.screen.MatchLoadingScreen;
import com.cyrilix.speedrun.client.ui.Cosmetics;
import com.cyrilix.speedrun.client.ui.NameLabel;
import com.cyrilix.speedrun.client.ui.Placements;
import com.cyrilix.speedrun.client.ui.PlayerHead;
import com.cyrilix.speedrun.client.ui.RankTitle;
import com.cyrilix.speedrun.client.ui.Ranks;
import com.cyrilix.speedrun.media.Media;
import com.cyrilix.speedrun.media.MediaClips;
import com.cyrilix.speedrun.media.MediaImages;
import com.cyrilix.speedrun.media.MediaSounds;
import com.cyrilix.speedrun.p2p.MojangAuth;
import com.cyrilix.speedrun.p2p.RankedApi;
import com.cyrilix.speedrun.p2p.Wardrobe;
import com.cyrilix.speedrun.session.Racer;
import com.cyrilix.speedrun.session.Session;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * The intro to a match: the world is hidden behind a full-screen loading screen
 * while every player is introduced, then revealed once the match says go.
 */
public final class LoadingTakeover {
    /** How each kind of match is introduced. */
    public enum Kind {
        RANKED,
        PUBLIC,
        SOLO,
        PRIVATE,
        PRACTICE;

        /**
         * Only RANKED and PUBLIC get the VS that setNames puts between the first and second cards.
         */
        public boolean isVersus() {
            return this == RANKED || this == PUBLIC;
        }
    }

    /** The first card drops this long after the world is ready. */
    private static final long LEAD_MS = 420;
    /** How long a card takes to drop. */
    private static final long DROP_MS = 440;
    /**
     * The timeline time the VS takes up before the gap and the second card's drop.
     */
    public static final long VS_MS = 620;
    /** How long the VS takes to fall before its cue. */
    public static final long VS_FALL_MS = 230;

    /** The fade from the menu that was open when the intro began. */
    public static final long MENU_FADE_MS = 400;
    public static final long LOAD_FADE_MS = 400;

    /** From the end of a card's drop to the start of its sound. */
    private static final long IRIS_MS = 170;
    /** Hold used when a player has no clip or sound with a known length. */
    private static final long PLAIN_HOLD_MS = 1000;
    /** Quiet between players. */
    private static final long GAP_MS = 260;
    /** The spacing between the faces dropping in a private match's wall. */
    private static final long STAGGER_MS = 55;
    /**
     * Practice has no cards, so its animation always ends at LEAD_MS plus this, 740ms.
     */
    private static final long PRACTICE_TAIL_MS = 320;
    /** The shortest time between the go and the exit. */
    private static final long SETTLE_MS = 280;
    /** No one's clip is held longer than this, whatever the file says. */
    private static final long CLIP_CAP_MS = 3000;
    /** The fraction of the drop at which the card's cue plays. */
    private static final float DROP_HIT = 0.42F;
    /**
     * After exitAt the world stays hidden for FADE_OUT_MS (blackAt), and the screen retires
     * FADE_IN_MS later (playingAt).
     */
    public static final long FADE_IN_MS = 800;
    public static final long FADE_OUT_MS = 800;
    /** The spacing of the waiting pulse. */
    private static final long WAIT_PULSE_MS = 1400;

    /** Give up after this no matter what. */
    private static final long HARD_LIMIT_MS = 180_000;
    /** How long a suppression lasts if nothing ever uses it. */
    private static final long SUPPRESS_MS = 20_000;

    /**
     * Set by open(), cleared by release(); every public step returns early while it is false. It
     * is volatile, so reads from any thread see the latest write.
     */
    private static volatile boolean armed;
    /** True while the intro is closing its own screen. */
    private static boolean releasing;
    /** When the world stopped being visible, or zero while it still is. */
    private static long coveringSince;

    public static boolean isArmed() {
        return armed;
    }

    /** True while the intro screen must stay up. */
    public static boolean isHolding() {
        return armed;
    }

    /** True while the drawn world must stay hidden behind the intro. */
    public static boolean hidesTheWorld() {
        // With no level or player loaded, the world is always hidden. Once both exist, it stays
        // hidden until blackAt(), which is forever until the timeline has started and go() has set
        // an exit.
        if (!armed) return false;
        Minecraft client = Minecraft.getInstance();
        if (client == null) return false;
        if (client.level != null && client.player != null) return !hasSequence() || now() < blackAt();
        return true;
    }

    /**
     * Lets screen code tell the intro's own setScreen(null) apart from any other close.
     */
    public static boolean isReleasing() {
        return releasing;
    }

    public static Kind kind() {
        return kind;
    }

    public static List<Card> cards() {
        return cards;
    }

    /** The timeline's clock: zero the moment the world was seen to be ready. */
    public static long now() {
        // Stays at zero until worldReady() sets openedAt, so no beat, pulse or exit can come due
        // before then.
        return openedAt == 0 ? 0 : System.currentTimeMillis() - openedAt;
    }

    /** When the VS begins to fall, on the timeline's clock, or -1 when there is no VS. */
    public static long versusAt() {
        return vsAt;
    }

    /** How long the fade from the menu lasts, or zero when the intro did not open over one. */
    public static long menuFadeMs() {
        return fromMenu ? MENU_FADE_MS : 0;
    }

    /** Whether the match has said go. */
    public static boolean goArrived() {
        return goAt > 0;
    }

    /** When the intro starts to leave, or -1 before the go. */
    public static long exitAt() {
        return exitAt > 0 ? exitAt : -1;
    }

    /** When the world stops being hidden. */
    public static long blackAt() {
        // Long.MAX_VALUE stands for "never" before the go, so now() < blackAt() holds. With exitAt
        // 4780, blackAt is 5580 and playingAt is 6380.
        return exitAt <= 0 ? Long.MAX_VALUE : exitAt + FADE_OUT_MS;
    }

    /** When the screen retires. */
    public static long playingAt() {
        return exitAt <= 0 ? Long.MAX_VALUE : exitAt + FADE_OUT_MS + FADE_IN_MS;
    }

    private static long suppressUntil;

    /** Skips the intro for the next match that asks within {@link #SUPPRESS_MS}. */
    public static void suppressNext() {
        // Stores a deadline, not a flag; wanted() checks and clears it.
        suppressUntil = System.currentTimeMillis() + SUPPRESS_MS;
    }

    /** Whether the intro should open; uses up any pending suppression. */
    public static boolean wanted() {
        // The suppression is used up whether or not it has expired, so it skips at most one intro
        // and the next call returns true.
        boolean said = suppressUntil > 0 && System.currentTimeMillis() < suppressUntil;
        suppressUntil = 0;
        return !said;
    }

    /** Opens the intro over whatever the player currently has on screen. */
    public static void open(Kind opening) {
        Minecraft client = Minecraft.getInstance();
        if (client == null) return;
        open(opening, client.gui.screen());
    }

    /** Opens the intro, keeping the given screen behind it as the menu it fades from. */
    public static void open(Kind opening, Screen from) {
        Minecraft client = Minecraft.getInstance();
        if (client == null) return;

        // Resets the timeline; nothing from an earlier intro's cards, VS or exit carries over.
        kind = opening;
        coveringSince = System.currentTimeMillis();
        openedAt = 0;
        goAt = 0;
        goPending = false;
        exitAt = 0;
        outFired = false;
        cards = List.of();
        vsAt = -1;

        // An intro screen is never kept as the menu behind a new one.
        Screen menu = from;
        // Passing an intro screen in gives no menu to fade from, so intros never stack.
        if (menu instanceof MatchLoadingScreen) menu = null;
        fromMenu = menu != null;

        armed = true;

        client.gui.setScreen(new MatchLoadingScreen(menu));

        Cues.introSwoop();
        CyrilixSpeedrun.LOGGER.info("Match intro shown: {}", opening);
    }

    /** Starts the timeline once a level is loaded. */
    public static void worldReady() {
        // Once the clock has started, later calls do nothing. tick() calls this every tick until
        // it succeeds.
        if (!armed || hasSequence()) return;
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null) return;
        // A hosted match waits until the player is in the race world.
        if (HostedLoading.isActive() && !HostedLoading.inRaceWorld(client)) return;

        // The clock starts before the rebuild, so rebuildBeats sees an elapsed time near zero and
        // skips no beats.
        openedAt = System.currentTimeMillis();
        rebuild();
        CyrilixSpeedrun.LOGGER.info("Match intro: players joining");
        if (goPending) {
            goPending = false;
            go();
        }
    }

    /** The roster, by name, for any match kind. */
    public static void setRoster(List<Racer> racers) {
        // Lays out the cards at once even before the clock starts; ignored when the intro is not
        // armed.
        if (!armed) return;
        List<String> names = new ArrayList<>();
        for (Racer racer : racers) names.add(racer.name);
        setNames(names);
    }

    /**
     * Lays out the cards and total length on the timeline and prepares everyone's media. In
     * private matches cards drop in a stagger with no clips. Otherwise each player gets a drop, a
     * pause, a clip and a gap in turn, with "at" carrying the running time.
     */
    private static void setNames(List<String> names) {
        List<Card> built = new ArrayList<>();
        long at = LEAD_MS;
        long versus = -1;
        List<Card> before = cards;

        // Records the labels version so tick() can rebuild when labels change.
        labelsSeen = Session.labelsVersion();

        Wardrobe.refresh();

        // Media is prepared ahead so that no frame waits on it.
        MediaImages.prepare(Cosmetics.mediaOf(Session.matchBackground()));
        MediaClips.prepare(Cosmetics.myMedia("win_gif", null));
        MediaSounds.prepare(Cosmetics.myMedia("win_audio", null));

        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            String labelId = labelFor(name);

            /* The local player's own account falls back to the game profile. */
            String accountId = Session.accountIdOf(name);
            boolean mine = name.equals(Session.localName());
            // Falls back to the game profile's id only for the local player, and only when the
            // session has no account id.
            if (mine && (accountId == null || accountId.isBlank())) {
                GameProfile self = Minecraft.getInstance().getGameProfile();
                if (self != null && self.id() != null) accountId = self.id().toString();
            }
            PlayerHead.skinOf(name, accountId);
            /* The label's clip and sound are used when no cosmetic is worn. */
            String clipFallback = labelId == null ? null : Media.clipOf(labelId);
            String soundFallback = labelId == null ? null : Media.soundOf(labelId);

            /* The local player's media is read from their own cosmetics, everyone else's from what they wear. */
            String clipId = mine
                    ? Cosmetics.myMedia("loading_gif", clipFallback)
                    : Cosmetics.wornMedia(name, "loading_gif", clipFallback);
            String soundId = mine
                    ? Cosmetics.myMedia("loading_audio", soundFallback)
                    : Cosmetics.wornMedia(name, "loading_audio", soundFallback);

            MediaClips.prepare(clipId);
            MediaSounds.prepare(soundId);

            // Other players' win media is prepared only outside private matches.
            if (kind != Kind.PRIVATE) {
                MediaClips.prepare(Cosmetics.wornMedia(name, "win_gif", null));
                MediaSounds.prepare(Cosmetics.wornMedia(name, "win_audio", null));
            }

            long dropAt;
            long clipAt;
            long clipMs;

            if (kind == Kind.PRIVATE) {
                // Example: the fourth face (i = 3) drops at 420 + 3 × 55 = 585. A clipAt of -1
                // keeps rebuildBeats from scheduling its sound.
                dropAt = LEAD_MS + i * STAGGER_MS;
                clipAt = -1;
                clipMs = 0;
            } else {
                /* In a versus match the VS falls before the second card. */
                if (kind.isVersus() && i == 1) {
                    versus = at;
                    at += VS_MS + GAP_MS;
                }

                dropAt = at;
                at += DROP_MS;

                clipAt = at;
                clipMs = clipLengthOf(clipId, soundId);
                at += IRIS_MS + clipMs;

                // The gap goes only between players, so the total ends right where the last clip
                // ends: 4780 in the example above.
                if (i < names.size() - 1) at += GAP_MS;
            }

            Card card = new Card(name, labelId, accountId, clipId, soundId, i, dropAt, clipAt, clipMs);
            /* A profile that has already arrived is kept across rebuilds. */
            for (Card old : before) {
                // Carrying the profile over by name means loadProfiles skips this card and does
                // not ask again.
                if (old.name.equals(name) && old.profile != null) card.profile = old.profile;
            }
            built.add(card);
        }

        cards = List.copyOf(built);
        vsAt = versus;

        long total = switch (kind) {
            // Example: four private faces give 420 + 3 × 55 + 440 = 1025. max(0, …) keeps an empty
            // wall at 860.
            case PRIVATE -> LEAD_MS + Math.max(0, cards.size() - 1) * STAGGER_MS + DROP_MS;
            case PRACTICE -> LEAD_MS + PRACTICE_TAIL_MS;
            default -> at;
        };
        // animEnd is the earliest exit go() allows and sets when the waiting pulse starts.
        animEnd = total;

        loadProfiles();
        rebuildBeats();
    }

    private static void rebuild() {
        // Practice never builds cards from the roster; it only gets its fixed length and beats.
        if (kind == Kind.PRACTICE) {
            cards = List.of();
            vsAt = -1;
            animEnd = LEAD_MS + PRACTICE_TAIL_MS;
            rebuildBeats();
            return;
        }
        setNames(rosterNames());
    }

    private static List<String> rosterNames() {
        List<String> names = new ArrayList<>();
        for (Racer racer : Session.racers()) names.add(racer.name);

        /* With no roster yet, the local player is at least in it. */
        if (names.isEmpty() && !Session.localName().isBlank()) names.add(Session.localName());
        return names;
    }

    private static List<String> currentNames() {
        List<String> names = new ArrayList<>();
        for (Card card : cards) names.add(card.name);
        return names;
    }

    private static String labelFor(String name) {
        NameLabel label = com.cyrilix.speedrun.client.ui.NameLabel.of(name);
        return label == null ? null : label.id();
    }

    /**
     * How long a player's clip is held: the shorter of the clip's and the sound's
     * known lengths, capped at {@link #CLIP_CAP_MS}, or {@link #PLAIN_HOLD_MS}
     * when neither is known.
     */
    private static long clipLengthOf(String clipId, String soundId) {
        // Examples: clip 2500 and sound 1800 give 1800. Clip 5000 with no known sound gives the
        // 3000 cap. Neither known gives 1000. A length of zero or less counts as unknown.
        if (clipId == null && soundId == null) return PLAIN_HOLD_MS;
        long gif = MediaClips.lengthMs(clipId);
        long sound = MediaSounds.lengthMs(soundId);
        long whole = Long.MAX_VALUE;
        if (gif > 0) whole = gif;
        if (sound > 0) whole = Math.min(whole, sound);
        if (whole == Long.MAX_VALUE) return PLAIN_HOLD_MS;
        return Math.min(whole, CLIP_CAP_MS);
    }

    /** Fetches each racer's profile in the background and stamps the card when it lands. */
    private static void loadProfiles() {
        // Private and practice walls never show ranked data, so nothing is fetched.
        if (kind == Kind.PRIVATE || kind == Kind.PRACTICE) return;

        /* The local player's profile is already known; only the others are asked for. */
        MojangAuth.Profile mine = MojangAuth.knownProfile();

        for (Card card : cards) {
            if (mine != null && card.name.equals(Session.localName())) {
                card.profile = mine;
                continue;
            }
            if (card.profile != null) continue;

            RankedApi.loadProfileOf(card.name,
                    profile -> Minecraft.getInstance().execute(() -> {
                        if (profile == null) return;
                        card.profile = profile;
                    }),
                    error -> CyrilixSpeedrun.LOGGER.debug("No ranked profile for match intro: {}", error));
        }
    }

    /**
     * Rebuilds the sorted cue list from the current cards and VS. Example: a card dropping at 420
     * cues at 420 + round(440 × 0.42) = 605, and its sound at clipAt + 170 = 1030.
     */
    private static void rebuildBeats() {
        beats.clear();
        nextBeat = 0;

        for (Card card : cards) {
            /* The card's cue plays partway through its drop. */
            beats.add(new Beat(card.dropAt + Math.round(DROP_MS * DROP_HIT), () -> Cues.introCard(card.index)));
            if (card.clipAt >= 0 && card.soundId != null) {
                beats.add(new Beat(card.clipAt + IRIS_MS, () -> MediaSounds.play(card.soundId, 1F)));
            }
        }
        if (vsAt >= 0) {
            beats.add(new Beat(vsAt, Cues::introVersusFall));
            beats.add(new Beat(vsAt + VS_FALL_MS, Cues::introVersus));
        }
        beats.sort(Comparator.comparingLong(Beat::at));

        // Beats whose time has already passed are marked done rather than played, so a rebuild in
        // the middle of the intro repeats no cue.
        long elapsed = now();
        while (nextBeat < beats.size() && beats.get(nextBeat).at() <= elapsed) nextBeat++;

        /* The waiting pulse starts a little after the animation ends. */
        nextPulse = animEnd + 600;
        pulseOffbeat = false;
    }

    /**
     * A cue and its time on the timeline's clock.
     */
    private record Beat(long at, Runnable what) {
    }

    /** Runs the given action once the intro has been released. */
    public static void whenReleased(Runnable action) {
        // Only one action is kept: a later call replaces an earlier one, and release() clears it
        // after running it.
        onReleased = action;
    }

    /** The match says go: the intro leaves once its animation has finished. */
    public static void go() {
        // A second go is ignored. Exit waits for the animation and comes at least SETTLE_MS after
        // the go: with animEnd 4780, a go at 1000 exits at 4780 and a go at 5000 exits at 5280.
        if (!armed || goAt > 0) return;
        // A go before the clock starts is held until worldReady() has laid out the timeline.
        if (!hasSequence()) {
            goPending = true;
            return;
        }
        goAt = Math.max(1, now());
        exitAt = Math.max(animEnd, goAt + SETTLE_MS);
        CyrilixSpeedrun.LOGGER.info("Match intro ends at {}ms", exitAt);
    }

    /** Called every client tick: advances the timeline and closes it when done. */
    public static void tick() {
        if (!armed) return;

        Minecraft client = Minecraft.getInstance();
        if (client == null) return;

        // A screen closed to nothing is put back with no menu behind it. Any other screen ends the
        // intro.
        if (client.gui.screen() == null) {
            client.gui.setScreen(new MatchLoadingScreen());
        } else if (!(client.gui.screen() instanceof MatchLoadingScreen)) {
            /* Someone else took the screen: step aside. */
            CyrilixSpeedrun.LOGGER.info("Match intro closed by another screen");
            release();
            return;
        }

        if (!hasSequence()) {
            // Before the clock starts, the hard limit counts from open() by coverNow(). After
            // release() here, worldReady() returns at once because armed is false.
            if (coverNow() > HARD_LIMIT_MS) {
                CyrilixSpeedrun.LOGGER.warn("Match intro closed: no world");
                release();
            }

            worldReady();
            return;
        }

        long elapsed = now();
        // Once the timeline runs, the limit counts on the timeline's clock.
        if (elapsed > HARD_LIMIT_MS) {
            CyrilixSpeedrun.LOGGER.warn("Match intro timed out");
            release();
            return;
        }

        /* Outside practice, a match that ends before the go closes the intro. */
        if (kind != Kind.PRACTICE && goAt == 0 && !Session.isActive() && !Session.isHosted()) {
            CyrilixSpeedrun.LOGGER.info("Match intro closed: match ended");
            release();
            return;
        }

        /* Until the go, the wall follows the roster and its labels. */
        if (kind != Kind.PRACTICE && goAt == 0) {
            List<String> current = rosterNames();
            // The names are compared in order, so a reordered roster also rebuilds the wall.
            if (!current.equals(currentNames()) || Session.labelsVersion() != labelsSeen) setNames(current);
        }

        beats(elapsed);
        holdingNote(elapsed);

        if (exitAt > 0) {
            // outFired makes the out cue play once. release() follows at playingAt(), FADE_OUT_MS
            // + FADE_IN_MS after exitAt.
            if (!outFired && elapsed >= exitAt) {
                outFired = true;
                Cues.introOut();
            }
            if (elapsed >= playingAt()) release();
        }
    }

    private static void beats(long elapsed) {
        // Runs every due beat in time order, each once; a late tick can run several.
        while (nextBeat < beats.size() && beats.get(nextBeat).at() <= elapsed) {
            beats.get(nextBeat++).what().run();
        }
    }

    private static void holdingNote(long elapsed) {
        // Pulses only before the go and only with two or more cards, switching between offbeat and
        // onbeat. The next pulse is timed from the current elapsed, so a late tick pushes the next
        // pulse back.
        if (goAt != 0 || elapsed < nextPulse || cards.size() <= 1) return;
        Cues.introWaiting(pulseOffbeat);
        pulseOffbeat = !pulseOffbeat;
        nextPulse = elapsed + WAIT_PULSE_MS;
    }

    /** Closes the intro screen, resets the timeline and runs the release action. */
    public static void release() {
        if (!armed) return;
        // armed is cleared first, so a call made while the screen closes returns at once.
        armed = false;
        coveringSince = 0;

        Minecraft client = Minecraft.getInstance();
        if (client != null && client.gui.screen() instanceof MatchLoadingScreen) {
            releasing = true;
            // finally resets the flag even if setScreen throws.
            try {
                client.gui.setScreen(null);
            } finally {
                releasing = false;
            }
        }

        cards = List.of();
        vsAt = -1;
        fromMenu = false;
        beats.clear();
        openedAt = 0;
        goAt = 0;
        exitAt = 0;
        outFired = false;
        goPending = false;

        Runnable begin = onReleased;
        // The action is cleared before it runs, so each release runs it only once.
        onReleased = null;
        if (begin != null) begin.run();
    }

    /** Cancels the intro, releasing it if it is armed. */
    public static void abort() {
        if (!armed) return;
        CyrilixSpeedrun.LOGGER.info("Match intro cancelled");
        release();
    }

    /** Milliseconds the world has been hidden, or zero while it is visible. */
    public static long coverNow() {
        // open() sets coveringSince and release() clears it.
        return coveringSince == 0 ? 0 : System.currentTimeMillis() - coveringSince;
    }

    /** Whether {@link #worldReady()} has found a level to time the intro against. */
    public static boolean hasSequence() {
        return openedAt != 0;
    }

    /**
     * Before any open() the kind is PRACTICE.
     */
    private static Kind kind = Kind.PRACTICE;
    private static List<Card> cards = List.of();
    /** When the world was seen to be ready; zero until then. */
    private static long openedAt;
    /** When the intro's animation ends. */
    private static long animEnd;

    /** When the VS falls, or {@code -1} when there is none. */
    private static long vsAt = -1;
    /** Whether a menu screen was open when the intro began. */
    private static boolean fromMenu;
    /** When the match said go; zero until then. */
    private static long goAt;
    /** Set when the match said go before the clock started. */
    private static boolean goPending;
    /** When the intro starts to leave; zero until the go. */
    private static long exitAt;
    /** Set once the exit cue has fired. */
    private static boolean outFired;
    /**
     * Sorted by time; nextBeat is the index of the first beat not yet run.
     */
    private static final List<Beat> beats = new ArrayList<>();
    private static int nextBeat;
    /**
     * Timeline time of the next waiting pulse.
     */
    private static long nextPulse;
    private static boolean pulseOffbeat;
    private static Runnable onReleased;
    /** The labels version the wall was last built against. */
    private static int labelsSeen = -1;

    /** Everything one face on the wall needs. */
    public static final class Card {
        public final String name;
        public final String labelId;

        /** Whose face this is, when known. */
        public final String accountId;

        /** The clip and sound played for this player. */
        public final String clipId, soundId;

        /**
         * The roster position, passed to Cues.introCard for the drop cue.
         */
        public final int index;
        /**
         * Times on the timeline's clock. In private walls clipAt is -1 and clipMs is 0.
         */
        public final long dropAt, clipAt, clipMs;

        /** Arrives whenever the server answers, which may be after the animation has ended. */
        public MojangAuth.Profile profile;

        /* The badges are folded once per profile, not on every frame. */
        private MojangAuth.Profile foldedFrom;
        /**
         * Cache of the folded badges, valid for foldedFrom.
         */
        private List<Placements.Badge> folded = List.of();

        Card(String name, String labelId, String accountId, String clipId, String soundId, int index, long dropAt, long clipAt, long clipMs) {
            this.name = name;
            this.labelId = labelId;
            this.accountId = accountId;
            this.clipId = clipId;
            this.soundId = soundId;
            this.index = index;
            this.dropAt = dropAt;
            this.clipAt = clipAt;
            this.clipMs = clipMs;
        }

        public NameLabel label() {
            /* Once the profile is known, the rank title is remembered when the card is shown. */
            if (profile != null) RankTitle.remember(name, accountId, rankId(), placed());
            return NameLabel.byId(labelId);
        }

        /**
         * Null until the profile arrives.
         */
        public String rankId() {
            return profile == null ? null : Ranks.displayRank(profile);
        }

        public boolean placed() {
            return profile != null && profile.placed;
        }

        public int rating() {
            // Zero when there is no profile or no rating.
            return profile != null && profile.rating != null ? profile.rating : 0;
        }

        /** The ranked position, or null when not placed. */
        public Integer position() {
            return profile != null && profile.placed ? profile.position : null;
        }

        /** This racer's badges: empty until the server answers. */
        public List<Placements.Badge> badges() {
            // This compares references, so the badges are folded again whenever a different
            // profile object is set, including a reset to null.
            if (profile != foldedFrom) {
                foldedFrom = profile;
                folded = profile == null ? List.of() : Placements.fold(profile.badges);
            }
            return folded;
        }
    }
}
