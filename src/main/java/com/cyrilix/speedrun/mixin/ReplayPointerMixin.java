/*
 * rewrites the two mouse arguments of the screen's render-state extraction at its start and draws
 * the racer cursor at its return, so rendering that reads those arguments follows the recorded
 * pointer. each of the three hooks first asks OwnScreens whether this screen is a mirror.
 * otherwise it looks up a pointer for the open menu through racerPointer, where null leaves the
 * real mouse in place and draws nothing.
 */
package com.cyrilix.speedrun.mixin;

import com.cyrilix.speedrun.client.replay.OwnScreens;
import com.cyrilix.speedrun.client.replay.RacerCursor;
import com.cyrilix.speedrun.client.replay.ReplayPlayback;
import com.cyrilix.speedrun.replay.ReplayContainer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * while a racer's container is open in a replay, the mouse position used for rendering is the
 * racer's recorded pointer, and a cursor is drawn there by hand. mirror screens place the pointer
 * relative to the screen centre, and hide it off-screen when there is none. recorded pointer
 * coordinates are in quarter pixels.
 */
@Mixin(Screen.class)
public abstract class ReplayPointerMixin {

    /**
     * ordinal 0 picks the first int parameter, the x coordinate; the hook below uses ordinal 1 for
     * y.
     */
    @ModifyVariable(method = "extractRenderStateWithTooltipAndSubtitles", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int cyrilix$racerX(final int mouseX) {
        if (OwnScreens.isMirror(this)) {
            final ReplayContainer.Pointer over = ReplayPlayback.mirrorPointer();
            // for a recorded x of -10, floorDiv gives -3 rather than the -2 plain division would,
            // so on a 320-wide screen the mouse x is 160 - 3 = 157. with no mirror pointer, -1000
            // puts the mouse far off-screen.
            return over == null ? -1000 : ((Screen) (Object) this).width / 2 + Math.floorDiv(over.x(), 4);
        }

        final ReplayContainer.Pointer pointer = racerPointer();
        // the cast is reached only when racerPointer found a container screen; for example,
        // leftPos 100 and a recorded x of 37 give 100 + 9 = 109.
        return pointer == null ? mouseX : ((ContainerScreenAccessor) this).cyrilix$leftPos() + Math.floorDiv(pointer.x(), 4);
    }

    @ModifyVariable(method = "extractRenderStateWithTooltipAndSubtitles", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int cyrilix$racerY(final int mouseY) {
        if (OwnScreens.isMirror(this)) {
            final ReplayContainer.Pointer over = ReplayPlayback.mirrorPointer();
            return over == null ? -1000 : ((Screen) (Object) this).height / 2 + Math.floorDiv(over.y(), 4);
        }

        final ReplayContainer.Pointer pointer = racerPointer();
        return pointer == null ? mouseY : ((ContainerScreenAccessor) this).cyrilix$topPos() + Math.floorDiv(pointer.y(), 4);
    }

    @Inject(method = "extractRenderStateWithTooltipAndSubtitles", at = @At("RETURN"))
    private void cyrilix$racerCursor(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                   final float partialTick, final CallbackInfo callback) {
        if (OwnScreens.isMirror(this)) {
            final ReplayContainer.Pointer over = ReplayPlayback.mirrorPointer();
            final Screen screen = (Screen) (Object) this;

            if (over != null) {
                // the screen centre and the raw quarter-pixel coordinates are passed, not the
                // divided values used for the mouse above.
                RacerCursor.draw(graphics, screen.width / 2, screen.height / 2, over.x(), over.y());
            }

            return;
        }

        final ReplayContainer.Pointer pointer = racerPointer();
        if (pointer == null) {
            return;
        }

        final ContainerScreenAccessor corner = (ContainerScreenAccessor) this;
        // the container's top-left corner is the origin here, matching the offset used for the
        // mouse arguments.
        RacerCursor.draw(graphics, corner.cyrilix$leftPos(), corner.cyrilix$topPos(), pointer.x(), pointer.y());
    }

    /**
     * returns the recorded pointer for this screen's menu when the screen is a container screen,
     * and null for every other screen, which the other hooks treat as having no racer pointer.
     */
    private ReplayContainer.Pointer racerPointer() {
        if ((Object) this instanceof AbstractContainerScreen<?> screen) {
            return ReplayPlayback.pointerOver(screen.getMenu());
        }

        return null;
    }
}
