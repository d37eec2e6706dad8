// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.BookSignScreen: titles a book before signing it.
package net.minecraft.client.gui.screens.inventory;

import com.cyrilix.speedrun.mixin.BookSignAccessor;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public class BookSignScreen extends Screen implements BookSignAccessor {
    private final BookEditScreen bookEditScreen;
    private EditBox titleBox;

    public BookSignScreen(BookEditScreen bookEditScreen, Player owner, InteractionHand hand, List<String> pages) {
        super(Component.translatable("book.sign.title"));
        this.bookEditScreen = bookEditScreen;
    }

    @Override
    protected void init() {
        String typed = titleBox == null ? "" : titleBox.getValue();
        titleBox = addRenderableWidget(new EditBox(font, (width - 114) / 2 - 3, 50, 114, 20, Component.translatable("book.editTitle")));
        titleBox.setMaxLength(15);
        titleBox.setValue(typed);
        setInitialFocus(titleBox);
        addRenderableWidget(new TextButton(width / 2 - 100, 196, 98, 20, Component.translatable("book.finalizeButton"), () -> {
            saveChanges();
            minecraft.gui.setScreen(null);
        }));
        addRenderableWidget(new TextButton(width / 2 + 2, 196, 98, 20, Component.translatable("gui.cancel"),
                () -> minecraft.gui.setScreen(bookEditScreen)));
    }

    // Signing keeps the pages and names the book after its title.
    private void saveChanges() {
        bookEditScreen.saveChanges();
        // Signing here only gives the writable book a custom name, and owner, hand and pages go
        // unused; Minecraft's screen sends the title to the server, which makes a written book.
        bookEditScreen.book.set(DataComponents.CUSTOM_NAME, Component.literal(titleBox.getValue()));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill((width - 192) / 2 + 20, 2, (width - 192) / 2 + 166, 184, 0xFFF5EBD2);
        graphics.centeredText(font, Component.translatable("book.editTitle"), width / 2, 34, 0xFF000000);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override public EditBox cyrilix$title() { return titleBox; }
}
