package com.jalvinex.productivebeesgenesis.mek;

import cy.jdkdigital.productivebees.common.recipe.CentrifugeRecipe;

import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * Saved-state pieces of {@link PbRecipeProcessor}.
 */
final class PbRecipeProcessorStateHelper {
    private PbRecipeProcessorStateHelper() {
    }

    /**
     * The work a lane's paid progress belongs to: one input item, the recipe frozen when the work
     * started (absent for Myriad Creations work, which has no PB recipe) and the base ticks. Paid
     * progress always finishes with the frozen outputs, whatever recipe reloads happen meanwhile.
     */
    static final class PaidWork {
        private static final Set<String> KEYS = Set.of("input", "recipe", "base_ticks");

        final ItemStack input;
        final RecipeHolder<CentrifugeRecipe> recipe;
        final int baseTicks;
        private final CompoundTag frozen;
        private HolderLookup.Provider reservedFor;
        private PbPausedWorkBuffer.Entry reservation;

        private PaidWork(ItemStack input, RecipeHolder<CentrifugeRecipe> recipe, CompoundTag frozen, int baseTicks) {
            this.input = input.copyWithCount(1);
            this.recipe = recipe;
            this.frozen = frozen;
            this.baseTicks = baseTicks;
        }

        static PaidWork myriad(ItemStack input, int baseTicks) {
            return new PaidWork(input, null, null, baseTicks);
        }

        static PaidWork create(ItemStack input, RecipeHolder<CentrifugeRecipe> recipe, int baseTicks,
                               HolderLookup.Provider lookup) {
            PbCentrifugeRecipeSnapshot.Snapshot snapshot =
                    PbCentrifugeRecipeSnapshot.capture(recipe, input.copyWithCount(1), lookup);
            return new PaidWork(input, snapshot.recipe(), snapshot.tag(), baseTicks);
        }

        /** Rejects unknown keys, a missing or multi-item input and negative base ticks. */
        static PaidWork load(CompoundTag tag, HolderLookup.Provider lookup) {
            if (!KEYS.containsAll(tag.getAllKeys())
                    || !tag.contains("input", Tag.TAG_COMPOUND)
                    || !tag.contains("base_ticks", Tag.TAG_INT)
                    || tag.getInt("base_ticks") < 0
                    || tag.contains("recipe") && !tag.contains("recipe", Tag.TAG_COMPOUND)) {
                throw new IllegalArgumentException("Invalid paid centrifuge work");
            }
            ItemStack input = ItemStack.parse(lookup, tag.getCompound("input")).orElseThrow();
            if (input.getCount() != 1) {
                throw new IllegalArgumentException("Invalid paid centrifuge input");
            }
            if (!tag.contains("recipe")) {
                return myriad(input, tag.getInt("base_ticks"));
            }
            CompoundTag frozen = tag.getCompound("recipe").copy();
            return new PaidWork(input, PbCentrifugeRecipeSnapshot.restore(frozen, input, lookup), frozen,
                    tag.getInt("base_ticks"));
        }

        boolean myriad() {
            return recipe == null;
        }

        /** Never contains the reservation-only key "process". */
        CompoundTag save(HolderLookup.Provider lookup) {
            CompoundTag tag = new CompoundTag();
            tag.put("input", input.save(lookup));
            if (frozen != null) {
                tag.put("recipe", frozen.copy());
            }
            tag.putInt("base_ticks", baseTicks);
            return tag;
        }

        /** The budget entry of this work, measured once per registry provider. */
        PbPausedWorkBuffer.Entry reservation(HolderLookup.Provider lookup) {
            if (reservation == null || reservedFor != lookup) {
                reservation = PbPausedWorkBuffer.Entry.paid(this, lookup);
                reservedFor = lookup;
            }
            return reservation;
        }
    }
}
