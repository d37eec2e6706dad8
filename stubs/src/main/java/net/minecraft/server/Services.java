// Stand-in for Minecraft's net.minecraft.server.Services: only what the mod calls.
package net.minecraft.server;

import com.mojang.authlib.minecraft.MinecraftSessionService;

public record Services(MinecraftSessionService sessionService) {
}
