/*
 * Makes a ConfigurableBee stop its breeding, flower and pollination behaviour when
 * MyriadCreationsEventHandler.isMyriadCreationsDisabled reports true for its type. It does this
 * with hooks at the head of several of its methods. Each injector reads the bee's current type
 * through getBeeType on every call, so the outcome follows whatever the check returns at that
 * moment.
 */
package com.jalvinex.productivebeesgenesis.mixin;

import com.jalvinex.productivebeesgenesis.MyriadCreationsEventHandler;

import cy.jdkdigital.productivebees.common.entity.bee.ConfigurableBee;

import net.minecraft.world.item.crafting.Ingredient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ConfigurableBee.class)
public abstract class MyriadDisabledBeeMixin {
    /**
     * One handler serves four boolean methods. Setting false at HEAD skips each original body, so
     * a disabled bee never self-breeds and no flower, item or block counts as valid for it.
     * Otherwise the original runs unchanged.
     */
    @Inject(method = {"canSelfBreed", "isFlowerValid", "isFlowerItem", "isFlowerBlock"}, at = @At("HEAD"), cancellable = true)
    private void productivebeesgenesis$disabledMyriadWork(CallbackInfoReturnable<Boolean> cir) {
        if (MyriadCreationsEventHandler.isMyriadCreationsDisabled(((ConfigurableBee) (Object) this).getBeeType())) {
            cir.setReturnValue(false);
        }
    }

    /**
     * An empty Ingredient matches no item stack, so no food can start breeding for a disabled bee.
     */
    @Inject(method = "getBreedingIngredient", at = @At("HEAD"), cancellable = true)
    private void productivebeesgenesis$disabledMyriadFood(CallbackInfoReturnable<Ingredient> cir) {
        if (MyriadCreationsEventHandler.isMyriadCreationsDisabled(((ConfigurableBee) (Object) this).getBeeType())) {
            cir.setReturnValue(Ingredient.EMPTY);
        }
    }

    /**
     * postPollinate returns nothing, so cancelling at HEAD skips its whole body instead of
     * substituting a value.
     */
    @Inject(method = "postPollinate", at = @At("HEAD"), cancellable = true)
    private void productivebeesgenesis$disabledMyriadPollination(CallbackInfo ci) {
        if (MyriadCreationsEventHandler.isMyriadCreationsDisabled(((ConfigurableBee) (Object) this).getBeeType())) {
            ci.cancel();
        }
    }
}
