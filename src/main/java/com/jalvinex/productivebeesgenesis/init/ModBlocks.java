package com.jalvinex.productivebeesgenesis.init;

import com.jalvinex.productivebeesgenesis.apiary.ApiaryRegistrar;
import com.jalvinex.productivebeesgenesis.apiary.MekApiaryBlock;
import com.jalvinex.productivebeesgenesis.mek.MekCentrifugeBlock;
import com.jalvinex.productivebeesgenesis.mek.MekCentrifugeContainerRegistrar;

import net.neoforged.neoforge.registries.DeferredBlock;

/**
 * The mod's machine blocks in one place. They are registered by the apiary and centrifuge
 * registrars; these are the same holders.
 */
public final class ModBlocks {
    public static final DeferredBlock<MekApiaryBlock> MEK_APIARY = ApiaryRegistrar.MEK_APIARY;
    public static final DeferredBlock<MekCentrifugeBlock> MEK_CENTRIFUGE = MekCentrifugeContainerRegistrar.MEK_CENTRIFUGE;

    private ModBlocks() {
    }
}
