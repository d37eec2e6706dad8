// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: one styled line ready to draw.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public record FormattedCharSequence(String text, Style style) {}
