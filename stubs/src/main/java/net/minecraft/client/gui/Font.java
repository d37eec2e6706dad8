// Stand-in for Minecraft's net.minecraft.client.gui.Font: deterministic metrics (6 px per character, 9 px lines).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH; }

    public int width(FormattedText text) { return width(text.getString()); }

    public int width(FormattedCharSequence text) { return width(text.text()); }

    // The longest start of the text no wider than maxWidth.
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        int n = text.codePointCount(0, text.length());
        return chars >= n ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    // Word-wraps the text into lines no wider than maxWidth (a word longer than a line is cut).
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        // Every line gets the root style of the text; Minecraft's Font keeps each styled part's
        // own style across the wrapped lines.
        Style style = text instanceof Component c ? c.getStyle() : Style.EMPTY;
        int max = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                while (word.length() > max) {
                    if (!line.isEmpty()) {
                        lines.add(new FormattedCharSequence(line.toString(), style));
                        line.setLength(0);
                    }
                    lines.add(new FormattedCharSequence(word.substring(0, max), style));
                    word = word.substring(max);
                }
                if (!line.isEmpty() && line.length() + 1 + word.length() > max) {
                    lines.add(new FormattedCharSequence(line.toString(), style));
                    line.setLength(0);
                }
                if (!line.isEmpty()) line.append(' ');
                line.append(word);
            }
            lines.add(new FormattedCharSequence(line.toString(), style));
        }
        return lines;
    }
}
