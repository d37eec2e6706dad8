// Stand-in for Minecraft's net.minecraft.commands.Commands: the dispatcher plus the few vanilla commands a person needs here.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Registers just seed, give, kill and time, each as a bare literal whose words are split by hand,
 * then lets mods add their commands through the registration event. /give here takes <item>
 * [count] for the running player and fails when the inventory is full. The game's /give names its
 * targets and drops whatever does not fit, and the game's dispatcher holds many more commands with
 * parsed arguments.
 */
public class Commands {
    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands(CommandSelection environment, CommandBuildContext registryAccess) {
        dispatcher.register(literal("seed").executes(c -> {
            long seed = c.getSource().getLevel().getSeed();
            c.getSource().sendSuccess(() -> Component.literal("Seed: [" + seed + "]"), false);
            return (int) seed;
        }));
        dispatcher.register(literal("give").executes(Commands::give));
        dispatcher.register(literal("kill").executes(c -> {
            ServerPlayer player = actor(c);
            player.kill();
            c.getSource().sendSuccess(() -> Component.literal("Killed " + player.getName().getString()), true);
            return 1;
        }));
        dispatcher.register(literal("time").executes(Commands::time));
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, registryAccess, environment);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    // Runs a command line (a leading '/' is optional); a failure is told to the source.
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        try {
            dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal(String.valueOf(e.getMessage())));
        }
    }

    private static String[] args(CommandContext<CommandSourceStack> c) {
        return c.getInput().strip().split("\\s+");
    }

    // /give and /kill act out play here (gathering an item, dying), so they work in any world, cheats on or off.
    private static ServerPlayer actor(CommandContext<CommandSourceStack> c) {
        if (c.getSource().getPlayer() == null) throw new IllegalStateException("A player is required to run this command here");
        return c.getSource().getPlayer();
    }

    private static int give(CommandContext<CommandSourceStack> c) {
        ServerPlayer player = actor(c);
        String[] a = args(c);
        if (a.length < 2 || a.length > 3) throw new IllegalArgumentException("Usage: /give <item> [count]");
        Identifier id = Identifier.tryParse(a[1]);
        Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        if (item == null) throw new IllegalArgumentException("Unknown item '" + a[1] + "'");
        int count = a.length == 3 ? Integer.parseInt(a[2]) : 1;
        if (count < 1) throw new IllegalArgumentException("Count must be at least 1");
        if (!player.addItem(new ItemStack(item, count))) throw new IllegalStateException("No room in the inventory");
        c.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [" + id + "] to " + player.getName().getString()), true);
        return count;
    }

    private static int time(CommandContext<CommandSourceStack> c) {
        if (!c.getSource().mayCheat()) throw new IllegalStateException("You don't have permission to use this command");
        String[] a = args(c);
        if (a.length != 3 || !a[1].equals("set")) throw new IllegalArgumentException("Usage: /time set day|midnight|<ticks>");
        long time = switch (a[2]) {
            case "day" -> 1000;
            case "midnight" -> 18000;
            default -> Long.parseLong(a[2]);
        };
        c.getSource().getServer().getAllLevels().forEach(level -> level.setDayTime(time));
        c.getSource().sendSuccess(() -> Component.literal("Set the time to " + time), true);
        return (int) time;
    }
}
