// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.HangingSignEditScreen: the editor for a hanging sign.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignTextSlot;

public class HangingSignEditScreen extends AbstractSignEditScreen {
    public HangingSignEditScreen(SignBlockEntity sign, SignTextSlot slot, boolean filtered) {
        super(sign, slot, filtered, Component.translatable("hanging_sign.edit"));
    }
}
