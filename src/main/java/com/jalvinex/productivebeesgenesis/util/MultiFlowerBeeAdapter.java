package com.jalvinex.productivebeesgenesis.util;

import com.jalvinex.productivebeesgenesis.apiary.FeederInventorySlot;
import com.jalvinex.productivebeesgenesis.apiary.FeederSlotManager;

import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * Bees whose produce is the flower they work on, out of many possible flowers: the bee mod's
 * lumber bee (logs) and quarry bee (stone). In the apiary their flowers are the matching block
 * items in the feeder slots, and each cycle yields one of those blocks.
 */
public final class MultiFlowerBeeAdapter {
    private static final Map<ResourceLocation, TagKey<Block>> FLOWERS = Map.of(
            ResourceLocation.fromNamespaceAndPath("productivebees", "lumber_bee"),
            TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("logs")),
            ResourceLocation.fromNamespaceAndPath("productivebees", "quarry_bee"),
            TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("base_stone_overworld")));

    private MultiFlowerBeeAdapter() {
    }

    public static boolean isMultiFlowerBee(ResourceLocation bee) {
        return FLOWERS.containsKey(bee);
    }

    /**
     * The block tag of the bee's flowers: the bee definition's {@code flowerTag} when it has one,
     * else the built-in tag; null for other bees.
     */
    @Nullable
    public static TagKey<Block> flowerTag(ResourceLocation bee) {
        if (!isMultiFlowerBee(bee)) {
            return null;
        }
        CompoundTag data = BeeReloadListener.INSTANCE.getData(bee);
        ResourceLocation own = data == null ? null : ResourceLocation.tryParse(data.getString("flowerTag"));
        return own != null && !data.getString("flowerTag").isEmpty() ? TagKey.create(Registries.BLOCK, own) : FLOWERS.get(bee);
    }

    /** One of each distinct flower block in the active feeder slots, count 1, in slot order. */
    public static List<ItemStack> produceStacksFromFeeder(ResourceLocation bee, FeederSlotManager feeder) {
        List<ItemStack> flowers = new ArrayList<>();
        TagKey<Block> tag = flowerTag(bee);
        if (tag == null) {
            return flowers;
        }
        for (FeederInventorySlot slot : feeder.getSlots()) {
            ItemStack stack = slot.getStack();
            if (!slot.isActive() || !(stack.getItem() instanceof BlockItem block)
                    || !block.getBlock().defaultBlockState().is(tag)) {
                continue;
            }
            if (flowers.stream().noneMatch(known -> ItemStack.isSameItemSameComponents(known, stack))) {
                flowers.add(stack.copyWithCount(1));
            }
        }
        return flowers;
    }

    /** One flower block from the feeder, picked at random among the distinct ones, or EMPTY. */
    public static ItemStack sampleProduceStackFromFeeder(ResourceLocation bee, FeederSlotManager feeder, Level level) {
        List<ItemStack> flowers = produceStacksFromFeeder(bee, feeder);
        return flowers.isEmpty() ? ItemStack.EMPTY : flowers.get(level.getRandom().nextInt(flowers.size()));
    }
}
