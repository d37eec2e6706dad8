// Stand-in for Minecraft's net.minecraft.network.chat.ComponentUtils: only what the mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class ComponentUtils {
    private ComponentUtils() {}

    public static MutableComponent copyOnClickText(String text) {
        return Component.literal("[" + text + "]")
                .withStyle(s -> s.applyFormat(ChatFormatting.GREEN).withClickEvent(new ClickEvent.CopyToClipboard(text)));
    }
}
