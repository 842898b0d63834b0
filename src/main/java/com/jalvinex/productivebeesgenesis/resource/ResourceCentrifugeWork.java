/*
 * Records one centrifuge job: recipe id, recipe, single-item input, paid ticks, seed and revision.
 * It also holds a copied ordinary recipe tag, which must be present exactly when the recipe sets
 * includePbOutputs. The unchanging part is encoded lazily once into a version 2 template and
 * cached. advance creates successors that share that template and change only paid ticks and seed.
 * save and evidence both lay the variable fields over the template, and evidence reports a byte
 * size derived from the cached template size. load accepts version 1 or 2 and rebuilds through the
 * validating constructor.
 */
package com.jalvinex.productivebeesgenesis.resource;

import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Persisted progress of one resource centrifuge job. */
final class ResourceCentrifugeWork {
    final ResourceLocation recipeId;
    final ResourceCentrifugeRecipe recipe;
    final ItemStack input;

    final int paidTicks;
    final long seed;
    final long revision;

    final CompoundTag ordinaryRecipe;
    /**
     * Filled lazily by encodedTemplate and shared by every successor from advance.
     */
    private CompoundTag encodedTemplate;
    private int encodedTemplateBytes;

    /** Serialized size of an empty compound tag. */
    private static final int EMPTY_COMPOUND_BYTES = new CompoundTag().sizeInBytes();

    ResourceCentrifugeWork(ResourceLocation recipeId, ResourceCentrifugeRecipe recipe,
            ItemStack input, int paidTicks, long seed, long revision) {
        this(recipeId, recipe, input, paidTicks, seed, revision, null);
    }

    ResourceCentrifugeWork(ResourceLocation recipeId, ResourceCentrifugeRecipe recipe,
            ItemStack input, int paidTicks, long seed, long revision,
            CompoundTag ordinaryRecipe) {
        this.recipeId = recipeId;
        this.recipe = recipe;
        // The input is kept as a one-item copy, so the caller's stack count does not matter.
        this.input = input.copyWithCount(1);
        this.paidTicks = paidTicks;
        this.seed = seed;
        this.revision = revision;
        this.ordinaryRecipe = ordinaryRecipe == null ? null : ordinaryRecipe.copy();
        // The input's bee type must match the recipe's, and the item must be a honeycomb or comb
        // block, or units is 0.
        if (paidTicks < 0 || revision < 0L || recipe.units(this.input) == 0
                || recipe.includePbOutputs() != (ordinaryRecipe != null))
            throw new IllegalArgumentException("Invalid resource centrifuge work");
    }

    CompoundTag save(HolderLookup.Provider registries) {
        var result = saveBase(registries);
        // save stores the whole ordinary recipe, whereas evidence keeps only its id string.
        if (ordinaryRecipe != null) result.put("ordinary_recipe", ordinaryRecipe.copy());
        return result;
    }

    Evidence evidence(HolderLookup.Provider registries) {
        CompoundTag template = encodedTemplate(registries);
        CompoundTag fields = new CompoundTag();
        fields.putInt("paid_ticks", paidTicks);
        fields.putLong("seed", seed);
        if (ordinaryRecipe != null) fields.putString("ordinary_recipe_id", ordinaryRecipe.getString("id"));
        // Size of the template plus the variable fields.
        int bytes = Math.addExact(encodedTemplateBytes,
                fields.sizeInBytes() - EMPTY_COMPOUND_BYTES);

        // Template keys are added after the size is taken, so the merge does not change the byte
        // figure.
        for (String field : template.getAllKeys()) {
            fields.put(field, template.get(field));
        }
        return new Evidence(fields, bytes);
    }

    static final class Evidence {
        private static final String FIELD = "work_before";
        private final CompoundTag value;
        private final int fieldBytes;

        private Evidence(CompoundTag value, int contentBytes) {
            this.value = value;
            // Adds a fixed 28 plus two bytes per name character; with "work_before" (11
            // characters) that is 28 + 22 = 50.
            this.fieldBytes = Math.addExact(contentBytes, 28 + 2 * FIELD.length());
        }

        int fieldBytes() { return fieldBytes; }

        void attach(CompoundTag record) {
            record.put(FIELD, value);
        }
    }

    private CompoundTag saveBase(HolderLookup.Provider registries) {
        // Copies so the cached template is not altered by the per-job fields.
        CompoundTag result = encodedTemplate(registries).copy();
        result.putInt("paid_ticks", paidTicks);
        result.putLong("seed", seed);
        return result;
    }

    private CompoundTag encodedTemplate(HolderLookup.Provider registries) {
        if (encodedTemplate == null) {
            var recipe = ResourceCentrifugeRecipe.CODEC.codec()
                    .encodeStart(NbtOps.INSTANCE, this.recipe).getOrThrow();
            encodeTemplate(recipe, input.save(registries));
        }
        return encodedTemplate;
    }

    /**
     * Sets the template and its measured size together so they always match.
     */
    void encodeTemplate(Tag recipe, Tag input) {
        CompoundTag result = new CompoundTag();
        result.putInt("version", 2);
        result.putString("recipe_id", recipeId.toString());
        result.put("recipe", recipe);
        result.put("input", input);
        result.putLong("revision", revision);
        encodedTemplate = result;
        encodedTemplateBytes = result.sizeInBytes();
    }

    /**
     * Returns a new object; this instance stays unchanged and shares its encoded template with the
     * successor.
     */
    ResourceCentrifugeWork advance(int paidTicks, long seed) {
        return new ResourceCentrifugeWork(this, paidTicks, seed);
    }

    /** Copies prior work with new progress, reusing its already encoded template. */
    private ResourceCentrifugeWork(ResourceCentrifugeWork prior, int paidTicks, long seed) {
        // Only paidTicks is rechecked; the other values were validated when prior was built. The
        // ordinary recipe tag is shared, not copied.
        if (paidTicks < 0) throw new IllegalArgumentException("Negative paid progress");
        this.recipeId = prior.recipeId;
        this.recipe = prior.recipe;
        this.input = prior.input;
        this.paidTicks = paidTicks;
        this.seed = seed;
        this.revision = prior.revision;
        this.ordinaryRecipe = prior.ordinaryRecipe;
        this.encodedTemplate = prior.encodedTemplate;
        this.encodedTemplateBytes = prior.encodedTemplateBytes;
    }

    static ResourceCentrifugeWork load(CompoundTag data, HolderLookup.Provider registries) {
        ResourceAccountData.keys(data, Set.of("version", "recipe_id", "recipe", "input",
                "paid_ticks", "seed", "revision", "ordinary_recipe"));
        // The version must be an int of 1 or 2; ordinary_recipe is optional but must be a compound
        // when present.
        if (!data.contains("version", Tag.TAG_INT) || data.getInt("version") != 2
                && data.getInt("version") != 1
                || data.contains("ordinary_recipe") && !data.contains("ordinary_recipe", Tag.TAG_COMPOUND)
                || !data.contains("recipe_id", Tag.TAG_STRING)
                || !data.contains("recipe", Tag.TAG_COMPOUND)
                || !data.contains("input", Tag.TAG_COMPOUND)
                || !data.contains("paid_ticks", Tag.TAG_INT)
                || !data.contains("seed", Tag.TAG_LONG)
                || !data.contains("revision", Tag.TAG_LONG))
            throw new IllegalArgumentException("Invalid resource centrifuge work data");
        // orElseThrow fails the load when the stored item cannot be parsed.
        ItemStack input = ItemStack.parse(registries, data.getCompound("input")).orElseThrow();
        if (input.getCount() != 1)
            throw new IllegalArgumentException("Invalid input identity count");
        // The full constructor rechecks the recipe, input and flag pairing; version 1 data is
        // written back as version 2 once a template is encoded.
        return new ResourceCentrifugeWork(
                ResourceLocation.parse(data.getString("recipe_id")),
                ResourceCentrifugeRecipe.CODEC.codec()
                        .parse(NbtOps.INSTANCE, data.get("recipe")).getOrThrow(),
                input,
                data.getInt("paid_ticks"),
                data.getLong("seed"),
                data.getLong("revision"),
                data.contains("ordinary_recipe") ? data.getCompound("ordinary_recipe") : null);
    }
}
