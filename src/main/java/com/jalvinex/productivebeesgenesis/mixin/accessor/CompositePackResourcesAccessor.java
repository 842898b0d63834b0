package com.jalvinex.productivebeesgenesis.mixin.accessor;

import java.util.List;

import net.minecraft.server.packs.CompositePackResources;
import net.minecraft.server.packs.PackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the composite's backend list so each underlying pack can be reached on its own.
 */
@Mixin(CompositePackResources.class)
public interface CompositePackResourcesAccessor {
    // `packResourcesStack` is the list of the backends that the
    // composite chains together resource lookups across.
    @Accessor("packResourcesStack")
    List<PackResources> productivebeesgenesis$packResourcesStack();
}
