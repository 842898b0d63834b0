// Stand-in for Minecraft's net.minecraft.client.model.EntityModel: the model of an entity, drawn into a vertex buffer; only the members this mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
    /** Draws the model's parts with the pose, light, overlay and ARGB colour. */
    public abstract void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color);
}
