/*
 * Holds at most one pending result-screen supplier and keeps bringing its screen back after the
 * game navigates away. show and unpark open it at once and start a 15-second window. Until that
 * deadline, tick re-applies the screen on each call, leaves the result pages listed in isOurs
 * alone, and gives up at the first foreign screen. park closes the screen and suspends reclaiming
 * until unpark, and dismiss clears everything. The supplier is called afresh every time the screen
 * is reopened.
 */
package com.cyrilix.speedrun.client;

import com.cyrilix.speedrun.client.screen.EndgameScreen;
import com.cyrilix.speedrun.client.screen.GraceScreen;
import com.cyrilix.speedrun.client.screen.VictoryScreen;
import com.cyrilix.speedrun.client.screen.WaitingScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.Screen;

/**
 * Keeps a freshly-arrived match result on screen.
 *
 * For a short window after a result is shown, it is put back whenever the
 * screen is cleared or a death screen shows, waiting out any loading screen.
 * Any other screen opened in the meantime ends the offer.
 *
 * A parked result stays offerable without a time limit until it is unparked
 * or dismissed.
 */
public final class ResultsPrompt {
  /**
   * Length of the reclaim window after show or unpark.
   */
  private static final long WINDOW_MS = 15_000L;

  private static Supplier<Screen> pending;
  private static long deadline;
  /**
   * While true, tick does nothing; the result waits for unpark.
   */
  private static boolean parked;

  private ResultsPrompt() {}

  /** Offer a result for immediate display and reclaim it for a short window. */
  public static void show(Supplier<Screen> screen) {
    // Replaces any earlier pending result, including a parked one.
    pending = screen;
    parked = false;
    deadline = System.currentTimeMillis() + WINDOW_MS;
    // opening is true, so the foreign-screen check is skipped and the result replaces whatever
    // screen is up.
    apply(Minecraft.getInstance(), true);
  }

  /** Stop offering the result back; the next navigation wins. */
  public static void dismiss() {
    pending = null;
    parked = false;
    deadline = 0L;
  }

  /** Stop showing the result right now but keep it offerable indefinitely. */
  public static void park() {
    if (pending == null) {
      return;
    }
    parked = true;
    // The deadline is never reached, though tick returns on parked before checking it anyway.
    deadline = Long.MAX_VALUE;
    Minecraft.getInstance().gui.setScreen(null);
  }

  /** Whether a result is parked and waiting to be reopened. */
  public static boolean isParked() {
    return parked && pending != null;
  }

  /** Bring a parked result back on screen, resetting the short reclaim window. */
  public static void unpark() {
    if (!isParked()) {
      return;
    }
    parked = false;
    // Restarts the full 15-second window from now, not from the original show.
    deadline = System.currentTimeMillis() + WINDOW_MS;
    apply(Minecraft.getInstance(), true);
  }

  public static void tick(Minecraft minecraft) {
    if (pending == null) {
      return;
    }
    if (parked) {
      return; // parked results are not reclaimed until unparked
    }
    // The comparison is strict, so a tick exactly at the deadline still reclaims.
    if (System.currentTimeMillis() > deadline) {
      dismiss();
      return;
    }
    apply(minecraft, false);
  }

  /**
   * Put the result on screen, unless a deliberate navigation has happened.
   * A loading screen is waited out; when reclaiming, any screen other than
   * ours, a death screen or a loading screen ends the offer.
   */
  private static void apply(Minecraft minecraft, boolean opening) {
    Screen current = minecraft.gui.screen();
    // Only a reclaim from tick can end the offer; show and unpark always try to open.
    if (!opening) {
      if (isOurs(current)) {
        return; // already showing one of our pages
      }
      // No screen, the death screen or the loading screen: keep reclaiming.
      // Anything else is a real destination: stop.
      if (current != null && !(current instanceof DeathScreen)
          && !(current instanceof LevelLoadingScreen)) {
        dismiss();
        return;
      }
    }
    // The screen stays pending and is tried again on the next tick.
    if (current instanceof LevelLoadingScreen) {
      return; // wait until loading has finished
    }
    // Only put the result up once the local player exists and is alive.
    if (minecraft.player == null || !minecraft.player.isAlive()) {
      // A dead player leaves the death screen up; reclaiming resumes after respawn, while the
      // window lasts.
      return;
    }
    // Each call builds a new screen from the supplier; on later ticks isOurs returns early, so it
    // is not rebuilt while shown.
    minecraft.gui.setScreen(pending.get());
  }

  private static boolean isOurs(Screen screen) {
    // Moving between these result pages counts as staying on the result, so it does not end the
    // offer.
    return screen instanceof VictoryScreen || screen instanceof WaitingScreen
        || screen instanceof EndgameScreen || screen instanceof GraceScreen;
  }
}
