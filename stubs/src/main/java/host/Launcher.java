// Stand-in host: the game launcher. Starts the mod's entrypoints from fabric.mod.json, then runs worlds from typed lines.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerPlayer;

public final class Launcher {
    private static IntegratedServer server;
    private static ScheduledExecutorService serverThread;
    private static int printed;

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "").toAbsolutePath();
        String name = args.length > 1 ? args[1] : "Player";
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        FabricLoader.getInstance().setGameDir(gameDir);
        Minecraft.getInstance().user = new User(name, uuid, UUID.randomUUID().toString());
        JsonObject mod;
        try (Reader r = new InputStreamReader(Launcher.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(r).getAsJsonObject();
        }
        start(mod, "main", "onInitialize");
        start(mod, "client", "onInitializeClient");
        loadLanguage(mod.get("id").getAsString());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.println("Type: open <world name> [seed] | /<command> | wait <ticks> | quit");
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.equals("quit")) break;
            try {
                if (line.startsWith("open ")) open(gameDir, name, uuid, line.substring(5).strip());
                else if (line.startsWith("wait ")) waitTicks(Integer.parseInt(line.substring(5).strip()));
                else if (line.startsWith("/") && server != null) {
                    server.runCommand(line);
                    waitTicks(1);
                } else if (!line.isEmpty()) System.out.println(server == null && line.startsWith("/") ? "No world is open" : "Unknown: " + line);
            } catch (Exception e) {
                System.out.println("Error: " + e);
            }
        }
        closeWorld();
        System.exit(0);
    }

    // Creates each entrypoint class of a kind named in fabric.mod.json and calls it; a class not on the classpath is skipped.
    private static void start(JsonObject mod, String kind, String method) throws Exception {
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        if (!entrypoints.has(kind)) return;
        for (JsonElement entry : entrypoints.getAsJsonArray(kind)) {
            Class<?> type;
            try {
                type = Class.forName(entry.getAsString());
            } catch (ClassNotFoundException e) {
                System.out.println("Skipping " + kind + " entrypoint " + entry.getAsString() + ": not on the classpath");
                continue;
            }
            type.getMethod(method).invoke(type.getDeclaredConstructor().newInstance());
        }
    }

    // English text: the host's own strings the mod uses, then the mod's language file.
    public static void loadLanguage(String modId) throws Exception {
        Map<String, String> table = new HashMap<>(Map.of("commands.seed.success", "Seed: %s",
                "gui.back", "Back", "gui.done", "Done", "gui.cancel", "Cancel", "menu.options", "Options...", "menu.quit", "Quit Game",
                "connect.connecting", "Connecting to the server...", "disconnect.lost", "Connection Lost"));
        var file = Launcher.class.getResourceAsStream("/assets/" + modId + "/lang/en_us.json");
        if (file != null) {
            try (Reader r = new InputStreamReader(file, StandardCharsets.UTF_8)) {
                JsonParser.parseReader(r).getAsJsonObject().entrySet().forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
            }
        }
        Language.inject(new Language(table));
    }

    private static void open(Path gameDir, String name, UUID uuid, String spec) throws Exception {
        closeWorld();
        String[] words = spec.split("\\s+");
        long seed = new Random().nextLong();
        String world = spec;
        if (words.length > 1 && words[words.length - 1].matches("-?\\d+")) {
            seed = Long.parseLong(words[words.length - 1]);
            world = spec.substring(0, spec.lastIndexOf(' ')).strip();
        }
        Path dir = gameDir.resolve("saves").resolve(world);
        long worldSeed = seed;
        printed = 0;
        serverThread = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
        server = serverThread.submit(() -> IntegratedServer.open(dir, worldSeed, name, uuid)).get();
        serverThread.scheduleAtFixedRate(Launcher::tick, 0, 50, TimeUnit.MILLISECONDS);
        System.out.println("Opened world '" + world + "' (seed " + seed + ")");
    }

    private static void tick() {
        try {
            server.tick();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        printMessages();
    }

    private static void printMessages() {
        ServerPlayer player = server.player();
        while (printed < player.messages.size()) {
            ServerPlayer.Message m = player.messages.get(printed++);
            System.out.println((m.overlay() ? "[action bar] " : "[chat] ") + m.text().getString());
        }
    }

    private static void waitTicks(int ticks) throws InterruptedException {
        if (server == null) return;
        int until = server.getTickCount() + ticks;
        while (server.getTickCount() < until) Thread.sleep(5);
    }

    private static void closeWorld() throws Exception {
        if (server == null) return;
        serverThread.submit(() -> {
            server.close();
            printMessages();
        }).get();
        serverThread.shutdown();
        serverThread.awaitTermination(5, TimeUnit.SECONDS);
        server = null;
        System.out.println("World closed");
    }
}
