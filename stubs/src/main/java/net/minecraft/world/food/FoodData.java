// Stand-in for Minecraft's net.minecraft.world.food.FoodData: only what the mod calls.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturation = 5f;

    public int getFoodLevel() { return foodLevel; }
    public float getSaturationLevel() { return saturation; }
    public void setFoodLevel(int level) { foodLevel = level; }
    public void setSaturation(float level) { saturation = level; }
}
