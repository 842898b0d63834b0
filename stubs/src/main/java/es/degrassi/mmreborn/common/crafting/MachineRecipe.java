// Stand-in for Modular Machinery Reborn's es.degrassi.mmreborn.common.crafting.MachineRecipe: a recipe of one machine,
// read from its JSON ("machine", "time", "width" and "height" of its screen, and "requirements": each of type
// modular_machinery_reborn:item ("sizedIngredient"), :fluid ("fluid") or :energy ("amount"), with its "mode" (input or
// output), "position" on the screen and "chance"). The machines that run it are not part of the stand-in.
package es.degrassi.mmreborn.common.crafting;

import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import es.degrassi.mmreborn.ModularMachineryReborn;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

/**
 * Reads a machine recipe from JSON and keeps its fields. Each requirement is decoded by its
 * "type": item, fluid or energy each has its own content codec, and any other type fails to decode
 * and to encode. Time must be at least one, and width and height default to 256. In this stub no
 * input ever matches, no grid size can craft the recipe, and both assembling and the result give
 * an empty stack.
 */
public class MachineRecipe implements Recipe<RecipeInput> {
    private static final Map<ResourceLocation, MapCodec<?>> REQUIREMENT_CONTENTS = Map.of(
            ModularMachineryReborn.id("item"), SizedIngredient.NESTED_CODEC.fieldOf("sizedIngredient"),
            ModularMachineryReborn.id("fluid"), SizedFluidIngredient.FLAT_CODEC.fieldOf("fluid"),
            ModularMachineryReborn.id("energy"), Codec.longRange(1, Long.MAX_VALUE).fieldOf("amount"));

    public static final MapCodec<MachineRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            ResourceLocation.CODEC.fieldOf("machine").forGetter(recipe -> recipe.machine),
            Codec.intRange(1, Integer.MAX_VALUE).fieldOf("time").forGetter(recipe -> recipe.time),
            Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("width", 256).forGetter(recipe -> recipe.width),
            Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("height", 256).forGetter(recipe -> recipe.height),
            Requirement.CODEC.listOf().fieldOf("requirements").forGetter(recipe -> recipe.requirements))
            .apply(instance, MachineRecipe::new));

    public final ResourceLocation machine;
    public final int time;
    public final int width;
    public final int height;
    public final List<Requirement> requirements;

    public MachineRecipe(ResourceLocation machine, int time, int width, int height, List<Requirement> requirements) {
        this.machine = machine;
        this.time = time;
        this.width = width;
        this.height = height;
        this.requirements = List.copyOf(requirements);
    }

    /** The machine drives these recipes, so no crafting input matches them. */
    @Override
    public boolean matches(RecipeInput input, Level level) {
        return false;
    }

    @Override
    public ItemStack assemble(RecipeInput input, HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return false;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModularMachineryReborn.MACHINE_RECIPE_SERIALIZER;
    }

    @Override
    public RecipeType<?> getType() {
        return ModularMachineryReborn.MACHINE_RECIPE_TYPE;
    }

    /** One requirement: its type, whether the machine takes (input) or gives it, where it shows, its chance and content. */
    public record Requirement(ResourceLocation type, boolean input, Position position, float chance, Object content) {
        static final Codec<Requirement> CODEC = ResourceLocation.CODEC.dispatch("type", Requirement::type, Requirement::codec);

        @SuppressWarnings("unchecked")
        private static MapCodec<Requirement> codec(ResourceLocation type) {
            MapCodec<Object> content = (MapCodec<Object>) REQUIREMENT_CONTENTS.get(type);
            if (content == null) return MapCodec.unit(type).flatXmap(unknown -> DataResult.error(() -> "Unknown requirement type: " + unknown),
                    requirement -> DataResult.error(() -> "Unknown requirement type: " + type));
            return RecordCodecBuilder.mapCodec(instance -> instance.group(
                    Codec.STRING.comapFlatMap(mode -> mode.equalsIgnoreCase("input") || mode.equalsIgnoreCase("output")
                                    ? DataResult.success(mode.equalsIgnoreCase("input")) : DataResult.error(() -> "Unknown mode: " + mode),
                            input -> input ? "input" : "output").fieldOf("mode").forGetter(Requirement::input),
                    Position.CODEC.fieldOf("position").forGetter(Requirement::position),
                    Codec.floatRange(0, 1).optionalFieldOf("chance", 1F).forGetter(Requirement::chance),
                    content.forGetter(Requirement::content))
                    .apply(instance, (input, position, chance, value) -> new Requirement(type, input, position, chance, value)));
        }
    }

    /** {"x", "y"}: a place on the machine's recipe screen. */
    public record Position(int x, int y) {
        static final Codec<Position> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("x").forGetter(Position::x),
                Codec.INT.fieldOf("y").forGetter(Position::y))
                .apply(instance, Position::new));
    }
}
