/*
 * A centrifuge factory block for one Mekanism Extras tier. The constructor stores that tier, then
 * adds an energy attribute sized by the tier's lane count and a tier attribute to the block type.
 * getLanes reports the same lane count to the shared centrifuge block code. A right-click opens
 * the Extras factory menu through MekTileMenus.
 */
package com.jalvinex.productivebeesgenesis.compat.mekanism_extras;

import com.jalvinex.productivebeesgenesis.mek.MekCentrifugeBlock;
import com.jalvinex.productivebeesgenesis.mek.MekTileMenus;
import com.jerry.mekextras.common.tier.ExtraFactoryTier;
import java.util.function.Supplier;
import mekanism.common.block.attribute.AttributeEnergy;
import mekanism.common.block.attribute.AttributeTier;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A centrifuge factory block of a Mekanism Extras tier: it carries the {@link ExtraFactoryTier} the
 * Extras factory reads its lanes from, and stores energy for each of those lanes.
 */
public class ExtraMekCentrifugeBlock extends MekCentrifugeBlock {
    private final ExtraFactoryTier extraTier;

    public ExtraMekCentrifugeBlock(Supplier<? extends BlockEntityType<TileEntityExtraMekCentrifugeFactory>> tileType, ExtraFactoryTier tier,
                                   BlockBehaviour.Properties properties) {
        // The parent gets null as its second argument; the lane count comes from extraTier through
        // the getLanes override below.
        super(tileType, null, properties);
        this.extraTier = tier;
        // Usage per tick stays BASE_USAGE, while storage grows with the lanes: a tier with 4
        // processes stores 4 × BASE_STORAGE. The lambdas capture the constructor's tier parameter,
        // not the field.
        getType().add(new AttributeEnergy(() -> BASE_USAGE, () -> BASE_STORAGE * tier.processes), new AttributeTier<>(tier));
    }

    public ExtraFactoryTier getExtraTier() {
        return extraTier;
    }

    @Override
    public int getLanes() {
        return extraTier.processes;
    }

    /** A right-click opens the Extras factory's menu. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Only a TileEntityExtraMekCentrifugeFactory at the clicked position opens the menu. Any
        // other block entity, or none at all, returns PASS so the click is not consumed.
        return level.getBlockEntity(pos) instanceof TileEntityExtraMekCentrifugeFactory factory
                ? MekTileMenus.open(level, player, factory, ExtraMekCentrifugeRegistrar.EXTRA_CENTRIFUGE_FACTORY_MENU.get())
                : InteractionResult.PASS;
    }
}
