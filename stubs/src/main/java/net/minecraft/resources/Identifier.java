// Stand-in for Minecraft's net.minecraft.resources.Identifier: only what the mod calls.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public Identifier {
        // Bad parts throw IllegalArgumentException in this stub, where Minecraft throws its own
        // exception type. Empty parts are refused here, though Minecraft allows them.
        if (!valid(namespace, false) || !valid(path, true))
            throw new IllegalArgumentException("Bad identifier: " + namespace + ":" + path);
    }

    private static boolean valid(String s, boolean slash) {
        if (s == null || s.isEmpty()) return false;
        for (char c : s.toCharArray())
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || slash && c == '/')) return false;
        return true;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }

    public static Identifier withDefaultNamespace(String path) { return new Identifier("minecraft", path); }

    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? withDefaultNamespace(text)
                : new Identifier(colon == 0 ? "minecraft" : text.substring(0, colon), text.substring(colon + 1));
    }

    public static Identifier tryParse(String text) {
        if (text == null) return null;
        try {
            return parse(text);
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }

    @Override public String toString() { return namespace + ":" + path; }
}
