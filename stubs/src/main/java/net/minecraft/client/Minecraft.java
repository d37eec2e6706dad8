// Stand-in for Minecraft's net.minecraft.client.Minecraft: one client object holding its state in fields.
package net.minecraft.client;

import com.mojang.authlib.minecraft.MinecraftSessionService;
import net.minecraft.server.Services;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public volatile User user;
    public volatile boolean windowActive = true;
    private final Services services = new Services(new MinecraftSessionService());

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public User getUser() {
        return user;
    }

    public Services services() {
        return services;
    }

    public boolean isWindowActive() {
        return windowActive;
    }
}
