/*
 * Holds the client's place in the hosted queue as volatile fields. joined starts waiting, and
 * place and turn, fed by queue messages, update it. The screen polls waiting and position and
 * collects results through the take methods, each of which hands its value out once. Every
 * incoming update is ignored unless waiting is still true, so after leave, a failure or a turn
 * nothing further changes.
 */
package com.cyrilix.speedrun.p2p;

import com.cyrilix.speedrun.game.Difficulty;

/**
 * The client end of the hosted queue: a position while it waits, then a ticket when the match
 * is ready.
 *
 * <p>This class holds what the queue last said, so the screen draws from it. It does not move on
 * its own: handed a turn, it waits for the screen to come and take it.
 */
public final class HostedQueue {

    private static volatile boolean waiting;
    private static volatile int position;
    /**
     * Remembered from joined so that the ticket made in turn carries the same choices; HARD before
     * any join.
     */
    private static volatile Difficulty band = Difficulty.HARD;
    private static volatile boolean setSeed;

    /** Filled when the game can start, cleared as soon as a caller takes it. */
    private static volatile RankedApi.HostedTicket ready;

    /** Set when the queue ends without a game, so the waiting screen can say why. */
    private static volatile String failed;

    private HostedQueue() {}

    /** We asked to join and the queue answered: record the place it gave us and wait. */
    public static void joined(int place, Difficulty racing, boolean onSetSeed) {
        // Clamped to at least 1, so a place of 0 or -3 shows as 1.
        position = Math.max(1, place);
        band = racing;
        setSeed = onSetSeed;
        ready = null;
        failed = null;
        waiting = true;
    }

    /** Drop the place in the queue. Leaving twice does nothing the second time. */
    public static void leave() {
        if (!waiting) return;
        // Stop listening first, then tell the relay, so a turn landing between the two is ignored.
        waiting = false;
        ready = null;
        RankedApi.leaveHostedQueue();
    }

    public static boolean waiting() {
        return waiting;
    }

    public static int position() {
        return position;
    }

    /** The ticket for this match, once a turn has come, until it is taken. */
    public static RankedApi.HostedTicket takeReady() {
        // Returns null when no turn has come or the ticket was already taken.
        RankedApi.HostedTicket ticket = ready;
        ready = null;
        return ticket;
    }

    /** Why the queue ended without a game, once, so the screen can show it and move on. */
    public static String takeFailure() {
        String reason = failed;
        failed = null;
        return reason;
    }

    static void place(int place, String error) {
        if (!waiting) return;
        // A non-blank error ends waiting and records the reason; otherwise only a positive place
        // replaces position, so 0 or less keeps the last one.
        if (error != null && !error.isBlank()) {
            waiting = false;
            failed = error;
        } else if (place > 0) {
            position = place;
        }
    }

    static void turn(String match, String host, int port) {
        if (!waiting) return;
        // The ticket joins the relay's match, host and port with the band and set-seed choice
        // stored by joined.
        RankedApi.HostedTicket ticket = new RankedApi.HostedTicket();
        ticket.match = match;
        ticket.host = host;
        ticket.port = port;
        ticket.band = band.id();
        ticket.setSeed = setSeed;
        // Stop waiting before showing the ticket, so a reader never sees "waiting" with a game
        // already in hand.
        waiting = false;
        ready = ticket;
    }
}
