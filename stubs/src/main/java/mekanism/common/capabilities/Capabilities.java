// Stand-in for Mekanism's mekanism.common.capabilities.Capabilities: Mekanism's energy and chemical capabilities, only the members this mod calls.
package mekanism.common.capabilities;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.IChemicalHandler;
import mekanism.api.energy.IStrictEnergyHandler;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.EntityCapability;
import net.neoforged.neoforge.capabilities.ItemCapability;

import org.jetbrains.annotations.Nullable;

public final class Capabilities {

    /** Mekanism energy (joules) on blocks, items and entities. */
    public static final MultiTypeCapability<IStrictEnergyHandler> STRICT_ENERGY = new MultiTypeCapability<>("energy_handler", IStrictEnergyHandler.class);

    /** Chemicals on blocks, items and entities. */
    public static final MultiTypeCapability<IChemicalHandler> CHEMICAL = new MultiTypeCapability<>("chemical_handler", IChemicalHandler.class);

    private Capabilities() {
    }

    /** One capability type offered on blocks (sided), items and entities (sided). */
    public static final class MultiTypeCapability<HANDLER> {

        private final BlockCapability<HANDLER, @Nullable Direction> block;
        private final ItemCapability<HANDLER, @Nullable Void> item;
        private final EntityCapability<HANDLER, @Nullable Direction> entity;

        public MultiTypeCapability(String name, Class<HANDLER> handlerClass) {
            this.block = BlockCapability.createSided(MekanismAPI.rl(name), handlerClass);
            this.item = ItemCapability.createVoid(MekanismAPI.rl(name), handlerClass);
            this.entity = EntityCapability.createSided(MekanismAPI.rl(name), handlerClass);
        }

        public BlockCapability<HANDLER, @Nullable Direction> block() {
            return block;
        }

        public ItemCapability<HANDLER, @Nullable Void> item() {
            return item;
        }

        public EntityCapability<HANDLER, @Nullable Direction> entity() {
            return entity;
        }
    }
}
