// Stand-in for JEI's mezz.jei.library.runtime.JeiRuntime: the runtime the plugins built (categories with their recipes,
// hidden recipes and catalysts, ingredients by type, GUI handlers). JEI's overlay and recipe screens are not rebuilt:
// the host lists what JEI would show (visible recipes, catalysts, ingredients) and lays a recipe out through its
// category into a RecipeLayout, as JEI's recipe screen does before drawing it. The ingredient list's search is JEI's
// own IngredientFilter, built when the GUI starts.
package mezz.jei.library.runtime;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.gui.handlers.IGlobalGuiHandler;
import mezz.jei.api.gui.handlers.IGuiProperties;
import mezz.jei.api.gui.handlers.IScreenHandler;
import mezz.jei.api.gui.ingredient.IRecipeSlotRichTooltipCallback;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.gui.widgets.ITextWidget;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeLookup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IModIngredientRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;
import mezz.jei.gui.ingredients.IngredientFilter;
import mezz.jei.library.ingredients.IngredientManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;

public final class JeiRuntime extends IngredientManager implements IJeiRuntime, IRecipeManager, IJeiHelpers, IGuiHelper,
        IModIngredientRegistration, IRecipeCategoryRegistration, IRecipeRegistration, IRecipeCatalystRegistration,
        IGuiHandlerRegistration, IRecipesGui, IFocusFactory {
    /** No focus: recipes are laid out as JEI's recipe list shows them unfocused. */
    private static final IFocusGroup NO_FOCUS = new IFocusGroup() {};

    private final Map<RecipeType<?>, Category<?>> categories = new LinkedHashMap<>();
    private final Map<IIngredientType<?>, Ingredients<?>> ingredients = new LinkedHashMap<>();
    private final Map<Class<?>, IScreenHandler<?>> screenHandlers = new LinkedHashMap<>();
    private final Map<Class<?>, IGhostIngredientHandler<?>> ghostHandlers = new LinkedHashMap<>();
    private final List<IGlobalGuiHandler> globalHandlers = new ArrayList<>();
    private final List<List<IFocus<?>>> shown = new ArrayList<>();
    @Nullable
    private IngredientFilter ingredientFilter;

    private static final class Category<T> {
        final IRecipeCategory<T> category;
        final List<T> recipes = new ArrayList<>();
        final List<T> hidden = new ArrayList<>();
        final List<ItemStack> catalysts = new ArrayList<>();

        Category(IRecipeCategory<T> category) {
            this.category = category;
        }
    }

    private record Ingredients<V>(List<V> all, IIngredientHelper<V> helper, IIngredientRenderer<V> renderer, Codec<V> codec) {}

    // ---- what JEI shows (the host's view) ----

    /** The categories in registration order. */
    public List<IRecipeCategory<?>> categories() {
        return categories.values().stream().<IRecipeCategory<?>>map(category -> category.category).toList();
    }

    /** The recipes of the type JEI lists (hidden ones left out), in the order they were added. */
    public <T> List<T> recipes(RecipeType<T> type) {
        Category<T> category = category(type);
        return category.recipes.stream().filter(recipe -> !category.hidden.contains(recipe)).toList();
    }

    /** The items shown as catalysts (machines) of the type. */
    public List<ItemStack> catalysts(RecipeType<?> type) {
        return List.copyOf(category(type).catalysts);
    }

    /** JEI's GUI starts once the plugins registered: the ingredient list's search index is built. */
    public void startGui() {
        ingredientFilter = new IngredientFilter(this);
    }

    /** The search of JEI's ingredient list; null before the GUI started. */
    @Nullable
    public IngredientFilter ingredientFilter() {
        return ingredientFilter;
    }

    /** The ingredients of the type in JEI's ingredient list. */
    @SuppressWarnings("unchecked")
    public <V> List<V> ingredients(IIngredientType<V> type) {
        Ingredients<V> registered = (Ingredients<V>) ingredients.get(type);
        return registered == null ? List.of() : List.copyOf(registered.all());
    }

    /** Lays the recipe out through its category, as JEI's recipe screen does before drawing it. */
    public <T> RecipeLayout<T> layout(RecipeType<T> type, T recipe) {
        IRecipeCategory<T> category = category(type).category;
        RecipeLayout<T> layout = new RecipeLayout<>(category, recipe);
        category.setRecipe(layout, recipe, NO_FOCUS);
        category.createRecipeExtras(layout, recipe, NO_FOCUS);
        return layout;
    }

    /** What the recipe screen was asked to show, oldest first: each time, the focuses it looked up. */
    public List<List<IFocus<?>>> shown() {
        return List.copyOf(shown);
    }

    /** Where the screen's GUI sits, from the handler registered for its class or a superclass; null when none takes it. */
    @Nullable
    @SuppressWarnings("unchecked")
    public IGuiProperties guiProperties(Screen screen) {
        IScreenHandler<Screen> handler = (IScreenHandler<Screen>) handler(screenHandlers, screen);
        return handler == null ? null : handler.apply(screen);
    }

    /** The areas the overlay keeps off on the open screen. */
    public List<Rect2i> extraAreas() {
        List<Rect2i> areas = new ArrayList<>();
        for (IGlobalGuiHandler handler : globalHandlers) areas.addAll(handler.getGuiExtraAreas());
        return areas;
    }

    /** The drop targets the screen offers for an ingredient dragged out of JEI. */
    @SuppressWarnings("unchecked")
    public <I> List<IGhostIngredientHandler.Target<I>> ghostTargets(Screen screen, IIngredientType<I> type, I ingredient) {
        IGhostIngredientHandler<Screen> handler = (IGhostIngredientHandler<Screen>) handler(ghostHandlers, screen);
        return handler == null ? List.of() : handler.getTargetsTyped(screen, new Typed<>(type, ingredient), true);
    }

    /** As JEI looks a screen's handler up: the one registered for its own class, else one for a class it extends. */
    @Nullable
    private static <H> H handler(Map<Class<?>, H> handlers, Screen screen) {
        H exact = handlers.get(screen.getClass());
        if (exact != null) return exact;
        return handlers.entrySet().stream().filter(entry -> entry.getKey().isInstance(screen)).map(Map.Entry::getValue)
                .findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    private <T> Category<T> category(RecipeType<T> type) {
        Category<T> category = (Category<T>) categories.get(type);
        if (category == null) throw new IllegalArgumentException("Unknown recipe type " + type.uid());
        return category;
    }

    // ---- registration ----

    @Override
    public <V> void register(IIngredientType<V> ingredientType, Collection<V> allIngredients, IIngredientHelper<V> ingredientHelper,
            IIngredientRenderer<V> ingredientRenderer, Codec<V> ingredientCodec) {
        if (ingredients.containsKey(ingredientType)) throw new IllegalArgumentException("Ingredient type registered twice: " + ingredientType.getIngredientClass());
        ingredients.put(ingredientType, new Ingredients<>(new ArrayList<>(allIngredients), ingredientHelper, ingredientRenderer, ingredientCodec));
    }

    @Override
    public void addRecipeCategories(IRecipeCategory<?>... recipeCategories) {
        for (IRecipeCategory<?> category : recipeCategories) {
            if (categories.containsKey(category.getRecipeType())) throw new IllegalArgumentException("Recipe category registered twice: " + category.getRecipeType().uid());
            categories.put(category.getRecipeType(), new Category<>(category));
        }
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return this;
    }

    @Override
    public IGuiHelper getGuiHelper() {
        return this;
    }

    @Override
    public void addRecipeCatalyst(ItemStack ingredient, RecipeType<?>... recipeTypes) {
        for (RecipeType<?> type : recipeTypes) category(type).catalysts.add(ingredient.copy());
    }

    @Override
    public <T extends Screen> void addGuiScreenHandler(Class<T> guiClass, IScreenHandler<T> handler) {
        screenHandlers.put(guiClass, handler);
    }

    @Override
    public void addGlobalGuiHandler(IGlobalGuiHandler globalGuiHandler) {
        globalHandlers.add(globalGuiHandler);
    }

    @Override
    public <T extends Screen> void addGhostIngredientHandler(Class<T> guiClass, IGhostIngredientHandler<T> handler) {
        ghostHandlers.put(guiClass, handler);
    }

    // ---- runtime ----

    @Override
    public IRecipeManager getRecipeManager() {
        return this;
    }

    @Override
    public IIngredientManager getIngredientManager() {
        return this;
    }

    @Override
    public IRecipesGui getRecipesGui() {
        return this;
    }

    @Override
    public IFocusFactory getFocusFactory() {
        return this;
    }

    /** JEI's recipe screen is not drawn: the host records the focuses it was asked to show. */
    @Override
    public void show(List<IFocus<?>> focuses) {
        shown.add(List.copyOf(focuses));
    }

    @Override
    public <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> ingredientType, V ingredient) {
        return new Focus<>(role, ingredientType, ingredient);
    }

    /** A focus: the ingredient of the type, looked up in the role. */
    public record Focus<V>(RecipeIngredientRole role, IIngredientType<V> type, V ingredient) implements IFocus<V> {}

    @Override
    public <R> IRecipeLookup<R> createRecipeLookup(RecipeType<R> recipeType) {
        Category<R> category = category(recipeType);
        return new IRecipeLookup<>() {
            private boolean hidden;

            @Override
            public IRecipeLookup<R> includeHidden() {
                hidden = true;
                return this;
            }

            @Override
            public Stream<R> get() {
                return hidden ? List.copyOf(category.recipes).stream() : recipes(recipeType).stream();
            }
        };
    }

    @Override
    public <T> void addRecipes(RecipeType<T> recipeType, List<T> recipes) {
        category(recipeType).recipes.addAll(recipes);
    }

    @Override
    public <T> void hideRecipes(RecipeType<T> recipeType, Collection<T> recipes) {
        Category<T> category = category(recipeType);
        for (T recipe : recipes) if (!category.hidden.contains(recipe)) category.hidden.add(recipe);
    }

    @Override
    public <T> void unhideRecipes(RecipeType<T> recipeType, Collection<T> recipes) {
        category(recipeType).hidden.removeAll(recipes);
    }

    @Override
    public Collection<IIngredientType<?>> getRegisteredIngredientTypes() {
        return List.copyOf(ingredients.keySet());
    }

    @Override
    public <V> Collection<V> getAllIngredients(IIngredientType<V> ingredientType) {
        return ingredients(ingredientType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V> IIngredientHelper<V> getIngredientHelper(IIngredientType<V> ingredientType) {
        Ingredients<V> registered = (Ingredients<V>) ingredients.get(ingredientType);
        if (registered == null) throw new IllegalArgumentException("Unknown ingredient type " + ingredientType.getIngredientClass());
        return registered.helper();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V> void addIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> added) {
        Ingredients<V> registered = (Ingredients<V>) ingredients.get(ingredientType);
        if (registered == null) throw new IllegalArgumentException("Unknown ingredient type " + ingredientType.getIngredientClass());
        List<V> fresh = added.stream().distinct().filter(ingredient -> !registered.all().contains(ingredient)).toList();
        registered.all().addAll(fresh);
        if (ingredientFilter != null) ingredientFilter.onIngredientsAdded(ingredientType, fresh);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V> void removeIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> removed) {
        Ingredients<V> registered = (Ingredients<V>) ingredients.get(ingredientType);
        if (registered != null) registered.all().removeAll(removed);
        if (ingredientFilter != null) ingredientFilter.onIngredientsRemoved(removed);
    }

    /** A 16 x 16 drawable of the ingredient, drawn by its type's renderer (items as items). */
    @Override
    public <V> IDrawable createDrawableIngredient(IIngredientType<V> type, V ingredient) {
        return new IDrawable() {
            @Override
            public int getWidth() {
                return 16;
            }

            @Override
            public int getHeight() {
                return 16;
            }

            @Override
            public void draw(GuiGraphics graphics, int xOffset, int yOffset) {
                render(graphics, type, ingredient, null, xOffset, yOffset);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private <V> void render(GuiGraphics graphics, IIngredientType<V> type, V ingredient, @Nullable IIngredientRenderer<V> custom, int x, int y) {
        IIngredientRenderer<V> renderer = custom != null ? custom : ingredients.containsKey(type) ? ((Ingredients<V>) ingredients.get(type)).renderer() : null;
        if (renderer == null) {
            if (ingredient instanceof ItemStack stack) graphics.renderItem(stack, x, y);
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        renderer.render(graphics, ingredient);
        graphics.pose().popPose();
    }

    @SuppressWarnings("unchecked")
    private <V> List<Component> defaultTooltip(IIngredientType<V> type, V ingredient, @Nullable IIngredientRenderer<V> custom) {
        IIngredientRenderer<V> renderer = custom != null ? custom : ingredients.containsKey(type) ? ((Ingredients<V>) ingredients.get(type)).renderer() : null;
        if (renderer != null) return renderer.getTooltip(ingredient, TooltipFlag.NORMAL);
        return ingredient instanceof ItemStack stack ? List.of(stack.getHoverName()) : List.of();
    }

    private record Typed<T>(IIngredientType<T> type, T ingredient) implements ITypedIngredient<T> {
        @Override
        public IIngredientType<T> getType() {
            return type;
        }

        @Override
        public T getIngredient() {
            return ingredient;
        }
    }

    /** One recipe as its category laid it out: the slots with their ingredients, and the text widgets. */
    public final class RecipeLayout<T> implements IRecipeLayoutBuilder, IRecipeExtrasBuilder, IRecipeSlotsView {
        private final IRecipeCategory<T> category;
        private final T recipe;
        private final List<Slot> slots = new ArrayList<>();
        private final List<Text> texts = new ArrayList<>();

        private RecipeLayout(IRecipeCategory<T> category, T recipe) {
            this.category = category;
            this.recipe = recipe;
        }

        public List<Slot> slots() {
            return List.copyOf(slots);
        }

        public List<Slot> slots(RecipeIngredientRole role) {
            return slots.stream().filter(slot -> slot.role == role).toList();
        }

        public Optional<Slot> slot(String name) {
            return slots.stream().filter(slot -> name.equals(slot.name)).findFirst();
        }

        public List<Text> texts() {
            return List.copyOf(texts);
        }

        /** Draws the page: the category's drawing, then each slot's first ingredient and overlay. */
        public void draw(GuiGraphics graphics, double mouseX, double mouseY) {
            // Only the category's drawing and the slots are drawn here, so the text widgets from
            // createRecipeExtras are never drawn, unlike JEI, which draws a recipe's widgets with
            // its page.
            category.draw(recipe, this, graphics, mouseX, mouseY);
            for (Slot slot : slots) slot.draw(graphics);
        }

        @Override
        public IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y) {
            Slot slot = new Slot(role, x, y);
            slots.add(slot);
            return slot;
        }

        @Override
        public ITextWidget addText(FormattedText text, int maxWidth, int maxHeight) {
            // Only the plain string is kept and nothing wraps or clips it to maxWidth and
            // maxHeight, so styling such as colour is lost, unlike JEI, whose text widget draws
            // the formatted text fitted into that area.
            Text widget = new Text(text.getString(), maxWidth, maxHeight);
            texts.add(widget);
            return widget;
        }
    }

    /** A text widget of a laid-out recipe. */
    public static final class Text implements ITextWidget {
        private final String text;
        private final int maxWidth;
        private final int maxHeight;
        private int x;
        private int y;

        private Text(String text, int maxWidth, int maxHeight) {
            this.text = text;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        @Override
        public ITextWidget setPosition(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public String text() {
            return text;
        }

        public int x() {
            return x;
        }

        public int y() {
            return y;
        }
    }

    /** One slot of a laid-out recipe. */
    public final class Slot implements IRecipeSlotBuilder, IRecipeSlotView {
        private final RecipeIngredientRole role;
        private final int x;
        private final int y;
        private final List<ITypedIngredient<?>> contents = new ArrayList<>();
        private final List<IRecipeSlotRichTooltipCallback> tooltips = new ArrayList<>();
        private final Map<IIngredientType<?>, IIngredientRenderer<?>> renderers = new LinkedHashMap<>();
        @Nullable
        private String name;
        @Nullable
        private IDrawable overlay;
        private int overlayX;
        private int overlayY;

        private Slot(RecipeIngredientRole role, int x, int y) {
            this.role = role;
            this.x = x;
            this.y = y;
        }

        public RecipeIngredientRole role() {
            return role;
        }

        public int x() {
            return x;
        }

        public int y() {
            return y;
        }

        @Nullable
        public String name() {
            return name;
        }

        /** The ingredients the slot cycles through, in order. */
        public List<Object> ingredients() {
            return contents.stream().<Object>map(ITypedIngredient::getIngredient).toList();
        }

        /** The tooltip of the shown (first) ingredient: its type's tooltip, then what the slot's callbacks make of it. */
        public List<String> tooltip() {
            List<Component> lines = new ArrayList<>();
            if (!contents.isEmpty()) lines.addAll(defaultLines(contents.getFirst()));
            ITooltipBuilder builder = new ITooltipBuilder() {
                @Override
                public void add(FormattedText line) {
                    lines.add(line instanceof Component component ? component : Component.literal(line.getString()));
                }

                @Override
                public void clear() {
                    lines.clear();
                }
            };
            for (IRecipeSlotRichTooltipCallback callback : tooltips) callback.onRichTooltip(this, builder);
            return lines.stream().map(Component::getString).toList();
        }

        @SuppressWarnings("unchecked")
        private <V> List<Component> defaultLines(ITypedIngredient<V> shown) {
            return defaultTooltip(shown.getType(), shown.getIngredient(), (IIngredientRenderer<V>) renderers.get(shown.getType()));
        }

        @SuppressWarnings("unchecked")
        private <V> void drawShown(GuiGraphics graphics, ITypedIngredient<V> shown) {
            render(graphics, shown.getType(), shown.getIngredient(), (IIngredientRenderer<V>) renderers.get(shown.getType()), x, y);
        }

        private void draw(GuiGraphics graphics) {
            // The first ingredient is always the one drawn, unlike JEI, which cycles a slot
            // through its ingredients over time.
            if (!contents.isEmpty()) drawShown(graphics, contents.getFirst());
            if (overlay != null) overlay.draw(graphics, x + overlayX, y + overlayY);
        }

        @Override
        public Optional<ItemStack> getDisplayedItemStack() {
            // This is always the first ingredient when it is an item stack, unlike JEI, where the
            // displayed stack follows the slot's cycling.
            return contents.isEmpty() || !(contents.getFirst().getIngredient() instanceof ItemStack stack) ? Optional.empty() : Optional.of(stack);
        }

        @Override
        public IRecipeSlotBuilder addItemStack(ItemStack stack) {
            return addIngredient(VanillaTypes.ITEM_STACK, stack);
        }

        @Override
        public IRecipeSlotBuilder addItemStacks(List<ItemStack> stacks) {
            for (ItemStack stack : stacks) addItemStack(stack);
            return this;
        }

        @Override
        public <I> IRecipeSlotBuilder addIngredient(IIngredientType<I> type, I ingredient) {
            contents.add(new Typed<>(type, ingredient));
            return this;
        }

        @Override
        public IRecipeSlotBuilder setStandardSlotBackground() {
            // No background is recorded, so draw shows none, unlike JEI, which draws the standard
            // slot background behind the slot.
            return this;
        }

        @Override
        public IRecipeSlotBuilder setSlotName(String slotName) {
            name = slotName;
            return this;
        }

        @Override
        public IRecipeSlotBuilder addRichTooltipCallback(IRecipeSlotRichTooltipCallback callback) {
            tooltips.add(callback);
            return this;
        }

        @Override
        public IRecipeSlotBuilder setOverlay(IDrawable overlay, int xOffset, int yOffset) {
            this.overlay = overlay;
            this.overlayX = xOffset;
            this.overlayY = yOffset;
            return this;
        }

        @Override
        public <V> IRecipeSlotBuilder setCustomRenderer(IIngredientType<V> ingredientType, IIngredientRenderer<V> ingredientRenderer) {
            renderers.put(ingredientType, ingredientRenderer);
            return this;
        }

        @Override
        public String toString() {
            return role + (name == null ? "" : " " + name) + " " + Arrays.toString(ingredients().toArray());
        }
    }
}
