// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.BookEditScreen: writes a book's pages; Done
// saves them into the book, Sign goes on to the title.
package net.minecraft.client.gui.screens.inventory;

import com.cyrilix.speedrun.mixin.BookEditAccessor;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WritableBookContent;

public class BookEditScreen extends Screen implements BookEditAccessor {
    private final Player owner;
    final ItemStack book;
    private final InteractionHand hand;
    private final List<String> pages = new ArrayList<>();
    private int currentPage;
    private MultiLineEditBox page;
    private TextButton forward, back;

    public BookEditScreen(Player owner, ItemStack book, InteractionHand hand, WritableBookContent content) {
        super(Component.translatable("book.edit.title"));
        this.owner = owner;
        this.book = book;
        this.hand = hand;
        content.pages().forEach(p -> pages.add(p.raw()));
        if (pages.isEmpty()) pages.add("");
    }

    @Override
    protected void init() {
        int left = (width - 192) / 2;
        page = MultiLineEditBox.builder().setX(left + 36).setY(30).setShowBackground(false).build(font, 114, 128, Component.empty());
        page.setCharacterLimit(1024);
        addRenderableWidget(page);
        setInitialFocus(page);
        addRenderableWidget(new TextButton(width / 2 - 100, 196, 98, 20, Component.translatable("book.signButton"),
                () -> minecraft.gui.setScreen(new BookSignScreen(this, owner, hand, pages))));
        addRenderableWidget(new TextButton(width / 2 + 2, 196, 98, 20, Component.translatable("gui.done"), () -> {
            saveChanges();
            minecraft.gui.setScreen(null);
        }));
        forward = addRenderableWidget(new TextButton(left + 116, 159, 23, 13, Component.literal(">"), () -> turn(1)));
        back = addRenderableWidget(new TextButton(left + 43, 159, 23, 13, Component.literal("<"), () -> turn(-1)));
        updatePageContent();
        updateButtonVisibility();
    }

    // Forward past the last page adds a blank one, up to 100.
    private void turn(int by) {
        int to = currentPage + by;
        if (to < 0 || to >= 100) return;
        if (to == pages.size()) pages.add("");
        currentPage = to;
        updatePageContent();
        updateButtonVisibility();
    }

    private void updatePageContent() { if (page != null) page.setValue(pages.get(currentPage)); }

    private void updateButtonVisibility() {
        if (back == null) return;
        back.visible = currentPage > 0;
        forward.visible = currentPage < 99;
    }

    // Typing edits the open page.
    private boolean edited(boolean taken) {
        if (taken && page.isFocused()) pages.set(currentPage, page.getValue());
        return taken;
    }

    @Override public boolean charTyped(CharacterEvent event) { return edited(super.charTyped(event)); }
    @Override public boolean keyPressed(KeyEvent event) { return edited(super.keyPressed(event)); }

    // Writes the pages into the book being edited.
    void saveChanges() {
        List<Filterable<String>> saved = new ArrayList<>();
        for (String text : pages) saved.add(Filterable.passThrough(text));
        // Writes into the local stack only; Minecraft's screen sends the pages to the server in an
        // edit-book packet.
        book.set(DataComponents.WRITABLE_BOOK_CONTENT, new WritableBookContent(saved));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int left = (width - 192) / 2;
        graphics.fill(left + 20, 2, left + 166, 184, 0xFFF5EBD2);
        Component indicator = Component.translatable("book.pageIndicator", currentPage + 1, pages.size());
        graphics.text(font, indicator, left + 148 - font.width(indicator), 18, 0xFF000000, false);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override public List<String> cyrilix$pages() { return pages; }
    @Override public int cyrilix$currentPage() { return currentPage; }
    @Override public void cyrilix$setCurrentPage(int page) { currentPage = page; }
    @Override public void cyrilix$updatePageContent() { updatePageContent(); }
    @Override public void cyrilix$updateButtonVisibility() { updateButtonVisibility(); }
}
