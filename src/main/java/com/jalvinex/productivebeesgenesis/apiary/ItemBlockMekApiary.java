package com.jalvinex.productivebeesgenesis.apiary;

import net.minecraft.world.item.BlockItem;

/**
 * The item of a Mekanism apiary block. Its machine's contents travel in the item's attached
 * containers, its bees, upgrades and production in the block entity data.
 */
public class ItemBlockMekApiary extends BlockItem {
    public ItemBlockMekApiary(MekApiaryBlock block, Properties properties) {
        super(block, properties.stacksTo(1));
    }

    @Override
    public MekApiaryBlock getBlock() {
        return (MekApiaryBlock) super.getBlock();
    }
}
