/*
 * Turns each run action into a payload sent to the server over Fabric client networking. Most
 * methods wrap one Payloads.Action in a RunAction through send(), which does nothing when the
 * server cannot receive that type. startShared and setTarget send their own payloads, and only
 * startShared tells the caller whether it sent anything.
 */
package com.cyrilix.speedrun.client;

import com.cyrilix.speedrun.game.Difficulty;
import com.cyrilix.speedrun.net.Payloads;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/** Sends this client's run actions to the server. */
public final class Network {
    private Network() {
    }

    public static void revealDone() {
        send(Payloads.Action.REVEAL_DONE);
    }

    public static void ready() {
        send(Payloads.Action.READY);
    }

    public static void started() {
        send(Payloads.Action.STARTED);
    }

    public static void toggleRun() {
        send(Payloads.Action.TOGGLE_RUN);
    }

    public static void reroll() {
        send(Payloads.Action.REROLL);
    }

    public static void spectate() {
        send(Payloads.Action.SPECTATE);
    }

    public static void teleportToRacer() {
        send(Payloads.Action.TELEPORT);
    }

    public static void nextPlayer() {
        send(Payloads.Action.NEXT_PLAYER);
    }

    /** Tells the server this player has forfeited the race. */
    public static void forfeit() {
        send(Payloads.Action.FORFEIT);
    }

    public static void draw() {
        send(Payloads.Action.DRAW);
    }

    public static void playAgain() {
        send(Payloads.Action.PLAY_AGAIN);
    }

    public static void winByDefault() {
        send(Payloads.Action.WIN_BY_DEFAULT);
    }

    public static void loseRace() {
        send(Payloads.Action.LOSE_RACE);
    }

    public static void applyModifiers() {
        send(Payloads.Action.APPLY_MODIFIERS);
    }

    /** Begins another run; sent as a play-again request. */
    public static void startRun() {
        // Sends the same action as playAgain(), so the server cannot tell the two apart.
        send(Payloads.Action.PLAY_AGAIN);
    }

    /** Asks the server to run this shared item at the given difficulty; false if it cannot be sent. */
    public static boolean startShared(String itemId, Difficulty difficulty) {
        // Returns false without sending when the server has not registered this payload type.
        if (!ClientPlayNetworking.canSend(Payloads.StartShared.TYPE)) return false;
        ClientPlayNetworking.send(new Payloads.StartShared(itemId, difficulty));
        return true;
    }

    /** Sets the run's target item, when the server can receive it. */
    public static void setTarget(String itemId) {
        if (ClientPlayNetworking.canSend(Payloads.SetTarget.TYPE)) ClientPlayNetworking.send(new Payloads.SetTarget(itemId));
    }

    /**
     * A dropped action gives no error or return value.
     */
    private static void send(Payloads.Action action) {
        if (ClientPlayNetworking.canSend(Payloads.RunAction.TYPE)) ClientPlayNetworking.send(new Payloads.RunAction(action));
    }
}
