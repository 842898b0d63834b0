// Stand-in for Modular Machinery Reborn's es.degrassi.mmreborn.common.machine.DynamicMachine: a machine defined by data,
// by id, with its display name.
package es.degrassi.mmreborn.common.machine;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class DynamicMachine {
    private final ResourceLocation id;
    private final Component name;

    public DynamicMachine(ResourceLocation id, Component name) {
        this.id = id;
        this.name = name;
    }

    public ResourceLocation getId() {
        return id;
    }

    public Component getName() {
        return name;
    }
}
