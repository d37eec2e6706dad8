/*
 * Runs at the start of building the disconnect screen on the client's connection listener. A
 * connection to anything but the race server falls through to vanilla. For the race server, the
 * drop reason is traced first; a pending rejoin then gets the dropped screen, and every other case
 * gets a standard lost-connection screen whose Back button leads to the hosted destination.
 * Setting the return value on the cancellable callback skips the vanilla method.
 */
package com.cyrilix.speedrun.mixin;

import com.cyrilix.speedrun.client.HostedConnect;
import com.cyrilix.speedrun.client.HostedRejoin;
import com.cyrilix.speedrun.client.WorldActions;
import com.cyrilix.speedrun.client.screen.HostedDroppedScreen;

import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the disconnect screen when the race server drops the player, and
 * records the drop in the trace.
 */
@Mixin(ClientCommonPacketListenerImpl.class)
public abstract class DisconnectScreenMixin {

    /**
     * Shadow of the listener's own field: the server entry this connection belongs to.
     */
    @Shadow
    @Final
    protected ServerData serverData;

    @Inject(method = "createDisconnectScreen", at = @At("HEAD"), cancellable = true)
    private void cyrilix$raceServerLost(DisconnectionDetails details,
                                      CallbackInfoReturnable<Screen> callback) {
        if (!HostedConnect.isRaceServer(serverData)) {
            return; // not the race server: vanilla screen
        }

        // Traced before the screen is chosen, so both outcomes are recorded.
        WorldActions.trace("race server disconnected (" + details.reason().getString() + ")");

        // A rejoin is pending: show the dropped screen instead.
        if (HostedRejoin.pending()) {
            // setReturnValue on a cancellable injection also ends the original method, so vanilla
            // never builds its own screen.
            callback.setReturnValue(new HostedDroppedScreen());
            return;
        }

        // An ordinary disconnect screen that goes back to the hosted destination.
        callback.setReturnValue(new DisconnectedScreen(
                HostedConnect.destination(),
                Component.translatable("disconnect.lost"),
                details,
                CommonComponents.GUI_BACK));
    }
}
