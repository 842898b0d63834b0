package com.jalvinex.productivebeesgenesis;

import com.jalvinex.productivebeesgenesis.util.BeeInfoHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.HoneycombItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The comb forms each bee type offers to the Myriad Creations bee: its honeycombs and the comb
 * blocks they make, taken from the bee's hive produce.
 */
public final class MyriadBeeTypeCache {
    private static final TagKey<Item> HONEYCOMBS = ItemTags.create(ResourceLocation.fromNamespaceAndPath("c", "honeycombs"));

    private MyriadBeeTypeCache() {}

    /** A honeycomb item or anything tagged c:honeycombs. */
    public static boolean isHoneycomb(ItemStack stack) {
        return !stack.isEmpty() && (stack.getItem() instanceof HoneycombItem || stack.is(HONEYCOMBS));
    }

    /** Bit 1: the bee produces a honeycomb; bit 2: one of those honeycombs has a comb block. */
    public static int availableForms(ServerLevel level, ResourceLocation bee) {
        int forms = 0;
        for (ItemStack produce : BeeInfoHelper.getBeeProduceStacks(level, bee)) {
            if (!isHoneycomb(produce)) continue;
            forms |= 1;
            if (!RandomHoneycombSelector.buildCombBlockTemplate(bee, produce).isEmpty()) forms |= 2;
        }
        return forms;
    }

    /** The comb and comb block templates of the given types; types without a honeycomb are left out. */
    public static BeeTypeCacheSnapshot snapshot(ServerLevel level, List<ResourceLocation> beeTypes) {
        Map<ResourceLocation, List<ItemStack>> combs = new LinkedHashMap<>();
        Map<ResourceLocation, List<ItemStack>> blocks = new LinkedHashMap<>();
        for (ResourceLocation bee : beeTypes) {
            for (ItemStack produce : BeeInfoHelper.getBeeProduceStacks(level, bee)) {
                if (!isHoneycomb(produce)) continue;
                ItemStack comb = RandomHoneycombSelector.normalizeHoneycombTemplate(bee, produce);
                addDistinct(combs.computeIfAbsent(bee, key -> new ArrayList<>()), comb);
                ItemStack block = RandomHoneycombSelector.buildCombBlockTemplate(bee, comb);
                if (!block.isEmpty()) addDistinct(blocks.computeIfAbsent(bee, key -> new ArrayList<>()), block);
            }
        }
        combs.replaceAll((bee, stacks) -> List.copyOf(stacks));
        blocks.replaceAll((bee, stacks) -> List.copyOf(stacks));
        return new BeeTypeCacheSnapshot(List.copyOf(combs.keySet()), List.copyOf(blocks.keySet()), Map.copyOf(combs), Map.copyOf(blocks));
    }

    private static void addDistinct(List<ItemStack> target, ItemStack stack) {
        for (ItemStack existing : target) if (ItemStack.isSameItemSameComponents(existing, stack)) return;
        target.add(stack);
    }

    /**
     * Types with a honeycomb ({@code beeTypes}) and with a comb block ({@code combBlockBeeTypes}),
     * each with its one-item templates. Never changed after it is built.
     */
    public record BeeTypeCacheSnapshot(List<ResourceLocation> beeTypes, List<ResourceLocation> combBlockBeeTypes,
                                       Map<ResourceLocation, List<ItemStack>> combs,
                                       Map<ResourceLocation, List<ItemStack>> blocks) {
        public static final BeeTypeCacheSnapshot EMPTY = new BeeTypeCacheSnapshot(List.of(), List.of(), Map.of(), Map.of());

        /**
         * One template copy per pooled type, picked at random among the type's comb blocks (or
         * combs); types without one are left out.
         */
        public Map<ResourceLocation, ItemStack> selectTemplates(List<ResourceLocation> pool, boolean combBlocks, RandomSource random) {
            Map<ResourceLocation, ItemStack> selected = new LinkedHashMap<>();
            for (ResourceLocation bee : pool) {
                List<ItemStack> templates = (combBlocks ? blocks : combs).getOrDefault(bee, List.of());
                if (!templates.isEmpty()) selected.put(bee, templates.get(random.nextInt(templates.size())).copy());
            }
            return selected;
        }
    }
}
