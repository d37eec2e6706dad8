// Stand-in for blaze3d's com.mojang.blaze3d.platform.Window: a fixed-size window (854x480) and its GUI scale.
package com.mojang.blaze3d.platform;

public class Window {
    private final int width = 854;
    private final int height = 480;
    private final int guiScale;

    public Window() {
        guiScale = calculateScale(0, false);
    }

    // The largest scale (at most guiScale, 0 = no limit) that keeps at least 320x240 GUI pixels.
    public int calculateScale(int guiScale, boolean forceUnicode) {
        int scale = 1;
        while (scale != guiScale && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        return scale;
    }

    public int getGuiScale() { return guiScale; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getScreenWidth() { return width; }

    public int getScreenHeight() { return height; }

    public int getGuiScaledWidth() { return (int) Math.ceil((double) width / guiScale); }

    public int getGuiScaledHeight() { return (int) Math.ceil((double) height / guiScale); }
}
