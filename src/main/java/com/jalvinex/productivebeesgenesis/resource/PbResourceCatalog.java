/*
 * Builds an immutable per-bee admission catalog from the resource recipe index, the Productive
 * Bees recipe manager and each bee's config data. build first collects, per bee type, the first
 * and last advanced beehive recipe and the set of bees named in block or item conversion recipes.
 * It then derives each bee's Spec by starting from a flower check and applying overrides in a
 * fixed order. Spec keeps a problem string that its predicates classify, where an empty string
 * means valid. Any RuntimeException during building replaces every indexed bee's spec with a
 * paused invalid_recipe_index entry. The catalog carries the index revision.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.apiary.ContainerFlower;
import com.jalvinex.productivebeesgenesis.util.MultiFlowerBeeAdapter;
import com.jalvinex.productivebeesgenesis.util.PBConstants;

import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

public final class PbResourceCatalog {

    public record ItemOutput(ItemStack template, int min, int max, float chance) {
        public ItemOutput {
            // Requires a non-empty template, 0 <= min <= max, and a finite chance within [0, 1].
            // The template is stored with count 1, and the accessor below returns a copy so
            // callers cannot mutate it.
            if (template.isEmpty() || min < 0 || max < min || !Float.isFinite(chance)
                    || chance < 0.0F || chance > 1.0F) {
                throw new IllegalArgumentException("Invalid mixed item output");
            }
            template = template.copyWithCount(1);
        }

        @Override
        public ItemStack template() {
            return template.copy();
        }
    }

    /**
     * Lists are copied to immutable lists. problem selects which admission predicates hold, and
     * containerFlower only affects validForPb.
     */
    public record Spec(
            List<ResourceProductionRecipe.Output> outputs,
            String problem,
            List<ItemOutput> items,
            List<ItemOutput> nativeItems,
            boolean containerFlower
    ) {
        public Spec {
            outputs = List.copyOf(outputs);
            items = List.copyOf(items);
            nativeItems = List.copyOf(nativeItems);
        }

        public Spec(
                List<ResourceProductionRecipe.Output> outputs,
                String problem,
                List<ItemOutput> items,
                List<ItemOutput> nativeItems
        ) {
            this(outputs, problem, items, nativeItems, false);
        }

        public Spec(List<ResourceProductionRecipe.Output> outputs, String problem, List<ItemOutput> items) {
            // The native item list defaults to the same list as items.
            this(outputs, problem, items, items);
        }

        public Spec(List<ResourceProductionRecipe.Output> outputs, String problem) {
            this(outputs, problem, List.of());
        }

        public boolean valid() {
            return problem.isEmpty();
        }

        public boolean conversions() {
            return problem.equals("consumptive_flower_mechanical_only");
        }

        public boolean dynamic() {
            return problem.equals("dynamic_outputs_mechanical_only");
        }

        /**
         * Also true for a consumptive bee that still carries mixed items, because build overrides
         * the mixed problem but keeps its item lists.
         */
        public boolean mixed() {
            return problem.equals("mixed_outputs_mechanical_only")
                    || conversions() && !items.isEmpty();
        }

        public boolean validForMechanical() {
            return valid() || mixed() || conversions() || dynamic();
        }

        /**
         * Container-flower bees are excluded. Beyond that, only a clean spec or a plain
         * mixed-output spec qualifies, so consumptive and dynamic specs do not.
         */
        public boolean validForPb() {
            return !containerFlower && (valid()
                    || problem.equals("mixed_outputs_mechanical_only"));
        }

        public boolean validForJdte() {
            return validForPb();
        }
    }

    private final long revision;
    private final Map<ResourceLocation, Spec> entries;

    private PbResourceCatalog(
            long revision,
            Map<ResourceLocation, Spec> entries
    ) {
        this.revision = revision;
        // Map.copyOf makes the entries immutable. It rejects null keys or values.
        this.entries = Map.copyOf(entries);
    }

    static PbResourceCatalog build(ServerLevel level, ResourceRecipeIndex index) {
        Map<ResourceLocation, Spec> states = new HashMap<>();
        // With no indexed bee types, the catalog is empty but still carries the index revision.
        if (index.beeTypes().isEmpty()) {
            return new PbResourceCatalog(index.revision(), states);
        }
        try {
            // For a bee with several advanced beehive recipes, first keeps the first one returned
            // by the recipe manager and last keeps the final one, since put overwrites. They feed
            // items and nativeItems respectively.
            Map<ResourceLocation, cy.jdkdigital.productivebees.common.recipe.AdvancedBeehiveRecipe> first =
                    new HashMap<>();
            Map<ResourceLocation, cy.jdkdigital.productivebees.common.recipe.AdvancedBeehiveRecipe> last =
                    new HashMap<>();
            // Any bee named in a block or item conversion recipe is treated as consumptive.
            Set<ResourceLocation> consumptive = new HashSet<>();
            for (var holder : level.getRecipeManager().getAllRecipesFor(
                    cy.jdkdigital.productivebees.init.ModRecipeTypes.ADVANCED_BEEHIVE_TYPE.get())) {
                first.putIfAbsent(holder.value().ingredient.get().getBeeType(), holder.value());
                last.put(holder.value().ingredient.get().getBeeType(), holder.value());
            }
            for (var holder : level.getRecipeManager().getAllRecipesFor(
                    cy.jdkdigital.productivebees.init.ModRecipeTypes.BLOCK_CONVERSION_TYPE.get())) {
                for (java.util.function.Supplier<cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient> ingredient : holder.value().bees) {
                    consumptive.add(ingredient.get().getBeeType());
                }
            }
            for (var holder : level.getRecipeManager().getAllRecipesFor(
                    cy.jdkdigital.productivebees.init.ModRecipeTypes.ITEM_CONVERSION_TYPE.get())) {
                for (java.util.function.Supplier<cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient> ingredient : holder.value().bees) {
                    consumptive.add(ingredient.get().getBeeType());
                }
            }

            for (ResourceLocation bee : index.beeTypes()) {
                CompoundTag config = BeeReloadListener.INSTANCE.getData(bee);
                boolean containerFlower = config != null
                        && (config.contains("productivebeesgenesis:flower_resource")
                        || config.contains("flowerFluid"));
                // All outputs from every indexed recipe for this bee, flattened in index order.
                List<ResourceProductionRecipe.Output> outputs = index.forBee(bee).stream()
                        .flatMap(holder -> holder.value().outputs().stream())
                        .toList();
                String problem = flowerProblem(config);
                // Dynamic bees skip the flower check entirely, unless they use a container flower
                // or their config has postPollination.
                boolean mechanicalDynamic = !containerFlower
                        && mechanicalDynamic(bee)
                        && (config == null || !config.contains("postPollination"));
                if (mechanicalDynamic) {
                    problem = "";
                }
                List<ItemOutput> mixed = List.of();
                List<ItemOutput> nativeMixed = List.of();
                // Only a bee with no problem so far and an advanced beehive recipe gets mixed
                // items. More than 16 entries in either list marks it too_many_mixed_outputs
                // instead.
                if (problem.isEmpty() && first.containsKey(bee)) {
                    mixed = items(first.get(bee));
                    nativeMixed = items(last.get(bee));
                    problem = mixed.size() <= 16 && nativeMixed.size() <= 16
                            ? "mixed_outputs_mechanical_only"
                            : "too_many_mixed_outputs";
                }
                // Consumptive overrides a clean or mixed result. A bee that is both consumptive
                // and dynamic therefore ends as consumptive, because the next check no longer sees
                // "" or mixed.
                if (consumptive.contains(bee)
                        && (problem.isEmpty() || problem.equals("mixed_outputs_mechanical_only"))) {
                    problem = "consumptive_flower_mechanical_only";
                }
                if (mechanicalDynamic
                        && (problem.isEmpty() || problem.equals("mixed_outputs_mechanical_only"))) {
                    problem = "dynamic_outputs_mechanical_only";
                }
                // A single unavailable output overrides every earlier problem, including
                // too_many_mixed_outputs and flower problems.
                for (ResourceProductionRecipe.Output output : outputs) {
                    if (!ResourceRuntime.available(
                            level.getServer(),
                            output.key())
                    ) {
                        problem = "unavailable_resource";
                    }
                }
                states.put(bee, new Spec(
                        outputs, problem, mixed, nativeMixed, containerFlower));
            }
        } catch (RuntimeException error) {
            ProductiveBeesGenesis.LOGGER.error(
                    "资源蜂准入索引构建失败，暂停本代际 PB 扩展生产",
                    error);
            // Every indexed bee is overwritten, including specs already built before the failure.
            // ItemOutput validation errors land here too.
            for (ResourceLocation bee : index.beeTypes()) {
                states.put(bee, new Spec(List.of(), "invalid_recipe_index"));
            }
        }
        return new PbResourceCatalog(index.revision(), states);
    }

    /**
     * The catalog used while recipe registration failed: every listed bee is paused with an
     * invalid_recipe_index spec.
     */
    static PbResourceCatalog unavailable(long revision, Set<ResourceLocation> pausedBees) {
        Map<ResourceLocation, Spec> states = new HashMap<>();
        for (ResourceLocation bee : pausedBees) {
            states.put(bee, new Spec(List.of(), "invalid_recipe_index"));
        }
        return new PbResourceCatalog(revision, states);
    }


    /**
     * Returns "" when the flower is usable, otherwise a problem code. A missing config,
     * postPollination or inverseFlower is rejected first. A container flower resource is
     * delegated. Otherwise flowerType must be "blocks", and the first key present decides, in the
     * order flowerTag, flowerBlock, flowerItem, flowerFluid.
     */
    static String flowerProblem(CompoundTag data) {
        if (data == null || data.contains("postPollination") || data.getBoolean("inverseFlower")) {
            return "unsupported_bee";
        }
        if (data.contains("productivebeesgenesis:flower_resource")) {
            return ContainerFlower.fromData(data).problem();
        }
        if (!"blocks".equals(data.getString("flowerType"))) {
            return "unsupported_bee";
        }
        if (data.contains("flowerTag")) {
            ResourceLocation id = ResourceLocation.tryParse(data.getString("flowerTag"));
            if (id == null) {
                return "invalid_flower";
            }
            TagKey<Block> blockTag = TagKey.create(Registries.BLOCK, id);
            TagKey<Item> itemTag = TagKey.create(Registries.ITEM, id);
            // A tag counts when either its block form contains a non-air block or its item form
            // contains a non-air item. A tag that is not registered counts as empty.
            boolean blocks = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getTag(blockTag)
                    .map(tag -> tag.stream().anyMatch(block -> !block.value().defaultBlockState().isAir()))
                    .orElse(false);
            boolean items = net.minecraft.core.registries.BuiltInRegistries.ITEM.getTag(itemTag)
                    .map(tag -> tag.stream().anyMatch(item -> item.value() != Items.AIR))
                    .orElse(false);
            return blocks || items ? "" : "invalid_flower";
        }
        if (data.contains("flowerBlock")) {
            ResourceLocation id = ResourceLocation.tryParse(data.getString("flowerBlock"));
            // tryParse yields null for a malformed id. containsKey is checked so that an unknown
            // id is rejected rather than resolved by get.
            return id != null
                    && net.minecraft.core.registries.BuiltInRegistries.BLOCK.containsKey(id)
                    && !net.minecraft.core.registries.BuiltInRegistries.BLOCK.get(id)
                    .defaultBlockState().isAir()
                    ? ""
                    : "invalid_flower";
        }
        if (data.contains("flowerItem")) {
            ResourceLocation id = ResourceLocation.tryParse(data.getString("flowerItem"));
            return id != null
                    && net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(id)
                    && net.minecraft.core.registries.BuiltInRegistries.ITEM.get(id)
                    != Items.AIR
                    ? ""
                    : "invalid_flower";
        }
        if (data.contains("flowerFluid")) {
            return ContainerFlower.legacyFluid(data.getString("flowerFluid")).problem();
        }
        return "unsupported_bee";
    }

    public long revision() {
        return revision;
    }

    /**
     * True for multi-flower bees and for the two bee types named by these constants.
     */
    public static boolean mechanicalDynamic(ResourceLocation bee) {
        return MultiFlowerBeeAdapter.isMultiFlowerBee(bee)
                || PBConstants.WANNA_TYPE.equals(bee)
                || PBConstants.MYRIADCREATIONS_TYPE.equals(bee);
    }

    private static List<ItemOutput> items(
            cy.jdkdigital.productivebees.common.recipe.AdvancedBeehiveRecipe recipe
    ) {
        // One ItemOutput per entry of the recipe's output map. An invalid entry throws from the
        // ItemOutput constructor.
        return recipe.getRecipeOutputs().entrySet().stream()
                .map(entry -> new ItemOutput(
                        entry.getKey(),
                        entry.getValue().min(),
                        entry.getValue().max(),
                        entry.getValue().chance()))
                .toList();
    }

    public Spec get(ResourceLocation bee) {
        // Returns null for a bee that is not in the catalog.
        return entries.get(bee);
    }
}
