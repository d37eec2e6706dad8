// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor: records one frame's draws (text, fills, images,
// items, widgets) in GUI pixels, after the pose transform and the scissor, so tests and the launcher can read a screen.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.model.Model;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    public record Text(String text, int x, int y, int color) {}

    public record Fill(int x0, int y0, int x1, int y1, int color) {}

    public record Image(Identifier texture, int x0, int y0, int x1, int y1) {}

    public record ItemDraw(ItemStack stack, int x, int y) {}

    public record WidgetDraw(AbstractWidget widget, String label, int x0, int y0, int x1, int y1) {}

    public final List<Text> texts = new ArrayList<>();
    public final List<Fill> fills = new ArrayList<>();
    public final List<Image> images = new ArrayList<>();
    public final List<ItemDraw> items = new ArrayList<>();
    public final List<WidgetDraw> widgets = new ArrayList<>();
    public int strata;
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(32);
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() { return guiWidth; }

    public int guiHeight() { return guiHeight; }

    public Matrix3x2fStack pose() { return pose; }

    public void nextStratum() { strata++; }

    // The first recorded text containing part, or null.
    public Text find(String part) {
        for (Text t : texts) if (t.text.contains(part)) return t;
        return null;
    }

    // Transforms a rectangle through the pose and clips it to the scissor; null when nothing is left.
    private int[] box(float x0, float y0, float x1, float y1) {
        Vector2f a = pose.transformPosition(new Vector2f(x0, y0));
        Vector2f b = pose.transformPosition(new Vector2f(x1, y1));
        int[] r = {Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)), Math.round(Math.max(a.x, b.x)), Math.round(Math.max(a.y, b.y))};
        int[] clip = scissors.peek();
        if (clip != null) {
            r = new int[]{Math.max(r[0], clip[0]), Math.max(r[1], clip[1]), Math.min(r[2], clip[2]), Math.min(r[3], clip[3])};
            if (r[0] >= r[2] || r[1] >= r[3]) return null;
        }
        return r;
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        int[] r = box(x0, y0, x1, y1);
        scissors.push(r == null ? new int[4] : r);
    }

    public void disableScissor() { scissors.pop(); }

    public boolean containsPointInScissor(int x, int y) {
        int[] clip = scissors.peek();
        if (clip == null) return true;
        Vector2f p = pose.transformPosition(new Vector2f(x, y));
        return p.x >= clip[0] && p.x < clip[2] && p.y >= clip[1] && p.y < clip[3];
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        int[] r = (color >>> 24) == 0 ? null : box(x0, y0, x1, y1);
        if (r != null) fills.add(new Fill(r[0], r[1], r[2], r[3], color));
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
        // Records one flat fill in the more opaque of the two colours (top on a tie) rather than
        // the vertical gradient Minecraft draws.
        fill(x0, y0, x1, y1, (top >>> 24) >= (bottom >>> 24) ? top : bottom);
    }

    private void text(String text, Style style, int x, int y, int color) {
        if ((color >>> 24) == 0 || text.isEmpty()) return;
        int[] r = box(x, y, x + Font.CHAR_WIDTH * text.codePointCount(0, text.length()), y + 9);
        if (r == null) return;
        if (style != null && style.color() != null) color = color & 0xFF000000 | style.color();
        texts.add(new Text(text, r[0], r[1], color));
    }

    /**
     * The shadow flag is ignored here; Minecraft also draws a darker offset copy of the text when
     * it is set.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) { text(text, null, x, y, color); }

    public void text(Font font, String text, int x, int y, int color) { text(text, null, x, y, color); }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { text(text.getString(), text.getStyle(), x, y, color); }

    public void text(Font font, Component text, int x, int y, int color) { text(text.getString(), text.getStyle(), x, y, color); }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { text(text.text(), text.style(), x, y, color); }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) { text(text.text(), text.style(), x, y, color); }

    public void centeredText(Font font, String text, int x, int y, int color) { text(font, text, x - font.width(text) / 2, y, color); }

    public void centeredText(Font font, Component text, int x, int y, int color) { text(font, text, x - font.width(text) / 2, y, color); }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) { text(font, text, x - font.width(text) / 2, y, color); }

    public void textWithWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            text(font, line, x, y, color);
            y += font.lineHeight;
        }
    }

    private void image(Identifier texture, int x, int y, int w, int h, int tint) {
        int[] r = (tint >>> 24) == 0 ? null : box(x, y, x + w, y + h);
        if (r != null) images.add(new Image(texture, r[0], r[1], r[2], r[3]));
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int texW, int texH) {
        // The texture coordinates and sizes are ignored, so only the texture and target rectangle
        // are recorded, not which part of the texture Minecraft would draw.
        image(texture, x, y, w, h, -1);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int texW, int texH, int tint) {
        image(texture, x, y, w, h, tint);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int srcW, int srcH, int texW, int texH) {
        image(texture, x, y, w, h, -1);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int srcW, int srcH, int texW, int texH, int tint) {
        image(texture, x, y, w, h, tint);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int w, int h) { image(sprite, x, y, w, h, -1); }

    public void skin(Model model, Identifier texture, float scale, float tilt, float turn, float pivot, int x0, int y0, int x1, int y1) {
        image(texture, x0, y0, x1 - x0, y1 - y0, -1);
    }

    public void item(ItemStack stack, int x, int y) {
        int[] r = stack.isEmpty() ? null : box(x, y, x + 16, y + 16);
        if (r != null) items.add(new ItemDraw(stack, r[0], r[1]));
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack.getCount() > 1) text(font, String.valueOf(stack.getCount()), x + 17 - font.width(String.valueOf(stack.getCount())), y + 9, -1, true);
    }

    // Tooltips are recorded as text beside the pointer.
    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        // Lines are recorded at once as plain text 12 px right of and above the pointer, 10 px
        // apart; Minecraft defers the tooltip to the end of the frame and moves it to stay on
        // screen.
        for (int i = 0; i < lines.size(); i++) text(font, lines.get(i), x + 12, y - 12 + i * 10, -1);
    }

    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) setTooltipForNextFrame(font, List.of(stack.getHoverName().getVisualOrderText()), x, y);
    }

    public void widget(AbstractWidget widget) {
        int[] r = box(widget.getX(), widget.getY(), widget.getX() + widget.getWidth(), widget.getY() + widget.getHeight());
        if (r != null) widgets.add(new WidgetDraw(widget, widget.getMessage().getString(), r[0], r[1], r[2], r[3]));
    }
}
