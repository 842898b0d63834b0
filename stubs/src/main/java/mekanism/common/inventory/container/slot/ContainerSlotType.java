// Stand-in for Mekanism's mekanism.common.inventory.container.slot.ContainerSlotType: the role of a slot in a machine menu, only the members this mod calls.
package mekanism.common.inventory.container.slot;

public enum ContainerSlotType {
    NORMAL,
    IGNORED,
    VALIDITY,
    INPUT,
    EXTRA,
    OUTPUT,
    POWER
}
