package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import net.minecraft.nbt.CompoundTag;

/** Carries designer preview data on a bee entity. */
public interface DesignerPreviewData {
    /**
     * Supplies the data built for the designer so the bee renders from it rather than from
     * registered bee data.
     */
    void productivebeesgenesis$setPreviewData(CompoundTag data);

    boolean productivebeesgenesis$isPreview();
}
