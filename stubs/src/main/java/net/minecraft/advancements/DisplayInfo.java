// Stand-in for Minecraft's net.minecraft.advancements.DisplayInfo: only what the mod calls.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

public record DisplayInfo(Component title) {}
