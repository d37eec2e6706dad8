// Stand-in for Minecraft's net.minecraft.client.gui.components.MultiLineEditBox: a wrapped multi-line text field
// (Enter starts a new line) with a character limit and a placeholder.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private final Component placeholder;
    private final int textColor;
    private final boolean showBackground;
    private String value = "";
    private int limit = Integer.MAX_VALUE;

    private MultiLineEditBox(Font font, int x, int y, int width, int height, Component message, Builder b) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = b.placeholder;
        this.textColor = b.textColor;
        this.showBackground = b.showBackground;
    }

    public static Builder builder() { return new Builder(); }

    public void setCharacterLimit(int limit) {
        this.limit = limit;
        if (value.length() > limit) value = value.substring(0, limit);
    }

    public String getValue() { return value; }

    public void setValue(String text) { value = text.length() > limit ? text.substring(0, limit) : text; }

    /**
     * Text is only appended at the end, since this stub keeps no cursor, unlike Minecraft's box,
     * which inserts at the cursor.
     */
    private void insert(String text) {
        value = value + text.substring(0, Math.max(0, Math.min(text.length(), limit - value.length())));
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!visible || !isFocused() || event.codepoint() < ' ') return false;
        insert(Character.toString(event.codepoint()));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!visible || !isFocused()) return false;
        // Only Enter and Backspace are handled here, while Minecraft's box also moves the cursor
        // with the arrow keys and supports copy and paste.
        switch (event.key()) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> insert("\n");
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (!value.isEmpty()) value = value.substring(0, value.length() - 1);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (showBackground) {
            graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        }
        int x = getX() + 4, y = getY() + 4;
        if (value.isEmpty()) {
            graphics.textWithWordWrap(font, placeholder, x, y, width - 8, 0xFF808080);
            return;
        }
        for (FormattedCharSequence line : font.split(Component.literal(value), width - 8)) {
            // Lines past the bottom edge are dropped here, unlike Minecraft's box, which scrolls.
            if (y + font.lineHeight > getY() + height) break;
            graphics.text(font, line, x, y, textColor);
            y += font.lineHeight;
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }

    public static class Builder {
        private int x;
        private int y;
        private Component placeholder = Component.empty();
        private int textColor = 0xFFE0E0E0;
        private boolean showBackground = true;

        public Builder setX(int x) {
            this.x = x;
            return this;
        }

        public Builder setY(int y) {
            this.y = y;
            return this;
        }

        public Builder setPlaceholder(Component placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        public Builder setTextColor(int color) {
            textColor = color;
            return this;
        }

        public Builder setShowBackground(boolean show) {
            showBackground = show;
            return this;
        }

        /**
         * The argument is ignored in this stub.
         */
        public Builder setShowDecorations(boolean show) { return this; }

        public MultiLineEditBox build(Font font, int width, int height, Component message) {
            return new MultiLineEditBox(font, x, y, width, height, message, this);
        }
    }
}
