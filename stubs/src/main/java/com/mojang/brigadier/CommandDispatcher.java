// Stand-in for Brigadier's CommandDispatcher: commands by first word; a later registration replaces an earlier one.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new ConcurrentHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getLiteral(), command);
    }

    /**
     * Real Brigadier throws CommandSyntaxException; this stub throws IllegalArgumentException and
     * parses no arguments.
     */
    public int execute(String input, S source) {
        LiteralArgumentBuilder<S> root = roots.get(input.strip().split("\\s+")[0]);
        if (root == null || root.getCommand() == null) {
            throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        }
        return root.getCommand().run(new CommandContext<>(source, input));
    }
}
