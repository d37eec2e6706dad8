// Stand-in host: the game launcher. Starts the mod's entrypoints from fabric.mod.json, fires the client lifecycle
// events, opens the title screen and runs the client at 20 ticks a second, driven by typed lines.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import org.lwjgl.glfw.GLFW;

public final class Launcher {
    private static final Minecraft MC = Minecraft.getInstance();
    private static GuiGraphicsExtractor frame;
    private static Screen shown;
    private static int chatPrinted, serverPrinted;
    private static ServerPlayer serverPlayer;
    private static Runnable afterWait;

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "").toAbsolutePath().normalize();
        String name = args.length > 1 ? args[1] : "Player";
        // The window's size in pixels (WIDTHxHEIGHT), 854x480 when left out.
        if (args.length > 2) {
            String[] size = args[2].split("x");
            MC.getWindow().setSize(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        FabricLoader.getInstance().setGameDir(gameDir);
        // The mod keeps its config under "config/" relative to the working directory, as in the real game folder.
        if (!gameDir.equals(Path.of("").toAbsolutePath())) System.out.println("Note: start me in the game folder (cd " + gameDir + ")");
        MC.user = new User(name, uuid, UUID.randomUUID().toString());
        JsonObject mod;
        try (Reader r = new InputStreamReader(Launcher.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(r).getAsJsonObject();
        }
        start(mod, "main", "onInitialize");
        start(mod, "client", "onInitializeClient");
        loadLanguage(mod.get("id").getAsString());
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(MC);
        MC.gui.setScreen(new TitleScreen());

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line.strip());
            } catch (Exception ignored) {
            }
            lines.add("quit");
        }, "Input");
        reader.setDaemon(true);
        reader.start();
        System.out.println("Type: print | click <label> | click <x> <y> | hold <label|x y> <ticks> | type <text> | key <GLFW name> | open <world> [seed] | wait <ticks> | /<command> | quit");
        int waiting = 0;
        long next = System.nanoTime();
        // One frame is rendered per tick here, so frames come at 20 a second, while the real game
        // renders frames apart from its fixed tick rate.
        while (MC.isRunning()) {
            try {
                MC.runTick();
                frame = MC.renderFrame();
                report();
                String line = waiting > 0 ? null : lines.poll();
                if (waiting > 0 && --waiting == 0 && afterWait != null) {
                    afterWait.run();
                    afterWait = null;
                }
                if (line != null && !line.isEmpty()) waiting = handle(line);
            } catch (Exception e) {
                System.out.println("Error: " + e);
                e.printStackTrace();
            }
            next += 50_000_000L;
            LockSupport.parkNanos(next - System.nanoTime());
        }
        ClientWorlds.close(MC);
        System.out.println("Stopped");
        System.exit(0);
    }

    // One typed line on the client thread; returns the ticks to wait before the next line.
    private static int handle(String line) {
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "print" -> print();
            case "click" -> {
                double[] point = point(arg);
                if (point == null) System.out.println("Nothing shows '" + arg + "'");
                else MC.click(point[0], point[1]);
            }
            case "hold" -> {
                // Presses the left button on the point, keeps it down for the ticks while the game runs, then releases it.
                int cut = arg.lastIndexOf(' ');
                double[] point = cut < 0 ? null : point(arg.substring(0, cut).strip());
                if (point == null) {
                    System.out.println("Nothing shows '" + arg + "'");
                    return 0;
                }
                MC.leftButton(point[0], point[1], GLFW.GLFW_PRESS);
                afterWait = () -> MC.leftButton(point[0], point[1], GLFW.GLFW_RELEASE);
                return Math.max(1, Integer.parseInt(arg.substring(cut + 1)));
            }
            case "type" -> MC.typeText(arg);
            case "key" -> {
                int key = InputConstants.keyCode(arg);
                if (key < 0) System.out.println("No key named " + arg);
                else MC.pressKey(key);
            }
            case "open" -> open(arg);
            case "wait" -> { return Integer.parseInt(arg); }
            case "quit" -> MC.stop();
            default -> {
                if (!line.startsWith("/")) System.out.println("Unknown: " + line);
                else if (MC.singleplayerServer instanceof IntegratedServer server) {
                    // The line goes to the server's command queue directly, with no chat command
                    // packet as in the real client.
                    server.runCommand(line);
                    return 1;
                } else System.out.println("No world is open");
            }
        }
        return 0;
    }

    // "x y" in GUI pixels, or the point of a button label or text the frame shows; null when it shows none.
    private static double[] point(String at) {
        String[] xy = at.split("\\s+");
        if (xy.length == 2 && xy[0].matches("\\d+") && xy[1].matches("\\d+")) return new double[] {Integer.parseInt(xy[0]), Integer.parseInt(xy[1])};
        return MC.pointOf(at);
    }

    // The vanilla single-player menu's part: opens the named world, or creates it (with cheats, and the seed if given).
    private static void open(String spec) {
        String[] w = spec.strip().split("\\s+");
        boolean seeded = w.length > 1 && w[w.length - 1].matches("-?\\d+");
        String name = seeded ? spec.strip().substring(0, spec.strip().lastIndexOf(' ')) : spec.strip();
        var flows = MC.createWorldOpenFlows();
        flows.openWorld(name, () -> flows.createFreshLevel(name,
                new LevelSettings(name, GameType.SURVIVAL, new LevelSettings.DifficultySettings(Difficulty.NORMAL, false, false), true,
                        WorldDataConfiguration.DEFAULT),
                seeded ? new WorldOptions(Long.parseLong(w[w.length - 1]), true, false) : WorldOptions.defaultWithRandomSeed(),
                WorldPresets::createNormalWorldDimensions, null));
    }

    // After each tick: a changed screen and new chat lines (the client's chat, and the server's lines to the player).
    private static void report() {
        Screen screen = MC.gui.screen();
        if (screen != shown) {
            shown = screen;
            System.out.println("[screen] " + (screen == null ? "none (in world)" : screen.getClass().getSimpleName()));
        }
        List<Component> chat = MC.gui.hud.getChat().messages;
        if (chat.size() < chatPrinted) chatPrinted = 0;
        while (chatPrinted < chat.size()) System.out.println("[chat] " + chat.get(chatPrinted++).getString());
        ServerPlayer player = ClientWorlds.serverPlayer();
        if (player != serverPlayer) {
            serverPlayer = player;
            serverPrinted = 0;
        }
        if (player == null) return;
        while (serverPrinted < player.messages.size()) {
            ServerPlayer.Message m = player.messages.get(serverPrinted++);
            System.out.println((m.overlay() ? "[action bar] " : "[server chat] ") + m.text().getString());
        }
    }

    // The last frame: its widgets (label, centre), then its other texts row by row.
    private static void print() {
        StringBuilder out = new StringBuilder("--- ").append(shown == null ? "in world" : shown.getClass().getSimpleName()).append('\n');
        for (GuiGraphicsExtractor.WidgetDraw d : frame.widgets) {
            if (d.label().isBlank() && !d.widget().active) continue;
            out.append(d.widget().active ? "[" : "(").append(d.label().strip()).append(d.widget().active ? "]" : ")")
                    .append(" @").append((d.x0() + d.x1()) / 2).append(',').append((d.y0() + d.y1()) / 2).append('\n');
        }
        Map<Integer, List<GuiGraphicsExtractor.Text>> rows = new TreeMap<>();
        for (GuiGraphicsExtractor.Text t : frame.texts) if (!onWidget(t)) rows.computeIfAbsent(t.y(), y -> new ArrayList<>()).add(t);
        rows.forEach((y, row) -> {
            row.sort(Comparator.comparingInt(GuiGraphicsExtractor.Text::x));
            out.append("y").append(y).append(':');
            GuiGraphicsExtractor.Text last = null;
            for (GuiGraphicsExtractor.Text t : row) {
                // Letters drawn one by one (a scaled or animated word) run together.
                boolean joined = last != null && last.text().length() <= 2 && t.text().length() <= 2 && t.x() - last.x() <= 12;
                out.append(joined ? "" : (last == null ? " " : " | ") + "@" + t.x() + " ").append(t.text());
                last = t;
            }
            out.append('\n');
        });
        System.out.print(out);
    }

    private static boolean onWidget(GuiGraphicsExtractor.Text t) {
        for (GuiGraphicsExtractor.WidgetDraw d : frame.widgets) {
            if (t.x() >= d.x0() && t.x() < d.x1() && t.y() >= d.y0() && t.y() < d.y1() && d.label().contains(t.text().strip())) return true;
        }
        return false;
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
                // Fabric Loader fails the launch on an entrypoint it cannot load; this stub only
                // prints and skips it.
                System.out.println("Skipping " + kind + " entrypoint " + entry.getAsString() + ": not on the classpath");
                continue;
            }
            // Only a plain class name with a public no-arg constructor works here; Fabric Loader
            // also accepts field and method references such as Class::member.
            type.getMethod(method).invoke(type.getDeclaredConstructor().newInstance());
        }
    }

    private static String words(String path) {
        StringBuilder out = new StringBuilder();
        for (String word : path.split("_")) out.append(out.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        return out.toString();
    }

    // English text: the host's own strings the mod uses, then the mod's language file.
    public static void loadLanguage(String modId) throws Exception {
        Map<String, String> table = new HashMap<>(Map.of("commands.seed.success", "Seed: %s",
                "gui.back", "Back", "gui.done", "Done", "gui.cancel", "Cancel", "menu.options", "Options...", "menu.quit", "Quit Game",
                "connect.connecting", "Connecting to the server...", "disconnect.lost", "Connection Lost",
                "container.crafting", "Crafting"));
        // The host's item and potion names: "item.minecraft.oak_log" -> "Oak Log" (touching Items and Potions fills their registries).
        if (Items.AIR != null && Potions.WATER != null) {
            // Names are made from registry paths, so they can differ from the game's English text:
            // words turns tnt into Tnt where the game shows TNT.
            for (Item item : BuiltInRegistries.ITEM) table.put(item.getDescriptionId(), words(BuiltInRegistries.ITEM.getKey(item).getPath()));
            for (Potion potion : BuiltInRegistries.POTION) {
                String path = BuiltInRegistries.POTION.getKey(potion).getPath();
                table.put("item.minecraft.potion.effect." + path, "Potion of " + words(path));
            }
        }
        var file = Launcher.class.getResourceAsStream("/assets/" + modId + "/lang/en_us.json");
        if (file != null) {
            try (Reader r = new InputStreamReader(file, StandardCharsets.UTF_8)) {
                JsonParser.parseReader(r).getAsJsonObject().entrySet().forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
            }
        }
        // Only this English table is used; the real game builds its language from resource packs
        // and the selected locale.
        Language.inject(new Language(table));
    }
}
