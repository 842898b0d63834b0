/*
 * Turns a centrifuge recipe into a versioned NBT tag and back, and can build a FrozenRecipe whose
 * outputs are fixed instead of read from the live recipe. capture reads outputs through
 * PbRecipeCompleter's cache and the recipe's fluid output, then writes them under version 2. When
 * an input stack is given, capture also builds the matching frozen recipe from the same data.
 * restore strictly validates a version 1 or 2 tag and rebuilds a FrozenRecipe around a given
 * input. Both paths reject non-finite chances and templates whose count is not 1.
 */
package com.jalvinex.productivebeesgenesis.mek;

import cy.jdkdigital.productivebees.common.recipe.CentrifugeRecipe;
import cy.jdkdigital.productivelib.common.recipe.TagOutputRecipe;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

final class PbCentrifugeRecipeSnapshot {
    private static final String VERSION = "version";
    private static final String ID = "id";
    private static final String ITEMS = "items";
    private static final String STACK = "stack";
    private static final String AMOUNTS = "amounts";
    private static final String FLUID = "fluid";
    /**
     * restore rejects a tag holding any root key outside this set; fluid may be absent, while
     * version, id and items are checked separately.
     */
    private static final Set<String> ROOT_KEYS = Set.of(VERSION, ID, ITEMS, FLUID);
    private static final Set<String> OUTPUT_KEYS = Set.of(STACK, AMOUNTS);
    /**
     * Version written by capture; restore still accepts version 1.
     */
    private static final int VERSION_INTEGER_OUTPUT_AMOUNTS = 2;

    private PbCentrifugeRecipeSnapshot() {
    }

    static CompoundTag capture(RecipeHolder<CentrifugeRecipe> holder, HolderLookup.Provider lookup) {
        // With no input stack no frozen recipe is built, so the record's recipe is null and only
        // its tag is useful.
        return capture(holder, null, lookup).tag();
    }

    /**
     * optional may be null, in which case only the tag is filled; otherwise it becomes the
     * single-count input of a frozen recipe that keeps the source recipe's id.
     */
    static Snapshot capture(RecipeHolder<CentrifugeRecipe> holder, ItemStack optional,
                            HolderLookup.Provider lookup) {
        CompoundTag tag = new CompoundTag();
        tag.putInt(VERSION, VERSION_INTEGER_OUTPUT_AMOUNTS);
        tag.putString(ID, holder.id().toString());

        ListTag items = new ListTag();
        var outputs = new java.util.ArrayList<TagOutputRecipe.ChancedOutput>();
        for (var entry : PbRecipeCompleter.getRecipeOutputsCached(holder.value()).entrySet()) {
            CompoundTag item = new CompoundTag();
            // Each output is saved with count 1 because quantity lives in min and max; restore
            // refuses any stored stack whose count differs.
            ItemStack template = entry.getKey().copyWithCount(1);
            Tag stackTag = template.save(lookup);
            item.put(STACK, stackTag);
            // Example: min 1, max 3 and chance 0.5 give amounts {1, 3, 1056964608}, the raw bits
            // of 0.5f, which restore turns back into exactly 0.5.
            TagOutputRecipe.ChancedOutput output = entry.getValue();
            // The chance is stored as its raw float bits so it round-trips exactly.
            item.putIntArray(AMOUNTS, new int[] {
                    output.min(),
                    output.max(),
                    Float.floatToRawIntBits(output.chance()),
            });
            items.add(item);
            if (optional != null) {
                // The in-memory recipe obeys the same finite-chance rule as restore, so capture
                // fails rather than hold an output restore would refuse.
                if (!Float.isFinite(output.chance())) {
                    throw new IllegalArgumentException("Invalid frozen PB output");
                }
                // A stack with no component changes is rebuilt from its item alone; one with
                // components is parsed back from the saved tag, the same route restore takes.
                ItemStack templateStack = template.getComponentsPatch().isEmpty()
                        ? new ItemStack(template.getItemHolder(), 1)
                        : ItemStack.parse(lookup, stackTag).orElseThrow();
                if (templateStack.getCount() != 1) {
                    throw new IllegalArgumentException("Invalid frozen PB template");
                }
                outputs.add(new TagOutputRecipe.ChancedOutput(
                        Ingredient.of(templateStack), output.min(), output.max(), output.chance()));
            }
        }
        tag.put(ITEMS, items);

        // The fluid is written only when non-empty, so a missing fluid key means no fluid output
        // on restore.
        FluidStack optionalFluid = holder.value().getFluidOutputs();
        if (!optionalFluid.isEmpty()) {
            Tag fluidTag = optionalFluid.save(lookup);
            tag.put(FLUID, fluidTag);
            if (optional != null) {
                // Skipped without an input stack, since then no frozen recipe needs the fluid.
                optionalFluid = optionalFluid.getComponentsPatch().isEmpty()
                        ? new FluidStack(optionalFluid.getFluidHolder(), optionalFluid.getAmount())
                        : FluidStack.parse(lookup, fluidTag).orElseThrow();
            }
        }
        RecipeHolder<CentrifugeRecipe> recipe = optional == null ? null : new RecipeHolder<>(
                holder.id(), new FrozenRecipe(optional, outputs, optionalFluid));
        return new Snapshot(tag, recipe);
    }

    static RecipeHolder<CentrifugeRecipe> restore(CompoundTag tag, ItemStack optional,
                                                  HolderLookup.Provider lookup) {
        // By precedence the version test means "neither 1 nor 2". An empty items list passes; a
        // non-empty one must hold only compounds, which makes the cast in the loop below sound.
        if (!ROOT_KEYS.containsAll(tag.getAllKeys())
                || !tag.contains(VERSION, Tag.TAG_INT)
                || tag.getInt(VERSION) != 1
                && tag.getInt(VERSION) != VERSION_INTEGER_OUTPUT_AMOUNTS
                || !tag.contains(ID, Tag.TAG_STRING)
                || !(tag.get(ITEMS) instanceof ListTag items)
                || !items.isEmpty() && items.getElementType() != Tag.TAG_COMPOUND) {
            throw new IllegalArgumentException("Invalid frozen PB recipe");
        }

        var outputs = new java.util.ArrayList<TagOutputRecipe.ChancedOutput>();
        for (Tag element : items) {
            CompoundTag item = (CompoundTag) element;
            int min;
            int max;
            float chance;
            if (tag.getInt(VERSION) == 1) {
                // Version 1 stored min, max and chance as separate entries.
                if (!Set.of(STACK, "min", "max", "chance").containsAll(item.getAllKeys())
                        || !item.contains("min", Tag.TAG_INT)
                        || !item.contains("max", Tag.TAG_INT)
                        || !item.contains("chance", Tag.TAG_FLOAT)) {
                    throw new IllegalArgumentException("Invalid frozen PB output");
                }
                min = item.getInt("min");
                max = item.getInt("max");
                chance = item.getFloat("chance");
            } else {
                // Version 2 entries need exactly three ints, in the order capture writes them.
                if (!OUTPUT_KEYS.containsAll(item.getAllKeys())
                        || !item.contains(AMOUNTS, Tag.TAG_INT_ARRAY)
                        || item.getIntArray(AMOUNTS).length != 3) {
                    throw new IllegalArgumentException("Invalid frozen PB output amounts");
                }
                int[] amounts = item.getIntArray(AMOUNTS);
                min = amounts[0];
                max = amounts[1];
                chance = Float.intBitsToFloat(amounts[2]);
            }
            // Raw bits can decode to NaN or infinity, which are refused, as is a missing or
            // non-compound stack.
            if (!item.contains(STACK, Tag.TAG_COMPOUND) || !Float.isFinite(chance)) {
                throw new IllegalArgumentException("Invalid frozen PB output");
            }
            // An unparseable stack makes orElseThrow throw rather than yield an empty output.
            ItemStack resolved = ItemStack.parse(lookup, item.getCompound(STACK)).orElseThrow();
            if (resolved.getCount() != 1) {
                throw new IllegalArgumentException("Invalid frozen PB template");
            }
            outputs.add(new TagOutputRecipe.ChancedOutput(
                    Ingredient.of(resolved), min, max, chance));
        }

        // With no fluid key the fluid stays EMPTY, which FrozenRecipe turns into a null fluid
        // ingredient.
        FluidStack fluid = FluidStack.EMPTY;
        if (tag.contains(FLUID)) {
            if (!tag.contains(FLUID, Tag.TAG_COMPOUND)) {
                throw new IllegalArgumentException("Invalid frozen PB fluid");
            }
            fluid = FluidStack.parse(lookup, tag.getCompound(FLUID)).orElseThrow();
        }
        // optional must be non-null here, because the constructor calls copyWithCount on it.
        FrozenRecipe recipe = new FrozenRecipe(optional, outputs, fluid);
        return new RecipeHolder<>(ResourceLocation.parse(tag.getString(ID)), recipe);
    }

    record Snapshot(CompoundTag tag, RecipeHolder<CentrifugeRecipe> recipe) {
    }

    /**
     * Centrifuge recipe built from already-resolved output ingredients; the output map is computed
     * once through the base class and handed back unchanged afterwards.
     */
    static final class FrozenRecipe extends CentrifugeRecipe {
        private final FluidStack fluid;
        private final Map<ItemStack, TagOutputRecipe.ChancedOutput> resolved;

        FrozenRecipe(
                ItemStack optional,
                List<TagOutputRecipe.ChancedOutput> outputs,
                FluidStack fluidOutput
        ) {
            super(
                    Ingredient.of(optional.copyWithCount(1)),
                    outputs,
                    fluidOutput.isEmpty() ? null : SizedFluidIngredient.of(fluidOutput),
                    1);
            this.fluid = fluidOutput.copy();
            this.resolved = super.getRecipeOutputs();
        }

        @Override
        public FluidStack getFluidOutputs() {
            // A new copy on each call, so callers changing it leave the stored fluid untouched.
            return fluid.copy();
        }

        @Override
        public Map<ItemStack, TagOutputRecipe.ChancedOutput> getRecipeOutputs() {
            return resolved;
        }
    }
}
