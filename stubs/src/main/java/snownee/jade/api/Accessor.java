// Stand-in for Jade's snownee.jade.api.Accessor: what Jade's providers see of the looked-at target (level, player, the server's data), only the members this mod calls.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface Accessor<T> {
    Level getLevel();

    Player getPlayer();

    /** The data the server's data providers sent for the target (empty on the server and before it arrived). */
    CompoundTag getServerData();
}
