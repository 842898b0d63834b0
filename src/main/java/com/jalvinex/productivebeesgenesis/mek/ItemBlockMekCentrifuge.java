package com.jalvinex.productivebeesgenesis.mek;

import net.minecraft.world.item.BlockItem;

/**
 * The item of a Mekanism honey centrifuge block. Its machine's contents travel in the item's
 * attached containers and block entity data (machine crafting merges them).
 */
public class ItemBlockMekCentrifuge extends BlockItem {
    public ItemBlockMekCentrifuge(MekCentrifugeBlock block, Properties properties) {
        super(block, properties.stacksTo(1));
    }

    @Override
    public MekCentrifugeBlock getBlock() {
        return (MekCentrifugeBlock) super.getBlock();
    }
}
