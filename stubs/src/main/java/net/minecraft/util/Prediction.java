// Stand-in for Minecraft's net.minecraft.util.Prediction: who predicts a dropped item.
package net.minecraft.util;

public enum Prediction { SERVER_ONLY }
