package com.jalvinex.productivebeesgenesis.util;

import com.jalvinex.productivebeesgenesis.apiary.BeeProductivityGene;
import com.jalvinex.productivebeesgenesis.apiary.FeederInventorySlot;
import com.jalvinex.productivebeesgenesis.apiary.FeederSlotManager;

import cy.jdkdigital.productivebees.common.item.SpawnEgg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import org.jetbrains.annotations.Nullable;

/**
 * The Wanna bee in the apiary: instead of recipe produce it encases creatures in amber. The
 * creatures are the ones whose spawn eggs lie in the active feeder slots; each roll has a chance
 * to yield one amber holding one of them.
 */
public final class WannaBeeAmberAdapter {
    private static final ResourceLocation AMBER = ResourceLocation.fromNamespaceAndPath("productivebees", "amber");
    /** Chance of one roll to yield an amber. */
    private static final double AMBER_CHANCE = 0.25D;

    private WannaBeeAmberAdapter() {
    }

    /**
     * Reads the feeder once for a batch. {@code levelCounts} are the batch's cycles per
     * productivity level; the conversion plan, if any, only widens the stack budget check.
     */
    public static BatchSnapshot prepareBatch(ServerLevel level, BlockPos apiary, FeederSlotManager feeder,
            long[] levelCounts, @Nullable EssenceConversionUpgradeHelper.BatchPlan conversion) {
        List<ItemStack> templates = new ArrayList<>();
        ItemStack amber = new ItemStack(BuiltInRegistries.ITEM.get(AMBER));
        if (!amber.isEmpty() && amber.getItem() != Items.AIR) {
            for (FeederInventorySlot slot : feeder.getSlots()) {
                ResourceLocation creature = slot.isActive() ? creature(slot.getStack()) : null;
                if (creature == null) {
                    continue;
                }
                CompoundTag entity = new CompoundTag();
                entity.putString("id", creature.toString());
                ItemStack encased = amber.copy();
                encased.set(DataComponents.ENTITY_DATA, CustomData.of(entity));
                if (templates.stream().noneMatch(known -> ItemStack.isSameItemSameComponents(known, encased))) {
                    templates.add(encased);
                }
            }
        }
        return new BatchSnapshot(List.copyOf(templates), conversion);
    }

    /** The creature a feeder item stands for: the entity its spawn egg spawns, or null. */
    @Nullable
    private static ResourceLocation creature(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        if (stack.getItem() instanceof SpawnEgg egg) {
            EntityType<?> type = egg.getType(stack);
            return type == null ? null : EntityType.getKey(type);
        }
        CustomData data = stack.get(DataComponents.ENTITY_DATA);
        String id = data != null ? data.copyTag().getString("id") : "";
        if (id.isEmpty()) {
            ResourceLocation item = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (item == null || !item.getPath().endsWith("_spawn_egg")) {
                return null;
            }
            id = item.withPath(item.getPath().substring(0, item.getPath().length() - "_spawn_egg".length())).toString();
        }
        return EntityType.byString(id).map(EntityType::getKey).orElse(null);
    }

    /** One batch's amber templates, fixed when the batch was prepared. */
    public static final class BatchSnapshot {
        private final List<ItemStack> templates;
        @Nullable
        private final EssenceConversionUpgradeHelper.BatchPlan conversion;

        private BatchSnapshot(List<ItemStack> templates, @Nullable EssenceConversionUpgradeHelper.BatchPlan conversion) {
            this.templates = templates;
            this.conversion = conversion;
        }

        /**
         * Whether the amber of up to {@code events} rolls fits in {@code stacksLeft} stacks of up
         * to Integer.MAX_VALUE items, after conversion.
         */
        public boolean fitsStackBudget(long events, int stacksLeft) {
            long stacks = 0L;
            for (ItemStack template : templates) {
                long bound;
                try {
                    // The productivity gene may raise each roll's amber, at most to the top level's share.
                    long amount = BeeProductivityGene.adjustCount(events, 3);
                    bound = conversion == null ? bulk(amount) : Math.max(bulk(amount), conversion.maximumStackCount(template, amount));
                } catch (ArithmeticException overflow) {
                    return false;
                }
                stacks += bound;
                if (stacks > stacksLeft) {
                    return false;
                }
            }
            return true;
        }

        /** Samples the amber of the batch's cycles per productivity level. */
        public Collection<ItemStack> sample(ServerLevel level, long[] levelCounts, float multiplier) {
            List<ItemStack> amber = new ArrayList<>();
            if (templates.isEmpty()) {
                return amber;
            }
            long[] amounts = new long[templates.size()];
            long whole = (long) Math.floor(multiplier);
            double fraction = multiplier - whole;
            for (int gene = 0; gene < levelCounts.length; gene++) {
                long cycles = levelCounts[gene];
                if (cycles <= 0L) {
                    continue;
                }
                long rolls = Math.addExact(Math.multiplyExact(cycles, whole),
                        ExactBinomialSampler.sample(level.getRandom(), cycles, fraction));
                long hits = BeeProductivityGene.adjustCount(ExactBinomialSampler.sample(level.getRandom(), rolls, AMBER_CHANCE), gene);
                // Spread the hits evenly at random over the creatures.
                for (int i = 0; i < amounts.length && hits > 0L; i++) {
                    long share = i == amounts.length - 1 ? hits
                            : ExactBinomialSampler.sample(level.getRandom(), hits, 1D / (amounts.length - i));
                    amounts[i] = Math.addExact(amounts[i], share);
                    hits -= share;
                }
            }
            for (int i = 0; i < amounts.length; i++) {
                for (long left = amounts[i]; left > 0L; ) {
                    int part = (int) Math.min(left, Integer.MAX_VALUE);
                    amber.add(templates.get(i).copyWithCount(part));
                    left -= part;
                }
            }
            return amber;
        }

        private static long bulk(long amount) {
            return amount <= 0L ? 0L : (amount - 1L) / Integer.MAX_VALUE + 1L;
        }
    }
}
