// Stand-in for Minecraft's ServerAddress: "host[:port]" split into its parts (port 25565 when left out).
package net.minecraft.client.multiplayer.resolver;

public record ServerAddress(String getHost, int getPort) {
    public static ServerAddress parseString(String text) {
        String s = text == null ? "" : text.strip();
        int colon = s.lastIndexOf(':');
        if (colon > 0 && s.indexOf(':') == colon) {
            try {
                return new ServerAddress(s.substring(0, colon), Integer.parseInt(s.substring(colon + 1)));
            } catch (NumberFormatException ignored) {
            }
        }
        return new ServerAddress(s, 25565);
    }
}
