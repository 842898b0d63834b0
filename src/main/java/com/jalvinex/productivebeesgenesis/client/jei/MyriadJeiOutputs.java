/*
 * Supplies JEI with three "random output" slots for centrifuge recipes whose input is a Myriad
 * Creations comb or comb block, and for beehive layouts. The candidate items come from a cached
 * Preview of every honeycomb that advanced beehive recipes can produce, after the server config's
 * bee-type filter and resource availability are applied. currentPreview rebuilds that cache
 * whenever the connection, recipe manager, recipe version, bee data, resource catalog or filter
 * settings differ from the values stored on the last build. clear resets every cached field, so
 * the next call rebuilds.
 */
package com.jalvinex.productivebeesgenesis.client.jei;

import com.jalvinex.productivebeesgenesis.MyriadCreationsEventHandler;
import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.RandomHoneycombSelector;
import com.jalvinex.productivebeesgenesis.client.resource.ResourceClientCatalog;
import com.jalvinex.productivebeesgenesis.client.resource.ResourceVisuals;
import com.jalvinex.productivebeesgenesis.config.ModConfig;
import com.jalvinex.productivebeesgenesis.resource.ResourceRecipeView;
import com.jalvinex.productivebeesgenesis.util.CompiledBeeTypeFilter;
import com.jalvinex.productivebeesgenesis.util.PBConstants;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;
import cy.jdkdigital.productivebees.common.recipe.AdvancedBeehiveRecipe;
import cy.jdkdigital.productivebees.common.recipe.CentrifugeRecipe;
import cy.jdkdigital.productivebees.init.ModRecipeTypes;
import cy.jdkdigital.productivebees.setup.BeeReloadListener;
import cy.jdkdigital.productivelib.common.recipe.TagOutputRecipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.HoneycombItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public final class MyriadJeiOutputs {
    /**
     * Slot names are this prefix followed by the slot index 0, 1 or 2.
     */
    public static final String SLOT_PREFIX = "myriad_random_";
    /**
     * Lets items outside the HoneycombItem class count as honeycombs when they carry the common
     * c:honeycombs tag.
     */
    private static final TagKey<Item> HONEYCOMBS = ItemTags.create(ResourceLocation.fromNamespaceAndPath("c", "honeycombs"));
    /**
     * A 16x16 overlay: a translucent dark 7x9 box in the slot's lower-left corner with a yellow
     * "?" drawn on it.
     */
    private static final IDrawable RANDOM_MARKER = new IDrawable() {
        @Override public int getWidth() { return 16; }
        @Override public int getHeight() { return 16; }
        @Override public void draw(GuiGraphics graphics, int x, int y) {
            graphics.fill(x, y + 7, x + 7, y + 16, 0xD0202830);
            graphics.drawString(Minecraft.getInstance().font, "?", x + 1, y + 8, 0xFFFFD166, false);
        }
    };
    /**
     * Cache keys: each holds the input last used to build the preview. The Object-typed ones are
     * only ever compared by reference.
     */
    private static Object connection;
    private static RecipeManager recipeManager;
    private static Object beeDefinitions;
    private static List<ResourceRecipeView> resources = List.of();
    /**
     * Long.MIN_VALUE means no revision has been cached.
     */
    private static long revision = Long.MIN_VALUE;
    private static String filterMode = "";
    private static List<String> filterEntries = List.of();
    private static Preview preview = Preview.EMPTY;

    private MyriadJeiOutputs() {
    }

    /**
     * Returns true if any stack the ingredient matches is a Myriad honeycomb or comb block. An
     * ingredient with no stacks gives false.
     */
    public static boolean isMyriad(CentrifugeRecipe recipe) {
        for (ItemStack stack : recipe.ingredient.getItems()) {
            if (MyriadCreationsEventHandler.isMyriadCreationsHoneycomb(stack)
                    || MyriadCreationsEventHandler.isMyriadCreationsCombBlock(stack)) return true;
        }
        return false;
    }

    /**
     * Selects the comb-block candidate list instead of the honeycomb list.
     */
    private static boolean blocks(CentrifugeRecipe recipe) {
        for (ItemStack stack : recipe.ingredient.getItems())
            if (MyriadCreationsEventHandler.isMyriadCreationsCombBlock(stack)) return true;
        return false;
    }

    public static void addCentrifugeSlots(IRecipeLayoutBuilder builder, CentrifugeRecipe recipe) {
        addRandomSlots(builder, blocks(recipe), 0);
    }

    public static void addBeehiveSlots(IRecipeLayoutBuilder builder, int offset) {
        addRandomSlots(builder, false, offset);
    }

    private static void addRandomSlots(IRecipeLayoutBuilder builder, boolean blockMode, int offset) {
        Preview preview = currentPreview();
        addRandomSlots(builder, blockMode ? preview.blocks() : preview.honeycombs(), blockMode, offset);
    }

    /**
     * Slot position is derived from offset plus index, three per row. Offset 0 with index 2 gives
     * x=105, y=27. Offset 3 with index 0 wraps to x=69, y=45.
     */
    static void addRandomSlots(IRecipeLayoutBuilder builder, List<ItemStack> stacks, boolean blockMode, int offset) {
        final int slotCount = 3;
        for (int index = 0; index < slotCount; index++) {
            boolean empty = stacks.isEmpty();
            // Each slot starts its cycle at a different point of the candidate list.
            List<ItemStack> slotStacks = empty ? List.of(new ItemStack(Items.BARRIER)) : rotated(stacks, index * stacks.size() / slotCount);
            int slot = offset + index;
            // The barrier placeholder is RENDER_ONLY so that JEI does not list it as a recipe
            // output.
            builder.addSlot(empty ? RecipeIngredientRole.RENDER_ONLY : RecipeIngredientRole.OUTPUT,
                            69 + slot % 3 * 18, 27 + slot / 3 * 18)
                    .addItemStacks(slotStacks)
                    .setStandardSlotBackground()
                    .setOverlay(RANDOM_MARKER, 0, 0)
                    .setSlotName(SLOT_PREFIX + index)
                    .addRichTooltipCallback((view, tooltip) -> {
                        // Drops JEI's default lines so the tooltip shows only the text below.
                        tooltip.clear();
                        view.getDisplayedItemStack().ifPresent(stack -> tooltip.add(stack.getHoverName()));
                        tooltip.add(Component.translatable("jei.productivebeesgenesis.myriad.random"));
                        // The candidate count is passed even for the empty key, where it is 0.
                        addDescription(tooltip, Component.translatable(empty
                                ? "jei.productivebeesgenesis.myriad.empty"
                                : "jei.productivebeesgenesis.myriad.candidates", stacks.size()));
                        addDescription(tooltip, Component.translatable("jei.productivebeesgenesis.myriad.config"));
                        // The config file name is shown literally, not translated.
                        addDescription(tooltip, Component.literal("productivebeesgenesis-gameplay-server.toml"));
                        addDescription(tooltip, Component.translatable("jei.productivebeesgenesis.myriad.amount"));
                        if (blockMode) addDescription(tooltip, Component.translatable("jei.productivebeesgenesis.myriad.blocks"));
                    });
        }
    }

    /**
     * Wraps the text to 260 pixels with the font's splitter. Each wrapped line is re-added as a
     * plain literal, so styling from the source component is lost.
     */
    private static void addDescription(ITooltipBuilder tooltip, Component text) {
        for (var line : Minecraft.getInstance().font.getSplitter().splitLines(text, 260, Style.EMPTY))
            tooltip.add(Component.literal(line.getString()));
    }

    /**
     * Rotating by -shift moves the element at index shift to the front, so [a,b,c,d] with shift 1
     * becomes [b,c,d,a]. A shift of 0 returns the caller's list without copying.
     */
    private static List<ItemStack> rotated(List<ItemStack> stacks, int shift) {
        if (shift == 0) return stacks;
        List<ItemStack> result = new ArrayList<>(stacks);
        Collections.rotate(result, -shift);
        return result;
    }

    public static void addCaptions(IRecipeExtrasBuilder builder) {
        // Two captions, each 126 wide and 10 high, stacked at y=3 and y=14.
        builder.addText(Component.translatable("jei.productivebeesgenesis.myriad.random"), 126, 10).setPosition(0, 3);
        builder.addText(Component.translatable("jei.productivebeesgenesis.myriad.config_short"), 126, 10).setPosition(0, 14);
    }

    private static Preview currentPreview() {
        Minecraft minecraft = Minecraft.getInstance();
        // With no level, or with Myriad disabled or the server config unloaded, the cache is
        // wiped, so a later valid state always rebuilds.
        if (minecraft.level == null) { clear(); return Preview.EMPTY; }
        if (!ModConfig.GAMEPLAY_SERVER_SPEC.isLoaded() || !ModConfig.SERVER.myriadCreationsEnabled.get()) {
            clear(); return Preview.EMPTY;
        }
        long version = ProductiveBeesGenesis.RECIPE_VERSION.get();
        String mode = ModConfig.SERVER.myriadCreationsFilterMode.get().name();
        List<? extends String> entries = ModConfig.SERVER.myriadCreationsFilteredBeeTypes.get();
        var definitions = BeeReloadListener.INSTANCE.getData();
        var recipes = ResourceClientCatalog.recipes();
        // Rebuild the cached preview whenever any of its inputs changed.
        if (connection != minecraft.getConnection() || recipeManager != minecraft.level.getRecipeManager() || revision != version
                || beeDefinitions != definitions || resources != recipes
                || !filterMode.equals(mode) || !filterEntries.equals(entries)) {
            // The preview is built before any key is stored. If building throws, the old keys and
            // preview stay unchanged.
            Preview built = buildPreview(minecraft.level, CompiledBeeTypeFilter.compile(mode, entries), recipes);
            connection = minecraft.getConnection(); recipeManager = minecraft.level.getRecipeManager();
            // An unmodifiable copy of the entries is kept, so the next equals check compares
            // against the values seen at build time.
            revision = version; beeDefinitions = definitions; resources = recipes; filterMode = mode; filterEntries = List.copyOf(entries); preview = built;
        }
        return preview;
    }

    static Preview buildPreview(Level level, CompiledBeeTypeFilter filter, List<ResourceRecipeView> resourceViews) {
        Set<ResourceLocation> unavailable = new HashSet<>();
        // A bee is excluded entirely if any one of its resource outputs lacks an available visual.
        for (ResourceRecipeView view : resourceViews)
            if (view.outputs().stream().anyMatch(output -> !ResourceVisuals.available(output.key()))) unavailable.add(view.bee());
        List<ItemStack> honeycombs = new ArrayList<>();
        List<ItemStack> blocks = new ArrayList<>();
        for (RecipeHolder<AdvancedBeehiveRecipe> holder : level.getRecipeManager().getAllRecipesFor(ModRecipeTypes.ADVANCED_BEEHIVE_TYPE.get())) {
            AdvancedBeehiveRecipe recipe = holder.value();
            BeeIngredient ingredient = recipe.ingredient.get();
            if (ingredient == null) continue;
            ResourceLocation bee = ingredient.getBeeType();
            // Skips the Myriad bee type itself, bees the filter rejects, and bees with unavailable
            // resources.
            if (bee == null || PBConstants.MYRIADCREATIONS_TYPE.equals(bee) || !filter.allows(bee.toString()) || unavailable.contains(bee)) continue;
            for (Map.Entry<ItemStack, TagOutputRecipe.ChancedOutput> output : recipe.getRecipeOutputs().entrySet()) {
                ItemStack template = output.getKey();
                // Skips outputs that can never drop: zero or negative chance, a maximum below 1,
                // or an empty stack.
                if (output.getValue().chance() <= 0.0f || output.getValue().max() < 1 || template.isEmpty()) continue;
                if (!(template.getItem() instanceof HoneycombItem) && !template.is(HONEYCOMBS)) continue;
                // The comb is normalised per bee, and the block is derived from that comb. Bees
                // whose block template is empty add no block, so blocks can end up shorter than
                // honeycombs.
                ItemStack comb = RandomHoneycombSelector.normalizeHoneycombTemplate(bee, template);
                addDistinct(honeycombs, comb);
                ItemStack block = RandomHoneycombSelector.buildCombBlockTemplate(bee, comb);
                if (!block.isEmpty()) addDistinct(blocks, block);
            }
        }
        return new Preview(honeycombs, blocks);
    }

    private static void addDistinct(List<ItemStack> target, ItemStack stack) {
        // A linear scan that treats stacks with the same item and components as duplicates
        // whatever their counts. The first occurrence wins and is stored as a count-1 copy.
        for (ItemStack existing : target) if (ItemStack.isSameItemSameComponents(existing, stack)) return;
        target.add(stack.copyWithCount(1));
    }

    public static void clear() {
        // Restores the same state the fields have at class load.
        connection = null; recipeManager = null; beeDefinitions = null; resources = List.of();
        revision = Long.MIN_VALUE; filterMode = ""; filterEntries = List.of(); preview = Preview.EMPTY;
    }

    record Preview(List<ItemStack> honeycombs, List<ItemStack> blocks) {
        static final Preview EMPTY = new Preview(List.of(), List.of());
        /**
         * Both lists are copied into unmodifiable lists, so later changes to the builder's
         * ArrayLists do not reach the cache.
         */
        Preview { honeycombs = List.copyOf(honeycombs); blocks = List.copyOf(blocks); }
    }
}
