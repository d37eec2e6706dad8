/*
 * Keeps the viewer's screen in step with the watched player, taking a replay playback when there
 * is one and otherwise the spectated player. Each call to follow lets own screens handle it first,
 * then mirrors the container screen, then puts the crafting book, book pick and slot drag onto a
 * screen holding a replay menu. Four static fields carry state between calls. shown marks the last
 * screen put up here, following tells whether it mirrors the watched, dismissed remembers a close
 * by the viewer, and opening is true only during the setScreen call for a followed screen and is
 * exposed by opening().
 */
package com.cyrilix.speedrun.client.replay;

import com.cyrilix.speedrun.client.screen.ReplayInventoryScreen;
import com.cyrilix.speedrun.mixin.MenuScreensAccessor;
import com.cyrilix.speedrun.net.Payloads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**Opens and follows the screens of the player being watched, in a replay or while
 * spectating.
 *
 * <p>While following, the viewer's screen mirrors the one the watched has open. If
 * the viewer closes it themselves, it stays closed until the watched closes theirs.
 * Shift leaves the watching altogether.</p>*/
public final class ReplayScreens {

	/**What the screens need from whoever is being watched.*/
	interface Watched {

		/**If the viewer is riding along with the watched player.
		 *
		 * @return True if riding along, else false.*/
		boolean ridingWatched();

		/**If the watched player has a screen open.
		 *
		 * @return True if one is open now, else false.*/
		boolean watchedHasScreenOpen();

		/**The screen mirroring the watched's inventory or container.
		 *
		 * @return The screen, or null if there is none.*/
		Screen inventoryScreen();

		/**Stops watching.*/
		void stopSpectating();

		/**Lets the watched claim a key before the screens look at it.
		 *
		 * @param event The key that happened.
		 * @return True if it's claimed, else false.*/
		default boolean ownKey(KeyEvent event) { return false; }

		/**If the viewer may leave with shift.
		 *
		 * @return True if leaving is allowed, else false.*/
		default boolean canLeave() { return true; }

		/**The watched's crafting book state.*/
		Payloads.Book book();

		/**The recipe the watched last picked in the crafting book, or -1 for none.*/
		default int bookPick() { return -1; }

		/**The watched's slot drag, or null for none.*/
		default Payloads.Drag drag() { return null; }

		/**The watched's own screen, or null for none.*/
		default Payloads.OwnScreen ownScreen() { return null; }
	}

	private ReplayScreens() {}

	/**Whoever is being watched now, a replay first.
	 *
	 * @return The watched, or null if there is none.*/
	private static Watched current() {
		// The playback object is itself the Watched, so a replay and spectating share every path
		// below.
		ReplayPlayback playback = ReplayPlayback.get();
		return playback != null ? playback : SpectateEyes.watched();
	}

	/**Builds the screen for a container menu: a mount's own screen if it has one,
	 * else the screen registered for the menu's type.
	 *
	 * @param menu The container to screen.
	 * @param inventory The inventory to show with it.
	 * @param title Its name.
	 * @return The screen for it, or null if we don't know how.*/
	static Screen forMenu(AbstractContainerMenu menu, Inventory inventory, Component title) {

		// Mounts first.
		Screen mount = MountMenus.screenFor(menu, inventory);
		if (mount != null) return mount;

		try {
			// The constructor is looked up by the menu's type through the accessor, and a type
			// with none registered gives null.
			MenuScreens.ScreenConstructor constructor = MenuScreensAccessor.cyrilix$constructor(menu.getType());
			return constructor == null ? null : constructor.create(menu, inventory, title);
		} catch (RuntimeException unsupported) {
			return null;
		}
	}

	/**A screen we put up, a replay inventory screen, or one showing a replay menu.
	 *
	 * @param screen The screen to test.
	 * @return True if it's ours, false if it's someone else's.*/
	private static boolean ours(Screen screen) {
		// The identity check against shown covers screens built by forMenu that aren't replay
		// inventory screens. The other two tests catch replay screens however they were opened.
		return screen != null && (screen == shown
				|| screen instanceof ReplayInventoryScreen
				|| screen instanceof AbstractContainerScreen<?> container
						&& ReplayPlayback.isReplayMenu(container.getMenu()));
	}

	/**Reopens the watched's inventory screen when its container changes, if one of
	 * ours is showing.*/
	static void containerChanged() {
		Minecraft minecraft = Minecraft.getInstance();
		Watched watched = current();
		// This acts only while a screen of ours is up, so a container change never replaces a
		// screen the viewer opened.
		if (watched == null || !ours(minecraft.gui.screen())) return;

		Screen next = watched.inventoryScreen();
		// The current following flag is kept, so a screen the player opened stays unfollowed after
		// the swap.
		if (next != null) show(minecraft, next, following);
	}

	/**Shows the watched's inventory on the player's command.
	 *
	 * <p>Opens it as with any other inventory.</p>*/
	public static void open() {
		Watched watched = current();
		if (watched == null) return;
		Screen screen = watched.inventoryScreen();
		// It is shown as not followed, so followScreen leaves it open when the watched closes
		// theirs.
		if (screen != null) show(Minecraft.getInstance(), screen, false);
	}

	/**Mirrors the screen the watched is in, with its crafting book and slot drag.
	 *
	 * @param watched The watched to mirror.*/
	static void follow(Watched watched) {
		// When an own screen of the watched is handled, the container mirroring, book and drag are
		// skipped for this call.
		if (OwnScreens.follow(Minecraft.getInstance(), watched)) return;
		followScreen(watched);

		// Shows the crafting book and drag on a screen holding a replay menu.
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.gui.screen() instanceof AbstractContainerScreen<?> screen
				&& ReplayPlayback.isReplayMenu(screen.getMenu())) {
			CraftingBook.show(minecraft, screen, watched.book());
			CraftingBook.showPick(minecraft, screen, watched.bookPick());
			SlotDrag.show(screen, watched.drag());
		}
	}

	private static void followScreen(Watched watched) {
		Minecraft minecraft = Minecraft.getInstance();
		Screen current = minecraft.gui.screen();
		// A screen is wanted only while the viewer rides along and the watched has one open.
		boolean want = watched.ridingWatched() && watched.watchedHasScreenOpen();

		// A screen that isn't ours means the viewer closed or replaced the followed
		// one, so we stop following.
		if (following && !ours(current)) {
			following = false;

			// Closed by the viewer while the watched still has one open: don't reopen
			// it until the watched closes theirs.
			if (current == null && want) dismissed = true;
		}
		// With nothing wanted, the dismissal is forgotten so the next screen the watched opens is
		// mirrored again, and a followed screen is closed.
		if (!want) {
			dismissed = false;
			if (following) {
				following = false;
				shown = null;
				minecraft.gui.setScreen(null);
			}
			return;
		}
		// Leave any screen the viewer has open alone.
		if (dismissed || current != null) return;

		Screen next = watched.inventoryScreen();
		// It goes up as followed, which sets opening during the setScreen call.
		if (next != null) show(minecraft, next, true);
	}

	/**If this screen is the one we currently show by following.
	 *
	 * @param screen The screen to test.
	 * @return True if it's showing as followed, else false.*/
	public static boolean isFollowing(Screen screen) {
		// The screen must also be the one currently up, so an older reference to a replaced screen
		// answers false.
		return following && screen != null && screen == Minecraft.getInstance().gui.screen()
				&& ours(screen);
	}

	/**If a followed screen is being put up right now.
	 *
	 * @return True while it's being put up, else false.*/
	public static boolean opening() {
		return opening;
	}

	/**Handles a key while watching.
	 *
	 * <p>The watched may claim it first. Otherwise shift, if leaving is allowed,
	 * closes the screen and stops watching.</p>
	 *
	 * @param event The key event.
	 * @return True if the key was taken, else false.*/
	public static boolean keyOverFollowed(KeyEvent event) {
		Minecraft minecraft = Minecraft.getInstance();
		Watched watched = current();
		if (watched == null) return false;
		if (watched.ownKey(event)) return true;

		// Shift is checked only after ownKey declines the key and only when the watched allows
		// leaving.
		if (minecraft.options.keyShift.matches(event) && watched.canLeave()) {
			// The following state is cleared before the screen closes, so isFollowing already
			// answers false during the close, and the screen is closed before watching stops.
			following = false;
			shown = null;
			minecraft.gui.setScreen(null);
			watched.stopSpectating();
			return true;
		}
		return false;
	}

	/**Puts up a screen that isn't followed, with the opening mark set while it goes
	 * up.
	 *
	 * @param minecraft The entire client.
	 * @param screen The screen to show.*/
	static void putUp(Minecraft minecraft, Screen screen)
	{
		// Clearing following and shown makes followScreen treat the new screen as the viewer's
		// own.
		following = false;
		shown = null;
		opening = true;
		// The finally resets opening even if setScreen throws.
		try {
			minecraft.gui.setScreen(screen);
		} finally {
			opening = false;
		}
	}

	/**Shows this screen and knows it's ours henceforth.
	 *
	 * @param minecraft The entire client.
	 * @param screen The screen to show.
	 * @param followed If it's part of the following, as opposed to something opened
	 * by the player.*/
	private static void show(Minecraft minecraft, Screen screen, boolean followed)
	{
		// opening is raised only for followed screens. A screen the player asked for goes up with
		// it false.
		shown = screen;
		following = followed;
		opening = followed;
		try {
			minecraft.gui.setScreen(screen);
		} finally {
			opening = false;
		}
	}

	/**The screen we last handed to the GUI ourselves.*/
	private static Screen shown;

	/**If the shown screen is following the watched, as opposed to opened by the player.*/
	private static boolean following;

	/**Set while a followed screen is being put up.*/
	private static boolean opening;

	/**If the viewer closed a followed screen while the watched still has one open.*/
	private static boolean dismissed;
}
