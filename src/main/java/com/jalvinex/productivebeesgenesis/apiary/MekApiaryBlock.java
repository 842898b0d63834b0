/*
 * Defines the apiary block in both its single and its factory form, the form set by whether a
 * factory tier is passed in. The constructor builds the Mekanism block type: energy use per tick,
 * storage scaled by the bee slot count, and the allowed upgrades, plus the tier attribute for
 * factories only. The bee slot count comes from a constant or from the factory tier config. The
 * block entity type is held as a supplier and resolved only when an entity or ticker is needed. A
 * right-click opens the apiary menu, and the ticker sends client ticks and server ticks to the
 * matching Mekanism tick methods.
 */
package com.jalvinex.productivebeesgenesis.apiary;

import com.jalvinex.productivebeesgenesis.mek.MekTileMenus;

import java.util.EnumSet;
import java.util.function.Supplier;

import mekanism.api.Upgrade;
import mekanism.common.block.attribute.AttributeEnergy;
import mekanism.common.block.attribute.AttributeTier;
import mekanism.common.block.attribute.AttributeUpgradeSupport;
import mekanism.common.block.interfaces.IHasTileEntity;
import mekanism.common.block.interfaces.ITypeBlock;
import mekanism.common.content.blocktype.BlockType;
import mekanism.common.tier.FactoryTier;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The Mekanism apiary block: the single machine with {@value #BEE_SLOTS} bee slots, or a factory
 * apiary when it carries a {@link FactoryTier} (bee slots from the factory tier config). It takes
 * speed, energy and muffling upgrades and ticks its machine on the server.
 */
public class MekApiaryBlock extends Block implements EntityBlock, ITypeBlock, IHasTileEntity<TileEntityMekApiary> {
    public static final int BEE_SLOTS = 3;
    /** Joules per working bee per tick and stored joules of the single machine. */
    public static final long BASE_USAGE = 20L;
    public static final long BASE_STORAGE = 40_000L;

    private final Supplier<? extends BlockEntityType<? extends TileEntityMekApiary>> tileType;
    @Nullable
    private final FactoryTier tier;
    private final BlockType type;

    public MekApiaryBlock(Supplier<? extends BlockEntityType<? extends TileEntityMekApiary>> tileType, @Nullable FactoryTier tier,
                          BlockBehaviour.Properties properties) {
        super(properties);
        this.tileType = tileType;
        this.tier = tier;
        // The storage lambda calls getBeeSlotCount on every call, so it follows the factory config
        // as it stands then; for the single machine it gives 40,000 × 3 = 120,000 joules.
        this.type = new BlockType(new AttributeEnergy(() -> BASE_USAGE, () -> BASE_STORAGE * getBeeSlotCount()),
                new AttributeUpgradeSupport(EnumSet.of(Upgrade.SPEED, Upgrade.ENERGY, Upgrade.MUFFLING)));
        // Only a factory gets a tier attribute; the single machine's type has just energy and
        // upgrade support.
        if (tier != null) {
            type.add(new AttributeTier<>(tier));
        }
    }

    /** Bee slots of the machine this block places. */
    public int getBeeSlotCount() {
        // Clamped to at least 1, so a config value of 0 or below still gives one slot and 40,000
        // stored joules rather than none.
        return tier == null ? BEE_SLOTS : Math.max(1, FactoryApiaryConfig.forTier(tier).beeSlotCount);
    }

    @Override
    public BlockType getType() {
        return type;
    }

    @Override
    public Supplier<? extends BlockEntityType<? extends TileEntityMekApiary>> getTileType() {
        return tileType;
    }

    /** A right-click opens the machine's menu. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // When the block entity here is not an apiary, PASS lets the interaction go on to other
        // handlers instead of opening a menu.
        return level.getBlockEntity(pos) instanceof TileEntityMekApiary apiary
                ? MekTileMenus.open(level, player, apiary, ApiaryMenus.MEK_APIARY.get()) : InteractionResult.PASS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return tileType.get().create(pos, state);
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Block entities of any other type get no ticker from this block.
        if (type != tileType.get()) {
            return null;
        }
        // The unchecked cast relies on the type check above: only this block's own entity type
        // reaches this point.
        BlockEntityTicker<TileEntityMekanism> ticker = level.isClientSide() ? TileEntityMekanism::tickClient : TileEntityMekanism::tickServer;
        return (BlockEntityTicker<T>) ticker;
    }
}
