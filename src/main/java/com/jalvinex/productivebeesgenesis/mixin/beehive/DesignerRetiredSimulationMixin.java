/*
 * Cancels simulation of a hive occupant whose stored entity type BeeDesignerLifecycle reports as
 * deleted, so simulateBee returns null before any of its own work runs.
 */
package com.jalvinex.productivebeesgenesis.mixin.beehive;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerLifecycle;

import cy.jdkdigital.productivebees.common.block.entity.AdvancedBeehiveBlockEntityAbstract;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AdvancedBeehiveBlockEntityAbstract.class)
public abstract class DesignerRetiredSimulationMixin
{
    @Inject(method = "simulateBee", at = @At("HEAD"), cancellable = true)
    private static void productivebeesgenesis$retiredSimulation(
            ServerLevel level,
            BlockPos pos,
            BlockState state,
            AdvancedBeehiveBlockEntityAbstract blockEntity,
            BeehiveBlockEntity.Occupant occupant,
            CallbackInfoReturnable<Entity> callback)
    {
        // Reads the occupant's saved type string. tryParse yields null rather than throwing when
        // the string is not a valid resource location.
        var type = ResourceLocation.tryParse(occupant.entityData().getUnsafe().getString("type"));
        // Setting a return value on this cancellable callback also cancels the rest of
        // simulateBee.
        if (BeeDesignerLifecycle.deleted(type)) callback.setReturnValue(null);
    }
}
