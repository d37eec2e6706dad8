// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.BookViewScreen: reads a book page by page.
package net.minecraft.client.gui.screens.inventory;

import com.cyrilix.speedrun.mixin.BookViewAccessor;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class BookViewScreen extends Screen implements BookViewAccessor {
    public record BookAccess(List<Component> pages) {
        public int getPageCount() { return pages.size(); }
        public Component getPage(int page) { return page >= 0 && page < pages.size() ? pages.get(page) : Component.empty(); }
    }

    private BookAccess bookAccess;
    private int currentPage;
    private TextButton forward, back;

    public BookViewScreen(BookAccess book) {
        super(Component.empty());
        bookAccess = book;
    }

    public void setBookAccess(BookAccess book) {
        bookAccess = book;
        currentPage = Math.max(0, Math.min(currentPage, book.getPageCount() - 1));
        updateButtonVisibility();
    }

    public boolean setPage(int page) {
        int to = Math.max(0, Math.min(page, bookAccess.getPageCount() - 1));
        if (to == currentPage) return false;
        currentPage = to;
        updateButtonVisibility();
        return true;
    }

    @Override
    protected void init() {
        int left = (width - 192) / 2;
        addRenderableWidget(new TextButton(width / 2 - 100, 196, 200, 20, Component.translatable("gui.done"), this::onClose));
        forward = addRenderableWidget(new TextButton(left + 116, 159, 23, 13, Component.literal(">"), () -> setPage(currentPage + 1)));
        back = addRenderableWidget(new TextButton(left + 43, 159, 23, 13, Component.literal("<"), () -> setPage(currentPage - 1)));
        updateButtonVisibility();
    }

    private void updateButtonVisibility() {
        if (forward == null) return;
        forward.visible = currentPage < bookAccess.getPageCount() - 1;
        back.visible = currentPage > 0;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_PAGE_UP) return setPage(currentPage - 1);
        if (event.key() == GLFW.GLFW_KEY_PAGE_DOWN) return setPage(currentPage + 1);
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int left = (width - 192) / 2;
        graphics.fill(left + 20, 2, left + 166, 184, 0xFFF5EBD2);
        Component indicator = Component.translatable("book.pageIndicator", currentPage + 1, Math.max(1, bookAccess.getPageCount()));
        graphics.text(font, indicator, left + 148 - font.width(indicator), 18, 0xFF000000, false);
        // Page text is only drawn; Minecraft's screen also acts on click events in the text, such
        // as turning pages.
        graphics.textWithWordWrap(font, bookAccess.getPage(currentPage), left + 36, 32, 114, 0xFF000000);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override public BookAccess cyrilix$book() { return bookAccess; }
    @Override public int cyrilix$currentPage() { return currentPage; }
}
