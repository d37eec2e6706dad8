/*
 * Plays short client-side sound cues, each public method describing one cue as a set of notes with
 * a sound, volume, pitch and delay in client ticks. Notes with no delay start at once through the
 * game's sound manager as UI sounds. Delayed notes are queued with the absolute tick at which they
 * fall due. tick() must run once per client tick to advance the shared counter and start due
 * notes, so without it delayed notes never sound. The pending list and the counter are static
 * state, and every read or write of them is guarded by synchronizing on the list.
 */
package com.cyrilix.speedrun.client;

import com.cyrilix.speedrun.media.MediaSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Only static members and a private constructor, so there is no instance and all callers share one
 * queue and one tick counter.
 */
public final class Cues {
    /**
     * delayTicks is counted from the moment play is called; zero or a negative value means the
     * note starts inside that call instead of being queued.
     */
    private record Note(SoundEvent sound, float volume, float pitch, int delayTicks) {}
    /**
     * dueTick is on the clientTick scale: if clientTick is 100 and the delay is 3, dueTick is 103,
     * and the note starts on the tick() call that raises the counter to 103.
     */
    private record Pending(Note note, long dueTick) {}

    /**
     * Also serves as the lock for clientTick. Notes due on the same tick start in the order they
     * were added, because removeIf walks the list in order.
     */
    private static final List<Pending> pending = new ArrayList<>();
    /**
     * Counts tick() calls. It only ever increases and is not reset by clear(), so queued due ticks
     * stay comparable.
     */
    private static long clientTick;

    private Cues() {}

    /** Match found: rising bells capped with a chime. */
    public static void queuePop() {
        // Three bells climb in pitch from 1.0 to 1.5 to 2.0, three ticks apart, and the chime
        // lands at tick 9. At the usual 20 client ticks per second, that is about 0.45 s after the
        // call.
        play(note(SoundEvents.NOTE_BLOCK_BELL.value(), 0.9F, 1.0F, 0),
                note(SoundEvents.NOTE_BLOCK_BELL.value(), 0.9F, 1.5F, 3),
                note(SoundEvents.NOTE_BLOCK_BELL.value(), 1.0F, 2.0F, 6),
                note(SoundEvents.NOTE_BLOCK_CHIME.value(), 0.7F, 2.0F, 9));
    }

    /** Tutorial start: a flourish, climbing and bright. */
    public static void tutorialGo() {
        // The 1.26 pitch sits between the 1.0 start and the 1.5 third note, giving three even
        // steps before the chime at tick 7.
        play(note(SoundEvents.NOTE_BLOCK_PLING.value(), 0.6F, 1.0F, 0),
                note(SoundEvents.NOTE_BLOCK_PLING.value(), 0.6F, 1.26F, 2),
                note(SoundEvents.NOTE_BLOCK_PLING.value(), 0.7F, 1.5F, 4),
                note(SoundEvents.NOTE_BLOCK_CHIME.value(), 0.6F, 2.0F, 7));
    }

    /** Joined the queue. */
    public static void queueJoined() {
        // A single zero-delay note, so it is started synchronously inside this call and needs no
        // tick.
        play(note(SoundEvents.NOTE_BLOCK_HAT.value(), 0.4F, 1.6F, 0));
    }

    /** Still waiting in the queue: two even bells. */
    public static void queueWaiting() {
        play(note(SoundEvents.NOTE_BLOCK_BELL.value(), 0.6F, 1.0F, 0),
                note(SoundEvents.NOTE_BLOCK_BELL.value(), 0.6F, 1.0F, 4));
    }

    /**
     * Two bass notes falling from pitch 1.2 to 0.8, three ticks apart.
     */
    public static void queueLeft() {
        play(note(SoundEvents.NOTE_BLOCK_BASS.value(), 0.5F, 1.2F, 0),
                note(SoundEvents.NOTE_BLOCK_BASS.value(), 0.5F, 0.8F, 3));
    }

    /** An item dropped: rising plings with a toast. */
    public static void itemDrop() {
        // The third pling and the toast both have delay 4, so the same tick() call starts them
        // together.
        play(note(SoundEvents.NOTE_BLOCK_PLING.value(), 0.8F, 1.2F, 0),
                note(SoundEvents.NOTE_BLOCK_PLING.value(), 0.8F, 1.6F, 2),
                note(SoundEvents.NOTE_BLOCK_PLING.value(), 0.9F, 2.0F, 4),
                note(SoundEvents.UI_TOAST_IN, 0.5F, 1.4F, 4));
    }

    public static void matchWon() {
        // The level-up sound and the first chime both have delay 0 and start immediately in this
        // call. The toast follows at tick 8, after the last chime at tick 6.
        play(note(SoundEvents.PLAYER_LEVELUP, 0.8F, 1.2F, 0),
                note(SoundEvents.NOTE_BLOCK_CHIME.value(), 0.8F, 1.2F, 0),
                note(SoundEvents.NOTE_BLOCK_CHIME.value(), 0.8F, 1.5F, 3),
                note(SoundEvents.NOTE_BLOCK_CHIME.value(), 0.9F, 2.0F, 6),
                note(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.6F, 1.0F, 8));
    }

    public static void matchLost() {
        // Two bass notes step down from pitch 1.0 to 0.75, then a lower didgeridoo at tick 8 ends
        // the cue.
        play(note(SoundEvents.NOTE_BLOCK_BASS.value(), 0.7F, 1.0F, 0),
                note(SoundEvents.NOTE_BLOCK_BASS.value(), 0.7F, 0.75F, 4),
                note(SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.6F, 0.6F, 8));
    }

    /** The match ended without a winner: no fanfare, but a clear audible ending. */
    public static void matchEnded() {
        play(note(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6F, 1.0F, 0),
                note(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6F, 1.0F, 5));
    }

    /** The rival moved: a quiet click. */
    public static void rivalMoved() {
        play(note(SoundEvents.NOTE_BLOCK_HAT.value(), 0.35F, 1.9F, 0));
    }

    /** Rank up: climbing bells, shorter than the full victory fanfare. */
    public static void rankUp() {
        play(note(SoundEvents.NOTE_BLOCK_BELL.value(), 0.8F, 1.2F, 0),
                note(SoundEvents.NOTE_BLOCK_BELL.value(), 0.8F, 1.6F, 2),
                note(SoundEvents.NOTE_BLOCK_CHIME.value(), 0.9F, 2.0F, 4),
                note(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.5F, 1.2F, 4));
    }

    /** Rank down: falling notes from a bell into bass, clearly negative. */
    public static void rankDown() {
        play(note(SoundEvents.NOTE_BLOCK_BELL.value(), 0.7F, 1.2F, 0),
                note(SoundEvents.NOTE_BLOCK_BASS.value(), 0.7F, 0.9F, 2),
                note(SoundEvents.NOTE_BLOCK_BASS.value(), 0.7F, 0.6F, 5));
    }

    /** ELO granted: a repair clang, pitched up with a xylophone when up, down with a bass when down. */
    public static void eloGranted(boolean up) {
        // Both branches keep the same delays and volumes. Only the clang's pitch (1.3 versus 0.7)
        // and the second note's sound and pitch change.
        if (up) {
            play(note(SoundEvents.IRON_GOLEM_REPAIR, 0.8F, 1.3F, 0),
                    note(SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 0.6F, 1.8F, 3));
        } else {
            play(note(SoundEvents.IRON_GOLEM_REPAIR, 0.8F, 0.7F, 0),
                    note(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6F, 0.8F, 3));
        }
    }

    /** ELO unchanged: a single neutral repair clang. */
    public static void eloFlat() {
        play(note(SoundEvents.IRON_GOLEM_REPAIR, 0.6F, 1.0F, 0));
    }

    public static void xpGranted() {
        // Two orb pickups two ticks apart, the second higher (1.3) and slightly quieter than the
        // first.
        play(note(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.7F, 1.0F, 0),
                note(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.6F, 1.3F, 2));
    }

    public static void coinsGranted() {
        play(note(SoundEvents.ITEM_PICKUP, 0.5F, 1.4F, 0),
                note(SoundEvents.NOTE_BLOCK_BELL.value(), 0.6F, 1.8F, 1),
                note(SoundEvents.NOTE_BLOCK_BELL.value(), 0.6F, 2.0F, 3));
    }

    /** Discord just got linked: the coin grant plus two chimes, bigger than a grant alone. */
    public static void discordLinked() {
        // Both play calls measure delays from the same current clientTick, so the chimes at ticks
        // 5 and 8 follow the coin grant's last bell at tick 3 instead of overlapping it.
        coinsGranted();
        play(note(SoundEvents.NOTE_BLOCK_CHIME.value(), 0.6F, 1.5F, 5),
                note(SoundEvents.NOTE_BLOCK_CHIME.value(), 0.7F, 2.0F, 8));
    }

    /** Link code cue: two rising plings. */
    public static void linkCode() {
        play(note(SoundEvents.NOTE_BLOCK_PLING.value(), 0.5F, 1.4F, 0),
                note(SoundEvents.NOTE_BLOCK_PLING.value(), 0.5F, 1.8F, 2));
    }

    /** The link code was shown or hidden: higher when shown. */
    public static void linkCodeShown(boolean shown) {
        // The only thing that varies is the pitch: 1.6 when shown and 1.1 when hidden.
        play(note(SoundEvents.NOTE_BLOCK_HAT.value(), 0.4F, shown ? 1.6F : 1.1F, 0));
    }

    public static void linkCodeExpired() {
        play(note(SoundEvents.NOTE_BLOCK_BASS.value(), 0.5F, 1.0F, 0),
                note(SoundEvents.NOTE_BLOCK_BASS.value(), 0.5F, 0.75F, 3));
    }

    public static void bought() {
        play(note(SoundEvents.ITEM_PICKUP, 0.5F, 0.9F, 0),
                note(SoundEvents.NOTE_BLOCK_BELL.value(), 0.6F, 1.5F, 2),
                note(SoundEvents.NOTE_BLOCK_CHIME.value(), 0.6F, 1.6F, 5),
                note(SoundEvents.NOTE_BLOCK_CHIME.value(), 0.7F, 2.0F, 8),
                note(SoundEvents.PLAYER_LEVELUP, 0.5F, 1.4F, 8));
    }

    /**
     * Holding the buy button: a soft hat whose pitch steps up with each quarter of the hold.
     */
    public static void buyHold(int quarter) {
        // The pitch rises 0.2 per quarter: quarter 0 gives 0.9, 1 gives 1.1, and 3 gives 1.5. The
        // value is not clamped here, so any range limit on quarter is up to the caller.
        play(note(SoundEvents.NOTE_BLOCK_HAT.value(), 0.35F, 0.9F + quarter * 0.2F, 0));
    }

    public static void levelUp() {
        play(note(SoundEvents.PLAYER_LEVELUP, 0.8F, 1.1F, 0),
                note(SoundEvents.NOTE_BLOCK_CHIME.value(), 0.6F, 2.0F, 3));
    }

    public static void collected() {
        // No note has delay 0, so this call only queues notes and nothing sounds until tick() has
        // advanced the counter 8 times.
        play(note(SoundEvents.BOOK_PAGE_TURN, 0.8F, 1.0F, 8),
                note(SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 0.7F, 1.5F, 10),
                note(SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 0.8F, 2.0F, 13));
    }

    public static void achievement() {
        // Like collected, everything is delayed: the quiet toast waits 8 ticks and the bells
        // follow at ticks 10 and 13.
        play(note(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.35F, 1.2F, 8),
                note(SoundEvents.NOTE_BLOCK_BELL.value(), 0.6F, 1.5F, 10),
                note(SoundEvents.NOTE_BLOCK_BELL.value(), 0.7F, 2.0F, 13));
    }

    public static void questDone() {
        play(note(SoundEvents.VILLAGER_WORK_CARTOGRAPHER, 0.6F, 1.3F, 0),
                note(SoundEvents.ITEM_PICKUP, 0.5F, 1.4F, 3),
                note(SoundEvents.NOTE_BLOCK_PLING.value(), 0.6F, 1.6F, 5),
                note(SoundEvents.NOTE_BLOCK_PLING.value(), 0.7F, 2.0F, 8));
    }

    public static void questFold() {
        // This cue and questUnfold mirror each other. The page turn is lower here (0.9 versus
        // 1.2), and the two hats run 1.2 then 0.9 instead of 0.9 then 1.2.
        play(note(SoundEvents.BOOK_PAGE_TURN, 0.7F, 0.9F, 0),
                note(SoundEvents.NOTE_BLOCK_HAT.value(), 0.4F, 1.2F, 1),
                note(SoundEvents.NOTE_BLOCK_HAT.value(), 0.35F, 0.9F, 3));
    }

    public static void questUnfold() {
        play(note(SoundEvents.BOOK_PAGE_TURN, 0.7F, 1.2F, 0),
                note(SoundEvents.NOTE_BLOCK_HAT.value(), 0.35F, 0.9F, 1),
                note(SoundEvents.NOTE_BLOCK_HAT.value(), 0.4F, 1.2F, 3));
    }

    public static void questReroll() {
        // Two page turns climb from 1.1 to 1.4 before a chime at tick 5.
        play(note(SoundEvents.BOOK_PAGE_TURN, 0.8F, 1.1F, 0),
                note(SoundEvents.BOOK_PAGE_TURN, 0.7F, 1.4F, 3),
                note(SoundEvents.NOTE_BLOCK_CHIME.value(), 0.5F, 1.8F, 5));
    }

    public static void claimed() {
        play(note(SoundEvents.ITEM_PICKUP, 0.5F, 1.2F, 0),
                note(SoundEvents.AMETHYST_BLOCK_CHIME, 0.9F, 1.4F, 1),
                note(SoundEvents.NOTE_BLOCK_BELL.value(), 0.6F, 1.8F, 3),
                note(SoundEvents.NOTE_BLOCK_BELL.value(), 0.7F, 2.2F, 5));
    }

    /** New practice best: a quiet three-note motif. */
    public static void practiceBest() {
        play(note(SoundEvents.NOTE_BLOCK_BELL.value(), 0.6F, 1.2F, 0),
                note(SoundEvents.NOTE_BLOCK_BELL.value(), 0.6F, 1.5F, 3),
                note(SoundEvents.NOTE_BLOCK_CHIME.value(), 0.7F, 2.0F, 6));
    }

    /** The next one is ready: a single hat. */
    public static void nextReady() {
        play(note(SoundEvents.NOTE_BLOCK_HAT.value(), 0.5F, 1.5F, 0));
    }

    /** Bad news: soft, not alarming. */
    public static void badNews() {
        play(note(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6F, 0.8F, 0),
                note(SoundEvents.NOTE_BLOCK_BASS.value(), 0.5F, 0.6F, 4));
    }

    /** Opponent left: low and heavy (didgeridoo drone). */
    public static void opponentLeft() {
        play(note(SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.7F, 0.9F, 0),
                note(SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.7F, 0.9F, 6));
    }

    /** Carry-on started: rising xylophone pair, then a bell. */
    public static void carryOnStarted() {
        play(note(SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 0.7F, 1.0F, 0),
                note(SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 0.7F, 1.4F, 3),
                note(SoundEvents.NOTE_BLOCK_BELL.value(), 0.6F, 1.6F, 6));
    }

    /** Carry-on running low: two soft pulses, never alarming. */
    public static void carryOnLow() {
        // Both pulses have the same sound, volume and pitch and differ only in timing, five ticks
        // apart.
        play(note(SoundEvents.NOTE_BLOCK_BIT.value(), 0.6F, 1.2F, 0),
                note(SoundEvents.NOTE_BLOCK_BIT.value(), 0.6F, 1.2F, 5));
    }

    /** Carry-on gone: low sigh + drone, heavier than badNews. */
    public static void carryOnGone() {
        // The didgeridoo at tick 10 comes after the two falling bass notes at ticks 0 and 5, so
        // this cue is longer than badNews.
        play(note(SoundEvents.NOTE_BLOCK_BASS.value(), 0.7F, 0.8F, 0),
                note(SoundEvents.NOTE_BLOCK_BASS.value(), 0.7F, 0.6F, 5),
                note(SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.6F, 0.5F, 10));
    }

    /** Opponent came back: bright swell. */
    public static void opponentReturned() {
        play(note(SoundEvents.NOTE_BLOCK_BELL.value(), 0.6F, 1.2F, 0),
                note(SoundEvents.NOTE_BLOCK_BELL.value(), 0.6F, 1.8F, 3));
    }

    /**
     * Started watching a live match: rising iron xylophone into a chime.
     */
    public static void watchStarted() {
        play(note(SoundEvents.NOTE_BLOCK_IRON_XYLOPHONE.value(), 0.6F, 1.0F, 0),
                note(SoundEvents.NOTE_BLOCK_IRON_XYLOPHONE.value(), 0.6F, 1.5F, 3),
                note(SoundEvents.NOTE_BLOCK_CHIME.value(), 0.5F, 2.0F, 6));
    }

    /** Spectator teleport: a brief blip. */
    public static void spectateTeleport() {
        play(note(SoundEvents.NOTE_BLOCK_IRON_XYLOPHONE.value(), 0.5F, 2.0F, 0));
    }

    /** Switched to another watched match. */
    public static void watchSwitched() {
        play(note(SoundEvents.NOTE_BLOCK_IRON_XYLOPHONE.value(), 0.5F, 1.4F, 0),
                note(SoundEvents.NOTE_BLOCK_IRON_XYLOPHONE.value(), 0.5F, 1.8F, 2));
    }

    /** Watched match ended: even notes settling on a lower chime, not a triumph. */
    public static void watchEnded() {
        play(note(SoundEvents.NOTE_BLOCK_IRON_XYLOPHONE.value(), 0.6F, 1.2F, 0),
                note(SoundEvents.NOTE_BLOCK_IRON_XYLOPHONE.value(), 0.6F, 1.2F, 4),
                note(SoundEvents.NOTE_BLOCK_CHIME.value(), 0.5F, 1.0F, 8));
    }

    /**
     * One record-timer tick: quiet hats that grow louder and higher as the centiseconds left fall
     * from 1000 to 100. {@code offbeat} ticks sit lower so consecutive beats are distinguishable.
     */
    public static void recordTick(int centisLeft, boolean offbeat) {
        // Maps the time left onto 0 to 1 and clamps it. 1000 or more gives 0, 550 gives 450 / 900
        // = 0.5, and 100 or less gives 1. The float divisor avoids integer division, which would
        // round every value below 1 down to 0.
        float urgency = Math.max(0.0F, Math.min(1.0F, (1000 - centisLeft) / 900.0F));
        // Volume runs from 0.35 at urgency 0 to 0.70 at urgency 1, so at urgency 0.5 it is 0.525.
        float volume = 0.35F + 0.35F * urgency;
        // On-beat ticks span pitch 1.5 to 1.85 and offbeat ticks span 1.1 to 1.45. At urgency 0.5
        // an on-beat tick is pitched 1.675.
        float pitch = (offbeat ? 1.1F : 1.5F) + 0.35F * urgency;
        play(note(SoundEvents.NOTE_BLOCK_HAT.value(), volume, pitch, 0));
    }

    /** The record is gone: a descending bass sigh. */
    public static void recordGone() {
        play(note(SoundEvents.NOTE_BLOCK_BASS.value(), 0.7F, 0.9F, 0),
                note(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6F, 0.6F, 4));
    }

    /** A quiet confirmation click: recognition, not fanfare. */
    public static void confirm() {
        play(note(SoundEvents.UI_BUTTON_CLICK.value(), 0.5F, 1.3F, 0));
    }

    /** A quiet no: low and flat, not alarming. */
    public static void deny() {
        play(note(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6F, 0.6F, 0));
    }

    /** Marked as read: two soft clicks. */
    public static void markedRead() {
        play(note(SoundEvents.UI_BUTTON_CLICK.value(), 0.5F, 1.2F, 0),
                note(SoundEvents.UI_BUTTON_CLICK.value(), 0.35F, 1.7F, 2));
    }

    /** Something was discarded: a soft falling tap. */
    public static void discarded() {
        play(note(SoundEvents.NOTE_BLOCK_HAT.value(), 0.45F, 1.3F, 0),
                note(SoundEvents.NOTE_BLOCK_HAT.value(), 0.3F, 0.9F, 2));
    }

    /** Folded or unfolded: a soft tap, higher when opening. */
    public static void unfolded(boolean opening) {
        play(note(SoundEvents.NOTE_BLOCK_HAT.value(), 0.3F, opening ? 1.4F : 1.0F, 0));
    }

    /** Swept: a short falling wipe of three hats. */
    public static void swept() {
        play(note(SoundEvents.NOTE_BLOCK_HAT.value(), 0.5F, 1.5F, 0),
                note(SoundEvents.NOTE_BLOCK_HAT.value(), 0.4F, 1.1F, 2),
                note(SoundEvents.NOTE_BLOCK_HAT.value(), 0.3F, 0.8F, 4));
    }

    /** Replay opened: curtain up. */
    public static void replayOpened() {
        play(note(SoundEvents.NOTE_BLOCK_IRON_XYLOPHONE.value(), 0.45F, 1.2F, 0),
                note(SoundEvents.NOTE_BLOCK_IRON_XYLOPHONE.value(), 0.45F, 1.6F, 2),
                note(SoundEvents.NOTE_BLOCK_HAT.value(), 0.3F, 1.4F, 4));
    }

    /** Replay ended: curtain down. */
    public static void replayEnded() {
        play(note(SoundEvents.NOTE_BLOCK_HAT.value(), 0.4F, 1.2F, 0),
                note(SoundEvents.NOTE_BLOCK_HAT.value(), 0.3F, 0.9F, 3));
    }

    /** "Womp womp": eight didgeridoo notes sliding slow and low, together with the vine boom media cue. */
    public static void wompWomp() {
        // The delays spread over 28 ticks. The first three notes are 5 then 6 ticks apart and the
        // rest only 3, while pitch and then volume step down.
        play(note(SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.9F, 0.80F, 0),
                note(SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.9F, 0.72F, 5),
                note(SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.9F, 0.64F, 10),
                note(SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.85F, 0.60F, 16),
                note(SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.80F, 0.56F, 19),
                note(SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.75F, 0.53F, 22),
                note(SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.70F, 0.51F, 25),
                note(SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.65F, 0.50F, 28));
        // The media cue is not part of the note queue, so it starts now together with the first
        // didgeridoo note rather than after any delay.
        MediaSounds.play("cue.vine_boom", 1.0F);
    }

    /** Nothing happened: a low, brief tick. */
    public static void nothingHappened() {
        play(note(SoundEvents.NOTE_BLOCK_HAT.value(), 0.25F, 0.7F, 0));
    }

    /** Intro sequence: the swoop in. */
    public static void introSwoop() {
        play(note(SoundEvents.BREEZE_SHOOT, 0.8F, 1.0F, 0));
    }

    /** Intro sequence: a card flips up; pitch climbs with the index, up to the fourth card. */
    public static void introCard(int index) {
        // Index 0 gives 0.85, 1 gives 1.11, 2 gives 1.37, and 3 or higher is capped at 1.63. Only
        // the upper end is clamped, so a negative index lowers the pitch further.
        float pitch = 0.85F + 0.26F * Math.min(index, 3);
        // The bass plays at 0.7 of the card pitch (1.141 for the capped 1.63) together with a
        // fixed hat, and the xylophone follows one tick later at the full pitch.
        play(note(SoundEvents.NOTE_BLOCK_BASS.value(), 0.62F, pitch * 0.7F, 0),
                note(SoundEvents.NOTE_BLOCK_HAT.value(), 0.32F, 1.8F, 0),
                note(SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 0.52F, pitch, 1));
    }

    /** Intro sequence: the Versus title drops -- soft, not a slam. */
    public static void introVersusFall() {
        play(note(SoundEvents.WIND_CHARGE_THROW, 0.5F, 0.8F, 0));
    }

    /** Intro sequence: the Versus slam with a low bass. */
    public static void introVersus() {
        play(note(SoundEvents.MACE_SMASH_GROUND_HEAVY, 0.55F, 1.05F, 0),
                note(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6F, 0.5F, 0));
    }

    /** Intro hold state: one hushed low note per beat, lower on the offbeat. */
    public static void introWaiting(boolean offbeat) {
        // Pitch 0.7 on the beat and 0.55 on the offbeat, at a fixed low volume.
        play(note(SoundEvents.NOTE_BLOCK_BASS.value(), 0.2F, offbeat ? 0.55F : 0.7F, 0));
    }

    /** Intro sequence finished: drop whatever is still ringing, then the closing media cue. */
    public static void introOut() {
        // This must come first: clear() ends with MediaSounds.stopAll, so the closing cue is only
        // played after that call has finished.
        clear();
        MediaSounds.play("cue.bellend", 1.0F);
    }

    /**
     * Keeps the argument order volume-then-pitch used throughout this class; start() reorders them
     * for the sound API.
     */
    private static Note note(SoundEvent sound, float volume, float pitch, int delayTicks) {
        return new Note(sound, volume, pitch, delayTicks);
    }

    /**
     * Walks the notes in order under the lock. Immediate notes are started while the lock is held,
     * and delayed notes get dueTick = clientTick + delay from the counter's current value. An
     * empty call does nothing.
     */
    private static void play(Note... notes) {
        synchronized (pending) {
            for (Note cue : notes) {
                if (cue.delayTicks() <= 0) {
                    start(cue);
                } else {
                    pending.add(new Pending(cue, clientTick + cue.delayTicks()));
                }
            }
        }
    }

    /**
     * The counter is raised before the due check. A note queued at counter 100 with delay 1 is due
     * at 101 and therefore starts on the very next call, one tick later.
     */
    public static void tick() {
        synchronized (pending) {
            clientTick++;
            // The counter still advances when the queue is empty; only the scan is skipped.
            if (pending.isEmpty()) {
                return;
            }
            // Starts and removes every note whose due tick has been reached. Because the test is
            // dueTick <= clientTick, a note that is overdue still plays on the first call that
            // sees it. start() does not touch the list, so calling it from inside removeIf is
            // allowed.
            pending.removeIf(cue -> {
                if (cue.dueTick() > clientTick) {
                    return false;
                }
                start(cue.note());
                return true;
            });
        }
    }

    /** Drop any queued cue notes and every live media voice. */
    public static void clear() {
        // Only queued notes are dropped. Notes already handed to the sound manager are not stopped
        // here, and clientTick keeps its value.
        synchronized (pending) {
            pending.clear();
        }
        // Called after the lock is released, so stopping media voices does not happen while the
        // note queue is held.
        MediaSounds.stopAll();
    }

    /**
     * Called with the pending lock held, from both play and tick.
     */
    private static void start(Note note) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no sound manager the note is simply dropped, not re-queued, so a delayed note that
        // comes due at such a time never plays.
        if (minecraft.getSoundManager() == null) {
            return;
        }
        // forUI takes pitch before volume, the reverse of the Note record's order. Swapping these
        // two arguments would exchange each note's loudness and pitch.
        minecraft.getSoundManager().play(
                SimpleSoundInstance.forUI(note.sound(), note.pitch(), note.volume()));
    }
}
