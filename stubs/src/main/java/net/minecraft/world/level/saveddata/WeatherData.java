// Stand-in for Minecraft's net.minecraft.world.level.saveddata.WeatherData: only what the mod calls.
package net.minecraft.world.level.saveddata;

public class WeatherData {
    private boolean raining, thundering;
    private int rainTime, thunderTime, clearWeatherTime;

    public void setRaining(boolean raining) { this.raining = raining; }
    public void setThundering(boolean thundering) { this.thundering = thundering; }
    public void setRainTime(int ticks) { rainTime = ticks; }
    public void setThunderTime(int ticks) { thunderTime = ticks; }
    public void setClearWeatherTime(int ticks) { clearWeatherTime = ticks; }
}
