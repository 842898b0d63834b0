package com.jalvinex.productivebeesgenesis.mixin.beehive;

import com.jalvinex.productivebeesgenesis.resource.PbResourceCentrifuge;
import com.jalvinex.productivebeesgenesis.resource.PbResourceCentrifugeBridge;

import cy.jdkdigital.productivebees.common.block.entity.CentrifugeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the bee mod's centrifuges (plain, powered and heated) work resource inputs: a tick whose
 * input the resource processor manages runs there instead of the centrifuge's own recipe tick.
 */
@Mixin(value = CentrifugeBlockEntity.class, remap = false)
public abstract class PbResourceCentrifugeMixin implements PbResourceCentrifugeBridge {
    @Shadow
    protected abstract boolean canRun();

    /** Resource work takes the recipe's own time; the centrifuge has no speed-up of its own to apply. */
    @Override
    public double productivebeesgenesis$resourceTimeModifier() {
        return 1.0D;
    }

    /** Power is ready when the centrifuge itself could run this tick. */
    @Override
    public boolean productivebeesgenesis$resourcePowerReady() {
        return canRun();
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private static void productivebeesgenesis$resourceTick(Level level, BlockPos pos, BlockState state,
                                                           CentrifugeBlockEntity blockEntity, CallbackInfo callback) {
        // A managed tick already ran the centrifuge's tank tick, so the original tick is skipped.
        if (PbResourceCentrifuge.tick(blockEntity)) {
            callback.cancel();
        }
    }
}
