// Stand-in for the bee mod's cy.jdkdigital.productivebees.client.render.entity.model.ProductiveBeeModel: the bee body model; the headless host draws no geometry.
package cy.jdkdigital.productivebees.client.render.entity.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import cy.jdkdigital.productivebees.common.entity.bee.ProductiveBee;

import net.minecraft.client.model.EntityModel;

public class ProductiveBeeModel<T extends ProductiveBee> extends EntityModel<T> {
    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
    }
}
