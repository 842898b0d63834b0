// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.block.entity.AdvancedBeehiveBlockEntityAbstract: the base of the bee mod's hives (occupants age, leave and deliver), only the members this mod calls (or its mixins target).
package cy.jdkdigital.productivebees.common.block.entity;

import java.util.ArrayList;
import java.util.List;

import cy.jdkdigital.productivebees.util.BeeHelper;
import cy.jdkdigital.productivelib.event.BeeReleaseEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

public abstract class AdvancedBeehiveBlockEntityAbstract extends BeehiveBlockEntity {
    protected AdvancedBeehiveBlockEntityAbstract(BlockEntityType<?> tileEntityType, BlockPos pos, BlockState state) {
        super(tileEntityType, pos, state);
    }

    /** The hive's server tick (see {@link #tickBees}). */
    public static void tick(Level level, BlockPos pos, BlockState state, AdvancedBeehiveBlockEntityAbstract blockEntity) {
        if (level instanceof ServerLevel serverLevel) blockEntity.tickBees(serverLevel, pos, state);
    }

    /**
     * Each occupant spends one more tick inside; one that has stayed its minimum time tries to
     * leave ({@link #releaseOccupant}). It leaves with HONEY_DELIVERED when it carries nectar (or
     * the hive is simulated), else BEE_RELEASED. A simulated hive keeps its bees and restarts their
     * time after each delivery.
     */
    protected void tickBees(ServerLevel level, BlockPos pos, BlockState state) {
        List<Occupant> occupants = getOccupants();
        if (occupants.isEmpty()) return;
        List<Occupant> remaining = new ArrayList<>();
        for (Occupant occupant : occupants) {
            Occupant aged = new Occupant(occupant.entityData(), occupant.ticksInHive() + 1, occupant.minTicksInHive());
            if (aged.ticksInHive() >= aged.minTicksInHive()) {
                boolean simulated = isSimulated();
                CompoundTag data = aged.entityData().getUnsafe();
                BeeReleaseStatus status = simulated || data.getBoolean("HasNectar") ? BeeReleaseStatus.HONEY_DELIVERED : BeeReleaseStatus.BEE_RELEASED;
                if (releaseOccupant(level, pos, state, aged, status, simulated)) {
                    if (simulated) remaining.add(new Occupant(aged.entityData(), 0, aged.minTicksInHive()));
                    continue;
                }
            }
            remaining.add(aged);
        }
        setOccupants(remaining);
    }

    /**
     * Lets one bee out: the bee is made from its saved data (a simulated hive makes it through
     * {@link #simulateBee} and keeps it inside), {@link BeeReleaseEvent} is posted, and when the
     * event is not cancelled and the bee delivered honey, its produce
     * ({@link BeeHelper#getBeeProduce}) goes to {@link #deliverProduce}. A released bee then enters
     * the world. False when no bee could be made (it stays inside).
     */
    protected boolean releaseOccupant(ServerLevel level, BlockPos pos, BlockState state, Occupant occupant,
                                      BeeReleaseStatus status, boolean simulated) {
        Entity entity = simulated ? simulateBee(level, pos, state, this, occupant) : createBee(level, pos, occupant);
        if (entity == null) return false;
        if (entity instanceof Bee bee) {
            BeeReleaseEvent event = NeoForge.EVENT_BUS.post(new BeeReleaseEvent(level, bee, this, state, status));
            if (!event.isCanceled() && status == BeeReleaseStatus.HONEY_DELIVERED) {
                deliverProduce(level, bee, BeeHelper.getBeeProduce(level, bee, false, 1D));
            }
        }
        if (!simulated) level.addFreshEntity(entity);
        setNonSuperChanged();
        return true;
    }

    /** Where a delivering bee's produce goes; a hive without an inventory keeps nothing. */
    protected void deliverProduce(ServerLevel level, Bee bee, List<ItemStack> produce) {
    }

    /** True when the hive keeps its bees inside while they work. */
    protected boolean isSimulated() {
        return false;
    }

    /**
     * A bee of a simulated hive made from its saved data, standing at the hive, without entering
     * the world (its produce is worked out from it). Null when the data names no known entity.
     */
    public static @Nullable Entity simulateBee(ServerLevel level, BlockPos pos, BlockState state,
                                               AdvancedBeehiveBlockEntityAbstract blockEntity, BeehiveBlockEntity.Occupant occupant) {
        return createBee(level, pos, occupant);
    }

    /** The bee saved in the occupant's data ("id" names its type), placed above the hive. */
    private static @Nullable Entity createBee(ServerLevel level, BlockPos pos, Occupant occupant) {
        CompoundTag data = occupant.entityData().copyTag();
        EntityType<?> type = EntityType.byString(data.getString("id")).orElse(null);
        Entity entity = type == null ? null : type.create(level);
        if (entity == null) return null;
        entity.load(data);
        entity.setPos(pos.getX() + 0.5D, pos.getY() + 1D, pos.getZ() + 0.5D);
        return entity;
    }

    /** Marks the hive changed through the plain block entity path, without the hive's own extra work. */
    public void setNonSuperChanged() {
        super.setChanged();
    }
}
