/*
 * Declares the apiary's menu type in a deferred menu register and exposes it through MEK_APIARY.
 * The register method must add the register to the mod bus before the holder resolves.
 */
package com.jalvinex.productivebeesgenesis.apiary;

import com.jalvinex.productivebeesgenesis.mek.MekTileMenus;

import mekanism.common.inventory.container.tile.MekanismTileContainer;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The menu type of the Mekanism apiary ({@code mek_apiary}). */
public final class ApiaryMenus {
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "productivebeesgenesis");

    /**
     * The factory gets apiary as a method reference, so the type can reach its own holder later
     * without reading it while the entry is still being built.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<MekanismTileContainer<TileEntityMekApiary>>> MEK_APIARY =
            MENUS.register("mek_apiary", () -> MekTileMenus.type(TileEntityMekApiary.class, ApiaryMenus::apiary));

    private ApiaryMenus() {}

    private static MenuType<?> apiary() {
        return MEK_APIARY.get();
    }

    /** Adds the register to the mod bus (from {@link ApiaryRegistrar#register}). */
    static void register(IEventBus modBus) {
        MENUS.register(modBus);
    }
}
