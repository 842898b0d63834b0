// Stand-in for Mekanism's mekanism.common.tile.component.config.slot.ISlotInfo: what a configured data type exposes and in which directions, only the members this mod calls.
package mekanism.common.tile.component.config.slot;

public interface ISlotInfo {

    boolean canInput();

    boolean canOutput();

    default boolean isEnabled() {
        return canInput() || canOutput();
    }
}
