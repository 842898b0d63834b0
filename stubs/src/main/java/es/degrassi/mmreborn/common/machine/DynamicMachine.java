// Stand-in for Modular Machinery Reborn's es.degrassi.mmreborn.common.machine.DynamicMachine: a machine defined by data
// (kept by id in ModularMachineryReborn.MACHINES), with its display name.
package es.degrassi.mmreborn.common.machine;

import net.minecraft.network.chat.Component;

public class DynamicMachine {
    private final Component name;

    public DynamicMachine(Component name) {
        this.name = name;
    }

    public Component getName() {
        return name;
    }
}
