// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapedRecipePattern: a shaped grid of ingredients read from
// a symbol key and pattern rows.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.world.item.ItemStack;

/**
 * A trimmed crafting grid unpacked from a symbol key and pattern rows, which rejects ragged rows,
 * undefined or unused symbols and blank patterns, and matches an equally sized input as written or
 * mirrored.
 */
public final class ShapedRecipePattern {
    private static final int MAX_SIZE = 3;
    public static final MapCodec<ShapedRecipePattern> MAP_CODEC = Data.MAP_CODEC.flatXmap(
            ShapedRecipePattern::unpack,
            pattern -> pattern.data.map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Cannot encode unpacked recipe")));

    private final int width;
    private final int height;
    private final List<Ingredient> ingredients;
    private final Optional<Data> data;
    private final boolean symmetrical;

    public ShapedRecipePattern(int width, int height, List<Ingredient> ingredients, Optional<Data> data) {
        this.width = width;
        this.height = height;
        this.ingredients = List.copyOf(ingredients);
        this.data = data;
        boolean mirrored = true;
        for (int row = 0; row < height && mirrored; row++) {
            for (int column = 0; column < width / 2; column++) {
                if (!ingredients.get(column + row * width).equals(ingredients.get(width - 1 - column + row * width))) {
                    mirrored = false;
                    break;
                }
            }
        }
        this.symmetrical = mirrored;
    }

    public static ShapedRecipePattern of(Map<Character, Ingredient> key, String... pattern) {
        return of(key, List.of(pattern));
    }

    public static ShapedRecipePattern of(Map<Character, Ingredient> key, List<String> pattern) {
        return unpack(new Data(key, pattern)).getOrThrow();
    }

    /** Checks the rows and symbols, trims empty outer rows and columns and lays the ingredients out row by row. */
    private static DataResult<ShapedRecipePattern> unpack(Data data) {
        List<String> rows = data.pattern();
        int first = Integer.MAX_VALUE, last = -1, top = -1, bottom = -1;
        for (int row = 0; row < rows.size(); row++) {
            String line = rows.get(row);
            if (line.length() != rows.getFirst().length()) return DataResult.error(() -> "Pattern must be rectangular");
            int start = firstNonSpace(line);
            if (start < line.length()) {
                first = Math.min(first, start);
                last = Math.max(last, lastNonSpace(line));
                if (top < 0) top = row;
                bottom = row;
            }
        }
        Set<Character> unused = new HashSet<>(data.key().keySet());
        if (top < 0) return DataResult.error(() -> "Empty pattern");
        int width = last - first + 1;
        int height = bottom - top + 1;
        List<Ingredient> ingredients = new ArrayList<>(width * height);
        for (int row = top; row <= bottom; row++) {
            for (int column = first; column <= last; column++) {
                char symbol = rows.get(row).charAt(column);
                Ingredient ingredient = symbol == ' ' ? Ingredient.EMPTY : data.key().get(symbol);
                if (ingredient == null) return DataResult.error(() -> "Pattern references symbol '" + symbol + "' but it's not defined in the key");
                unused.remove(symbol);
                ingredients.add(ingredient);
            }
        }
        if (!unused.isEmpty()) return DataResult.error(() -> "Key defines symbols that aren't used in pattern: " + unused);
        return DataResult.success(new ShapedRecipePattern(width, height, ingredients, Optional.of(data)));
    }

    private static int firstNonSpace(String line) {
        int i = 0;
        while (i < line.length() && line.charAt(i) == ' ') i++;
        return i;
    }

    private static int lastNonSpace(String line) {
        int i = line.length() - 1;
        while (i >= 0 && line.charAt(i) == ' ') i--;
        return i;
    }

    /** The grid (already trimmed to its filled area) must have this size and match as is or mirrored. */
    public boolean matches(CraftingInput input) {
        if (input.width() != width || input.height() != height) return false;
        if (matches(input, false)) return true;
        return !symmetrical && matches(input, true);
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                Ingredient ingredient = ingredients.get((mirrored ? width - 1 - column : column) + row * width);
                ItemStack stack = input.getItem(column, row);
                if (!ingredient.test(stack)) return false;
            }
        }
        return true;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public List<Ingredient> ingredients() {
        return ingredients;
    }

    /** The key and rows as written in the recipe file. */
    public record Data(Map<Character, Ingredient> key, List<String> pattern) {
        private static final Codec<Character> SYMBOL_CODEC = Codec.STRING.comapFlatMap(symbol -> {
            if (symbol.length() != 1) return DataResult.error(() -> "Invalid key entry: '" + symbol + "' is an invalid symbol (must be 1 character only).");
            if (" ".equals(symbol)) return DataResult.error(() -> "Invalid key entry: ' ' is a reserved symbol.");
            return DataResult.success(symbol.charAt(0));
        }, String::valueOf);
        private static final Codec<List<String>> PATTERN_CODEC = Codec.STRING.listOf().comapFlatMap(rows -> {
            if (rows.isEmpty() || rows.size() > MAX_SIZE) return DataResult.error(() -> "Invalid pattern: must have 1.." + MAX_SIZE + " rows");
            for (String row : rows) {
                if (row.isEmpty() || row.length() > MAX_SIZE) return DataResult.error(() -> "Invalid pattern: rows must have 1.." + MAX_SIZE + " columns");
            }
            return DataResult.success(rows);
        }, rows -> rows);
        public static final MapCodec<Data> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                Codec.unboundedMap(SYMBOL_CODEC, Ingredient.CODEC_NONEMPTY).fieldOf("key").forGetter(Data::key),
                PATTERN_CODEC.fieldOf("pattern").forGetter(Data::pattern))
                .apply(instance, Data::new));
    }
}
