// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen: types four lines onto
// one face of a sign; closing writes them to the sign.
package net.minecraft.client.gui.screens.inventory;

import com.cyrilix.speedrun.mixin.SignEditAccessor;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignTextSlot;
import org.lwjgl.glfw.GLFW;

public abstract class AbstractSignEditScreen extends Screen implements SignEditAccessor {
    private final SignBlockEntity sign;
    private final SignTextSlot slot;
    private final String[] messages;
    private int line;

    /**
     * The filtered flag is ignored here; Minecraft uses it to read filtered or raw sign text.
     */
    protected AbstractSignEditScreen(SignBlockEntity sign, SignTextSlot slot, boolean filtered, Component title) {
        super(title);
        this.sign = sign;
        this.slot = slot;
        this.messages = sign.getLines(slot);
    }

    @Override
    protected void init() {
        addRenderableWidget(new TextButton(width / 2 - 100, height / 4 + 144, 200, 20, Component.translatable("gui.done"), this::onClose));
    }

    @Override
    public void tick() { if (!isValid()) onClose(); }

    // The sign is still the one standing at its place in the level.
    private boolean isValid() {
        return minecraft.player != null && minecraft.level != null && minecraft.level.getBlockEntity(sign.getBlockPos()) == sign;
    }

    @Override
    public void removed() { sign.setLines(slot, messages); }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Editing happens only at a line's end, with a fixed width cap of 90; Minecraft's screen
        // uses a cursor and the sign's own limit.
        if (event.codepoint() < ' ' || font.width(messages[line]) >= 90) return false;
        messages[line] += Character.toString(event.codepoint());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        switch (event.key()) {
            case GLFW.GLFW_KEY_UP -> line = (line + 3) % 4;
            case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> line = (line + 1) % 4;
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (!messages[line].isEmpty()) messages[line] = messages[line].substring(0, messages[line].length() - 1);
            }
            default -> {
                return super.keyPressed(event);
            }
        }
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.centeredText(font, title, width / 2, 40, -1);
        graphics.fill(width / 2 - 50, 80, width / 2 + 50, 130, 0xFF9C7F4E);
        for (int i = 0; i < 4; i++) {
            String text = i == line ? "> " + messages[i] + " <" : messages[i];
            graphics.centeredText(font, text, width / 2, 86 + i * 10, 0xFF000000);
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override public SignBlockEntity cyrilix$sign() { return sign; }
    @Override public String[] cyrilix$messages() { return messages; }
    @Override public int cyrilix$line() { return line; }
    @Override public void cyrilix$setLine(int line) { this.line = line; }
    @Override public SignTextSlot cyrilix$slot() { return slot; }
}
