/*
 * Intercepts the client's disconnectFromWorld before vanilla runs. An active replay takes
 * precedence and is left through its own leave call. On the race server, the action is traced and
 * handed to the race quit path, with the hosted destination as where to go next. Anywhere else,
 * vanilla disconnects as usual.
 */
package com.cyrilix.speedrun.mixin;

import com.cyrilix.speedrun.client.HostedConnect;
import com.cyrilix.speedrun.client.WorldActions;
import com.cyrilix.speedrun.client.replay.ReplayPlayback;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes Disconnect through the replay's {@code leave} while a replay plays,
 * and through the race quit path on the race server.
 */
@Mixin(Minecraft.class)
public class HostedExitMixin {

    @Inject(method = "disconnectFromWorld", at = @At("HEAD"), cancellable = true)
    private void cyrilix$leaveRaceServer(Component reason, CallbackInfo callback) {
        Minecraft mc = (Minecraft) (Object) this;

        // During a replay, Disconnect leaves the replay instead.
        ReplayPlayback replay = ReplayPlayback.get();
        // Checked first, so a replay shown over the race server leaves the replay instead of
        // quitting the race.
        if (replay != null) {
            callback.cancel();
            replay.leave();
            return;
        }

        if (!HostedConnect.isRaceServer(mc.getCurrentServer())) {
            return; // anywhere else, disconnecting is vanilla
        }

        callback.cancel();
        WorldActions.trace("pressed Disconnect");
        // The destination is passed as a supplier, so it is read when quitRaceTo asks for it
        // rather than now.
        WorldActions.quitRaceTo(mc, HostedConnect::destination);
    }
}
