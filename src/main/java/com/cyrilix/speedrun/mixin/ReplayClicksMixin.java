/*
 * cancels two static screen handlers at their start whenever ReplayPlayback reports an active
 * replay. outside a replay neither hook touches the callback, and vanilla handling goes on as
 * usual.
 */
package com.cyrilix.speedrun.mixin;

import com.cyrilix.speedrun.client.replay.ReplayPlayback;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.ClickEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** while a replay plays, click events and clicked commands do nothing. */
@Mixin(Screen.class)
public abstract class ReplayClicksMixin {

    @Inject(method = "defaultHandleGameClickEvent", at = @At("HEAD"), cancellable = true)
    private static void cyrilix$noClicksInReplay(final ClickEvent event, final Minecraft minecraft, final Screen screen, final CallbackInfo callback) {
        if (ReplayPlayback.isActive()) {
            // cancelling at HEAD skips the whole vanilla method body, so the event does nothing at
            // all.
            callback.cancel();
        }
    }

    @Inject(method = "clickCommandAction", at = @At("HEAD"), cancellable = true)
    private static void cyrilix$noCommandsInReplay(final LocalPlayer player, final String command, final Screen screen, final CallbackInfo callback) {
        if (ReplayPlayback.isActive()) {
            // the check runs on every call, so clicked commands work again as soon as the replay
            // stops being active.
            callback.cancel();
        }
    }
}
