/*
 * Shows a one-time prompt when UpdateChecker reports a release, then hands the client over to a
 * deferred onward screen. Callers go through inFrontOf, which either builds the prompt or returns
 * the onward screen directly, and a static flag keeps the prompt from appearing twice. Install
 * moves through three states: the two-button choice, then a single close button while
 * UpdateInstaller works, then either the restart-or-quit pair on success or the original choice
 * with an error line on failure. Install callbacks write volatile status fields that drawing
 * reads, and they queue widget rebuilds through the client's executor.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.CyrilixSpeedrun;
import com.cyrilix.speedrun.client.ui.FlatButton;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.update.ReleaseManifest;
import com.cyrilix.speedrun.update.UpdateChecker;
import com.cyrilix.speedrun.update.UpdateInstaller;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Prompt offering an available self-update before moving on to the next screen. */
public final class UpdateScreen extends CyrilixScreen {
    private static final int WIDTH = 320;
    private static final int HEIGHT = 168;
    /**
     * Static, so it holds for the whole run; it is only ever set to true, which limits the prompt
     * to one appearance.
     */
    private static boolean answered;

    private final Supplier<Screen> onward;
    private final ReleaseManifest release;
    private int left;
    private int top;
    /**
     * Volatile because the install callbacks write these fields and the draw pass reads them; an
     * empty status means no status line is drawn.
     */
    private volatile String status = "";
    private volatile int statusColor = 0xFFAAAAAA;
    /**
     * Once true, init lays out the finish buttons and install returns at once.
     */
    private volatile boolean done;

    private UpdateScreen(Supplier<Screen> onward, ReleaseManifest release) {
        super(Component.translatable("cyrilix.update.title"));
        this.onward = onward;
        this.release = release;
    }

    /** True while a release is available and the prompt has not been shown yet. */
    public static boolean waiting() {
        return !answered && UpdateChecker.available() != null;
    }

    /** The screen to show instead of {@code onward}, or {@code onward} when nothing applies. */
    public static Screen inFrontOf(Supplier<Screen> onward) {
        ReleaseManifest release = UpdateChecker.available();
        if (answered || release == null) {
            return onward.get();
        }
        // Set before the prompt is built, so any later call falls straight through to onward, even
        // while this prompt is still up.
        answered = true;
        return new UpdateScreen(onward, release);
    }

    @Override
    protected void init() {
        super.init();
        // Recomputed on every init, so a resize or rebuild re-centres the panel within the virtual
        // size that super.init set.
        left = (width - WIDTH) / 2;
        top = (height - HEIGHT) / 2;
        int buttonY = top + HEIGHT - 32;
        // Two buttons share the panel width minus 12 px side margins and an 8 px gap: (320 - 24 -
        // 8) / 2 = 144, so the second button starts at left + 164 and ends at left + 308, 12 px
        // from the right edge.
        int half = (WIDTH - 24 - 8) / 2;
        if (done) {
            addRenderableWidget(new FlatButton(left + 12, buttonY, half, 20,
                    Component.translatable("cyrilix.update.on_exit"), this::onClose, FlatButton.Style.GHOST));
            // The second button restarts when the installer can restart and otherwise offers to
            // quit.
            boolean canRestart = UpdateInstaller.canRestart();
            addRenderableWidget(new FlatButton(left + 12 + half + 8, buttonY, half, 20,
                    Component.translatable(canRestart ? "cyrilix.update.restart_now" : "cyrilix.update.quit_now"),
                    canRestart ? this::restart : this::quit, FlatButton.Style.PRIMARY));
            return;
        }
        addRenderableWidget(new FlatButton(left + 12, buttonY, half, 20,
                Component.translatable("cyrilix.update.later"), this::onClose, FlatButton.Style.GHOST));
        addRenderableWidget(new FlatButton(left + 12 + half + 8, buttonY, half, 20,
                Component.translatable("cyrilix.update.install"), this::install, FlatButton.Style.PRIMARY));
    }

    private void restart() {
        UpdateInstaller.restartNow(this::quit);
    }

    private void quit() {
        minecraft.stop();
    }

    private void install() {
        // Guards against repeat clicks while a download runs or after it has finished.
        if (UpdateInstaller.isBusy() || done) {
            return;
        }
        // An update that is already staged skips the download and jumps straight to the finished
        // state.
        if (UpdateInstaller.isStaged()) {
            status = Component.translatable(UpdateInstaller.canRestart()
                    ? "cyrilix.update.ready_restart" : "cyrilix.update.ready_quit").getString();
            statusColor = 0xFF5FD35F;
            done = true;
            rebuild();
            return;
        }
        status = Component.translatable("cyrilix.update.downloading").getString();
        statusColor = 0xFFAAAAAA;
        // Swaps the choice for a single close button so Install can't be pressed again
        // mid-download.
        rebuildWithoutButtons();
        UpdateInstaller.install(release, size -> {
            status = Component.translatable(UpdateInstaller.canRestart()
                    ? "cyrilix.update.ready_restart" : "cyrilix.update.ready_quit").getString();
            statusColor = 0xFF5FD35F;
            done = true;
            // The rebuild is queued on the client's executor rather than called here, so the
            // widget list is only changed from the client's own task queue.
            minecraft.execute(this::rebuild);
        }, reason -> {
            status = reason;
            statusColor = 0xFFE0523C;
            // done stays false, so the rebuilt layout offers Later and Install again, letting the
            // user retry with the reason shown.
            minecraft.execute(this::rebuild);
        });
    }

    private void rebuildWithoutButtons() {
        clearWidgets();
        addRenderableWidget(new FlatButton(left + 12, top + HEIGHT - 32, WIDTH - 24, 20,
                Component.translatable("cyrilix.update.close"), this::onClose, FlatButton.Style.GHOST));
    }

    private void rebuild() {
        // init only adds widgets, so the old ones must be cleared first or they would pile up.
        clearWidgets();
        init();
    }

    @Override
    protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Theme.fill(graphics, 0, 0, width, height, 0xC8080808);
        Theme.panel(graphics, left, top, WIDTH, HEIGHT);
        int x = left + 16;
        int y = top + 18;
        graphics.text(font, Component.translatable("cyrilix.update.title"), x, y, 0xFFF2F2F2);
        y += 16;
        graphics.text(font, Component.translatable("cyrilix.update.version",
                CyrilixSpeedrun.shownVersion(release.version)), x, y, 0xFF5AA9F0);
        y += 18;
        String notes = release.notes == null || release.notes.isBlank()
                ? Component.translatable("cyrilix.update.no_notes").getString() : release.notes;
        // Notes wrap to the panel width minus 16 px of padding on each side, one 11 px row per
        // line, starting at top + 52.
        for (FormattedCharSequence line : font.split(Component.literal(notes), WIDTH - 32)) {
            graphics.text(font, line, x, y, 0xFFAAAAAA);
            y += 11;
        }
        if (!status.isEmpty()) {
            // The status line sits at top + 118, just above the buttons at top + 136.
            graphics.text(font, Component.literal(status), x, top + HEIGHT - 50, statusColor);
        }
        drawWidgets(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // The onward screen is only built here, when the prompt is left.
        minecraft.gui.setScreen(onward.get());
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape is refused while the installer is busy; the close button in the download layout
        // can still leave.
        return !UpdateInstaller.isBusy();
    }
}
