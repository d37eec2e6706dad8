/*
 * Filters keyboard input in KeyboardHandler, before any screen sees it, whenever the current
 * screen is a mirror. Typed characters are dropped entirely. For keys, a press that
 * ReplayScreens.keyOverFollowed accepts is consumed, and otherwise only Escape and F1 to F12 get
 * through. Screens that are not mirrors are untouched.
 */
package com.cyrilix.speedrun.mixin;

import com.cyrilix.speedrun.client.replay.OwnScreens;
import com.cyrilix.speedrun.client.replay.ReplayScreens;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A mirrored screen takes no typing and no keys, except Escape and the
 * function keys, so closing it keeps working.
 */
@Mixin(KeyboardHandler.class)
public abstract class MirroredInputMixin {

    @Inject(method = "charTyped", at = @At("HEAD"), cancellable = true)
    private void cyrilix$noTyping(long window, CharacterEvent event, CallbackInfo callback) {
        if (OwnScreens.isMirror(Minecraft.getInstance().gui.screen())) {
            callback.cancel();
        }
    }

    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void cyrilix$noKeys(long window, int action, KeyEvent event, CallbackInfo callback) {
        // Runs for every key event, so presses, repeats and releases are all filtered.
        if (!OwnScreens.isMirror(Minecraft.getInstance().gui.screen())) {
            return;
        }
        // Tested only on presses; when it returns true, the key is consumed even if it is Escape.
        if (action == GLFW.GLFW_PRESS && ReplayScreens.keyOverFollowed(event)) {
            callback.cancel();
            return;
        }

        int key = event.key();
        // F1 to F12 are consecutive GLFW key codes, so a single range covers all twelve.
        boolean permitted = key == GLFW.GLFW_KEY_ESCAPE
                || (key >= GLFW.GLFW_KEY_F1 && key <= GLFW.GLFW_KEY_F12);
        if (!permitted) {
            callback.cancel();
        }
    }
}
