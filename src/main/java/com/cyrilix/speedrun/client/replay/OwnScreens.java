/*
 * Captures and mirrors a player's own text screens: sign editor, book editor, book viewer (not a
 * lectern), book signing and anvil rename. read turns the local screen into a Payloads.OwnScreen
 * record with a numeric kind and text clipped to 1024 characters. follow, called repeatedly during
 * replay, takes a watched player's record and builds one local mirror screen, reopening it only
 * when the record's key changes and pushing text, line and page into it through update. The static
 * fields carry the current mirror, its key, a key the viewer closed, whether another screen covers
 * the mirror, and the book-view pages gathered so far.
 */
package com.cyrilix.speedrun.client.replay;

import com.cyrilix.speedrun.mixin.AnvilNameAccessor;
import com.cyrilix.speedrun.mixin.BookEditAccessor;
import com.cyrilix.speedrun.mixin.BookSignAccessor;
import com.cyrilix.speedrun.mixin.BookViewAccessor;
import com.cyrilix.speedrun.mixin.SignEditAccessor;
import com.cyrilix.speedrun.net.Payloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.client.gui.screens.inventory.BookEditScreen;
import net.minecraft.client.gui.screens.inventory.BookSignScreen;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.client.gui.screens.inventory.HangingSignEditScreen;
import net.minecraft.client.gui.screens.inventory.LecternScreen;
import net.minecraft.client.gui.screens.inventory.SignEditScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.level.block.entity.HangingSignBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignTextSlot;

public final class OwnScreens {
    /**
     * The screen follow built and put up; isMirror tests identity against it.
     */
    private static Screen mirror;
    /**
     * Key of the record the mirror was built for, as kind@pos/front. A front sign at packed
     * position 123 gives "1@123/true"; books send pos 0 and front false, so their key depends only
     * on kind.
     */
    private static String mirrorKey;
    /**
     * Key of a mirror the viewer closed; while incoming records carry this key follow does not
     * reopen it. It is cleared only when the record asks for no mirrored screen.
     */
    private static String dismissed;
    /**
     * True while some other screen sits over the mirror, so that when that screen closes the
     * mirror is restored instead of being counted as dismissed.
     */
    private static boolean covered;
    /**
     * Book-view page texts gathered over time, since each record carries only the current page's
     * text.
     */
    private static final List<String> seenPages = new ArrayList<>();

    private OwnScreens() {}

    public static boolean isOwnScreen(Screen screen) {
        // Lectern screens extend BookViewScreen but are excluded here and in read; the anvil is
        // handled by read but not counted here.
        return screen instanceof AbstractSignEditScreen
                || screen instanceof BookEditScreen
                || screen instanceof BookSignScreen
                || screen instanceof BookViewScreen && !(screen instanceof LecternScreen);
    }

    public static boolean isMirror(Object screen) {
        return screen != null && screen == mirror;
    }

    // Kinds: 1 sign, 2 book edit, 3 book view, 4 anvil rename, 5 book signing.
    public static Payloads.OwnScreen read(Minecraft minecraft) {
        // The anvil case returns a record only when its name box exists; any other screen, or
        // null, gives NONE.
        Screen screen = minecraft.gui.screen();
        if (screen instanceof AbstractSignEditScreen sign) {
            SignEditAccessor parts = (SignEditAccessor) sign;
            List<String> lines = new ArrayList<>();
            for (String line : parts.cyrilix$messages()) lines.add(clip(line, 1024));
            return new Payloads.OwnScreen(1, 0, 0, parts.cyrilix$line(), lines,
                    parts.cyrilix$sign().getBlockPos().asLong(), parts.cyrilix$slot() == SignTextSlot.FRONT);
        }
        if (screen instanceof BookEditScreen book) {
            BookEditAccessor parts = (BookEditAccessor) book;
            List<String> pages = parts.cyrilix$pages();
            int page = parts.cyrilix$currentPage();
            // An out-of-range page index gives empty text instead of throwing.
            String text = page >= 0 && page < pages.size() ? pages.get(page) : "";
            return new Payloads.OwnScreen(2, page, pages.size(), 0, List.of(clip(text, 1024)), 0L, false);
        }
        if (screen instanceof BookViewScreen view && !(screen instanceof LecternScreen)) {
            BookViewAccessor parts = (BookViewAccessor) view;
            BookViewScreen.BookAccess access = parts.cyrilix$book();
            int page = parts.cyrilix$currentPage();
            // With no book access the count is 0, so the page test fails and the text is empty.
            int count = access == null ? 0 : access.getPageCount();
            String text = access == null || page < 0 || page >= count
                    ? "" : access.getPage(page).getString();
            return new Payloads.OwnScreen(3, page, count, 0, List.of(clip(text, 1024)), 0L, false);
        }
        if (screen instanceof BookSignScreen signing) {
            EditBox title = ((BookSignAccessor) signing).cyrilix$title();
            return new Payloads.OwnScreen(5, 0, 0, 0,
                    List.of(clip(title == null ? "" : title.getValue(), 1024)), 0L, false);
        }
        if (screen instanceof AnvilScreen anvil) {
            EditBox name = ((AnvilNameAccessor) anvil).cyrilix$name();
            if (name != null) return new Payloads.OwnScreen(4, 0, 0, 0,
                    List.of(clip(name.getValue(), 1024)), 0L, false);
        }
        return Payloads.OwnScreen.NONE;
    }

    /**
     * Null becomes empty text; longer text keeps its first most characters, so 1500 characters
     * with most 1024 keep 1024.
     */
    private static String clip(String text, int most) {
        if (text == null) return "";
        return text.length() > most ? text.substring(0, most) : text;
    }

    static boolean follow(Minecraft minecraft, ReplayScreens.Watched watched) {
        // Only a record for which ridingWatched() is true is mirrored; otherwise kind is 0 and any
        // mirror is torn down below.
        Payloads.OwnScreen want = watched.ridingWatched() ? watched.ownScreen() : null;
        Screen current = minecraft.gui.screen();
        int kind = want == null ? 0 : want.kind();
        // The anvil is never mirrored: its text is copied only into an anvil already open on a
        // replay menu, and setValue runs only when the text differs. Kind 4 then still takes the
        // no-mirror branch below and returns false.
        if (kind == 4 && current instanceof AnvilScreen anvil
                && ReplayPlayback.isReplayMenu(anvil.getMenu())) {
            EditBox name = ((AnvilNameAccessor) anvil).cyrilix$name();
            String text = want.text().isEmpty() ? "" : want.text().get(0);
            if (name != null && !name.getValue().equals(text)) name.setValue(text);
        }

        // Kinds 0, 4 and any unknown value: close the mirror with a click if it is showing, forget
        // all mirror state, and return false. Resetting dismissed and covered lets the same screen
        // open again later.
        if (kind != 1 && kind != 2 && kind != 3 && kind != 5) {
            if (mirror != null) {
                if (current == mirror) {
                    minecraft.gui.setScreen(null);
                    click(minecraft);
                }
                mirror = null;
                mirrorKey = null;
                seenPages.clear();
            }

            dismissed = null;
            covered = false;
            return false;
        }

        String key = kind + "@" + want.pos() + "/" + want.front();
        // The viewer closed this screen, so it is claimed (true) but not reopened.
        if (key.equals(dismissed)) return true;
        if (mirror != null && current != mirror) {
            // Another screen sits on top of the mirror; an empty screen means the viewer closed it.
            if (current != null) {
                covered = true;
                return true;
            }
            // Nothing is shown and nothing had covered the mirror, so the viewer closed it:
            // remember its key and drop it. If it had been covered, the cover has closed and the
            // mirror is put back instead.
            if (!covered) {
                dismissed = mirrorKey;
                mirror = null;
                mirrorKey = null;
                seenPages.clear();
                return true;
            }
            covered = false;
            ReplayScreens.putUp(minecraft, mirror);
        }
        // A new mirror is needed when none exists or the record's key changed, for example when
        // the watched player moves to a different sign.
        if (mirror == null || !key.equals(mirrorKey)) {
            // Never replace a screen that is neither the mirror nor one ReplayScreens reports as
            // following.
            if (current != null && current != mirror && !ReplayScreens.isFollowing(current)) return true;

            Screen copy = build(minecraft, want);
            // Building fails when there is no level, no sign block entity at the position, or no
            // player; any old mirror is closed once, true is returned and the build is retried on
            // the next call.
            if (copy == null) {
                if (mirror != null) {
                    if (minecraft.gui.screen() == mirror) minecraft.gui.setScreen(null);
                    click(minecraft);
                    mirror = null;
                    mirrorKey = null;
                    seenPages.clear();
                }
                return true;
            }
            if (mirror != null) click(minecraft);
            seenPages.clear();
            ReplayScreens.putUp(minecraft, copy);
            mirror = copy;
            mirrorKey = key;
        }
        // Runs on every call, including right after a build, so a new mirror gets its content at
        // once.
        update(mirror, want);
        return true;
    }

    private static void click(Minecraft minecraft) {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
    }

    private static void pageTurn() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1f));
    }

    /**
     * Kind 1 needs a sign block entity at the packed position and picks a hanging or normal
     * editor; kind 5 wraps a blank book editor owned by the HUD player or, failing that, the local
     * player; kind 2 makes a book with at least one blank page; anything else (kind 3) gets a
     * single empty viewer page. update fills in the real text afterwards.
     */
    private static Screen build(Minecraft minecraft, Payloads.OwnScreen want) {
        if (want.kind() == 1) {
            if (minecraft.level == null) return null;
            if (minecraft.level.getBlockEntity(BlockPos.of(want.pos())) instanceof SignBlockEntity sign) {
                SignTextSlot side = want.front() ? SignTextSlot.FRONT : SignTextSlot.BACK;
                return sign instanceof HangingSignBlockEntity
                        ? new HangingSignEditScreen(sign, side, false)
                        : new SignEditScreen(sign, side, false);
            }
            return null;
        }
        if (want.kind() == 5) {
            Player owner = ReplayPlayback.hudPlayer();
            if (owner == null) owner = minecraft.player;
            if (owner == null) return null;
            BookEditScreen book = new BookEditScreen(owner, new ItemStack(Items.WRITABLE_BOOK),
                    InteractionHand.MAIN_HAND, WritableBookContent.EMPTY);
            return new BookSignScreen(book, owner, InteractionHand.MAIN_HAND, List.of());
        }
        if (want.kind() == 2) {
            if (minecraft.player == null) return null;
            List<Filterable<String>> pages = new ArrayList<>();
            for (int i = 0; i < Math.max(1, want.pages()); i++) pages.add(Filterable.passThrough(""));
            return new BookEditScreen(minecraft.player, new ItemStack(Items.WRITABLE_BOOK),
                    InteractionHand.MAIN_HAND, new WritableBookContent(pages));
        }
        return new BookViewScreen(new BookViewScreen.BookAccess(List.of(Component.empty())));
    }

    private static void update(Screen screen, Payloads.OwnScreen want) {
        // Book editor, book viewer and signing title all take only the first text entry; the sign
        // takes every entry.
        String first = want.text().isEmpty() ? "" : want.text().get(0);
        if (screen instanceof BookSignScreen signing) {
            EditBox title = ((BookSignAccessor) signing).cyrilix$title();
            if (title != null && !title.getValue().equals(first)) title.setValue(first);
            return;
        }
        if (screen instanceof AbstractSignEditScreen sign) {
            SignEditAccessor parts = (SignEditAccessor) sign;
            String[] lines = parts.cyrilix$messages();
            // Writes straight into the editor's message array: missing lines become empty and
            // extra entries are dropped.
            for (int i = 0; i < lines.length; i++) lines[i] = i < want.text().size() ? want.text().get(i) : "";
            // Clamps the cursor line into range, e.g. 4 lines and want.line() 7 gives 3.
            parts.cyrilix$setLine(Math.max(0, Math.min(lines.length - 1, want.line())));
            return;
        }

        if (screen instanceof BookEditScreen book) {
            BookEditAccessor parts = (BookEditAccessor) book;
            List<String> pages = parts.cyrilix$pages();
            // Clamps the page to 0..99 and pads with blank pages, so page 3 on a one-page book
            // adds three blanks.
            int page = Math.max(0, Math.min(99, want.page()));
            while (pages.size() <= page) pages.add("");
            // Skips all work when neither the text nor the page changed; the page-turn sound plays
            // only when the page moves.
            boolean changed = !first.equals(pages.get(page)) || parts.cyrilix$currentPage() != page;
            if (!changed) return;
            if (parts.cyrilix$currentPage() != page) pageTurn();
            pages.set(page, first);
            parts.cyrilix$setCurrentPage(page);
            parts.cyrilix$updatePageContent();
            parts.cyrilix$updateButtonVisibility();
            return;
        }
        if (screen instanceof BookViewScreen view) {
            // Treats the count as at least 1 and clamps the page below it, e.g. 3 pages and page 5
            // gives page 2.
            int count = Math.max(1, want.pages());
            int page = Math.max(0, Math.min(count - 1, want.page()));
            while (seenPages.size() < count) seenPages.add("");
            boolean changed = !first.equals(seenPages.get(page))
                    || ((BookViewAccessor) view).cyrilix$currentPage() != page
                    || ((BookViewAccessor) view).cyrilix$book().getPageCount() != count;
            if (!changed) return;
            if (((BookViewAccessor) view).cyrilix$currentPage() != page) pageTurn();
            seenPages.set(page, first);
            List<Component> pages = new ArrayList<>();
            for (int i = 0; i < count; i++) pages.add(Component.literal(seenPages.get(i)));
            // Rebuilds the book from every gathered page so that pages seen earlier still read
            // correctly when turned back to.
            view.setBookAccess(new BookViewScreen.BookAccess(pages));
            view.setPage(page);
        }
    }
}
