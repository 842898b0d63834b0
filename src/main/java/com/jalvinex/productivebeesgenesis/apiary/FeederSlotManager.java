package com.jalvinex.productivebeesgenesis.apiary;

import com.jalvinex.productivebeesgenesis.util.MultiFlowerBeeAdapter;

import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * The apiary's feeder slots and the flower rules of the bee mod's bee definitions checked against
 * them: a container flower (fluid, chemical, energy or AE key in a feeder item), a legacy
 * {@code flowerFluid}, a {@code flowerTag} (block or item tag), a {@code flowerBlock} or a
 * {@code flowerItem}; multi-flower bees take the blocks of their flower tag. Bees without their
 * own rule (vanilla and native bees) take the {@code minecraft:flowers} block tag.
 */
public final class FeederSlotManager {
    private static final TagKey<Block> DEFAULT_FLOWERS = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("flowers"));

    private final List<FeederInventorySlot> slots;
    private final Supplier<Level> level;
    private int flowerCacheVersion;

    FeederSlotManager(List<FeederInventorySlot> slots, Supplier<Level> level) {
        this.slots = List.copyOf(slots);
        this.level = level;
    }

    public List<FeederInventorySlot> getSlots() {
        return slots;
    }

    /** Changes whenever a feeder's contents change; plans built against an older value are stale. */
    public int getFlowerCacheVersion() {
        return flowerCacheVersion;
    }

    void contentsChanged() {
        flowerCacheVersion++;
    }

    /** Whether the bee's flower is a resource held by a container item rather than a plant. */
    public boolean hasContainerFlower(ResourceLocation bee) {
        CompoundTag data = BeeReloadListener.INSTANCE.getData(bee);
        return data != null && (data.contains(ContainerFlower.NBT_KEY) || data.contains("flowerFluid"));
    }

    /** Whether an active feeder holds something the bee accepts as its flower. */
    public boolean hasValidFlower(ResourceLocation bee) {
        // Multi-flower bees work on (and produce) the blocks of their own flower tag.
        TagKey<Block> multiFlower = MultiFlowerBeeAdapter.flowerTag(bee);
        if (multiFlower != null) {
            return FeederTagSampler.containsBlock(slots, multiFlower, null);
        }
        CompoundTag data = BeeReloadListener.INSTANCE.getData(bee);
        if (data == null) {
            return FeederTagSampler.containsBlock(slots, DEFAULT_FLOWERS, null);
        }
        ContainerFlower container = data.contains(ContainerFlower.NBT_KEY) ? ContainerFlower.fromData(data)
                : data.contains("flowerFluid") ? ContainerFlower.legacyFluid(data.getString("flowerFluid")) : null;
        if (container != null) {
            Level world = level.get();
            for (FeederInventorySlot slot : slots) {
                if (slot.isActive() && container.matches(slot.getStack(), world == null ? null : world.registryAccess())) {
                    return true;
                }
            }
            return false;
        }
        if (data.contains("flowerTag")) {
            ResourceLocation tag = ResourceLocation.tryParse(data.getString("flowerTag"));
            return tag != null && (FeederTagSampler.containsBlock(slots, TagKey.create(Registries.BLOCK, tag), null)
                    || FeederTagSampler.containsItem(slots, TagKey.create(Registries.ITEM, tag)));
        }
        if (data.contains("flowerBlock")) {
            ResourceLocation id = ResourceLocation.tryParse(data.getString("flowerBlock"));
            for (FeederInventorySlot slot : slots) {
                if (slot.isActive() && slot.getStack().getItem() instanceof BlockItem blockItem
                        && BuiltInRegistries.BLOCK.getKey(blockItem.getBlock()).equals(id)) {
                    return true;
                }
            }
            return false;
        }
        if (data.contains("flowerItem")) {
            ResourceLocation id = ResourceLocation.tryParse(data.getString("flowerItem"));
            for (FeederInventorySlot slot : slots) {
                ItemStack stack = slot.getStack();
                if (slot.isActive() && !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(id)) {
                    return true;
                }
            }
            return false;
        }
        return FeederTagSampler.containsBlock(slots, DEFAULT_FLOWERS, null);
    }
}
