// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingBookCategory: the recipe book tab of a crafting recipe.
package net.minecraft.world.item.crafting;

import java.util.Arrays;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/**
 * Unlike Minecraft's enum, this stub does not implement StringRepresentable, so getSerializedName
 * is a plain method here.
 */
public enum CraftingBookCategory {
    BUILDING("building"),
    REDSTONE("redstone"),
    EQUIPMENT("equipment"),
    MISC("misc");

    public static final Codec<CraftingBookCategory> CODEC = Codec.STRING.comapFlatMap(
            name -> Arrays.stream(values()).filter(c -> c.name.equals(name)).findFirst()
                    .map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Unknown crafting book category: " + name)),
            CraftingBookCategory::getSerializedName);

    private final String name;

    CraftingBookCategory(String name) {
        this.name = name;
    }

    public String getSerializedName() {
        return name;
    }
}
