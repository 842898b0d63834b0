package com.jalvinex.productivebeesgenesis.util;

import net.minecraft.resources.ResourceLocation;

/**
 * Productive Bees bee-type ids this mod treats specially.
 */
public final class PBConstants {
    /** The Myriad Creations bee, whose combs stand for random bee types. */
    public static final String MYRIADCREATIONS_TYPE_STRING = "productivebees:myriadcreations";
    public static final ResourceLocation MYRIADCREATIONS_TYPE = ResourceLocation.parse(MYRIADCREATIONS_TYPE_STRING);
    /** The Wanna bee, which produces amber crystals instead of recipe outputs. */
    public static final ResourceLocation WANNA_TYPE = ResourceLocation.fromNamespaceAndPath("productivebees", "wanna");

    private PBConstants() {}
}
