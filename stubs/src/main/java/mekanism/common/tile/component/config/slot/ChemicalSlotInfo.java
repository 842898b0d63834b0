// Stand-in for Mekanism's mekanism.common.tile.component.config.slot.ChemicalSlotInfo: the chemical tanks one configured data type exposes, only the members this mod calls.
package mekanism.common.tile.component.config.slot;

import java.util.List;

import mekanism.api.chemical.IChemicalTank;

public class ChemicalSlotInfo extends BaseSlotInfo {

    private final List<IChemicalTank> contents;

    public ChemicalSlotInfo(boolean canInput, boolean canOutput, IChemicalTank... contents) {
        this(canInput, canOutput, List.of(contents));
    }

    public ChemicalSlotInfo(boolean canInput, boolean canOutput, List<? extends IChemicalTank> contents) {
        super(canInput, canOutput);
        this.contents = List.copyOf(contents);
    }

    public List<IChemicalTank> getTanks() {
        return contents;
    }
}
