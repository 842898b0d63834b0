package com.jalvinex.productivebeesgenesis.mixin.beehive;

import com.jalvinex.productivebeesgenesis.resource.PbResourceProduction;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import cy.jdkdigital.productivebees.common.block.entity.AdvancedBeehiveBlockEntityAbstract;
import cy.jdkdigital.productivelib.event.BeeReleaseEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Runs the bee mod's hive release flow inside a resource production scope of
 * {@link PbResourceProduction}: one scope per hive tick, the resource checks before a bee leaves,
 * and the bee that was made and its release event reported to the scope. Hives that are no
 * resource host get a no-op scope, so their flow is unchanged.
 */
@Mixin(value = AdvancedBeehiveBlockEntityAbstract.class, remap = false)
public abstract class PbResourceReleaseMixin {
    /**
     * The tick's scope is completed when the tick returns and failed when it throws; it is closed
     * either way.
     */
    @WrapMethod(method = "tickBees")
    private void productivebeesgenesis$resourceScope(ServerLevel level, BlockPos pos, BlockState state,
                                                     Operation<Void> original) {
        try (PbResourceProduction.Root root = PbResourceProduction.openRoot(
                (AdvancedBeehiveBlockEntityAbstract) (Object) this)) {
            try {
                original.call(level, pos, state);
            } catch (Throwable failure) {
                root.failed(failure);
                throw failure;
            }
            root.complete();
        }
    }

    /**
     * A bee that has stayed its time leaves only when the resource path lets it; a blocked bee
     * stays inside and tries again on a later tick.
     */
    @WrapOperation(method = "tickBees", at = @At(value = "INVOKE",
            target = "Lcy/jdkdigital/productivebees/common/block/entity/AdvancedBeehiveBlockEntityAbstract;releaseOccupant(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/entity/BeehiveBlockEntity$Occupant;Lnet/minecraft/world/level/block/entity/BeehiveBlockEntity$BeeReleaseStatus;Z)Z"))
    private boolean productivebeesgenesis$resourceTick(AdvancedBeehiveBlockEntityAbstract hive, ServerLevel level,
                                                       BlockPos pos, BlockState state,
                                                       BeehiveBlockEntity.Occupant occupant,
                                                       BeehiveBlockEntity.BeeReleaseStatus status, boolean simulated,
                                                       Operation<Boolean> original) {
        return PbResourceProduction.shouldTick(hive, occupant)
                && original.call(hive, level, pos, state, occupant, status, simulated);
    }

    /**
     * Before the bee is made, the resource path reserves its production or refuses the release
     * (the bee then stays inside).
     */
    @Inject(method = "releaseOccupant", at = @At("HEAD"), cancellable = true)
    private void productivebeesgenesis$beforeCreate(ServerLevel level, BlockPos pos, BlockState state,
                                                    BeehiveBlockEntity.Occupant occupant,
                                                    BeehiveBlockEntity.BeeReleaseStatus status, boolean simulated,
                                                    CallbackInfoReturnable<Boolean> callback) {
        if (!PbResourceProduction.beforeCreate((AdvancedBeehiveBlockEntityAbstract) (Object) this, occupant,
                simulated, status)) {
            callback.setReturnValue(false);
        }
    }

    /** The bee made from the occupant's data (simulated or real) is the one the scope tracks. */
    @ModifyVariable(method = "releaseOccupant", at = @At("STORE"), ordinal = 0)
    private Entity productivebeesgenesis$entityCreated(Entity entity) {
        if (entity != null) {
            PbResourceProduction.entityCreated((AdvancedBeehiveBlockEntityAbstract) (Object) this, entity);
        }
        return entity;
    }

    /** Keeps the release event for the report after the bee's produce was handled. */
    @WrapOperation(method = "releaseOccupant", at = @At(value = "INVOKE",
            target = "Lnet/neoforged/bus/api/IEventBus;post(Lnet/neoforged/bus/api/Event;)Lnet/neoforged/bus/api/Event;"))
    private Event productivebeesgenesis$keepReleaseEvent(IEventBus bus, Event event, Operation<Event> original,
                                                         @Share("releaseEvent") LocalRef<BeeReleaseEvent> releaseEvent) {
        Event posted = original.call(bus, event);
        if (posted instanceof BeeReleaseEvent release) {
            releaseEvent.set(release);
        }
        return posted;
    }

    /**
     * Reports the event once the produce step is over (deferred mixed items are claimed by then);
     * the bee mod's drones are never sterilized on this path.
     */
    @Inject(method = "releaseOccupant", at = @At(value = "INVOKE",
            target = "Lcy/jdkdigital/productivebees/common/block/entity/AdvancedBeehiveBlockEntityAbstract;setNonSuperChanged()V"))
    private void productivebeesgenesis$afterEvent(ServerLevel level, BlockPos pos, BlockState state,
                                                  BeehiveBlockEntity.Occupant occupant,
                                                  BeehiveBlockEntity.BeeReleaseStatus status, boolean simulated,
                                                  CallbackInfoReturnable<Boolean> callback,
                                                  @Share("releaseEvent") LocalRef<BeeReleaseEvent> releaseEvent) {
        BeeReleaseEvent event = releaseEvent.get();
        if (event != null) {
            PbResourceProduction.afterEvent((AdvancedBeehiveBlockEntityAbstract) (Object) this, event, false);
        }
    }
}
