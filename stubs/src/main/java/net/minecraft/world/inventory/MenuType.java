// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType: the kinds of menu a server can open.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    /**
     * Unlike Minecraft, these menu types are built directly and are not entered in any registry.
     */
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>((id, inv) -> new ChestMenu(id, inv, new SimpleContainer(27)));
    public static final MenuType<CraftingMenu> CRAFTING = new MenuType<>(CraftingMenu::new);
    public static final MenuType<AnvilMenu> ANVIL = new MenuType<>(AnvilMenu::new);
    public static final MenuType<MerchantMenu> MERCHANT = new MenuType<>(MerchantMenu::new);

    public interface MenuSupplier<T> { T create(int containerId, Inventory inventory); }

    private final MenuSupplier<T> supplier;

    private MenuType(MenuSupplier<T> supplier) { this.supplier = supplier; }

    public T create(int containerId, Inventory inventory) { return supplier.create(containerId, inventory); }
}
