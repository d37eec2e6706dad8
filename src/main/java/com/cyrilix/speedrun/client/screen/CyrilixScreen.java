/*
 * Screens derived from here keep their layout, drawing and hit-testing in one virtual coordinate
 * space. Init replaces width and height with virtual sizes. Each frame re-reads the scale factor
 * and wraps drawing in a UiScale push and pop. Every mouse override divides incoming window
 * positions by the same factor before vanilla handling sees them. Subclasses paint by overriding
 * drawScaled and call drawWidgets for the vanilla widget pass.
 */
package com.cyrilix.speedrun.client.screen;

import com.cyrilix.speedrun.client.hud.Notices;
import com.cyrilix.speedrun.client.ui.UiScale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Base for the mod's screens. It lays out and draws in virtual coordinates scaled by {@link UiScale}
 * and draws the {@link Notices} banner on top of the content.
 */
public abstract class CyrilixScreen extends Screen {
    /**
     * Starts at 1, the identity case every conversion short-circuits on; it is refreshed in init
     * and on every frame.
     */
    private float scale = 1.0f;

    protected CyrilixScreen(Component title) {
        super(title);
    }

    /** Deactivates every widget currently among this screen's children. */
    protected final void sealUnderList() {
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget) {
                widget.active = false;
            }
        }
    }

    /** The ratio from window pixels to this screen's virtual pixels. */
    protected final float uiScale() {
        return scale;
    }

    @Override
    protected void init() {
        super.init();
        scale = UiScale.screenFactor();
        // Without a client or window, width and height stay as super.init set them, though the
        // scale has already been refreshed.
        if (minecraft == null || minecraft.getWindow() == null) {
            return;
        }
        // The virtual size is derived from the GUI-scaled window size using the factor just read.
        width = UiScale.virtual(minecraft.getWindow().getGuiScaledWidth(), scale);
        height = UiScale.virtual(minecraft.getWindow().getGuiScaledHeight(), scale);
    }

    @Override
    public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        scale = UiScale.screenFactor();
        // The pop sits in finally so the pushed transform is always removed, even if a subclass
        // throws while drawing.
        UiScale.push(graphics, scale);
        try {
            // Mouse positions are converted here too, so hover checks match the virtual layout.
            drawScaled(graphics, scaled(mouseX), scaled(mouseY), partialTick);
            // Notices draw after the content so the banner lies on top, positioned against the
            // virtual width.
            Notices.render(graphics, width);
        } finally {
            UiScale.pop(graphics);
        }
    }

    /** Subclasses paint here, in virtual coordinates. */
    protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        drawWidgets(graphics, mouseX, mouseY, partialTick);
    }

    /** Paints the widgets through the vanilla screen rendering. */
    protected final void drawWidgets(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Calls the vanilla method directly; calling the override would re-enter the scaling and
        // recurse.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private int scaled(int value) {
        // For example, at scale 2 a window x of 301 becomes round(150.5) = 151.
        return scale == 1.0f ? value : Math.round(value / scale);
    }

    private double scaled(double value) {
        return scale == 1.0f ? value : value / scale;
    }

    private MouseButtonEvent scaled(MouseButtonEvent event) {
        if (scale == 1.0f) {
            return event;
        }
        // Only the position is converted; the button info is carried over unchanged.
        return new MouseButtonEvent(scaled(event.x()), scaled(event.y()), event.buttonInfo());
    }

    /**
     * Converts window pixels to this screen's virtual pixels, so widgets compare input against the
     * coordinates they were drawn in. The mouse overrides forward to {@code super} with converted
     * arguments.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return super.mouseClicked(scaled(event), doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(scaled(event));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Drag deltas are distances in the same space, so they are divided by the scale too.
        return super.mouseDragged(scaled(event), scaled(dragX), scaled(dragY));
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        super.mouseMoved(scaled(mouseX), scaled(mouseY));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Scroll amounts are not positions, so they pass through unscaled.
        return super.mouseScrolled(scaled(mouseX), scaled(mouseY), deltaX, deltaY);
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return super.isMouseOver(scaled(mouseX), scaled(mouseY));
    }
}
