package com.jalvinex.productivebeesgenesis.mek;

import net.minecraft.core.Holder;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModList;

/**
 * Checks that tie the centrifuge machines to optional Mekanism addons.
 */
public final class MekCompatHooks {
    public static final String MEKANISM_EXTRAS = "mekanism_extras";
    public static final String EVOLVED_MEKANISM_EXTRAS = "emextras";

    private MekCompatHooks() {
    }

    /**
     * Configuration card data of one centrifuge machine fits every other centrifuge machine of
     * this mod (single machine, Mekanism factory tiers and addon factory tiers share slot layout
     * and side configuration).
     */
    public static boolean isConfigurationDataCompatible(Holder<Block> own, Block other) {
        return own.value() == other || own.value() instanceof MekCentrifugeBlock && other instanceof MekCentrifugeBlock;
    }

    public static boolean isMekanismExtrasLoaded() {
        return isLoaded(MEKANISM_EXTRAS);
    }

    public static boolean isEvolvedMekanismExtrasLoaded() {
        return isLoaded(EVOLVED_MEKANISM_EXTRAS);
    }

    private static boolean isLoaded(String modId) {
        ModList mods = ModList.get();
        return mods != null && mods.isLoaded(modId);
    }
}
