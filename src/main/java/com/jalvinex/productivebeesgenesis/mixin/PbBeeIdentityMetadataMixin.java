/*
 * Redirects the getBeeType calls inside ProductiveBee's name, picked-item and invulnerability
 * methods. Configurable bees answer with their raw synced TYPE string passed through
 * BeeDesignerIdentity.migrate, while other bee kinds keep the original call.
 */
package com.jalvinex.productivebeesgenesis.mixin;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerIdentity;

import cy.jdkdigital.productivebees.common.entity.bee.ConfigurableBee;
import cy.jdkdigital.productivebees.common.entity.bee.ProductiveBee;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ProductiveBee.class)
public abstract class PbBeeIdentityMetadataMixin {
    @Redirect(method = {"getBeeName()Ljava/lang/String;", "getPickedResult", "isInvulnerableTo"}, at = @At(value = "INVOKE", target = "Lcy/jdkdigital/productivebees/common/entity/bee/ProductiveBee;getBeeType()Lnet/minecraft/resources/ResourceLocation;"))
    private ResourceLocation productivebeesgenesis$retainedMetadataIdentity(ProductiveBee bee) {
        // Configurable bees report the migrated raw stored type on these metadata paths.
        if ((Object) bee instanceof ConfigurableBee configurable) {
            // Reading TYPE directly bypasses getBeeType, which PbBeeIdentityMixin rewrites with
            // resolve. These paths therefore see the migrated stored identity, not the resolved
            // one.
            return BeeDesignerIdentity.migrate(ResourceLocation.tryParse((String) configurable.getEntityData().get(ConfigurableBee.TYPE)));
        }
        return bee.getBeeType();
    }
}
