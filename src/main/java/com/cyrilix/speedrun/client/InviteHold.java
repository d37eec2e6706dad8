/*
 * Takes a hub invite into its room. The invite and its notice are dropped and a join cue is queued
 * before Session.join runs, and either outcome of the join opens the session screen on the client
 * thread.
 */
package com.cyrilix.speedrun.client;

import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.client.hud.Notices;
import com.cyrilix.speedrun.client.screen.SessionScreen;
import com.cyrilix.speedrun.client.screen.CyrilixTitleScreen;
import com.cyrilix.speedrun.p2p.Hub;
import com.cyrilix.speedrun.session.Session;

import net.minecraft.client.Minecraft;

/**
 * Accepts a {@link Hub.Invite}.
 */
public final class InviteHold {
    private InviteHold() {}

    /** Whether an invite can be taken now, i.e. no session is active. */
    public static boolean free() {
        // Only an active session blocks taking an invite.
        return !Session.isActive();
    }

    /**
     * Accept the invite: drop it and its notice, join its room, then open the session screen
     * whether or not the join worked.
     */
    public static void take(Minecraft minecraft, Hub.Invite invite) {
        // Dropped before the join result is known, so a failed join does not leave the invite or
        // its notice behind to take again.
        Hub.dropInvite(invite);
        Notices.dismiss(invite.uuid());
        Cues.queueJoined();
        Session.join(invite.room(),
                () -> minecraft.execute(() -> open(minecraft)),
                error -> minecraft.execute(() -> {
                    CyrilixSpeedrun.LOGGER.info("Could not accept invite: {}", error);
                    // The failure is logged and cued, but the session screen still opens.
                    Cues.deny();
                    open(minecraft);
                }));
    }

    /**
     * Open the session screen, with the title screen behind it when no world is loaded.
     */
    private static void open(Minecraft minecraft) {
        // Outside a world the title screen sits behind the session screen; inside one there is no
        // screen behind it.
        minecraft.gui.setScreen(new SessionScreen(
                minecraft.level == null
                        ? CyrilixTitleScreen.forShowing() : null));
    }
}
