package com.jalvinex.productivebeesgenesis.mixin.beehive;

import com.jalvinex.productivebeesgenesis.resource.PbResourceBridge;
import com.jalvinex.productivebeesgenesis.resource.PbResourceProduction;

import cy.jdkdigital.productivebees.common.block.entity.AdvancedBeehiveBlockEntity;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes the bee mod's advanced beehive a resource production bridge: its release flow runs the
 * resource hooks ({@link PbResourceReleaseMixin}), and the items of a mixed-output attempt are
 * claimed here before the hive would store the bee's own produce.
 */
@Mixin(value = AdvancedBeehiveBlockEntity.class, remap = false)
public abstract class PbResourceHiveMixin implements PbResourceBridge {
    @Override
    public boolean productivebeesgenesis$resourceBridgeReady() {
        return true;
    }

    @Override
    public boolean productivebeesgenesis$mixedBridgeReady() {
        return true;
    }

    /**
     * A bee whose items the scope's mixed output takes delivers nothing itself; its items are
     * committed with the scope.
     */
    @Inject(method = "deliverProduce", at = @At("HEAD"), cancellable = true)
    private void productivebeesgenesis$deferMixedItems(ServerLevel level, Bee bee, List<ItemStack> produce,
                                                       CallbackInfo callback) {
        if (PbResourceProduction.deferItems((AdvancedBeehiveBlockEntity) (Object) this, bee)) {
            callback.cancel();
        }
    }
}
