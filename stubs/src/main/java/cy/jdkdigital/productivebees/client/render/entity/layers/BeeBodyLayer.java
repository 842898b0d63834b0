// Stand-in for the bee mod's cy.jdkdigital.productivebees.client.render.entity.layers.BeeBodyLayer: the layer drawing a bee's body for one model type,
// and the texture table; only the members this mod reads or hooks. The headless host registers no bee models, so the table stays empty.
package cy.jdkdigital.productivebees.client.render.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import cy.jdkdigital.productivebees.client.render.entity.model.ProductiveBeeModel;
import cy.jdkdigital.productivebees.common.entity.bee.ProductiveBee;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

public class BeeBodyLayer extends RenderLayer<ProductiveBee, ProductiveBeeModel<ProductiveBee>> {
    /** Model name -> layer name ("primary", "abdomen", …) -> texture. */
    public static Map<String, Map<String, ResourceLocation>> baseTextures = new HashMap<>();

    /** The bee renderer name (e.g. "default") whose bees this layer draws. */
    private final String modelType;
    private final EntityModel<ProductiveBee> model;

    public BeeBodyLayer(RenderLayerParent<ProductiveBee, ProductiveBeeModel<ProductiveBee>> parent, String modelType,
            EntityModel<ProductiveBee> model) {
        super(parent);
        this.modelType = modelType;
        this.model = model;
    }

    /** Draws the body of bees of this layer's model type; the headless host draws nothing. */
    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, ProductiveBee bee, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
    }
}
