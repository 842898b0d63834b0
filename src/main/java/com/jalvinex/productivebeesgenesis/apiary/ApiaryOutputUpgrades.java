package com.jalvinex.productivebeesgenesis.apiary;

import com.jalvinex.productivebeesgenesis.util.EssenceConversionUpgradeHelper;
import com.jalvinex.productivebeesgenesis.util.UselessByproductUpgradeHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Applies the apiary's output upgrades to generated items, in this order: useless byproducts are
 * dropped, combs become comb blocks, then the essence conversion runs.
 */
final class ApiaryOutputUpgrades {
    private static final CombBlockConverter COMB_BLOCKS = new CombBlockConverter();

    private ApiaryOutputUpgrades() {
    }

    /**
     * Returns a new list; the given stacks are not changed. With {@code worstCase} the list is a
     * worst-case plan (the apiary's fit check), so the conversion takes its maximum instead of
     * sampling.
     */
    static List<ItemStack> apply(List<ItemStack> items, boolean uselessByproducts, boolean combBlocks,
            @Nullable EssenceConversionUpgradeHelper.BatchPlan conversion, boolean worstCase) {
        List<ItemStack> result = new ArrayList<>(items.size());
        for (ItemStack item : items) {
            if (!item.isEmpty() && !(uselessByproducts && UselessByproductUpgradeHelper.isPollenPuff(item))) {
                result.add(item.copy());
            }
        }
        if (combBlocks) {
            result = COMB_BLOCKS.convertCombsToBlocks(result);
        }
        if (conversion != null) {
            result = worstCase ? conversion.maximum(result) : conversion.convert(result);
        }
        return result;
    }
}
