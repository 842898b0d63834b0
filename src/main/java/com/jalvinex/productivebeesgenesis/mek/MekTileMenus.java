package com.jalvinex.productivebeesgenesis.mek;

import com.jalvinex.productivebeesgenesis.apiary.IPbUpgradeHost;
import com.jalvinex.productivebeesgenesis.apiary.TileEntityMekApiary;

import mekanism.common.inventory.container.tile.MekanismTileContainer;
import mekanism.common.tile.base.TileEntityMekanism;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

import org.jetbrains.annotations.Nullable;

/**
 * The menus of this mod's Mekanism machines: a Mekanism tile container over the machine. The server
 * opens it with the machine's position; the client's menu finds its machine at that position in the
 * client's level. A machine taking PB upgrades also has the input and output slot of its PB upgrade
 * window in its menu.
 */
public final class MekTileMenus {
    private MekTileMenus() {}

    /** A menu type over machines of the class; {@code self} names the registered type the menus carry. */
    public static <T extends TileEntityMekanism> MenuType<MekanismTileContainer<T>> type(Class<? super T> tileClass,
            Supplier<? extends MenuType<?>> self) {
        return IMenuTypeExtension.create((id, inventory, data) -> menu(self.get(), id, inventory,
                clientTile(tileClass, inventory, data)));
    }

    private static <T extends TileEntityMekanism> MekanismTileContainer<T> menu(@Nullable MenuType<?> type, int id, Inventory inventory, T tile) {
        IPbUpgradeHost pbUpgrades = pbUpgradeHost(tile);
        return new MekanismTileContainer<>(type, id, inventory, tile) {
            {
                if (pbUpgrades != null) {
                    addSlot(pbUpgrades.getPbUpgradeInputSlot().createContainerSlot());
                    addSlot(pbUpgrades.getPbUpgradeOutputSlot().createContainerSlot());
                }
            }
        };
    }

    /** The PB upgrades of the machine that its menu's slots and its screen's PB upgrade window show; null when it takes none. */
    @Nullable
    public static IPbUpgradeHost pbUpgradeHost(TileEntityMekanism tile) {
        return tile instanceof TileEntityMekApiary apiary ? apiary.getUpgradeHandler() : tile instanceof IPbUpgradeHost host ? host : null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends TileEntityMekanism> T clientTile(Class<? super T> tileClass, Inventory inventory,
            @Nullable RegistryFriendlyByteBuf data) {
        if (data == null) throw new IllegalStateException("A machine menu needs the machine's position");
        BlockPos pos = data.readBlockPos();
        Object tile = inventory.player.level().getBlockEntity(pos);
        if (!tileClass.isInstance(tile)) throw new IllegalStateException("No " + tileClass.getSimpleName() + " at " + pos);
        return (T) tile;
    }

    /**
     * A player right-clicks the machine: the server opens its menu, titled with the block's name. The
     * use counts as done on both sides.
     */
    public static <T extends TileEntityMekanism> InteractionResult open(Level level, Player player, T tile,
            MenuType<MekanismTileContainer<T>> type) {
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(new SimpleMenuProvider((id, inventory, opener) -> menu(type, id, inventory, tile),
                    tile.getBlockState().getBlock().getName()), tile.getBlockPos());
        }
        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }
}
