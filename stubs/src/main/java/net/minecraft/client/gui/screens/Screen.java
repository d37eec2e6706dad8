// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: widgets (children and renderables), focus, input
// routing and the init/tick/render/close life cycle the stand-in Minecraft drives.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public abstract class Screen implements GuiEventListener, Renderable {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() { return title; }

    // Called by the host when the screen is shown or resized: size it and rebuild its widgets.
    public void init(int width, int height) {
        minecraft = Minecraft.getInstance();
        font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    public void resize(int width, int height) { init(width, height); }

    protected void init() {}

    public void tick() {}

    public void removed() {}

    public void onClose() { minecraft.gui.setScreen(null); }

    public boolean shouldCloseOnEsc() { return true; }

    public boolean isPauseScreen() { return true; }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    // Fabric reaches a screen's widget lists through a mixin; its Screens.getButtons stand-in uses this: a widget added to
    // the list is drawn and clicked as the screen's own (only add is carried).
    public List<AbstractWidget> fabricButtons() {
        return new ArrayList<>() {
            @Override public boolean add(AbstractWidget widget) { addRenderableWidget(widget); return super.add(widget); }
        };
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
        focused = null;
    }

    public List<? extends GuiEventListener> children() { return children; }

    protected void setInitialFocus(GuiEventListener listener) { setFocused(listener); }

    public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    public GuiEventListener getFocused() { return focused; }

    @Override public void setFocused(boolean focused) {}

    @Override public boolean isFocused() { return minecraft != null && minecraft.gui.screen() == this; }

    // What the host calls each frame: the background, then the screen.
    public void extractRenderStateWithTooltipAndSubtitles(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // No tooltip is drawn here, unlike Minecraft, which draws the pending tooltip after the
        // screen.
        extractBackground(graphics, mouseX, mouseY, partialTick);
        extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // A flat fill stands in for Minecraft's blurred or textured menu background.
        graphics.fill(0, 0, width, height, minecraft != null && minecraft.level != null ? 0x80101010 : 0xFF101010);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : List.copyOf(renderables)) r.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) dragging = true;
                return true;
            }
        }
        setFocused(null);
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        boolean wasDragging = dragging;
        dragging = false;
        if (wasDragging && focused != null && event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) return focused.mouseReleased(event);
        for (GuiEventListener child : List.copyOf(children))
            if (child.isMouseOver(event.x(), event.y()) && child.mouseReleased(event)) return true;
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return focused != null && dragging && event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && focused.mouseDragged(event, dx, dy);
    }

    @Override
    public void mouseMoved(double x, double y) {
        for (GuiEventListener child : List.copyOf(children)) child.mouseMoved(x, y);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        for (GuiEventListener child : List.copyOf(children))
            if (child.isMouseOver(x, y) && child.mouseScrolled(x, y, scrollX, scrollY)) return true;
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Tab and the arrow keys do not move focus here, unlike Minecraft's screens.
        return focused != null && focused.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) { return focused != null && focused.charTyped(event); }

    @Override
    public boolean isMouseOver(double x, double y) { return x >= 0 && y >= 0 && x < width && y < height; }
}
