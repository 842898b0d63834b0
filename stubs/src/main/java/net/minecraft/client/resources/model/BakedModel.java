// Stand-in for Minecraft's net.minecraft.client.resources.model.BakedModel: a model ready to draw, only the members this mod's models override.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public interface BakedModel {
    List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand);

    /** Whether the item draws itself instead of being drawn from its quads. */
    boolean isCustomRenderer();

    ItemOverrides getOverrides();
}
