// Stand-in for Mekanism's mekanism.common.inventory.container.tile.MekanismTileContainer: the menu of a Mekanism machine (its slots, then
// the player's inventory), only the members this mod calls.
package mekanism.common.inventory.container.tile;

import mekanism.api.inventory.IInventorySlot;
import mekanism.common.inventory.container.MekanismContainer;
import mekanism.common.inventory.slot.BasicInventorySlot;
import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.tile.factory.TileEntityFactory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;

import org.jetbrains.annotations.Nullable;

public class MekanismTileContainer<TILE extends TileEntityMekanism> extends MekanismContainer {

    protected final TILE tile;

    public MekanismTileContainer(@Nullable MenuType<?> type, int id, Inventory inv, TILE tile) {
        super(type, id, inv);
        this.tile = tile;
        for (IInventorySlot slot : tile.getInventorySlots(null)) {
            if (slot instanceof BasicInventorySlot basic) {
                addInventoryContainerSlot(basic.createContainerSlot());
            }
        }
        addInventorySlots(inv);
        tile.addContainerTrackers(this);
    }

    /** A factory's inventory sits below its process columns. */
    @Override
    protected int getInventoryYOffset() {
        return tile instanceof TileEntityFactory ? 137 : super.getInventoryYOffset();
    }

    public TILE getTileEntity() {
        return tile;
    }

    /** The machine is still in place and the player within eight blocks of it. */
    @Override
    public boolean stillValid(Player player) {
        return !tile.isRemoved() && tile.getLevel() != null && tile.getLevel().getBlockEntity(tile.getBlockPos()) == tile
                && player.distanceToSqr(tile.getBlockPos().getCenter()) <= 64.0D;
    }
}
