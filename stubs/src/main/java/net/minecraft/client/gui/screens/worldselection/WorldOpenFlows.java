// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.WorldOpenFlows: opens or creates a
// single-player world: the loading screen shows, then the host's ClientWorlds starts the world and joins it.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelStorageSource;

public class WorldOpenFlows {
    private final Minecraft minecraft;
    private final LevelStorageSource levelSource;

    public WorldOpenFlows(Minecraft minecraft, LevelStorageSource levelSource) {
        this.minecraft = minecraft;
        this.levelSource = levelSource;
    }

    public void openWorld(String levelId, Runnable onCancel) {
        if (!levelSource.levelExists(levelId)) {
            onCancel.run();
            return;
        }
        minecraft.gui.setScreen(new LevelLoadingScreen());
        host.ClientWorlds.open(minecraft, levelId, null, null);
    }

    public <T> void createFreshLevel(String levelId, LevelSettings settings, WorldOptions options, Function<T, ?> dimensions, Screen parent) {
        minecraft.gui.setScreen(new LevelLoadingScreen());
        // The dimensions function and parent screen are ignored, unlike Minecraft, which builds
        // the new world's dimensions with that function.
        host.ClientWorlds.open(minecraft, levelId, settings, options);
    }
}
