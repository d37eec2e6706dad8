// Stand-in for Minecraft's net.minecraft.client.Camera: the view a frame is drawn from (named by the mod's ReplayHandsMixin only).
package net.minecraft.client;

public class Camera {
}
