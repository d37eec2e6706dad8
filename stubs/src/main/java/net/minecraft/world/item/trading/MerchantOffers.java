// Stand-in for Minecraft's net.minecraft.world.item.trading.MerchantOffers: a trader's offers (the mod only passes them on).
package net.minecraft.world.item.trading;

public class MerchantOffers {
}
