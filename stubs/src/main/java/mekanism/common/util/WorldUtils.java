// Stand-in for Mekanism's mekanism.common.util.WorldUtils: world helpers, only the members this mod calls.
package mekanism.common.util;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class WorldUtils {

    private WorldUtils() {
    }

    /**
     * What breaking the block drops. There are no loot tables in this stand-in: a block drops its
     * own item, carrying its block entity's components (as Mekanism machines do); a block without
     * an item drops nothing.
     */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity,
            @Nullable Entity entity, ItemStack tool) {
        ItemStack drop = new ItemStack(state.getBlock().asItem());
        if (drop.isEmpty()) {
            return List.of();
        }
        if (blockEntity != null) {
            drop.applyComponents(blockEntity.collectComponents());
        }
        return List.of(drop);
    }
}
