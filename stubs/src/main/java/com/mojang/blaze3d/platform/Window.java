// Stand-in for blaze3d's com.mojang.blaze3d.platform.Window: a window of a size the launcher sets (854x480 unless
// told) and its GUI scale.
package com.mojang.blaze3d.platform;

public class Window {
    private int width = 854;
    private int height = 480;
    private int guiScale;

    public Window() {
        guiScale = calculateScale(0, false);
    }

    // Host API: the window's size in pixels, set before the first screen opens; the GUI scale follows from it.
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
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
