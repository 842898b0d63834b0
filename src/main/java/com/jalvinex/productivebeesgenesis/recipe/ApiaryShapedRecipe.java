/*
 * Shaped crafting recipe for upgrading apiary and centrifuge machines that carries the ingredient
 * machines' contents and data into the result. assemble runs Mekanism's shaped assembly on a copy
 * of the grid whose machine stacks lack item and fluid containers. It then moves items, fluids and
 * block-entity data over through the transfer classes. A refused step yields an empty stack, and
 * matches treats an empty assemble result as no match, so such grids never produce output. The
 * serializer wraps the vanilla shaped recipe codecs.
 */
package com.jalvinex.productivebeesgenesis.recipe;

import com.jalvinex.productivebeesgenesis.apiary.MekApiaryBlock;
import com.jalvinex.productivebeesgenesis.mek.MekCentrifugeBlock;
import com.jalvinex.productivebeesgenesis.util.DevLog;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;

import mekanism.common.attachments.containers.ContainerType;
import mekanism.common.recipe.WrappedShapedRecipe;
import mekanism.common.recipe.upgrade.MekanismShapedRecipe;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * 自定义合成配方：Mek Apiary / Centrifuge 升级。
 * <p>
 * 合成逻辑跟随 Mekanism 有序配方，但：
 * <ul>
 *   <li>matches: 标准合成匹配 + 非空输出检查。</li>
 *   <li>assemble: 构建失败时返回 EMPTY，拒绝错误合成。</li>
 * </ul>
 */
public final class ApiaryShapedRecipe extends MekanismShapedRecipe {

    /**
     * Single serializer instance returned by getSerializer; recipe data and network sync go
     * through its codecs.
     */
    public static final RecipeSerializer<ApiaryShapedRecipe> SERIALIZER =
            new ApiaryShapedRecipeSerializer();

    public ApiaryShapedRecipe(ShapedRecipe out) {
        super(out);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return SERIALIZER;
    }

    /**
     * 匹配逻辑。
     * <ul>
     *   <li>执行标准合成匹配。</li>
     *   <li>额外检查：assemble 返回非空（如果 assemble 返回 EMPTY，说明有代码拒绝合成，
     *       此时配方不匹配）。</li>
     * </ul>
     */
    @Override
    public boolean matches(CraftingInput inv, Level world) {
        // Grid shape and ingredients are checked first, so assemble only runs on grids that
        // already fit.
        if (!getInternal().matches(inv, world)) {
            return false;
        }

        // 检查 assemble 是否会成功
        ItemStack result = assemble(inv, world.registryAccess());
        // Running the full assemble here makes every transfer check part of matching, and it runs
        // again on each match query.
        return !result.isEmpty();
    }

    /**
     * 合成逻辑。
     *
     * <ul>
     *   <li>正常情况：构建结果，移交容器与流体，然后移植所有机器级跨 BE 数据。</li>
     *   <li>构建失败：返回 {@link ItemStack#EMPTY}。</li>
     * </ul>
     */
    @Override
    public ItemStack assemble(CraftingInput inv, HolderLookup.Provider registryAccess) {
        ItemStack resultItem = getResultItem(registryAccess);
        if (resultItem.isEmpty()) {
            return ItemStack.EMPTY;
        }

        // Results that are not blocks, or blocks that are neither machine, use Mekanism's plain
        // assembly.
        if (!(resultItem.getItem() instanceof BlockItem bi)) {
            return super.assemble(inv, registryAccess);
        }
        Block resultBlock = bi.getBlock();
        boolean isApiaryResult = resultBlock instanceof MekApiaryBlock;
        boolean isCentrifugeResult = resultBlock instanceof MekCentrifugeBlock;

        if (!isApiaryResult && !isCentrifugeResult) {
            // 非 Apiary/Centrifuge 合成 → 原版逻辑
            return super.assemble(inv, registryAccess);
        }

        List<ItemStack> inputs = ApiaryCraftingDataTransfer
                .collectMachineInputs(inv, isApiaryResult, isCentrifugeResult);

        // Reject machine blocks that are not transfer sources for this result
        // but still carry components, since their data would be lost.
        for (ItemStack input : inv.items()) {
            // For example, a centrifuge with stored contents in an apiary recipe is not a source,
            // so the craft is refused. A fresh one with an empty component patch is allowed.
            if (input.getItem() instanceof BlockItem inputBlockItem
                    && (inputBlockItem.getBlock() instanceof MekApiaryBlock || inputBlockItem.getBlock() instanceof MekCentrifugeBlock)
                    && !inputs.contains(input)
                    && !input.isComponentsPatchEmpty()) {
                return ItemStack.EMPTY;
            }
        }

        // With no machine inputs there is nothing to transfer.
        if (inputs.isEmpty()) {
            return super.assemble(inv, registryAccess);
        }

        // Build stripped inventory: remove the item and fluid container
        // components from machine inputs; their contents are transferred
        // separately below.
        List<ItemStack> stripped = new ArrayList<>(inv.size());
        // Only the collected machine stacks are copied and stripped. Other stacks go into the new
        // grid unchanged, and grid order is kept so the pattern still matches.
        for (ItemStack item : inv.items()) {
            if (inputs.contains(item)) {
                ItemStack copy = item.copy();
                copy.remove(ContainerType.ITEM.getComponentType());
                copy.remove(ContainerType.FLUID.getComponentType());
                stripped.add(copy);
            } else {
                stripped.add(item);
            }
        }

        // Keeps the original width and height so the shaped pattern lines up.
        CraftingInput strippedInv = CraftingInput.of(inv.width(), inv.height(), stripped);
        ItemStack result = super.assemble(strippedInv, registryAccess);

        if (result.isEmpty()) {
            return ItemStack.EMPTY;
        }

        // A single machine input passes all of its components on to the result.
        if (inputs.size() == 1) {
            // A lone machine's full component patch, containers included, is applied over the base
            // result before the transfer steps below run.
            result.applyComponents(inputs.getFirst().getComponentsPatch());
        }

        // 1. ItemContainerContents
        boolean transferred;
        // A false return from either transfer, meaning the contents could not be placed, drops the
        // craft.
        if (isApiaryResult) {
            transferred = ApiaryCraftingInventoryTransfer.transfer(inputs, result);
        } else {
            transferred = CentrifugeCraftingInventoryTransfer.transfer(inputs, result);
        }
        if (!transferred) {
            return ItemStack.EMPTY;
        }

        // 2. Fluid container contents
        if (!MachineCraftingFluidTransfer.transfer(inputs, result)) {
            return ItemStack.EMPTY;
        }

        // 3. 其他跨 BE 数据统一转移。任一解析或合并失败都取消合成。
        try {
            // Runs after items and fluids are placed; unlike them, this step signals failure by
            // throwing instead of returning false.
            ApiaryCraftingDataTransfer
                    .transferAllBlockEntityData(inputs, result, resultBlock,
                            isApiaryResult);
        } catch (RuntimeException e) {
            // Catches IllegalArgumentException as well as the ArithmeticException from upgrade
            // count overflow.
            DevLog.error("合成升级: 自定义数据无法完整转移，拒绝合成", e);
            return ItemStack.EMPTY;
        }

        return result;
    }

    /**
     * Custom serializer that creates ApiaryShapedRecipe instances.
     */
    public static final class ApiaryShapedRecipeSerializer
            implements RecipeSerializer<ApiaryShapedRecipe> {

        /**
         * Decodes a vanilla shaped recipe and wraps it, and encoding unwraps it through
         * getInternal. The stored format is therefore that of a plain shaped recipe.
         */
        private static final MapCodec<ApiaryShapedRecipe> CODEC =
                ShapedRecipe.Serializer.CODEC.xmap(
                        ApiaryShapedRecipe::new,
                        WrappedShapedRecipe::getInternal);

        /**
         * Applies the same wrap and unwrap mapping to the network form.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, ApiaryShapedRecipe> STREAM_CODEC =
                ShapedRecipe.Serializer.STREAM_CODEC.map(
                        ApiaryShapedRecipe::new,
                        WrappedShapedRecipe::getInternal);

        @Override
        public MapCodec<ApiaryShapedRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, ApiaryShapedRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}
