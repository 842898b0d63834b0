// Stand-in for Minecraft's net.minecraft.world.item.crafting.CookingBookCategory: the recipe book tab of a cooking recipe.
package net.minecraft.world.item.crafting;

import java.util.Arrays;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/**
 * Unlike Minecraft's enum, this stub does not implement StringRepresentable, so getSerializedName
 * is a plain method here.
 */
public enum CookingBookCategory {
    FOOD("food"),
    BLOCKS("blocks"),
    MISC("misc");

    public static final Codec<CookingBookCategory> CODEC = Codec.STRING.comapFlatMap(
            name -> Arrays.stream(values()).filter(c -> c.name.equals(name)).findFirst()
                    .map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Unknown cooking book category: " + name)),
            CookingBookCategory::getSerializedName);

    private final String name;

    CookingBookCategory(String name) {
        this.name = name;
    }

    public String getSerializedName() {
        return name;
    }
}
