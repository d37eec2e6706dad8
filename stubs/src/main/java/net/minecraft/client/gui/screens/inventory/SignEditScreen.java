// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.SignEditScreen: the editor for a sign.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignTextSlot;

public class SignEditScreen extends AbstractSignEditScreen {
    public SignEditScreen(SignBlockEntity sign, SignTextSlot slot, boolean filtered) {
        super(sign, slot, filtered, Component.translatable("sign.edit"));
    }
}
