// Stand-in for the bee mod's library's cy.jdkdigital.productivelib.event.BeeReleaseEvent: posted when a bee leaves a hive; cancelling keeps its produce, only the members this mod calls.
package cy.jdkdigital.productivelib.event;

import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class BeeReleaseEvent extends Event implements ICancellableEvent {
    private final Level level;
    private final Bee bee;
    private final BlockEntity blockEntity;
    private final BlockState state;
    private final BeehiveBlockEntity.BeeReleaseStatus beeState;

    public BeeReleaseEvent(Level level, Bee bee, BlockEntity blockEntity, BlockState state, BeehiveBlockEntity.BeeReleaseStatus beeState) {
        this.level = level;
        this.bee = bee;
        this.blockEntity = blockEntity;
        this.state = state;
        this.beeState = beeState;
    }

    public Level getLevel() {
        return level;
    }

    public Bee getBee() {
        return bee;
    }

    public BlockEntity getBlockEntity() {
        return blockEntity;
    }

    public BlockState getState() {
        return state;
    }

    /** Why the bee left, e.g. HONEY_DELIVERED after a successful trip. */
    public BeehiveBlockEntity.BeeReleaseStatus getBeeState() {
        return beeState;
    }
}
