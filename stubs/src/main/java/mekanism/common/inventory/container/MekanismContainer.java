// Stand-in for Mekanism's mekanism.common.inventory.container.MekanismContainer: a Mekanism menu with its machine slots and synced values, only the members this mod calls.
package mekanism.common.inventory.container;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import mekanism.common.inventory.container.slot.InventoryContainerSlot;
import mekanism.common.inventory.container.sync.ISyncableData;
import mekanism.common.inventory.container.sync.SyncableBoolean;
import mekanism.common.inventory.container.sync.SyncableInt;
import mekanism.common.inventory.container.sync.SyncableLong;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.jetbrains.annotations.Nullable;

public abstract class MekanismContainer extends AbstractContainerMenu {

    protected final Inventory inv;
    private final List<InventoryContainerSlot> inventoryContainerSlots = new ArrayList<>();
    private final List<ISyncableData> trackedData = new ArrayList<>();

    protected MekanismContainer(@Nullable MenuType<?> type, int id, Inventory inv) {
        super(type, id);
        this.inv = inv;
    }

    public Inventory getPlayerInventory() {
        return inv;
    }

    protected void addInventoryContainerSlot(InventoryContainerSlot slot) {
        inventoryContainerSlots.add(slot);
    }

    /** The menu's views of the machine's slots. */
    public List<InventoryContainerSlot> getInventoryContainerSlots() {
        return Collections.unmodifiableList(inventoryContainerSlots);
    }

    public void track(ISyncableData data) {
        trackedData.add(data);
    }

    public List<ISyncableData> getTrackedData() {
        return Collections.unmodifiableList(trackedData);
    }

    /**
     * Sends each value changed since the last call to the player's client, where the menu open
     * under the same id takes it (the host's in-process form of Mekanism's menu sync).
     */
    @Override
    public void broadcastChanges() {
        NetworkRegistry.ClientLink link = inv.player instanceof ServerPlayer player ? NetworkRegistry.link(player) : null;
        if (link == null) return;
        for (int index = 0; index < trackedData.size(); index++) {
            ISyncableData data = trackedData.get(index);
            if (!data.checkDirty()) continue;
            Consumer<ISyncableData> update = switch (data) {
                case SyncableInt value -> { int now = value.get(); yield copy -> ((SyncableInt) copy).set(now); }
                case SyncableLong value -> { long now = value.get(); yield copy -> ((SyncableLong) copy).set(now); }
                case SyncableBoolean value -> { boolean now = value.get(); yield copy -> ((SyncableBoolean) copy).set(now); }
                default -> copy -> { };
            };
            int property = index;
            link.runOnClient(() -> {
                if (link.clientPlayer().containerMenu instanceof MekanismContainer menu && menu.containerId == containerId
                        && property < menu.trackedData.size()) update.accept(menu.trackedData.get(property));
            });
        }
    }

    /** Shift-clicking moves nothing in this stand-in. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
