/*
 * Wraps the setRemoved calls that LevelChunk makes from removeBlockEntity and setBlockEntity.
 * ResourceHiveHost is told about a block entity that is leaving the chunk before the removal
 * itself runs.
 */
package com.jalvinex.productivebeesgenesis.mixin.beehive;

import com.jalvinex.productivebeesgenesis.resource.ResourceHiveHost;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LevelChunk.class)
public abstract class PbResourceHostRemovalMixin
{
    /**
     * require = 2 makes loading fail unless at least two matching setRemoved calls are found
     * across both methods.
     */
    @WrapOperation(
            method = {"removeBlockEntity", "setBlockEntity"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/block/entity/BlockEntity;setRemoved()V"),
            require = 2)
    private void productivebeesgenesis$retireResourceHost(BlockEntity blockEntity,
                                                          Operation<Void> operation)
    {
        try
        {
            var chunk = (LevelChunk) (Object) this;
            // Looks up what the chunk now holds at the entity's position. The entity is reported
            // as removed only when that is not the same live reference.
            var current = chunk.getBlockEntities().get(blockEntity.getBlockPos());
            if (!ResourceHiveHost.sameLiveReference(blockEntity, current))
                ResourceHiveHost.removed(blockEntity);
        }
        finally
        {
            // This sits in finally, so the original setRemoved still runs if the lookup or
            // notification throws.
            operation.call(blockEntity);
        }
    }
}
