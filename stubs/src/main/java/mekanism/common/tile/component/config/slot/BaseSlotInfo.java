// Stand-in for Mekanism's mekanism.common.tile.component.config.slot.BaseSlotInfo: directions a data type allows, only the members this mod calls.
package mekanism.common.tile.component.config.slot;

public abstract class BaseSlotInfo implements ISlotInfo {

    private final boolean canInput;
    private final boolean canOutput;

    protected BaseSlotInfo(boolean canInput, boolean canOutput) {
        this.canInput = canInput;
        this.canOutput = canOutput;
    }

    @Override
    public boolean canInput() {
        return canInput;
    }

    @Override
    public boolean canOutput() {
        return canOutput;
    }
}
