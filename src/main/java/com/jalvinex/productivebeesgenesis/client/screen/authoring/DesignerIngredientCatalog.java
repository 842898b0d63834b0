/*
 * Builds and caches searchable catalogs of items, blocks, block/item/entity tags, source fluids
 * and Mekanism chemicals for the designer's material browser, indexing them a slice at a time.
 * source() keeps one Source per kind and view, and drops every cached Source when the client level
 * or language instance changes. Each advance() call turns up to a fixed batch of registry values
 * into Entry objects and feeds them to a DesignerSearch.Index; when the iterator runs out, it
 * sorts the entries and finishes the index. A nest-first view has no iterator of its own: it
 * copies its ordinary base source's entries and reorders that source's search results so
 * productivebees hive blocks come first. Entry holds the ingredient value, fills its search text
 * and tags lazily, and draws its icon.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.client.resource.ResourceVisuals;
import com.jalvinex.productivebeesgenesis.resource.ResourceKey;
import com.google.gson.JsonObject;
import com.mojang.datafixers.util.Pair;

import cy.jdkdigital.productivebees.common.block.AdvancedBeehiveAbstract;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

final class DesignerIngredientCatalog {
    /**
     * Keyed by kind plus ":ordinary" or ":nests", so each kind has at most one Source per view.
     */
    private static final Map<String, Source> SOURCES = new HashMap<>();
    /**
     * Held through a WeakReference so this static field does not itself keep the level reachable;
     * it is compared by identity with Minecraft's current level.
     */
    private static WeakReference<ClientLevel> level = new WeakReference<>(null);
    private static Language language;

    private DesignerIngredientCatalog() {
    }

    static Source source(String kind) {
        return source(kind, false);
    }

    /**
     * Checks for invalidation before any lookup. Entering another world, leaving one (the level
     * becomes null) or getting a new Language instance empties the whole cache, because registry
     * contents and display names depend on both.
     */
    static Source source(String kind, boolean nests) {
        var minecraft = Minecraft.getInstance();
        if (level.get() != minecraft.level || language != Language.getInstance()) {
            clear();
            level = new WeakReference<>(minecraft.level);
            language = Language.getInstance();
        }
        if (nests) {
            // The nest-first view wraps the ordinary source, so that one is created first.
            source(kind, false);
        }
        // HashMap.computeIfAbsent rejects a mapping function that changes the map. The nest-first
        // constructor calls source(kind, false), but that entry already exists at this point, so
        // the inner call only reads.
        return SOURCES.computeIfAbsent(kind + (nests ? ":nests" : ":ordinary"), ignored -> new Source(kind, nests));
    }

    /**
     * Runs at most one batch of the item catalog (1024 values or about 2 ms), so the browser has
     * entries ready before it is first opened. A catalog that is already finished is left alone.
     */
    static void warmup() {
        var source = source("item");
        if (!source.ready()) {
            source.advance();
        }
    }

    /**
     * Leaves the level reference empty and the language null, so the next source() call sees a
     * mismatch and records the current pair again.
     */
    static void clear() {
        SOURCES.clear();
        level.clear();
        language = null;
    }

    static final class Source {
        private final String kind;
        private final boolean nestsFirst;
        private final Source base;
        /**
         * Consumed across many advance() calls. Depending on kind it yields registry values or tag
         * Pairs whose second element is a HolderSet.Named; for nest-first views it is empty.
         */
        private final Iterator<?> registry;
        private final List<Entry> entries = new ArrayList<>();
        /**
         * Nest-first views never add to this index, because their searches go through
         * base.search().
         */
        private final DesignerSearch.Index<Entry> index;
        private boolean ready;
        private long indexingNanos;
        /**
         * lastQuery, searched and active cache the last result, and searched records how many
         * entries existed at the time so that a growing catalog forces a recompute.
         */
        private String lastQuery;
        private int searched;
        private List<Entry> active = List.of();

        private Source(String kind, boolean nestsFirst) {
            this.kind = kind;
            this.nestsFirst = nestsFirst;
            // For an ordinary source nestsFirst is false, so every entry maps to 1 and the order
            // is by id text alone.
            this.index = new DesignerSearch.Index<>(Comparator.<Entry>comparingInt(entry -> nestsFirst && entry.nest ? 0 : 1)
                    .thenComparing(entry -> entry.idText));
            this.base = nestsFirst ? source(kind, false) : null;
            if (base != null) {
                this.registry = Collections.emptyIterator();
                return;
            }
            this.registry = switch (kind) {
                case "item" -> BuiltInRegistries.ITEM.iterator();
                case "block" -> BuiltInRegistries.BLOCK.iterator();
                case "block_tag" -> BuiltInRegistries.BLOCK.getTags().iterator();
                case "item_tag" -> BuiltInRegistries.ITEM.getTags().iterator();
                case "entity_tag" -> BuiltInRegistries.ENTITY_TYPE.getTags().iterator();
                case "fluid" -> BuiltInRegistries.FLUID.iterator();
                case "chemical" -> MekanismAPI.CHEMICAL_REGISTRY.iterator();
                default -> throw new IllegalArgumentException("Unsupported material browser: " + kind);
            };
        }

        boolean advance() {
            if (ready) {
                return false;
            }
            var started = System.nanoTime();
            if (base != null) {
                base.advance();
                if (!base.ready) {
                    return true;
                }
                entries.addAll(base.entries);
            }
            // Stops after 1024 registry values or 2,000,000 ns of wall time, whichever comes
            // first. Values that entry() skips still use up budget.
            for (int budget = 1024; registry.hasNext() && budget-- > 0 && System.nanoTime() - started < 2_000_000L;) {
                var entry = entry(registry.next());
                if (entry != null) {
                    entries.add(entry);
                    index.add(entry, entry.id.getNamespace(), entry.searchable(), entry.tags());
                }
            }
            // When the iterator is exhausted, the sort and the index finish happen once, and
            // clearing lastQuery makes the next search() run against the finished index. A
            // nest-first view reaches this in the same call in which its base becomes ready.
            if (!registry.hasNext()) {
                entries.sort(Comparator.<Entry>comparingInt(entry -> nestsFirst && entry.nest ? 0 : 1)
                        .thenComparing(entry -> entry.idText));
                index.finish();
                lastQuery = null;
                ready = true;
            }
            // Adds up over all calls, including the time a nest-first view spends driving its
            // base.
            indexingNanos += System.nanoTime() - started;
            return true;
        }

        /**
         * Returns null to skip a value. Items use their default stack as both ingredient and
         * preview and leave the name null so that searchable() reads the hover name later. Blocks
         * and tags become JSON descriptors with "kind" and "id". Fluids become 1000-unit
         * FluidStacks and chemicals 1000-unit ChemicalStacks; any other value is cast to Chemical.
         */
        private Entry entry(Object value) {
            if (value instanceof Item item) {
                var stack = item.getDefaultInstance();
                return stack.isEmpty() ? null
                        : new Entry(BuiltInRegistries.ITEM.getKey(item), stack, null, null, stack);
            }
            if (value instanceof Block block) {
                if (block == Blocks.AIR) {
                    return null;
                }
                var id = BuiltInRegistries.BLOCK.getKey(block);
                var ref = new JsonObject();
                ref.addProperty("kind", "block");
                ref.addProperty("id", id.toString());
                return new Entry(id, ref, block.getName(), null, new ItemStack(block));
            }
            if (value instanceof Pair<?, ?> pair
                    && pair.getSecond() instanceof HolderSet.Named<?> tag) {
                var id = tag.key().location();
                var ref = new JsonObject();
                ref.addProperty("kind", kind);
                ref.addProperty("id", id.toString());
                var preview = ItemStack.EMPTY;
                // The preview comes from the tag's first member; entity tags show that type's
                // spawn egg if one exists. Otherwise the preview stays empty and draw() shows an
                // outlined "#".
                if (tag.size() > 0) {
                    var member = tag.get(0).value();
                    if (member instanceof Block block) {
                        preview = new ItemStack(block);
                    } else if (member instanceof Item item) {
                        preview = new ItemStack(item);
                    } else if (member instanceof EntityType<?> type) {
                        var egg = SpawnEggItem.byId(type);
                        if (egg != null) {
                            preview = new ItemStack(egg);
                        }
                    }
                }
                // The label shows the tag id and its member count; for example, a 12-member tag
                // reads "#ns:path · 12". The tag's own id is passed as its only tag string, so a
                // search that matches tags can also find the tag itself.
                return new Entry(id, ref, Component.literal("#" + id + " · " + tag.size()),
                        List.of(id.toString()), preview);
            }
            if (value instanceof Fluid fluid) {
                // Only source fluids are listed, so flowing variants and the empty fluid are
                // skipped.
                if (fluid == Fluids.EMPTY || !fluid.isSource(fluid.defaultFluidState())) {
                    return null;
                }
                var stack = new FluidStack(fluid, 1000);
                return new Entry(BuiltInRegistries.FLUID.getKey(fluid), stack, stack.getHoverName());
            }
            var resolved = (Chemical) value;
            var id = MekanismAPI.CHEMICAL_REGISTRY.getKey(resolved);
            return id.toString().equals("mekanism:empty") ? null
                    : new Entry(id, new ChemicalStack(MekanismAPI.CHEMICAL_REGISTRY.wrapAsHolder(resolved), 1000L),
                    resolved.getTextComponent());
        }

        /**
         * Recomputes when the query changes or the entry count has grown since the last search, so
         * results fill in while indexing continues; otherwise the same list is returned. A
         * nest-first view copies its base's results and re-sorts them with hives first.
         */
        List<Entry> search(String query) {
            if (!query.equals(lastQuery) || searched != size()) {
                lastQuery = query;
                if (base == null) {
                    active = index.search(query);
                } else {
                    active = new ArrayList<>(base.search(query));
                    active.sort(Comparator.<Entry>comparingInt(entry -> entry.nest ? 0 : 1)
                            .thenComparing(entry -> entry.idText));
                }
                searched = size();
            }
            return active;
        }

        /**
         * True when no search has run since indexing finished, or when the last result was built
         * from fewer entries than now exist.
         */
        boolean searching() {
            return lastQuery == null || searched < size();
        }

        boolean ready() {
            return ready;
        }

        long indexingNanos() {
            return indexingNanos;
        }

        /**
         * A nest-first view reports its base's count; this keeps search() and searching() in step
         * with the base's growth.
         */
        int size() {
            return base == null ? entries.size() : base.size();
        }
    }

    static final class Entry {
        final ResourceLocation id;
        final String idText;
        final Object ingredient;
        /**
         * Item entries start with a null name, which searchable() fills from the stack's hover
         * name.
         */
        Component name;
        private String searchable;
        /**
         * Null only for item and block entries; tags() computes it on first use.
         */
        private List<String> tags;
        final boolean nest;
        private final ItemStack preview;

        Entry(ResourceLocation id, Object ingredient, Component name) {
            this(id, ingredient, name, List.of(), ItemStack.EMPTY);
        }

        Entry(ResourceLocation id, Object ingredient, Component name,
                List<String> tags, ItemStack preview) {
            this.id = id;
            this.idText = id.toString();
            this.ingredient = ingredient;
            this.name = name;
            this.tags = tags;
            this.preview = preview;
            // Every entry's id is looked up in the block registry, whatever its kind, and the
            // entry counts as a nest only in the productivebees namespace when the block found is
            // an AdvancedBeehiveAbstract or BeehiveBlock.
            var block = BuiltInRegistries.BLOCK.get(id);
            this.nest = id.getNamespace().equals("productivebees")
                    && (block instanceof AdvancedBeehiveAbstract
                    || block instanceof BeehiveBlock);
        }

        /**
         * Combines the id text and the display name, normalises them once through
         * DesignerSearch.indexed and caches the result.
         */
        String searchable() {
            if (searchable == null) {
                if (name == null) {
                    name = ((ItemStack) ingredient).getHoverName();
                }
                searchable = DesignerSearch.indexed(idText + " " + name.getString());
            }
            return searchable;
        }

        /**
         * Only block descriptors and item stacks reach the lazy branch. Block descriptors list the
         * block's registry tags, and any other ingredient is treated as an ItemStack and lists its
         * item's tags.
         */
        List<String> tags() {
            if (tags == null) {
                if (ingredient instanceof JsonObject descriptor
                        && "block".equals(descriptor.get("kind").getAsString())) {
                    tags = BuiltInRegistries.BLOCK
                            .wrapAsHolder(BuiltInRegistries.BLOCK.get(id))
                            .tags().map(tag -> tag.location().toString()).toList();
                } else {
                    var item = ((ItemStack) ingredient).getItem();
                    tags = BuiltInRegistries.ITEM.wrapAsHolder(item)
                            .tags().map(tag -> tag.location().toString()).toList();
                }
            }
            return tags;
        }

        /**
         * Hands callers an independent value, so a chosen entry can be edited without changing the
         * catalog. Item stacks are set to a count of 1.
         */
        Object copy() {
            if (ingredient instanceof JsonObject descriptor) {
                return descriptor.deepCopy();
            }
            if (ingredient instanceof ItemStack stack) {
                return stack.copyWithCount(1);
            }
            if (ingredient instanceof FluidStack fluid) {
                return fluid.copy();
            }
            return ((ChemicalStack) ingredient).copy();
        }

        /**
         * Only called for JSON ingredients: "#" for tag kinds and "B" for block descriptors.
         */
        private String kindLabel() {
            return ((JsonObject) ingredient).get("kind").getAsString().endsWith("tag") ? "#" : "B";
        }

        /**
         * JSON entries without a preview draw a 12-pixel outline inset by 2 with their kind
         * letter. Chemicals are drawn with the pose translated to x, y, because
         * ResourceVisuals.draw takes no coordinates.
         */
        void draw(GuiGraphics graphics, int x, int y) {
            if (ingredient instanceof JsonObject) {
                if (preview.isEmpty()) {
                    graphics.renderOutline(x + 2, y + 2, 12, 12, DesignerFormScreen.MUTED);
                    graphics.drawString(DesignerFonts.body(), kindLabel(), x + 5, y + 4,
                            DesignerFormScreen.ACCENT, false);
                } else {
                    graphics.renderItem(preview, x, y);
                }
            } else if (ingredient instanceof ItemStack stack) {
                graphics.renderItem(stack, x, y);
            } else if (ingredient instanceof FluidStack fluid) {
                DesignerResourceButton.drawFluid(graphics, fluid, x, y);
            } else {
                graphics.pose().pushPose();
                graphics.pose().translate(x, y, 0);
                ResourceVisuals.draw(graphics, ResourceKey.chemical(id));
                graphics.pose().popPose();
            }
        }
    }
}
