// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a one-line text field that takes typed
// characters and editing keys (GLFW codes) while focused.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int cursor;
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean editable = true;
    private int textColor = 0xFFE0E0E0;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) set(value.substring(0, maxLength));
    }

    public void setTextColor(int color) { textColor = color; }

    public void setHint(Component hint) { this.hint = hint; }

    public void setEditable(boolean editable) { this.editable = editable; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public String getValue() { return value; }

    public void setValue(String text) {
        set(text.length() > maxLength ? text.substring(0, maxLength) : text);
        cursor = value.length();
    }

    private void set(String text) {
        boolean changed = !text.equals(value);
        value = text;
        cursor = Math.min(cursor, value.length());
        if (changed && responder != null) responder.accept(value);
    }

    private void insertText(String text) {
        StringBuilder clean = new StringBuilder();
        text.codePoints().filter(c -> c >= ' ' && c != 127).forEach(clean::appendCodePoint);
        String add = clean.substring(0, Math.min(clean.length(), maxLength - value.length()));
        if (add.isEmpty()) return;
        int at = cursor;
        set(value.substring(0, at) + add + value.substring(at));
        cursor = at + add.length();
    }

    private boolean canConsumeInput() { return visible && isFocused() && editable; }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput()) return false;
        insertText(Character.toString(event.codepoint()));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!visible || !isFocused()) return false;
        // This stub keeps no selection and has no Ctrl+A, Ctrl+X or word-wise moves, unlike
        // Minecraft's EditBox.
        switch (event.key()) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (editable && cursor > 0) {
                    int at = cursor - 1;
                    set(value.substring(0, at) + value.substring(cursor));
                    cursor = at;
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (editable && cursor < value.length()) set(value.substring(0, cursor) + value.substring(cursor + 1));
            }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            case GLFW.GLFW_KEY_V -> {
                if (!event.hasControlDown() || !editable) return false;
                insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            }
            case GLFW.GLFW_KEY_C -> {
                if (!event.hasControlDown()) return false;
                // Copies the whole value here, unlike Minecraft, which copies only the selected
                // text.
                Minecraft.getInstance().keyboardHandler.setClipboard(value);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int left = bordered ? getX() + 4 : getX();
        cursor = Math.max(0, Math.min(value.length(), font.plainSubstrByWidth(value, (int) event.x() - left + Font.CHAR_WIDTH / 2).length()));
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (bordered) {
            graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        }
        int left = bordered ? getX() + 4 : getX();
        int top = bordered ? getY() + (height - 8) / 2 : getY();
        int room = bordered ? width - 8 : width;
        int start = 0;
        while (font.width(value.substring(start, cursor)) > room) start++;
        String shown = font.plainSubstrByWidth(value.substring(start), room);
        if (value.isEmpty() && hint != null && !isFocused()) graphics.text(font, hint, left, top, 0xFF808080);
        else graphics.text(font, shown, left, top, editable ? textColor : 0xFF707070);
        // The caret is drawn steadily here, unlike Minecraft's EditBox, where it blinks.
        if (isFocused()) {
            int caret = left + font.width(value.substring(start, cursor));
            graphics.fill(caret, top - 1, caret + 1, top + font.lineHeight, 0xFFD0D0D0);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
}
