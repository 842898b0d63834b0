/*
 * Builds four deferred registers (blocks, items, block entity types, menus). A static loop
 * registers one block and one item per Extras tier. One block entity type is valid for all of
 * those blocks, and there is one menu type. The suppliers reach each other through method
 * references, so each value is read only when Minecraft registers it. register attaches all four
 * registers to the mod bus.
 */
package com.jalvinex.productivebeesgenesis.compat.mekanism_extras;

import com.jalvinex.productivebeesgenesis.mek.ItemBlockMekCentrifuge;
import com.jalvinex.productivebeesgenesis.mek.MekTileMenus;
import com.jerry.mekextras.common.tier.ExtraFactoryTier;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import mekanism.common.inventory.container.tile.MekanismTileContainer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the centrifuge factories of Mekanism Extras' tiers (blocks {@code <tier>_mek_centrifuge_factory},
 * their items, one block entity type for all tiers). Loaded only when Mekanism Extras is installed.
 */
public final class ExtraMekCentrifugeRegistrar {
    private static final String MOD_ID = "productivebeesgenesis";

    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> TILES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MOD_ID);

    /**
     * Filled by the static block below in the order of the ExtraFactoryTier constants. The block
     * entity type later takes its valid blocks from these values.
     */
    public static final Map<ExtraFactoryTier, DeferredBlock<ExtraMekCentrifugeBlock>> EXTRA_CENTRIFUGE_FACTORIES = new EnumMap<>(ExtraFactoryTier.class);
    public static final Map<ExtraFactoryTier, DeferredItem<ItemBlockMekCentrifuge>> EXTRA_CENTRIFUGE_FACTORY_ITEMS = new EnumMap<>(ExtraFactoryTier.class);

    static {
        for (ExtraFactoryTier tier : ExtraFactoryTier.values()) {
            // Locale.ROOT keeps the lowercasing independent of the server's locale. For example, a
            // constant named FOO becomes foo_mek_centrifuge_factory.
            String name = tier.name().toLowerCase(Locale.ROOT) + "_mek_centrifuge_factory";
            DeferredBlock<ExtraMekCentrifugeBlock> block = BLOCKS.register(name,
                    () -> new ExtraMekCentrifugeBlock(ExtraMekCentrifugeRegistrar::factoryType, tier, BlockBehaviour.Properties.of().strength(3.5F)));
            EXTRA_CENTRIFUGE_FACTORIES.put(tier, block);
            // block.get() runs only inside the item supplier, so the block must already be
            // registered when the item is created.
            EXTRA_CENTRIFUGE_FACTORY_ITEMS.put(tier, ITEMS.register(name, () -> new ItemBlockMekCentrifuge(block.get(), new Item.Properties())));
        }
    }

    /** One type for every tier: the factory reads its tier from the block it stands for. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TileEntityExtraMekCentrifugeFactory>> EXTRA_CENTRIFUGE_FACTORY_TILE =
            TILES.register("extra_mek_centrifuge_factory", () -> BlockEntityType.Builder.<TileEntityExtraMekCentrifugeFactory>of(
                    (pos, state) -> new TileEntityExtraMekCentrifugeFactory(Holder.direct(state.getBlock()), pos, state),
                    EXTRA_CENTRIFUGE_FACTORIES.values().stream().map(DeferredBlock::get).toArray(Block[]::new)).build(null));

    /**
     * Static fields initialize in textual order, so MENUS must be declared above the menu holder
     * that calls MENUS.register.
     */
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, MOD_ID);
    /** The menu of the Extras-tier factories. */
    public static final DeferredHolder<MenuType<?>, MenuType<MekanismTileContainer<TileEntityExtraMekCentrifugeFactory>>> EXTRA_CENTRIFUGE_FACTORY_MENU =
            MENUS.register("extra_mek_centrifuge_factory", () -> MekTileMenus.type(TileEntityExtraMekCentrifugeFactory.class,
                    ExtraMekCentrifugeRegistrar::menuType));

    private ExtraMekCentrifugeRegistrar() {
    }

    /**
     * Lets the menu type supplier refer to the holder it is being registered into; the holder is
     * read only when this is called.
     */
    private static MenuType<?> menuType() {
        return EXTRA_CENTRIFUGE_FACTORY_MENU.get();
    }

    private static BlockEntityType<TileEntityExtraMekCentrifugeFactory> factoryType() {
        return EXTRA_CENTRIFUGE_FACTORY_TILE.get();
    }

    /** Adds the registers to the mod bus; called once at the mod's start when Mekanism Extras is installed. */
    public static void register(IEventBus modBus) {
        // Nothing in this class is registered until the bus fires its registry events after these
        // calls.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TILES.register(modBus);
        MENUS.register(modBus);
    }
}
