// Stand-in for Mekanism's mekanism.common.registries.MekanismDataComponents: the item data components Mekanism machines keep on their items, only the members this mod calls.
package mekanism.common.registries;

import com.mojang.serialization.Codec;

import mekanism.api.MekanismAPI;
import mekanism.common.attachments.component.AttachedEjector;
import mekanism.common.attachments.component.AttachedSideConfig;
import mekanism.common.attachments.containers.energy.AttachedEnergy;
import mekanism.common.attachments.containers.fluid.AttachedFluids;
import mekanism.common.attachments.containers.item.AttachedItems;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;

public final class MekanismDataComponents {

    public static final DataComponentType<AttachedSideConfig> SIDE_CONFIG = register("side_config", AttachedSideConfig.CODEC);
    public static final DataComponentType<AttachedEjector> EJECTOR = register("ejector", AttachedEjector.CODEC);
    public static final DataComponentType<AttachedItems> ATTACHED_ITEMS = register("attached_items", AttachedItems.CODEC);
    public static final DataComponentType<AttachedFluids> ATTACHED_FLUIDS = register("attached_fluids", AttachedFluids.CODEC);
    /**
     * Each type is registered straight into the built-in registry when this class loads, unlike
     * Mekanism, which registers its data components through a deferred register.
     */
    public static final DataComponentType<AttachedEnergy> ATTACHED_ENERGY = register("attached_energy", AttachedEnergy.CODEC);
    /** What {@code writeSustainedData} wrote when the machine was broken. */
    public static final DataComponentType<CompoundTag> SUSTAINED_DATA = register("sustained_data", CompoundTag.CODEC);

    private MekanismDataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, MekanismAPI.rl(name), DataComponentType.<T>builder().persistent(codec).build());
    }
}
