package com.jalvinex.productivebeesgenesis.apiary;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * The gene treat the apiary's gene-treat slot is kept stocked with: once a treat has been put in,
 * the slot remembers it (item and components) and, while it runs empty, only takes that same treat,
 * so automation restocks it with the right one. Saved under {@link #KEY} as {@code {template}};
 * an empty compound means nothing is remembered.
 */
public final class GeneTreatRestockState {
    public static final String KEY = "productivebeesgenesis_gene_treat_restock";

    private ItemStack template = ItemStack.EMPTY;

    /** A remembered treat locks the slot to that treat; nothing remembered accepts any treat. */
    boolean accepts(ItemStack stack) {
        return template.isEmpty() || ItemStack.isSameItemSameComponents(template, stack);
    }

    /** Remembers the treat now in the slot; returns whether that changed anything. */
    boolean remember(ItemStack stack) {
        if (stack.isEmpty() || ItemStack.isSameItemSameComponents(template, stack)) {
            return false;
        }
        template = stack.copyWithCount(1);
        return true;
    }

    CompoundTag save(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        if (!template.isEmpty()) {
            tag.put("template", template.save(provider));
        }
        return tag;
    }

    /** An unreadable template is dropped: the slot then simply takes any treat again. */
    void load(HolderLookup.Provider provider, CompoundTag tag) {
        template = tag.contains("template", Tag.TAG_COMPOUND)
                ? ItemStack.parse(provider, tag.getCompound("template")).map(stack -> stack.copyWithCount(1)).orElse(ItemStack.EMPTY)
                : ItemStack.EMPTY;
    }

    /**
     * The state of a machine crafted from several apiaries, one saved state per input (empty for an
     * input without one): the common treat when every input remembers the same one, otherwise
     * nothing, so a merged machine never locks its slot to one input's treat.
     */
    public static CompoundTag mergeSaved(List<CompoundTag> sources) {
        if (sources.isEmpty()) {
            return new CompoundTag();
        }
        CompoundTag first = sources.getFirst();
        for (CompoundTag source : sources) {
            if (!source.equals(first)) {
                return new CompoundTag();
            }
        }
        return first.copy();
    }
}
