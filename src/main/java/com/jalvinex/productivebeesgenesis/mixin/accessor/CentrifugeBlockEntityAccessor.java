package com.jalvinex.productivebeesgenesis.mixin.accessor;

import cy.jdkdigital.productivebees.common.block.entity.CentrifugeBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = CentrifugeBlockEntity.class, remap = false)
public interface CentrifugeBlockEntityAccessor {
    /**
     * How many inputs one cycle of the centrifuge may work on, from its productivity upgrades
     * (at least 1).
     */
    @Invoker("getProductivityModifier")
    int productivebeesgenesis$getProductivityModifier();
}
