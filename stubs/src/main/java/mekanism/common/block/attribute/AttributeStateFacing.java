// Stand-in for Mekanism's mekanism.common.block.attribute.AttributeStateFacing: a block whose state stores which way it faces, only the members this mod calls.
package mekanism.common.block.attribute;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public class AttributeStateFacing implements Attribute {

    private final Property<Direction> facingProperty;

    /** Facing one of the four horizontal directions. */
    public AttributeStateFacing() {
        this(BlockStateProperties.HORIZONTAL_FACING);
    }

    public AttributeStateFacing(Property<Direction> facingProperty) {
        this.facingProperty = facingProperty;
    }

    public Property<Direction> getFacingProperty() {
        return facingProperty;
    }

    /** The facing stored in the state; NORTH when the state has no facing. */
    public Direction getDirection(BlockState state) {
        return state.hasProperty(facingProperty) ? state.getValue(facingProperty) : Direction.NORTH;
    }

    public BlockState setDirection(BlockState state, Direction facing) {
        return state.hasProperty(facingProperty) ? state.setValue(facingProperty, facing) : state;
    }
}
