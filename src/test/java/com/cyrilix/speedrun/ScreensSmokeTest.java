/*
 * Finds every concrete Screen class in the title screen's package by listing its compiled class
 * files. Each one is then built by reflection from plain arguments, opened, rendered, ticked once
 * and rendered again. No text drawn in either frame may contain "cyrilix.", the prefix of the
 * mod's untranslated lang keys. Container screens need a player, so a world is opened for each of
 * them and left afterwards.
 */
package com.cyrilix.speedrun;

import com.cyrilix.speedrun.client.screen.CyrilixTitleScreen;
import host.ClientWorlds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Named;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.*;

/** Every screen of client/screen can be built with plain arguments, opened, drawn and ticked, and shows no raw lang keys. */
class ScreensSmokeTest {

    /**
     * Lists the directory that holds CyrilixTitleScreen's class file. This needs the classes to
     * sit on disk, because new File rejects a URI that is not a file URI.
     */
    static List<Named<Class<?>>> screens() throws Exception {
        List<Named<Class<?>>> screens = new ArrayList<>();
        String[] files = new File(CyrilixTitleScreen.class.getResource("").toURI()).list();
        // File.list gives no fixed order, so the names are sorted to keep the test order stable.
        Arrays.sort(files);
        for (String file : files) {
            // Nested and anonymous classes, whose file names contain $, are skipped.
            if (!file.endsWith(".class") || file.contains("$")) continue;
            // Six characters are cut off, so "ShopScreen.class" becomes "ShopScreen".
            String name = file.substring(0, file.length() - 6);
            Class<?> type = Class.forName(CyrilixTitleScreen.class.getPackageName() + "." + name);
            if (Screen.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers())) screens.add(Named.of(name, type));
        }
        return screens;
    }

    @AfterAll
    static void backToTitle() {
        Minecraft.getInstance().gui.setScreen(null);
    }

    @ParameterizedTest
    @MethodSource("screens")
    void opensAndDraws(Class<?> type) {
        Minecraft mc = TestHost.startClient();
        // An inventory screen is shown in a world, for its player.
        boolean inWorld = AbstractContainerScreen.class.isAssignableFrom(type);
        if (inWorld) ClientWorlds.open(mc, "smoke", null, null);
        try {
            // Depth 0 makes plain build the screen type itself instead of returning the parent.
            Screen screen = (Screen) plain(type, new CyrilixTitleScreen(), 0);
            assertNotNull(screen, "no constructor takes plain arguments");
            mc.gui.setScreen(screen);
            List<GuiGraphicsExtractor.Text> texts = new ArrayList<>(mc.renderFrame().texts);
            mc.runTick();
            texts.addAll(mc.renderFrame().texts);
            // distinct reports each raw key once, even when both frames drew it.
            assertEquals(List.of(), texts.stream().map(GuiGraphicsExtractor.Text::text).filter(t -> t.contains("cyrilix.")).distinct().toList(),
                    "raw lang keys shown");
        } finally {
            if (inWorld) mc.disconnect(null, false);
        }
    }

    // A plain value of the type: the parent for a screen, the world's player, defaults and empties, else built by the
    // first of its constructors (fewest arguments first) that takes plain values.
    private static Object plain(Class<?> type, Screen parent, int depth) {
        // Only the top-level type is built. A Screen wanted as a parameter receives the given
        // parent.
        if (depth > 0 && Screen.class.isAssignableFrom(type)) return parent;
        // Outside a world the player is null, and isInstance(null) is false, so this branch is
        // skipped.
        if (type.isInstance(Minecraft.getInstance().player)) return Minecraft.getInstance().player;
        if (type == boolean.class) return false;
        // The (Object) casts stop numeric promotion in the chained ternary, which would otherwise
        // turn every branch, even the int 0, into a double.
        if (type.isPrimitive()) return type == long.class ? (Object) 0L : type == float.class ? (Object) 0f : type == double.class ? (Object) 0d : (Object) 0;
        if (type == String.class) return "";
        if (type.isEnum()) return type.getEnumConstants()[0];
        // A Supplier parameter is taken to supply a screen and gets one that returns the parent.
        if (type == Supplier.class) return (Supplier<Screen>) () -> parent;
        if (type == List.class) return List.of();
        if (type == Set.class) return Set.of();
        if (type == Map.class) return Map.of();
        if (type == Optional.class) return Optional.empty();
        // Depth is capped at 3 so that nested constructor arguments cannot recurse without end.
        // Interfaces and abstract types get null.
        if (depth > 3 || type.isInterface() || Modifier.isAbstract(type.getModifiers())) return null;
        Constructor<?>[] all = type.getDeclaredConstructors();
        // Constructors with the fewest parameters are tried first.
        Arrays.sort(all, Comparator.comparingInt(Constructor::getParameterCount));
        for (Constructor<?> c : all) {
            try {
                c.setAccessible(true);
                // Each parameter is built by the same rules one level deeper. A constructor that
                // throws, or rejects a null or a mistyped argument, lands in the catch, and the
                // next constructor is tried.
                return c.newInstance(Arrays.stream(c.getParameterTypes()).map(p -> plain(p, parent, depth + 1)).toArray());
            } catch (ReflectiveOperationException | RuntimeException e) {
                // the next constructor
            }
        }
        // null when no constructor succeeded, which the caller reports as a failure.
        return null;
    }
}
