// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: who runs a command; replies go to the player, or to the console.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final ServerPlayer player;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, ServerPlayer player) {
        this.server = server;
        this.level = level;
        this.player = player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    // Cheat commands need commands allowed in the world, unless the server itself runs them.
    public boolean mayCheat() {
        return player == null || server.getWorldData().isAllowCommands();
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        deliver(message.get());
    }

    public void sendFailure(Component message) {
        deliver(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    private void deliver(Component message) {
        if (player != null) player.sendSystemMessage(message);
        else System.out.println("[Server] " + message.getString());
    }
}
