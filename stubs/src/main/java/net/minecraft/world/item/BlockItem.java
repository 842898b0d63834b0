// Stand-in for Minecraft's net.minecraft.world.item.BlockItem: the item that places a block.
package net.minecraft.world.item;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockItem extends Item {
    static final Map<Block, Item> BY_BLOCK = new ConcurrentHashMap<>();
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.putIfAbsent(block, this);
    }

    public Block getBlock() {
        return block;
    }

    /**
     * Places the block in the air next to the clicked face (or in the clicked block when that is air). The new block
     * entity first reads the item's block entity data (when its "id" names the entity's type), then the item's
     * components; a player not in creative uses up one item.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = level.getBlockState(context.getClickedPos()).isAir() ? context.getClickedPos()
                : context.getClickedPos().relative(context.getClickedFace());
        ItemStack stack = context.getItemInHand();
        if (!level.getBlockState(pos).isAir() || !level.setBlock(pos, block.defaultBlockState(), Level.UPDATE_ALL)) {
            return InteractionResult.FAIL;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null && !level.isClientSide()) {
            CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
            ResourceLocation type = BlockEntityType.getKey(blockEntity.getType());
            if (data != null && type != null && type.toString().equals(data.copyTag().getString("id"))) {
                data.loadInto(blockEntity, level.registryAccess());
            }
            blockEntity.applyComponents(stack.getComponents());
            blockEntity.setChanged();
        }
        Player player = context.getPlayer();
        if (player == null || !player.isCreative()) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }

    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }
}
