package com.jalvinex.productivebeesgenesis.mek;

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
import mekanism.common.tile.factory.TileEntityFactory;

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
 * A Mekanism honey centrifuge block: the single machine, or a centrifuge factory when it carries a
 * {@link FactoryTier}. It takes speed, energy and muffling upgrades and ticks its machine on the
 * server.
 */
public class MekCentrifugeBlock extends Block implements EntityBlock, ITypeBlock, IHasTileEntity<TileEntityMekanism> {
    /**
     * Joules per tick of one operation and stored joules of the single machine. Every lane pays the
     * usage for each operation it runs, so a factory keeps it and scales only the storage by its
     * processes.
     */
    public static final long BASE_USAGE = 50L;
    public static final long BASE_STORAGE = 20_000L;

    private final Supplier<? extends BlockEntityType<? extends TileEntityMekanism>> tileType;
    @Nullable
    private final FactoryTier tier;
    private final BlockType type;

    public MekCentrifugeBlock(Supplier<? extends BlockEntityType<? extends TileEntityMekanism>> tileType, @Nullable FactoryTier tier,
                              BlockBehaviour.Properties properties) {
        super(properties);
        this.tileType = tileType;
        this.tier = tier;
        long lanes = tier == null ? 1 : tier.processes;
        this.type = new BlockType(new AttributeEnergy(() -> BASE_USAGE, () -> BASE_STORAGE * lanes),
                new AttributeUpgradeSupport(EnumSet.of(Upgrade.SPEED, Upgrade.ENERGY, Upgrade.MUFFLING)));
        if (tier != null) {
            type.add(new AttributeTier<>(tier));
        }
    }

    /** The factory tier, or null for the single machine. */
    @Nullable
    public FactoryTier getTier() {
        return tier;
    }

    /** Lanes of the machine this block places. */
    public int getLanes() {
        return tier == null ? TileEntityMekCentrifuge.LANES : tier.processes;
    }

    @Override
    public BlockType getType() {
        return type;
    }

    @Override
    public Supplier<? extends BlockEntityType<? extends TileEntityMekanism>> getTileType() {
        return tileType;
    }

    /** A right-click opens the machine's menu. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        BlockEntity tile = level.getBlockEntity(pos);
        if (tile instanceof TileEntityMekCentrifuge centrifuge) {
            return MekTileMenus.open(level, player, centrifuge, MekCentrifugeMenus.MEK_CENTRIFUGE.get());
        }
        if (tile instanceof TileEntityFactory<?> factory) {
            return MekTileMenus.open(level, player, factory, MekCentrifugeMenus.MEK_CENTRIFUGE_FACTORY.get());
        }
        return InteractionResult.PASS;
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
        if (type != tileType.get()) {
            return null;
        }
        BlockEntityTicker<TileEntityMekanism> ticker = level.isClientSide() ? TileEntityMekanism::tickClient : TileEntityMekanism::tickServer;
        return (BlockEntityTicker<T>) ticker;
    }
}
