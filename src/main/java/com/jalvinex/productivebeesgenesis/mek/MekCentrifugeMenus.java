/*
 * Registers two menu types whose factories, through MekTileMenus.type, rebuild the menu on the
 * client from the machine at the sent position; each type gets a supplier of its own holder so the
 * menus it creates carry the registered type.
 */
package com.jalvinex.productivebeesgenesis.mek;

import mekanism.common.inventory.container.tile.MekanismTileContainer;
import mekanism.common.tile.factory.TileEntityFactory;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The menu types of the Mekanism honey centrifuge ({@code mek_centrifuge}) and of its factories of
 * every tier ({@code mek_centrifuge_factory}).
 */
public final class MekCentrifugeMenus {
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "productivebeesgenesis");

    /**
     * The supplier points back to this holder; it is read only when a menu is built, after
     * registration has bound it.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<MekanismTileContainer<TileEntityMekCentrifuge>>> MEK_CENTRIFUGE =
            MENUS.register("mek_centrifuge", () -> MekTileMenus.type(TileEntityMekCentrifuge.class, MekCentrifugeMenus::centrifuge));
    /**
     * Typed on TileEntityFactory, so one menu type serves the factory tile of every tier.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<MekanismTileContainer<TileEntityFactory<?>>>> MEK_CENTRIFUGE_FACTORY =
            MENUS.register("mek_centrifuge_factory", () -> MekTileMenus.type(TileEntityFactory.class, MekCentrifugeMenus::factory));

    private MekCentrifugeMenus() {}

    /**
     * A method reference lets each field's initializer name the field it defines.
     */
    private static MenuType<?> centrifuge() {
        return MEK_CENTRIFUGE.get();
    }

    private static MenuType<?> factory() {
        return MEK_CENTRIFUGE_FACTORY.get();
    }

    /** Adds the register to the mod bus (from {@link MekCentrifugeContainerRegistrar#register}). */
    static void register(IEventBus modBus) {
        MENUS.register(modBus);
    }
}
