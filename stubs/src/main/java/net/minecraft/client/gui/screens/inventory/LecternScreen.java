// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.LecternScreen: a book read on a lectern.
package net.minecraft.client.gui.screens.inventory;

public class LecternScreen extends BookViewScreen {
    public LecternScreen(BookAccess book) { super(book); }
}
