// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: the base of blocks and their settings.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** A player right-clicks the block (with an empty hand, or an item that does nothing special with it); blocks do nothing by default. */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return InteractionResult.PASS;
    }

    /** Block settings; nothing here is simulated. */
    public static class Properties {
        public static Properties of() {
            return new Properties();
        }

        public static Properties ofFullCopy(BlockBehaviour block) {
            return new Properties();
        }

        public Properties strength(float strength) {
            return this;
        }

        public Properties noOcclusion() {
            return this;
        }
    }
}
