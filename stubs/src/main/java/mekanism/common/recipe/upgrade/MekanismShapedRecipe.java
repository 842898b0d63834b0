// Stand-in for Mekanism's mekanism.common.recipe.upgrade.MekanismShapedRecipe: a shaped recipe that carries Mekanism machine data from the ingredients onto the result (tier upgrades), only the members this mod calls.
package mekanism.common.recipe.upgrade;

import java.util.ArrayList;
import java.util.List;

import mekanism.common.attachments.containers.energy.AttachedEnergy;
import mekanism.common.recipe.WrappedShapedRecipe;
import mekanism.common.registries.MekanismDataComponents;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.ShapedRecipe;

/**
 * The result takes the side configuration, ejector settings and kept data of the first
 * ingredient that has each, and the energy of all ingredients added up (into its first energy
 * container). The serializer is the subclass's.
 */
public abstract class MekanismShapedRecipe extends WrappedShapedRecipe {

    protected MekanismShapedRecipe(ShapedRecipe internal) {
        super(internal);
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider provider) {
        ItemStack result = super.assemble(input, provider);
        if (result.isEmpty()) {
            return result;
        }
        copyFirst(input, result, MekanismDataComponents.SIDE_CONFIG);
        copyFirst(input, result, MekanismDataComponents.EJECTOR);
        copyFirst(input, result, MekanismDataComponents.SUSTAINED_DATA);
        long energy = 0L;
        boolean anyEnergy = false;
        for (ItemStack stack : input.items()) {
            AttachedEnergy attached = stack.isEmpty() ? null : stack.get(MekanismDataComponents.ATTACHED_ENERGY);
            if (attached != null) {
                for (long stored : attached.containers()) {
                    energy = stored > Long.MAX_VALUE - energy ? Long.MAX_VALUE : energy + stored;
                    anyEnergy = true;
                }
            }
        }
        if (anyEnergy) {
            AttachedEnergy current = result.get(MekanismDataComponents.ATTACHED_ENERGY);
            List<Long> containers = current == null || current.containers().isEmpty() ? new ArrayList<>(List.of(0L))
                    : new ArrayList<>(current.containers());
            containers.set(0, energy);
            result.set(MekanismDataComponents.ATTACHED_ENERGY, new AttachedEnergy(containers));
        }
        return result;
    }

    private static <T> void copyFirst(CraftingInput input, ItemStack result, DataComponentType<T> type) {
        for (ItemStack stack : input.items()) {
            T value = stack.isEmpty() ? null : stack.get(type);
            if (value != null) {
                result.set(type, value);
                return;
            }
        }
    }
}
