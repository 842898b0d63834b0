// Stand-in for Mekanism's mekanism.common.tile.interfaces.ISideConfiguration: a machine with configurable sides, only the members this mod calls.
package mekanism.common.tile.interfaces;

import mekanism.common.tile.component.TileComponentConfig;
import mekanism.common.tile.component.TileComponentEjector;

import net.minecraft.core.Direction;

public interface ISideConfiguration {

    TileComponentConfig getConfig();

    TileComponentEjector getEjector();

    /** The world direction the machine's front faces. */
    Direction getDirection();
}
