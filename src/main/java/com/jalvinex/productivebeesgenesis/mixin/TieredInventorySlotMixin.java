package com.jalvinex.productivebeesgenesis.mixin;

import com.jalvinex.productivebeesgenesis.inventory.ExternalInsertPolicy;
import com.jalvinex.productivebeesgenesis.inventory.TieredInputSlot;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Predicate;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.common.inventory.slot.BasicInventorySlot;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives every Mekanism item slot the {@link TieredInputSlot} extension. Nothing changes for a slot
 * until a machine installs something on it: a stack multiplier scales its limit, an input
 * admission and an external insert policy narrow what may go in, and output permissions gate what
 * automation may put in or take out.
 */
@Mixin(value = BasicInventorySlot.class, remap = false)
public abstract class TieredInventorySlotMixin implements TieredInputSlot {
    @Unique private IntSupplier productivebeesgenesis$inputStackMultiplier;
    @Unique private ExternalInsertPolicy productivebeesgenesis$externalInsertPolicy = ExternalInsertPolicy.ALLOW;
    @Unique private BooleanSupplier productivebeesgenesis$outputExtractionAllowed;
    @Unique private BooleanSupplier productivebeesgenesis$outputInsertionAllowed;
    @Unique private Predicate<ItemStack> productivebeesgenesis$inputInsertionAdmission;
    @Unique private boolean productivebeesgenesis$ownSlot;
    @Unique private boolean productivebeesgenesis$inputSlot;

    @Override
    public void productivebeesgenesis$setInputStackMultiplier(IntSupplier multiplier) {
        productivebeesgenesis$inputStackMultiplier = multiplier;
        TieredInputSlot.invalidateMultiplierCache();
    }

    @Override
    public IntSupplier productivebeesgenesis$getInputStackMultiplier() {
        return productivebeesgenesis$inputStackMultiplier;
    }

    @Override
    public void productivebeesgenesis$setExternalInsertPolicy(ExternalInsertPolicy policy) {
        productivebeesgenesis$externalInsertPolicy = policy == null ? ExternalInsertPolicy.ALLOW : policy;
    }

    @Override
    public ExternalInsertPolicy productivebeesgenesis$getExternalInsertPolicy() {
        return productivebeesgenesis$externalInsertPolicy;
    }

    @Override
    public void productivebeesgenesis$markOwnSlot() {
        productivebeesgenesis$ownSlot = true;
    }

    @Override
    public boolean productivebeesgenesis$isOwnSlot() {
        return productivebeesgenesis$ownSlot;
    }

    @Override
    public void productivebeesgenesis$markInputSlot() {
        productivebeesgenesis$inputSlot = true;
    }

    @Override
    public boolean productivebeesgenesis$isInputSlot() {
        return productivebeesgenesis$inputSlot;
    }

    @Override
    public void productivebeesgenesis$setOutputExtractionAllowed(BooleanSupplier allowed) {
        productivebeesgenesis$outputExtractionAllowed = allowed;
    }

    @Override
    public void productivebeesgenesis$setOutputInsertionAllowed(BooleanSupplier allowed) {
        productivebeesgenesis$outputInsertionAllowed = allowed;
    }

    @Override
    public void productivebeesgenesis$setInputInsertionAdmission(Predicate<ItemStack> allowed) {
        productivebeesgenesis$inputInsertionAdmission = allowed;
    }

    /**
     * The slot's own limit times the installed multiplier (none, or one below 2, leaves it as is),
     * saturating at Integer.MAX_VALUE.
     */
    @Inject(method = "getLimit", at = @At("RETURN"), cancellable = true)
    private void productivebeesgenesis$tieredLimit(ItemStack stack, CallbackInfoReturnable<Integer> callback) {
        int multiplier = productivebeesgenesis$getCachedMultiplier();
        if (multiplier > 1) {
            callback.setReturnValue((int) Math.min(Integer.MAX_VALUE, (long) callback.getReturnValueI() * multiplier));
        }
    }

    /**
     * Refusals come before the slot's own rules: outside automation under a DENY policy, an input
     * slot's admission, and automation while the output insertion permission is off. The machine
     * itself (INTERNAL) is held only by the input admission.
     */
    @Inject(method = "isItemValidForInsertion", at = @At("HEAD"), cancellable = true)
    private void productivebeesgenesis$insertionRules(ItemStack stack, AutomationType automationType,
                                                      CallbackInfoReturnable<Boolean> callback) {
        boolean external = automationType != AutomationType.INTERNAL;
        if (automationType == AutomationType.EXTERNAL
                && productivebeesgenesis$externalInsertPolicy == ExternalInsertPolicy.DENY
                || productivebeesgenesis$inputSlot && productivebeesgenesis$inputInsertionAdmission != null
                && !productivebeesgenesis$inputInsertionAdmission.test(stack)
                || external && productivebeesgenesis$outputInsertionAllowed != null
                && !productivebeesgenesis$outputInsertionAllowed.getAsBoolean()) {
            callback.setReturnValue(false);
        }
    }

    /** Automation takes nothing out while the output extraction permission is off. */
    @Inject(method = "extractItem", at = @At("HEAD"), cancellable = true)
    private void productivebeesgenesis$extractionRule(int amount, Action action, AutomationType automationType,
                                                      CallbackInfoReturnable<ItemStack> callback) {
        if (automationType != AutomationType.INTERNAL && productivebeesgenesis$outputExtractionAllowed != null
                && !productivebeesgenesis$outputExtractionAllowed.getAsBoolean()) {
            callback.setReturnValue(ItemStack.EMPTY);
        }
    }
}
