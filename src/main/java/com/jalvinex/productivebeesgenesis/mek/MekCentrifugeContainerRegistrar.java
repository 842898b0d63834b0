package com.jalvinex.productivebeesgenesis.mek;

import com.jalvinex.productivebeesgenesis.compat.mekanism_extras.ExtraMekCentrifugeRegistrar;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import mekanism.common.tier.FactoryTier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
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
 * Registers the Mekanism honey centrifuge and its factories of Mekanism's tiers (blocks
 * {@code <tier>_mek_centrifuge_factory}, their items, one block entity type for all tiers), and
 * answers how many fluid tanks a centrifuge item carries.
 */
public final class MekCentrifugeContainerRegistrar {
    private static final String MOD_ID = "productivebeesgenesis";

    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> TILES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MOD_ID);

    public static final DeferredBlock<MekCentrifugeBlock> MEK_CENTRIFUGE = BLOCKS.register("mek_centrifuge",
            () -> new MekCentrifugeBlock(MekCentrifugeContainerRegistrar::centrifugeType, null,
                    BlockBehaviour.Properties.of().strength(3.5F)));
    public static final DeferredItem<ItemBlockMekCentrifuge> MEK_CENTRIFUGE_ITEM = ITEMS.register("mek_centrifuge",
            () -> new ItemBlockMekCentrifuge(MEK_CENTRIFUGE.get(), new Item.Properties()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TileEntityMekCentrifuge>> MEK_CENTRIFUGE_TILE =
            TILES.register("mek_centrifuge", () -> BlockEntityType.Builder.<TileEntityMekCentrifuge>of(
                    (pos, state) -> new TileEntityMekCentrifuge(Holder.direct((Block) MEK_CENTRIFUGE.get()), pos, state),
                    MEK_CENTRIFUGE.get()).build(null));

    public static final Map<FactoryTier, DeferredBlock<MekCentrifugeBlock>> MEK_CENTRIFUGE_FACTORIES = new EnumMap<>(FactoryTier.class);
    public static final Map<FactoryTier, DeferredItem<ItemBlockMekCentrifuge>> MEK_CENTRIFUGE_FACTORY_ITEMS = new EnumMap<>(FactoryTier.class);

    static {
        for (FactoryTier tier : FactoryTier.values()) {
            String name = tier.name().toLowerCase(Locale.ROOT) + "_mek_centrifuge_factory";
            DeferredBlock<MekCentrifugeBlock> block = BLOCKS.register(name,
                    () -> new MekCentrifugeBlock(MekCentrifugeContainerRegistrar::factoryType, tier,
                            BlockBehaviour.Properties.of().strength(3.5F)));
            MEK_CENTRIFUGE_FACTORIES.put(tier, block);
            MEK_CENTRIFUGE_FACTORY_ITEMS.put(tier, ITEMS.register(name, () -> new ItemBlockMekCentrifuge(block.get(), new Item.Properties())));
        }
    }

    /** One type for every tier: the factory reads its tier from the block it stands for. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TileEntityMekCentrifugeFactory>> MEK_CENTRIFUGE_FACTORY_TILE =
            TILES.register("mek_centrifuge_factory", () -> BlockEntityType.Builder.<TileEntityMekCentrifugeFactory>of(
                    (pos, state) -> new TileEntityMekCentrifugeFactory(Holder.direct(state.getBlock()), pos, state),
                    MEK_CENTRIFUGE_FACTORIES.values().stream().map(DeferredBlock::get).toArray(Block[]::new)).build(null));

    private MekCentrifugeContainerRegistrar() {
    }

    private static BlockEntityType<TileEntityMekCentrifuge> centrifugeType() {
        return MEK_CENTRIFUGE_TILE.get();
    }

    private static BlockEntityType<TileEntityMekCentrifugeFactory> factoryType() {
        return MEK_CENTRIFUGE_FACTORY_TILE.get();
    }

    /** Adds the registers to the mod bus (the Mekanism Extras tiers' too, when that mod is installed); called once from the mod's constructor. */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TILES.register(modBus);
        MekCentrifugeMenus.register(modBus);
        // The Extras registrar names Mekanism Extras' classes: it is loaded only when that mod is.
        if (MekCompatHooks.isMekanismExtrasLoaded()) {
            ExtraMekCentrifugeRegistrar.register(modBus);
        }
    }

    /** Fluid tanks of the machine the item places: one per lane. */
    public static int getCraftingFluidTankCount(ItemBlockMekCentrifuge item) {
        return Math.max(1, item.getBlock().getLanes());
    }
}
