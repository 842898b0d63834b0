/*
 * Declares a baked model that supplies no geometry of its own. Implementers draw the item
 * themselves in renderItem. The defaults return no quads, flag the model as a custom renderer and
 * expose no item overrides.
 */
package com.jalvinex.productivebeesgenesis.client.render.cosmic;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PerspectiveModel extends BakedModel {
    /**
     * Implementers draw the whole item here, using the given pose stack, buffers, light and
     * overlay values.
     */
    void renderItem(ItemStack stack, ItemDisplayContext transformType, PoseStack matrixStack, MultiBufferSource buffer, int combinedLight, int combinedOverlay);

    @Override
    @NotNull
    default List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, @NotNull RandomSource rand) {
        // Always empty, whatever the state, side or random source, so the quad-based path draws
        // nothing.
        return Collections.emptyList();
    }

    @Override
    default boolean isCustomRenderer() {
        return true;
    }

    @Override
    @NotNull
    default ItemOverrides getOverrides() {
        return ItemOverrides.EMPTY;
    }
}
