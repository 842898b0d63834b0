// Stand-in for Jade's snownee.jade.api.ITooltip: the lines of Jade's tooltip, only the members this mod calls.
package snownee.jade.api;

import net.minecraft.network.chat.Component;

public interface ITooltip {
    /** Adds a line. */
    void add(Component component);
}
