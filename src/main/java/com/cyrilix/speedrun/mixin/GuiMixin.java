/*
 * Intercepts every setScreen call on Gui before vanilla runs. Replay playback may suppress the
 * level-loading screen whatever the takeover is doing. Otherwise, while the takeover holds and is
 * not yet releasing, the screens vanilla shows between worlds are cancelled, and so is closing to
 * no screen, so the match loading screen stays visible. Other screens, and any screen once release
 * is armed, pass through.
 */
package com.cyrilix.speedrun.mixin;

import com.cyrilix.speedrun.client.LoadingTakeover;
import com.cyrilix.speedrun.client.replay.ReplayPlayback;
import com.cyrilix.speedrun.client.screen.MatchLoadingScreen;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the match loading screen up while the loading takeover holds, by
 * refusing the vanilla transition screens that would replace it.
 */
@Mixin(Gui.class)
public class GuiMixin {

    @Inject(method = "setScreen", at = @At("HEAD"), cancellable = true)
    private void cyrilix$holdMatchIntro(Screen screen, CallbackInfo callback) {
        // A replay may hide the level-loading screen.
        if ((Object) screen instanceof LevelLoadingScreen && ReplayPlayback.hidesLoading()) {
            // The replay check comes before the hold check, so it applies even when nothing is
            // held.
            callback.cancel();
            return;
        }
        // When nothing is held, every screen passes through.
        if (!LoadingTakeover.isHolding()) {
            return;
        }

        // Once release is armed, or for the match screen itself, nothing is
        // held back.
        if (LoadingTakeover.isReleasing() || screen instanceof MatchLoadingScreen) {
            return;
        }

        // Only the vanilla transition screens are refused; other screens may
        // still replace the loading screen.
        boolean vanillaTransitionScreen = screen == null
                || (Object) screen instanceof LevelLoadingScreen
                || screen instanceof GenericMessageScreen
                || (Object) screen instanceof ProgressScreen
                || screen instanceof TitleScreen;
        // A null screen counts as well, so nothing can close the loading screen while the hold
        // lasts.
        if (vanillaTransitionScreen) {
            callback.cancel();
        }
    }
}
