// Stand-in for Mekanism's mekanism.api.RelativeSide: a block face relative to the block's facing, only the members this mod calls.
package mekanism.api;

import net.minecraft.core.Direction;

public enum RelativeSide {
    FRONT,
    LEFT,
    RIGHT,
    BACK,
    TOP,
    BOTTOM;

    public String getTranslationKey() {
        return "direction.mekanism." + name().toLowerCase(java.util.Locale.ROOT);
    }

    /** The world direction of this side for a block facing {@code facing} (a horizontal direction). */
    public Direction getDirection(Direction facing) {
        return switch (this) {
            case FRONT -> facing;
            case BACK -> facing.getOpposite();
            // Seen from the front: the block's left is the facing turned clockwise.
            case LEFT -> facing.getAxis().isVertical() ? Direction.EAST : facing.getClockWise();
            case RIGHT -> facing.getAxis().isVertical() ? Direction.WEST : facing.getCounterClockWise();
            case TOP -> Direction.UP;
            case BOTTOM -> Direction.DOWN;
        };
    }

    /** The side of a block facing {@code facing} that looks towards {@code side}. */
    public static RelativeSide fromDirections(Direction facing, Direction side) {
        if (side == null) {
            return FRONT;
        }
        for (RelativeSide relative : values()) {
            if (relative.getDirection(facing) == side) {
                return relative;
            }
        }
        return FRONT;
    }
}
