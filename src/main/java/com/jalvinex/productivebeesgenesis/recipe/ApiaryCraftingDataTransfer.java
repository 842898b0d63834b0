/*
 * Carries machine state from the machine stacks in a crafting grid onto the crafted apiary or
 * centrifuge stack. collectMachineInputs picks the source stacks. transferAllBlockEntityData then
 * copies the first side config and ejector it finds. It either copies a lone input's block-entity
 * data or merges several inputs through mergeMachineInputs. Merging checks each source with
 * validateMergeableAssets, then concatenates bee slots, sums upgrade counts and merges gene-treat
 * restock state on top of the result's own data or the first source's. Failures are signalled by
 * throwing, mostly IllegalArgumentException, so callers must be ready to drop the craft.
 */
package com.jalvinex.productivebeesgenesis.recipe;

import com.jalvinex.productivebeesgenesis.apiary.ApiarySlotSerializer;
import com.jalvinex.productivebeesgenesis.apiary.FactoryApiaryConfig;
import com.jalvinex.productivebeesgenesis.apiary.GeneTreatRestockState;
import com.jalvinex.productivebeesgenesis.apiary.MekApiaryBlock;
import com.jalvinex.productivebeesgenesis.compat.emextras.EMEContainerSlotHelper;
import com.jalvinex.productivebeesgenesis.compat.mekanism_extras.MEContainerSlotHelper;
import com.jalvinex.productivebeesgenesis.mek.MekCentrifugeBlock;
import com.jalvinex.productivebeesgenesis.mek.MekCompatHooks;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import mekanism.common.attachments.component.AttachedEjector;
import mekanism.common.attachments.component.AttachedSideConfig;
import mekanism.common.block.attribute.Attribute;
import mekanism.common.block.interfaces.IHasTileEntity;
import mekanism.common.registries.MekanismDataComponents;
import mekanism.common.tier.FactoryTier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.Nullable;

/**
 * Copies side config, ejector settings and BlockEntity data from machine
 * crafting inputs onto the crafted machine, merging data of several inputs.
 */
final class ApiaryCraftingDataTransfer {
  private ApiaryCraftingDataTransfer() {
  }

  /**
   * Expects the output of collectMachineInputs, so every stack is a machine block item. Only the
   * first input that carries a side config, and the first that carries an ejector, supplies it;
   * later ones are ignored, not merged. An empty list sets neither and falls through to the merge
   * path, which then keeps whatever data the result already has.
   */
  static void transferAllBlockEntityData(List<ItemStack> machineInputs,
      ItemStack result, Block resultBlock, boolean isApiary) {
    String blockEntityId = resolveBlockEntityTypeId(resultBlock);

    for (ItemStack input : machineInputs) {
      AttachedSideConfig sideConfig = input
          .get(MekanismDataComponents.SIDE_CONFIG);
      if (sideConfig != null) {
        result.set(MekanismDataComponents.SIDE_CONFIG, sideConfig);
        break;
      }
    }
    for (ItemStack input : machineInputs) {
      AttachedEjector ejector = input.get(MekanismDataComponents.EJECTOR);
      if (ejector != null) {
        result.set(MekanismDataComponents.EJECTOR, ejector);
        break;
      }
    }

    // A lone input keeps its data unchanged apart from the stamped block-entity id. Its bee slots
    // are first passed to validatedBeeSlots with the result block's capacity, and the returned
    // list is not used.
    if (machineInputs.size() == 1) {
      CompoundTag blockData = readBlockEntityData(machineInputs.getFirst());
      if (isApiary && blockData != null
          && blockData.contains("productivebeesgenesis_apiary_bee_slots")) {
        ApiarySlotSerializer.validatedBeeSlots(
            blockData.get("productivebeesgenesis_apiary_bee_slots"),
            resolveApiaryBeeSlotCapacity(resultBlock));
      }
      transferBlockEntityDataDirect(machineInputs.get(0), result, blockEntityId);
      return;
    }

    // Null means neither the result nor any input had block-entity data, so the result is left as
    // it is.
    CompoundTag nbt = mergeMachineInputs(machineInputs, resultBlock, isApiary,
        blockEntityId, result);
    if (nbt != null) {
      result.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(nbt));
    }
  }

  /**
   * Returns a copy of the stack's block-entity data that callers may edit, or null for a null or
   * empty stack or one without that component.
   */
  @Nullable
  private static CompoundTag readBlockEntityData(
      @Nullable ItemStack machineStack) {
    if (machineStack == null || machineStack.isEmpty()) {
      return null;
    }
    CustomData blockData = machineStack.get(DataComponents.BLOCK_ENTITY_DATA);
    return blockData == null ? null : blockData.copyTag();
  }

  /**
   * Gives the registry id of the block entity type the block creates, as a string. Returns null
   * when the block does not implement IHasTileEntity or the type has no registry key.
   */
  @Nullable
  static String resolveBlockEntityTypeId(Block resultBlock) {
    if (resultBlock instanceof IHasTileEntity<?> machineBlock) {
      BlockEntityType<?> tileType = machineBlock.getTileType().get();
      ResourceLocation key = BuiltInRegistries.BLOCK_ENTITY_TYPE
          .getKey(tileType);
      if (key != null) {
        return key.toString();
      }
    }
    return null;
  }

  /**
   * Keeps grid order and skips empty slots and non-block items. A stack counts only when its block
   * matches the result kind, so an apiary recipe ignores centrifuge blocks and the reverse.
   * Returns the grid's own stack objects, which ApiaryShapedRecipe later looks up again with
   * contains.
   */
  static List<ItemStack> collectMachineInputs(CraftingInput input,
      boolean isApiary, boolean isCentrifuge) {
    List<ItemStack> machineInputs = new ArrayList<>(input.size());
    for (int i = 0; i < input.size(); i++) {
      ItemStack stack = input.getItem(i);
      if (stack.isEmpty() || !(stack.getItem() instanceof BlockItem blockItem)) {
        continue;
      }
      Block block = blockItem.getBlock();
      if ((isApiary && block instanceof MekApiaryBlock)
          || (isCentrifuge && block instanceof MekCentrifugeBlock)) {
        machineInputs.add(stack);
      }
    }
    return machineInputs;
  }

  /**
   * Leaves the target untouched when the source has no block-entity data. Otherwise it writes a
   * copy whose id is overwritten with the result's block entity type.
   */
  static void transferBlockEntityDataDirect(ItemStack source, ItemStack target,
      @Nullable String blockEntityId) {
    CustomData sourceData = source.get(DataComponents.BLOCK_ENTITY_DATA);
    if (sourceData == null) {
      return;
    }
    CompoundTag data = sourceData.copyTag();
    if (blockEntityId != null) {
      data.putString("id", blockEntityId);
    }
    target.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(data));
  }

  /**
   * Builds the merged data on a base: a copy of the result's existing data when present, otherwise
   * the first source itself. With no input data nothing is merged, and null is returned only if
   * the result has no data either.
   */
  static CompoundTag mergeMachineInputs(List<ItemStack> machineInputs,
      Block resultBlock, boolean isApiary, @Nullable String blockEntityId,
      @Nullable ItemStack result) {
    List<CompoundTag> sources = new ArrayList<>(machineInputs.size());
    // For apiaries, gtSources gets one restock entry per input, with an empty compound added for
    // inputs that have no data. Sources lists only inputs that do have data.
    List<CompoundTag> gtSources = new ArrayList<>(machineInputs.size());
    for (ItemStack machineStack : machineInputs) {
      CustomData sourceData = machineStack
          .get(DataComponents.BLOCK_ENTITY_DATA);
      if (sourceData == null) {
        if (isApiary) {
          gtSources.add(new CompoundTag());
        }
        continue;
      }
      try {
        CompoundTag source = sourceData.copyTag();
        validateMergeableAssets(source);
        if (isApiary && source.contains("productivebeesgenesis_apiary_bee_slots")) {
          // The cast holds because collectMachineInputs admits only BlockItems. Each source's
          // slots are checked against the capacity of the block it came from, not the result's.
          Block sourceBlock = ((BlockItem) machineStack.getItem()).getBlock();
          ApiarySlotSerializer.validatedBeeSlots(
              source.get("productivebeesgenesis_apiary_bee_slots"),
              resolveApiaryBeeSlotCapacity(sourceBlock));
        }
        sources.add(source);
        if (isApiary) {
          if (source.contains("productivebeesgenesis_gene_treat_restock")
              && !source.contains("productivebeesgenesis_gene_treat_restock",
              Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException(
                "Invalid gene-treat restock root");
          }
          // getCompound yields an empty compound when the key is absent, so an input without
          // restock data still adds one entry.
          gtSources.add(source.getCompound("productivebeesgenesis_gene_treat_restock"));
        }
      } catch (Exception e) {
        // Wraps every failure, including the IllegalArgumentExceptions thrown above, in one
        // IllegalArgumentException that keeps the cause.
        throw new IllegalArgumentException("Cannot read machine input data", e);
      }
    }

    CompoundTag nbt = readBlockEntityData(result);
    if (nbt == null) {
      if (sources.isEmpty()) {
        return null;
      }
      // The first source becomes the base, so its other keys survive. The merge helpers build new
      // tags before replacing its values, so reading it again as a source gives the same result.
      nbt = sources.get(0);
    } else if (sources.isEmpty()) {
      // Result data with no input data is kept; only the id is restamped.
      if (blockEntityId != null) {
        nbt.putString("id", blockEntityId);
      }
      return nbt;
    }

    if (isApiary) {
      // Bee slots are capped by the result block's capacity, which may differ from each source's.
      mergeBeeSlots(nbt, sources, resolveApiaryBeeSlotCapacity(resultBlock));
      nbt.put("productivebeesgenesis_gene_treat_restock",
          GeneTreatRestockState.mergeSaved(gtSources));
    }
    // Apiaries and centrifuges keep their upgrade counts under different keys.
    String upgradeCountTag = isApiary
        ? "productivebeesgenesis_pb_upgrade_counts"
        : "productivebeesgenesis_centrifuge_pb_upgrade_counts";
    mergePbUpgradeCounts(nbt, sources, upgradeCountTag);
    // Native output is not merged: the first source that has it, in grid order, decides it.
    for (CompoundTag source : sources) {
      if (source.contains("pbg_native_output")) {
        nbt.put("pbg_native_output",
            source.get("pbg_native_output").copy());
        break;
      }
    }
    if (blockEntityId != null) {
      nbt.putString("id", blockEntityId);
    }
    return nbt;
  }

  /**
   * Concatenates the sources' bee slots in source order and renumbers slot_index from zero. For
   * example, sources with 2 and 3 bees give indexes 0 to 4; with a capacity of 4 the second source
   * pushes the total to 5 and the whole merge throws. Sources without slots are skipped, and the
   * selected bee is reset to -1 so no earlier selection index carries over.
   */
  static void mergeBeeSlots(CompoundTag nbt, List<CompoundTag> sources,
      int targetSlotCapacity) {
    ListTag mergedSlots = new ListTag();
    for (CompoundTag source : sources) {
      Tag sourceSlotsTag = source.get("productivebeesgenesis_apiary_bee_slots");
      if (sourceSlotsTag == null) {
        continue;
      }
      // No per-source cap applies here; only the running total is held to targetSlotCapacity.
      ListTag sourceSlots = ApiarySlotSerializer.validatedBeeSlots(
          sourceSlotsTag, Integer.MAX_VALUE);
      // The sum is taken as long so the comparison cannot overflow.
      if ((long) mergedSlots.size() + sourceSlots.size() > targetSlotCapacity) {
        throw new IllegalArgumentException(
            "Target apiary cannot hold every input bee");
      }
      for (Tag sourceSlot : sourceSlots) {
        CompoundTag mergedSlot = ((CompoundTag) sourceSlot).copy();
        mergedSlot.putInt("slot_index", mergedSlots.size());
        mergedSlots.add(mergedSlot);
      }
    }
    // Replaces any slots the base had, and writes an empty list when no source had slots.
    nbt.put("productivebeesgenesis_apiary_bee_slots", mergedSlots);
    nbt.putInt("productivebeesgenesis_selected_bee", -1);
  }

  /**
   * Sums each key's count across sources, treating a missing key as 0. For example, {a:2} and
   * {a:3, b:0} give {a:5}, since keys whose total is 0 are left out. The tag is always written,
   * even when empty, replacing the base's counts.
   */
  static void mergePbUpgradeCounts(CompoundTag nbt, List<CompoundTag> sources,
      String tagName) {
    CompoundTag merged = new CompoundTag();
    for (CompoundTag source : sources) {
      if (!source.contains(tagName)) {
        continue;
      }
      if (!source.contains(tagName, Tag.TAG_COMPOUND)) {
        throw new IllegalArgumentException("Invalid PB upgrade counts");
      }
      CompoundTag counts = source.getCompound(tagName);
      for (String key : counts.getAllKeys()) {
        // Counts must be non-negative ints; any other tag type or a negative value rejects the
        // merge.
        if (!counts.contains(key, Tag.TAG_INT) || counts.getInt(key) < 0) {
          throw new IllegalArgumentException("Invalid PB upgrade count");
        }
        // addExact throws ArithmeticException on int overflow, which is a RuntimeException but not
        // an IllegalArgumentException.
        int count = Math.addExact(merged.getInt(key), counts.getInt(key));
        if (count > 0) {
          merged.putInt(key, count);
        }
      }
    }
    nbt.put(tagName, merged);
  }

  /**
   * Each check lets a key through only when it is absent or holds nothing: empty lists, zero
   * progress or zero fluid. A key stored with an unexpected tag type fails as well.
   */
  private static void validateMergeableAssets(CompoundTag source) {
    // Unsettled progress and AE2 transactions cannot be merged, so recipe
    // assembly must fail closed.
    if (source.contains("productivebeesgenesis_ae_input_transfer")
        || source.contains("productivebeesgenesis_ae_energy_transfer")) {
      throw new IllegalArgumentException("Unsettled AE transfer cannot be merged");
    }
    requireEmptyList(source, "productivebeesgenesis_pb_committed_pending");
    if (source.contains("productivebeesgenesis_pb_progress")) {
      if (!source.contains("productivebeesgenesis_pb_progress", Tag.TAG_INT_ARRAY)) {
        throw new IllegalArgumentException("Invalid centrifuge paid progress");
      }
      // Every progress entry must be 0; an empty array passes.
      for (int value : source.getIntArray("productivebeesgenesis_pb_progress")) {
        if (value != 0) {
          throw new IllegalArgumentException("Unsettled centrifuge progress");
        }
      }
    }
    if (source.contains("productivebeesgenesis_pb_paid_work")) {
      // Paid work must be a compound with no keys besides version, entries and paused, and version
      // must be an int of 1 or 2. Version 1 may not have paused, version 2 needs a paused list,
      // and entries must be a list in both.
      if (!(source.get("productivebeesgenesis_pb_paid_work") instanceof CompoundTag paid)
          || !Set.of("version", "entries", "paused").containsAll(paid.getAllKeys())
          || !paid.contains("version", Tag.TAG_INT)
          || (paid.getInt("version") != 1 && paid.getInt("version") != 2)
          || paid.getInt("version") == 1 && paid.contains("paused")
          || !paid.contains("entries", Tag.TAG_LIST)
          || paid.getInt("version") == 2
          && !paid.contains("paused", Tag.TAG_LIST)) {
        throw new IllegalArgumentException("Invalid centrifuge paid work");
      }
      // Both lists must then be empty; the absent paused list of version 1 passes.
      requireEmptyList(paid, "entries");
      requireEmptyList(paid, "paused");
    }
    if (source.contains("productivebeesgenesis_output_buffer")) {
      // The buffer may hold only version, production and stacks, and stacks must be empty.
      if (!(source.get("productivebeesgenesis_output_buffer") instanceof CompoundTag buffer)
          || !Set.of("version", "production", "stacks").containsAll(buffer.getAllKeys())) {
        throw new IllegalArgumentException("Unresolved apiary output buffer");
      }
      requireEmptyList(buffer, "stacks");
      if (buffer.contains("production")) {
        // Production may hold only the listed keys, and its four lists must be empty.
        // fluid_amount, when present, must be a long equal to 0.
        if (!(buffer.get("production") instanceof CompoundTag production)
            || !Set.of("version", "live_slots", "pending", "retained", "held_groups", "items",
            "fluid_amount").containsAll(production.getAllKeys())) {
          throw new IllegalArgumentException("Unresolved apiary production");
        }
        requireEmptyList(production, "pending");
        requireEmptyList(production, "retained");
        requireEmptyList(production, "held_groups");
        requireEmptyList(production, "items");
        if (production.contains("fluid_amount")
            && (!production.contains("fluid_amount", Tag.TAG_LONG)
            || production.getLong("fluid_amount") != 0)) {
          throw new IllegalArgumentException("Unsettled apiary fluid");
        }
      }
    }
    for (String key : Set.of(
        "productivebeesgenesis_apiary_fluid",
        "productivebeesgenesis_ae_pending_items",
        "productivebeesgenesis_ae_output_ledger")) {
      // Only empty compounds or lists may be merged.
      Tag value = source.get(key);
      // A tag of any other type, such as a number, is rejected as well.
      if (value != null
          && !(value instanceof CompoundTag compound && compound.isEmpty())
          && !(value instanceof ListTag list && list.isEmpty())) {
        throw new IllegalArgumentException("Unsettled machine asset: " + key);
      }
    }
    // Attachments must be a compound, and only the resource host entry is checked. That entry must
    // be a version 1 compound with no keys besides version and native_output.
    if (source.contains("neoforge:attachments")) {
      if (!(source.get("neoforge:attachments") instanceof CompoundTag attachments)) {
        throw new IllegalArgumentException("Invalid machine attachments");
      }
      Tag resourceHost = attachments.get("productivebeesgenesis:resource_host");
      if (resourceHost != null
          && (!(resourceHost instanceof CompoundTag resource)
          || !resource.contains("version", Tag.TAG_INT)
          || resource.getInt("version") != 1
          || !Set.of("version", "native_output").containsAll(resource.getAllKeys()))) {
        throw new IllegalArgumentException("Resource identity cannot be merged");
      }
    }
  }

  /**
   * Passes when the key is absent or holds an empty list; a non-empty list or any other tag type
   * throws.
   */
  private static void requireEmptyList(CompoundTag source, String key) {
    Tag value = source.get(key);
    if (value != null
        && (!(value instanceof ListTag list) || !list.isEmpty())) {
      throw new IllegalArgumentException("Unsettled machine asset: " + key);
    }
  }

  /**
   * Tries the sources in order: the block's factory tier config, then each loaded compat helper
   * that reports a positive count. Falls back to 3 slots.
   */
  static int resolveApiaryBeeSlotCapacity(Block block) {
    FactoryTier factoryTier = Attribute.getTier(block, FactoryTier.class);
    if (factoryTier != null) {
      return FactoryApiaryConfig.forTier(factoryTier).beeSlotCount;
    }
    if (MekCompatHooks.isMekanismExtrasLoaded()) {
      int slots = MEContainerSlotHelper.getBeeSlotCount(block);
      if (slots > 0) {
        return slots;
      }
    }
    if (MekCompatHooks.isEvolvedMekanismExtrasLoaded()) {
      int slots = EMEContainerSlotHelper.getBeeSlotCount(block);
      if (slots > 0) {
        return slots;
      }
    }
    return 3;
  }
}
