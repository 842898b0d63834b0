// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.ItemTooltipEvent: posted when an item's tooltip
// lines are built; listeners may add lines.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.bus.api.Event;
import org.jetbrains.annotations.Nullable;

public class ItemTooltipEvent extends Event {
    private final ItemStack itemStack;
    @Nullable private final Player player;
    private final List<Component> toolTip;
    private final TooltipFlag flags;

    public ItemTooltipEvent(ItemStack itemStack, @Nullable Player player, List<Component> toolTip, TooltipFlag flags) {
        this.itemStack = itemStack;
        this.player = player;
        this.toolTip = toolTip;
        this.flags = flags;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    /** The tooltip lines; changing the list changes the tooltip. */
    public List<Component> getToolTip() {
        return toolTip;
    }

    public TooltipFlag getFlags() {
        return flags;
    }

    @Nullable
    public Player getEntity() {
        return player;
    }
}
