// Stand-in for Minecraft's net.minecraft.network.chat.Style: colour, text flags and a click action.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer color, boolean bold, boolean italic, boolean underlined, boolean obfuscated,
                    ClickEvent clickEvent) {
    public static final Style EMPTY = new Style(null, false, false, false, false, null);

    public Style applyFormat(ChatFormatting f) {
        return new Style(f.isColor() ? f.getColor() : color, bold || f == ChatFormatting.BOLD,
                italic || f == ChatFormatting.ITALIC, underlined || f == ChatFormatting.UNDERLINE,
                obfuscated || f == ChatFormatting.OBFUSCATED, clickEvent);
    }

    public Style withClickEvent(ClickEvent event) { return new Style(color, bold, italic, underlined, obfuscated, event); }
}
