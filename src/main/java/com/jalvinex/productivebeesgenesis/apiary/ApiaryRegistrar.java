/*
 * Creates deferred registers for blocks, items and block entity types under the mod id. It fills
 * them with the apiary entries and with one item per upgrade type that owns its item. The block
 * and the tile type refer to each other through suppliers, so neither reads the other's holder
 * when it is built. None of this takes effect until register hands the registers, and the menu
 * register, to the mod bus.
 */
package com.jalvinex.productivebeesgenesis.apiary;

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
 * Registers the Mekanism apiary (block, item, block entity type) and the items of this mod's own
 * PB upgrades ({@link PbUpgradeType}s without a bee-mod item).
 */
public final class ApiaryRegistrar {
    private static final String MOD_ID = "productivebeesgenesis";

    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> TILES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MOD_ID);

    /**
     * The block takes apiaryType as a supplier because the block entity type is built after the
     * block and itself needs the block.
     */
    public static final DeferredBlock<MekApiaryBlock> MEK_APIARY = BLOCKS.register("mek_apiary",
            () -> new MekApiaryBlock(ApiaryRegistrar::apiaryType, null, BlockBehaviour.Properties.of().strength(3.5F)));
    public static final DeferredItem<ItemBlockMekApiary> MEK_APIARY_ITEM = ITEMS.register("mek_apiary",
            () -> new ItemBlockMekApiary(MEK_APIARY.get(), new Item.Properties()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TileEntityMekApiary>> MEK_APIARY_TILE =
            TILES.register("mek_apiary", () -> BlockEntityType.Builder.<TileEntityMekApiary>of(
                    (pos, state) -> new TileEntityMekApiary(Holder.direct((Block) MEK_APIARY.get()), pos, state),
                    MEK_APIARY.get()).build(null));

    static {
        // Runs when the class loads, before register attaches ITEMS to the bus, so these upgrade
        // items are registered with the rest; each is named by the path of its item id and stacks
        // to 16.
        for (PbUpgradeType type : PbUpgradeType.values()) {
            if (type.ownItem()) {
                ITEMS.register(type.itemId().getPath(), () -> new Item(new Item.Properties().stacksTo(16)));
            }
        }
    }

    private ApiaryRegistrar() {
    }

    private static BlockEntityType<TileEntityMekApiary> apiaryType() {
        return MEK_APIARY_TILE.get();
    }

    /** Adds the registers to the mod bus; called once from the mod's constructor. */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TILES.register(modBus);
        ApiaryMenus.register(modBus);
    }
}
