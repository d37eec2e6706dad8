// Stand-in for Minecraft's net.minecraft.client.Minecraft: one client object holding its state in fields (screen via
// gui, options, window, font, input handlers, sound/texture managers, world while in one) plus a plain host API
// (runTick, renderFrame, click, typeText, pressKey...) that the launcher and tests drive.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.services.ProfileResult;
import com.mojang.blaze3d.platform.Window;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MapRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Services;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelStorageSource;
import org.lwjgl.glfw.GLFW;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    private static final long WINDOW = 1L;
    public volatile User user;
    public volatile boolean windowActive = true;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final DebugScreenEntryList debugEntries = new DebugScreenEntryList();
    public volatile ClientLevel level;
    public volatile LocalPlayer player;
    public volatile MultiPlayerGameMode gameMode;
    public volatile ClientPacketListener connection;
    public volatile IntegratedServer singleplayerServer;
    public volatile ServerData currentServer;
    public volatile Entity cameraEntity;
    public boolean textInputFocused;
    private final Services services = new Services(new MinecraftSessionService());
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final SkinManager skinManager = new SkinManager();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final MapRenderer mapRenderer = new MapRenderer();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private LevelStorageSource levelSource;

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

    public GameProfile getGameProfile() { return new GameProfile(user.getProfileId(), user.getName()); }

    public ProfileResult getProfileResult() { return services.sessionService().fetchProfile(user.getProfileId(), false); }

    public Window getWindow() { return window; }

    public SoundManager getSoundManager() { return soundManager; }

    public TextureManager getTextureManager() { return textureManager; }

    public SkinManager getSkinManager() { return skinManager; }

    public ItemModelResolver getItemModelResolver() { return itemModelResolver; }

    public EntityModelSet getEntityModels() { return entityModels; }

    public MapRenderer getMapRenderer() { return mapRenderer; }

    public ClientPacketListener getConnection() { return connection; }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }

    public ServerData getCurrentServer() { return currentServer; }

    // The saves folder under the game directory.
    public synchronized LevelStorageSource getLevelSource() {
        if (levelSource == null) levelSource = new LevelStorageSource(FabricLoader.getInstance().getGameDir().resolve("saves"));
        return levelSource;
    }

    public WorldOpenFlows createWorldOpenFlows() { return new WorldOpenFlows(this, getLevelSource()); }

    public Entity getCameraEntity() { return cameraEntity; }

    public void setCameraEntity(Entity entity) { cameraEntity = entity; }

    public void onTextInputFocusChange(GuiEventListener listener, boolean focused) { textInputFocused = focused; }

    // Runs on the client thread at the start of the next tick.
    public void execute(Runnable task) { tasks.add(task); }

    // Leaves the world (stopping its integrated server) and shows next.
    public void disconnect(Screen next, boolean keepResourcePacks) {
        host.ClientWorlds.close(this);
        gui.setScreen(next);
    }

    public void disconnectFromWorld(Component reason) { disconnect(new TitleScreen(), false); }

    public void pauseGame() {
        if (gui.screen() == null && level != null) gui.setScreen(new PauseScreen(true));
    }

    public boolean isRunning() { return running; }

    public void stop() {
        if (!running) return;
        running = false;
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
    }

    // Host API: one client tick: queued tasks, the open screen's tick, then the end-of-tick event.
    public void runTick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        host.ClientWorlds.tick(this);
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    // Host API: draws one frame (in-world HUD, then the open screen at the pointer) and returns what was drawn.
    public GuiGraphicsExtractor renderFrame() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (level != null && !gui.hud.isHidden()) HudElementRegistry.extractAll(graphics, runsNormally -> 1f);
        Screen screen = gui.screen();
        if (screen != null) screen.extractRenderStateWithTooltipAndSubtitles(graphics, (int) mouseHandler.guiX(), (int) mouseHandler.guiY(), 1f);
        return graphics;
    }

    // Host API: moves the pointer to a point in GUI pixels.
    public void moveMouse(double x, double y) {
        mouseHandler.onMove(WINDOW, x * window.getScreenWidth() / window.getGuiScaledWidth(), y * window.getScreenHeight() / window.getGuiScaledHeight());
    }

    // Host API: a click at a point in GUI pixels (GLFW button: 0 left, 1 right), after a frame drawn with the pointer there.
    public void click(double x, double y, int button) {
        moveMouse(x, y);
        renderFrame();
        MouseButtonInfo info = new MouseButtonInfo(button, 0);
        mouseHandler.onButton(WINDOW, info, GLFW.GLFW_PRESS);
        mouseHandler.onButton(WINDOW, info, GLFW.GLFW_RELEASE);
    }

    public void click(double x, double y) { click(x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT); }

    // Host API: presses (GLFW_PRESS) or releases (GLFW_RELEASE) the left button at a point in GUI pixels.
    public void leftButton(double x, double y, int action) {
        moveMouse(x, y);
        renderFrame();
        mouseHandler.onButton(WINDOW, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), action);
    }

    // Host API: clicks the middle of the first active widget whose label contains part, else the first drawn text
    // containing it; false when the frame shows neither.
    public boolean clickText(String part) {
        double[] at = pointOf(part);
        if (at != null) click(at[0], at[1]);
        return at != null;
    }

    // Host API: the point clickText would click (x, y in GUI pixels), or null.
    public double[] pointOf(String part) {
        GuiGraphicsExtractor frame = renderFrame();
        for (GuiGraphicsExtractor.WidgetDraw w : frame.widgets) {
            if (w.widget().active && w.label().contains(part)) return new double[] {(w.x0() + w.x1()) / 2.0, (w.y0() + w.y1()) / 2.0};
        }
        GuiGraphicsExtractor.Text text = frame.find(part);
        return text == null ? null : new double[] {text.x() + 1, text.y() + 2};
    }

    // Host API: presses the left button at one point, moves to another, releases there.
    public void drag(double fromX, double fromY, double toX, double toY) {
        moveMouse(fromX, fromY);
        renderFrame();
        MouseButtonInfo info = new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0);
        mouseHandler.onButton(WINDOW, info, GLFW.GLFW_PRESS);
        moveMouse(toX, toY);
        mouseHandler.onButton(WINDOW, info, GLFW.GLFW_RELEASE);
    }

    // Host API: the wheel turned (positive = away from the user) with the pointer at a point in GUI pixels.
    public void scroll(double x, double y, double amount) {
        moveMouse(x, y);
        mouseHandler.onScroll(WINDOW, 0, amount);
    }

    // Host API: types each character of the text.
    public void typeText(String text) {
        text.codePoints().forEach(c -> keyboardHandler.charTyped(WINDOW, new CharacterEvent(c, 0)));
    }

    // Host API: presses and releases a key (GLFW key code, GLFW modifier bits).
    public void pressKey(int key, int modifiers) {
        KeyEvent event = new KeyEvent(key, 0, modifiers);
        keyboardHandler.keyPress(WINDOW, GLFW.GLFW_PRESS, event);
        keyboardHandler.keyPress(WINDOW, GLFW.GLFW_RELEASE, event);
    }

    public void pressKey(int key) { pressKey(key, 0); }
}
