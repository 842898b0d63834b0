/*
 * Saves and loads a block entity's per-tile AE settings through an Ae2OutputStateHolder, using the
 * same keys in both directions so a CompoundTag round-trips. When a key is absent, load falls back
 * to a default. The input filter passes through a deferred stage: load keeps a copy of the raw
 * filter tag on the holder, and restoreInputFilter turns it into a live filter only when AE2 is
 * loaded and the tag is readable. Until then, save writes the raw tag back unchanged. Pending
 * items, the output ledger and energy transfer are handled by a separate save/load pair.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

final class Ae2PerTileStateNbtCodec {
    private Ae2PerTileStateNbtCodec() {}

    static void save(Ae2OutputStateHolder holder, CompoundTag tag) {
        tag.putBoolean("productivebeesgenesis_ae_item_output", holder.isAeItemOutputEnabled());
        tag.putBoolean("productivebeesgenesis_ae_fluid_output", holder.isAeFluidOutputEnabled());
        tag.putBoolean("productivebeesgenesis_ae_item_input", holder.isAeItemInputEnabled());
        tag.putBoolean("productivebeesgenesis_ae_input_nbt_ignore", holder.isAeInputNbtIgnore());
        tag.putBoolean("productivebeesgenesis_smelting_compat", holder.isSmeltingCompatEnabled());
        tag.putBoolean("productivebeesgenesis_unprocessable_input_return_pending", holder.isUnprocessableInputReturnCheckPending());
        tag.putBoolean("productivebeesgenesis_centrifuge_direct_ae_output", holder.isCentrifugeDirectAeOutputEnabled());
        tag.putBoolean("productivebeesgenesis_direct_container_output", holder.isDirectContainerOutputEnabled());
        Ae2InputFilter inputFilter = holder.getAeInputFilter();
        Tag deferredInputFilter = holder.getDeferredInputFilter();
        // A deferred raw tag wins over the live filter, so a filter that could not be restored yet
        // is written back as it was instead of being dropped.
        if (deferredInputFilter != null) {
            tag.put("productivebeesgenesis_ae_input_filter", deferredInputFilter.copy());
        } else if (inputFilter != null) {
            CompoundTag sideFilter = new CompoundTag();
            inputFilter.save(sideFilter);
            tag.put("productivebeesgenesis_ae_input_filter", sideFilter);
        } else {
            // Removing the key keeps a filter left in a reused tag from being loaded back as if it
            // were still set.
            tag.remove("productivebeesgenesis_ae_input_filter");
        }
        Tag tagFilter = holder.getAeTagFilter().saveRaw();
        if (tagFilter != null) {
            tag.put("productivebeesgenesis_ae_input_tag_filter", tagFilter);
        } else {
            tag.remove("productivebeesgenesis_ae_input_tag_filter");
        }
    }

    /**
     * Defaults for missing keys: item output, fluid output, NBT-ignore and direct container output
     * start on; item input, smelting compat and centrifuge direct AE output start off.
     */
    static void load(Ae2OutputStateHolder holder, CompoundTag tag) {
        holder.setAeItemOutputEnabled(tag.contains("productivebeesgenesis_ae_item_output")
                ? tag.getBoolean("productivebeesgenesis_ae_item_output")
                : true);
        holder.setAeFluidOutputEnabled(tag.contains("productivebeesgenesis_ae_fluid_output")
                ? tag.getBoolean("productivebeesgenesis_ae_fluid_output")
                : true);
        holder.setAeItemInputEnabled(tag.contains("productivebeesgenesis_ae_item_input")
                ? tag.getBoolean("productivebeesgenesis_ae_item_input")
                : false);
        holder.setAeInputNbtIgnore(tag.contains("productivebeesgenesis_ae_input_nbt_ignore")
                ? tag.getBoolean("productivebeesgenesis_ae_input_nbt_ignore")
                : true);
        holder.setSmeltingCompatEnabled(tag.contains("productivebeesgenesis_smelting_compat")
                ? tag.getBoolean("productivebeesgenesis_smelting_compat")
                : false);
        holder.setCentrifugeDirectAeOutputEnabled(tag.contains("productivebeesgenesis_centrifuge_direct_ae_output")
                ? tag.getBoolean("productivebeesgenesis_centrifuge_direct_ae_output")
                : false);
        holder.setDirectContainerOutputEnabled(tag.contains("productivebeesgenesis_direct_container_output")
                ? tag.getBoolean("productivebeesgenesis_direct_container_output")
                : true);
        // With no saved tag filter, reset clears whatever the holder's filter held before.
        if (tag.contains("productivebeesgenesis_ae_input_tag_filter")) {
            holder.getAeTagFilter().loadRaw(tag.get("productivebeesgenesis_ae_input_tag_filter"));
        } else {
            holder.getAeTagFilter().reset();
        }
        Tag inputFilterTag = tag.get("productivebeesgenesis_ae_input_filter");
        // The deferred tag is set before restoreInputFilter runs, because that method reads it
        // from the holder. With no key, the deferred tag is cleared and any existing live filter
        // is reset.
        holder.setDeferredInputFilter(inputFilterTag == null ? null : inputFilterTag.copy());
        if (inputFilterTag == null) {
            Ae2InputFilter inputFilter = holder.getAeInputFilter();
            if (inputFilter != null) {
                inputFilter.resetPersistentState();
            }
        } else {
            restoreInputFilter(holder);
        }
    }

    /**
     * Returns true when nothing remains deferred, either because none was pending or because it
     * was just restored. Returns false, keeping the raw tag for a later retry, when AE2 is not
     * loaded, the tag is not a compound, or the codec reports it unreadable.
     */
    static boolean restoreInputFilter(Ae2OutputStateHolder holder) {
        Tag deferredInputFilter = holder.getDeferredInputFilter();
        if (deferredInputFilter == null) {
            return true;
        }
        if (!Ae2IntegrationLoader.isAe2Loaded()) {
            return false;
        }
        if (!(deferredInputFilter instanceof CompoundTag filterTag)
                || !Ae2InputFilterNbtCodec.isReadable(filterTag)) {
            return false;
        }
        Ae2InputFilter inputFilter = holder.getOrCreateInputFilter();
        // The filter is cleared first so the loaded data is not layered on top of previous
        // contents.
        inputFilter.resetPersistentState();
        inputFilter.load(filterTag);
        // Clearing the deferred tag switches later saves to writing the live filter.
        holder.setDeferredInputFilter(null);
        return true;
    }

    /**
     * The three parts all write into the same tag, so load must read them from the matching tag.
     */
    static void savePendingItems(Ae2OutputStateHolder holder, CompoundTag tag) {
        holder.getPendingItemBuffer().save(tag);
        holder.getOutputLedger().save(tag);
        holder.getEnergyTransfer().save(tag);
    }

    static void loadPendingItems(Ae2OutputStateHolder holder, CompoundTag tag) {
        holder.getPendingItemBuffer().load(tag);
        holder.getOutputLedger().load(tag);
        holder.getEnergyTransfer().load(tag);
    }
}
