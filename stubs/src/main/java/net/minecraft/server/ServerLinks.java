// Stand-in for Minecraft's ServerLinks: links a server offers its players.
package net.minecraft.server;

import java.util.List;

public record ServerLinks(List<String> entries) {
    public static final ServerLinks EMPTY = new ServerLinks(List.of());
}
