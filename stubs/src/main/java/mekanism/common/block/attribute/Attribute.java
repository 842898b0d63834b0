// Stand-in for Mekanism's mekanism.common.block.attribute.Attribute: a property a Mekanism block declares (facing, tier, energy use...), only the members this mod calls.
package mekanism.common.block.attribute;

import mekanism.common.block.interfaces.ITypeBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public interface Attribute {

    /** The block's attribute of the type, or null when the block has none (or is no Mekanism block). */
    @Nullable
    static <ATTRIBUTE extends Attribute> ATTRIBUTE get(Block block, Class<ATTRIBUTE> type) {
        return block instanceof ITypeBlock typeBlock && typeBlock.getType() != null ? typeBlock.getType().get(type) : null;
    }

    @Nullable
    static <ATTRIBUTE extends Attribute> ATTRIBUTE get(BlockState state, Class<ATTRIBUTE> type) {
        return get(state.getBlock(), type);
    }

    static boolean has(Block block, Class<? extends Attribute> type) {
        return get(block, type) != null;
    }

    /** The block's tier of the given tier type, or null. */
    @Nullable
    static <TIER> TIER getTier(Block block, Class<TIER> tierType) {
        if (block instanceof ITypeBlock typeBlock && typeBlock.getType() != null) {
            for (Attribute attribute : typeBlock.getType().getAll()) {
                if (attribute instanceof AttributeTier<?> tier && tierType.isInstance(tier.tier())) {
                    return tierType.cast(tier.tier());
                }
            }
        }
        return null;
    }
}
