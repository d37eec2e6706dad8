/*
 * Each tick, this mirrors local client state to the server as payloads, and sends each one only
 * when its value differs from the last one sent. The book, drag, ride-jump and own-screen senders
 * run first, each with its own remembered value. The pointer comes last, measured against the open
 * container or own screen. Whenever sending is impossible (no connection, replay playback,
 * spectating, or an unregistered channel), every sender resets its remembered value, so the
 * current state goes out again as soon as sending resumes.
 */
package com.cyrilix.speedrun.client;

import com.mojang.blaze3d.platform.Window;
import com.cyrilix.speedrun.client.replay.CraftingBook;
import com.cyrilix.speedrun.client.replay.OwnScreens;
import com.cyrilix.speedrun.client.replay.ReplayPlayback;
import com.cyrilix.speedrun.client.replay.SlotDrag;
import com.cyrilix.speedrun.mixin.ContainerScreenAccessor;
import com.cyrilix.speedrun.net.Payloads;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

/** Client-to-server updates of the local pointer and screen state, sent only when they change. */
final class PointerSender {
  private PointerSender() {}

  /**
   * Whether the server was last told a pointer is shown; it lets the single closing message
   * (false, 0, 0) go out once when the screen goes away.
   */
  private static boolean open;
  /**
   * Last sent coordinates, in quarter GUI units; they are compared only while open is true, so
   * their start value never suppresses a send.
   */
  private static int lastX = Integer.MIN_VALUE;
  private static int lastY = Integer.MIN_VALUE;
  private static Payloads.Book lastBook;
  private static Integer lastPick;
  private static Payloads.Drag lastDrag;
  /**
   * A computed jump level is always between 0 and 100, so -1 guarantees the first reading is sent.
   */
  private static int lastJump = -1;
  private static Payloads.OwnScreen lastOwn;

  /** Sends the book, drag, ride jump and own-screen state, then the pointer. */
  static void tick(Minecraft mc) {
    sendBook(mc);
    sendDrag(mc);
    sendRideJump(mc);
    sendOwnScreen(mc);
    if (mc.getConnection() == null || ReplayPlayback.isActive() || Spectating.isActive()
        || !ClientPlayNetworking.canSend(Payloads.Pointer.TYPE)) {
      // Clearing open here sends no close, so the next eligible tick sends the pointer even if it
      // has not moved.
      open = false;
      return;
    }
    Screen screen = mc.gui.screen();
    // The mod's own screens count too, though they are not containers.
    boolean container = screen instanceof AbstractContainerScreen<?>;
    boolean own = !container && OwnScreens.isOwnScreen(screen);
    if (!container && !own) {
      if (open) {
        open = false;
        ClientPlayNetworking.send(new Payloads.Pointer(false, (short) 0, (short) 0));
      }
      return;
    }
    Window window = mc.getWindow();
    // Converts raw window pixels into GUI coordinates by the screen-to-window ratio; Math.max
    // keeps a zero-size window from dividing by zero. Example: xpos 960 in a 1920-wide window with
    // screen.width 480 gives 240.
    double mouseX = mc.mouseHandler.xpos() * screen.width / Math.max(1, window.getScreenWidth());
    double mouseY = mc.mouseHandler.ypos() * screen.height / Math.max(1, window.getScreenHeight());
    // Containers are measured from their top-left corner, own screens from the screen centre.
    int leftPos = container
        ? ((ContainerScreenAccessor) screen).cyrilix$leftPos() : screen.width / 2;
    int topPos = container
        ? ((ContainerScreenAccessor) screen).cyrilix$topPos() : screen.height / 2;
    // Scaling by 4 keeps quarter-unit precision in the short; e.g. mouseX 240.3 with leftPos 152
    // gives 88.3 * 4 = 353.2, which rounds to 353.
    int x = clamp((int) Math.round((mouseX - leftPos) * 4.0));
    int y = clamp((int) Math.round((mouseY - topPos) * 4.0));
    if (open && x == lastX && y == lastY) {
      return;
    }
    open = true;
    lastX = x;
    lastY = y;
    ClientPlayNetworking.send(new Payloads.Pointer(true, (short) x, (short) y));
  }

  /** The recipe book state and pick, only when they change. */
  private static void sendBook(Minecraft mc) {
    if (mc.getConnection() == null || ReplayPlayback.isActive() || Spectating.isActive()
        || !ClientPlayNetworking.canSend(Payloads.Book.TYPE)) {
      lastBook = null;
      lastPick = null;
      return;
    }
    Payloads.Book book = CraftingBook.read(mc);
    // lastBook is null after any reset, so the first reading after sending resumes is compared
    // against null and goes out.
    if (!book.equals(lastBook)) {
      lastBook = book;
      ClientPlayNetworking.send(book);
    }
    // The pick has its own channel check, so book state can still be sent while pick tracking is
    // reset.
    if (!ClientPlayNetworking.canSend(Payloads.BookPick.TYPE)) {
      lastPick = null;
      return;
    }
    int pick = CraftingBook.readPick(mc);
    // The null test must come first: lastPick != pick unboxes lastPick and would throw on null.
    if (lastPick == null || lastPick != pick) {
      lastPick = pick;
      ClientPlayNetworking.send(new Payloads.BookPick(pick));
    }
  }

  /** The slot drag state, sent only when it changes. */
  private static void sendDrag(Minecraft mc) {
    if (mc.getConnection() == null || ReplayPlayback.isActive() || Spectating.isActive()
        || !ClientPlayNetworking.canSend(Payloads.Drag.TYPE)) {
      lastDrag = null;
      return;
    }
    Payloads.Drag drag = SlotDrag.read(mc);
    if (drag.equals(lastDrag)) {
      return;
    }
    lastDrag = drag;
    ClientPlayNetworking.send(drag);
  }

  /** The mount jump level, sent only when it changes. */
  private static void sendRideJump(Minecraft mc) {
    if (mc.getConnection() == null || mc.player == null || ReplayPlayback.isActive()
        || Spectating.isActive() || !ClientPlayNetworking.canSend(Payloads.RideJump.TYPE)) {
      lastJump = -1;
      return;
    }
    // 0 without a jumpable vehicle; otherwise the riding scale is clamped to [0, 1] and turned
    // into a percentage, e.g. 0.374 becomes 37.
    int sent = mc.player.jumpableVehicle() == null
        ? 0 : Math.round(Math.max(0, Math.min(1, mc.player.getJumpRidingScale())) * 100);
    if (sent == lastJump) {
      return;
    }
    lastJump = sent;
    ClientPlayNetworking.send(new Payloads.RideJump(sent));
  }

  /** The mod's own screen state, sent only when it changes. */
  private static void sendOwnScreen(Minecraft mc) {
    if (mc.getConnection() == null || ReplayPlayback.isActive() || Spectating.isActive()
        || !ClientPlayNetworking.canSend(Payloads.OwnScreen.TYPE)) {
      lastOwn = null;
      return;
    }
    Payloads.OwnScreen sent = OwnScreens.read(mc);
    if (sent.equals(lastOwn)) {
      return;
    }
    lastOwn = sent;
    ClientPlayNetworking.send(sent);
  }

  /**
   * Keeps values inside the short range, so the (short) casts in the payload cannot wrap around.
   */
  private static int clamp(int value) {
    return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
  }
}
