// Stand-in for Minecraft's net.minecraft.network.chat.Style: colour, text flags, click/hover actions and insertion.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer color, boolean bold, boolean italic, boolean underlined, boolean obfuscated,
                    ClickEvent clickEvent, HoverEvent hoverEvent, String insertion) {
    public static final Style EMPTY = new Style(null, false, false, false, false, null, null, null);

    public Style applyFormat(ChatFormatting f) {
        // Reset and strikethrough change nothing here, whereas in Minecraft reset gives the empty
        // style and strikethrough is set.
        return new Style(f.isColor() ? f.getColor() : color, bold || f == ChatFormatting.BOLD,
                italic || f == ChatFormatting.ITALIC, underlined || f == ChatFormatting.UNDERLINE,
                obfuscated || f == ChatFormatting.OBFUSCATED, clickEvent, hoverEvent, insertion);
    }

    // This style's set parts laid over another style.
    public Style applyTo(Style under) {
        return new Style(color != null ? color : under.color, bold || under.bold, italic || under.italic,
                underlined || under.underlined, obfuscated || under.obfuscated,
                clickEvent != null ? clickEvent : under.clickEvent, hoverEvent != null ? hoverEvent : under.hoverEvent,
                insertion != null ? insertion : under.insertion);
    }

    public Style withColor(int rgb) { return new Style(rgb & 0xFFFFFF, bold, italic, underlined, obfuscated, clickEvent, hoverEvent, insertion); }

    public Style withColor(TextColor c) { return c == null ? new Style(null, bold, italic, underlined, obfuscated, clickEvent, hoverEvent, insertion) : withColor(c.getValue()); }

    public Style withBold(boolean b) { return new Style(color, b, italic, underlined, obfuscated, clickEvent, hoverEvent, insertion); }

    public Style withClickEvent(ClickEvent event) { return new Style(color, bold, italic, underlined, obfuscated, event, hoverEvent, insertion); }

    public Style withHoverEvent(HoverEvent event) { return new Style(color, bold, italic, underlined, obfuscated, clickEvent, event, insertion); }

    public Style withInsertion(String text) { return new Style(color, bold, italic, underlined, obfuscated, clickEvent, hoverEvent, text); }
}
