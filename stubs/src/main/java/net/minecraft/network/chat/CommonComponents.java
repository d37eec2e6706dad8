// Stand-in for Minecraft's net.minecraft.network.chat.CommonComponents: shared button texts.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component GUI_BACK = Component.translatable("gui.back");

    private CommonComponents() {}
}
