/*
 * Routes a ConfigurableBee's type through BeeDesignerIdentity wherever it is written, read or
 * saved. Writes via setBeeType are migrated first and reads via getBeeType are resolved. Saving,
 * NBT export and attribute setup use the migrated raw TYPE value instead. Each tick checks the raw
 * TYPE string: a bee whose identity reports a failure has its tick skipped and its name labelled.
 * Once the failure clears, the server persists the migrated identity and the remembered failure is
 * dropped with a recovery log.
 */
package com.jalvinex.productivebeesgenesis.mixin;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerIdentity;

import cy.jdkdigital.productivebees.common.entity.bee.ConfigurableBee;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ConfigurableBee.class)
public abstract class PbBeeIdentityMixin {
    /**
     * Per-entity memory of the first failure seen. Non-null means the bee is currently held, and
     * the field gates both the one-time error log and the single recovery log.
     */
    @Unique
    private String productivebeesgenesis$identityFailure;

    /**
     * Replaces the argument before setBeeType uses it, so every caller stores the migrated form,
     * including the write-back in the tick hook.
     */
    @ModifyVariable(method = "setBeeType", at = @At("HEAD"), argsOnly = true)
    private String productivebeesgenesis$migrateIdentity(String value) {
        return BeeDesignerIdentity.migrate(value);
    }

    @Inject(method = "getBeeType", at = @At("RETURN"), cancellable = true)
    private void productivebeesgenesis$resolveLoadedIdentity(CallbackInfoReturnable<ResourceLocation> cir) {
        // Runs on the value getBeeType already computed, so every caller receives the resolved
        // identity rather than the stored one.
        cir.setReturnValue(BeeDesignerIdentity.resolve(cir.getReturnValue()));
    }

    /**
     * These three methods persist or derive data from the type. Applying migrate to the raw TYPE,
     * rather than the resolved getBeeType, keeps the saved value equal to the migrated stored
     * identity.
     */
    @Redirect(method = {"addAdditionalSaveData", "getNBTData", "setDefaultAttributes"}, at = @At(value = "INVOKE", target = "Lcy/jdkdigital/productivebees/common/entity/bee/ConfigurableBee;getBeeType()Lnet/minecraft/resources/ResourceLocation;"))
    private ResourceLocation productivebeesgenesis$retainedMetadataIdentity(ConfigurableBee bee) {
        return BeeDesignerIdentity.migrate(ResourceLocation.tryParse((String) bee.getEntityData().get(ConfigurableBee.TYPE)));
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void productivebeesgenesis$holdInvalidIdentity(CallbackInfo ci) {
        ConfigurableBee bee = (ConfigurableBee) (Object) this;
        String candidate = bee.getEntityData().get(ConfigurableBee.TYPE);
        String failure = BeeDesignerIdentity.failure(candidate);
        if (failure != null) {
            // Skip the tick while the identity can't be migrated; log only the first failure.
            if (productivebeesgenesis$identityFailure == null) {
                productivebeesgenesis$identityFailure = failure;
                ProductiveBeesGenesis.LOGGER.error("蜜蜂身份迁移未决，保管实体 {} 于 {}，原身份 {}：{}",
                        bee.getUUID(), bee.blockPosition(), candidate, failure);
            }
            // Cancelling at HEAD skips the entire original tick body for this entity on every tick
            // until failure returns null.
            ci.cancel();
            return;
        }

        // Store the migrated identity on the server side.
        String stored = BeeDesignerIdentity.migrate(candidate);
        // Only the server writes, and only when migrate changed the string. The write goes through
        // setBeeType, whose argument hook migrates it once more.
        if (!bee.level().isClientSide && !candidate.equals(stored)) {
            bee.setBeeType(stored);
        }
        // Reached only on a tick with no failure, so a bee that was held logs one recovery message
        // carrying its first cause, then clears the field.
        if (productivebeesgenesis$identityFailure != null) {
            ProductiveBeesGenesis.LOGGER.info("蜜蜂身份迁移恢复，实体 {} 于 {}，身份 {}；首因 {}",
                    bee.getUUID(), bee.blockPosition(), stored, productivebeesgenesis$identityFailure);
            productivebeesgenesis$identityFailure = null;
        }
    }

    @Inject(method = "getTypeName", at = @At("RETURN"), cancellable = true)
    private void productivebeesgenesis$showIdentityFailure(CallbackInfoReturnable<Component> cir) {
        // Checks the raw TYPE string rather than getBeeType, so the failure is judged on the
        // stored value itself.
        String candidate = ((ConfigurableBee) (Object) this).getEntityData().get(ConfigurableBee.TYPE);
        if (BeeDesignerIdentity.failure(candidate) != null) {
            // Copies the original name before appending, then adds a red translated status that
            // takes the raw candidate as its argument.
            cir.setReturnValue(cir.getReturnValue().copy().append(Component.literal(" "))
                    .append(Component.translatable("designer.status.identity_suspended", candidate)
                            .withStyle(ChatFormatting.RED)));
        }
    }
}
