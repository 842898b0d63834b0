// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BlockStateProperties: shared state properties.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/**
 * The direction order here differs from Minecraft's facing properties.
 */
public final class BlockStateProperties {
    public static final DirectionProperty FACING = DirectionProperty.create("facing",
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP, Direction.DOWN);
    public static final DirectionProperty HORIZONTAL_FACING = DirectionProperty.create("facing",
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);

    private BlockStateProperties() {}
}
