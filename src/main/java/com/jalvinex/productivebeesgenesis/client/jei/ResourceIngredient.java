/*
 * Describes a resource quantity shown as a JEI ingredient: a key, an exact positive amount and a
 * portion count of 1 or 4. The compact constructor enforces these rules. The codec builds values
 * through that constructor and turns anything it throws into a decode error. Helper gives JEI
 * names, identity and normalization based only on the resource key, while Renderer draws the
 * resource and builds its tooltip from the resource visuals.
 */
package com.jalvinex.productivebeesgenesis.client.jei;

import com.jalvinex.productivebeesgenesis.client.resource.ResourceVisuals;
import com.jalvinex.productivebeesgenesis.resource.ResourceExactAmounts;
import com.jalvinex.productivebeesgenesis.resource.ResourceKey;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Decoder;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.subtypes.UidContext;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public record ResourceIngredient(
        ResourceKey key,
        BigInteger amount,
        int portions
) {
    public static final IIngredientType<ResourceIngredient> TYPE = () -> ResourceIngredient.class;
    /**
     * Serializes as three fields: key as a tag string of 1 to 8192 characters, amount as a decimal
     * integer string, and portions as an int that must be 1 or 4, so portions 2 is rejected before
     * construction.
     */
    public static final Codec<ResourceIngredient> CODEC = guarded(RecordCodecBuilder.create(instance -> instance.group(
            Codec.string(1, 8192).comapFlatMap(value -> {
                try {
                    // The string is parsed as a tag first, then handed to ResourceKey.load; parse
                    // failures and load rejections both become decode errors below.
                    return DataResult.success(ResourceKey.load(TagParser.parseTag(value)));
                } catch (IllegalArgumentException | CommandSyntaxException exception) {
                    return DataResult.error(exception::getMessage);
                }
            }, key -> key.save().toString()).fieldOf("key").forGetter(ResourceIngredient::key),
            Codec.STRING.comapFlatMap(value -> {
                try {
                    // Encoding the BigInteger as text avoids the range limits of numeric codecs.
                    return DataResult.success(ResourceExactAmounts.parse(value));
                } catch (IllegalArgumentException exception) {
                    return DataResult.error(exception::getMessage);
                }
            }, BigInteger::toString).fieldOf("amount").forGetter(ResourceIngredient::amount),
            Codec.INT.validate(value -> value != 1 && value != 4
                    ? DataResult.error(() -> "Invalid portions") : DataResult.success(value))
                    .fieldOf("portions").forGetter(ResourceIngredient::portions)
    ).apply(instance, ResourceIngredient::new)));

    /**
     * Turns a rejected combination of decoded fields (such as an FE amount beyond the long range)
     * into a DataResult error instead of an exception.
     */
    private static Codec<ResourceIngredient> guarded(Codec<ResourceIngredient> codec) {
        // The original codec still does the encoding; only decoding is wrapped.
        return Codec.of(codec, new Decoder<ResourceIngredient>() {
            @Override
            public <T> DataResult<Pair<ResourceIngredient, T>> decode(DynamicOps<T> ops, T input) {
                try {
                    // Decoding ends in the compact constructor, whose checks throw rather than
                    // return errors, so catching here stops a bad entry from escaping as an
                    // exception.
                    return codec.decode(ops, input);
                } catch (IllegalArgumentException | ArithmeticException exception) {
                    return DataResult.error(exception::getMessage);
                }
            }
        });
    }

    /**
     * Convenience form for callers holding a long; the value passes the same checks as any
     * BigInteger.
     */
    public ResourceIngredient(ResourceKey key, long displayedAmount, int portions) {
        this(key, BigInteger.valueOf(displayedAmount), portions);
    }

    /**
     * Rejects a null key and leaves per-key checking of the amount to
     * ResourceExactAmounts.validate. It then requires a positive amount and portions of 1 or 4, so
     * amount 0 or portions 3 both throw IllegalArgumentException.
     */
    public ResourceIngredient {
        Objects.requireNonNull(key);
        ResourceExactAmounts.validate(key, amount);
        if (amount.signum() <= 0 || portions != 1 && portions != 4) {
            throw new IllegalArgumentException("Invalid display amount");
        }
    }

    /**
     * getUniqueId and getUid use only the key, so JEI treats two ingredients that differ in amount
     * or portions as the same entry.
     */
    public static final class Helper implements IIngredientHelper<ResourceIngredient> {
        public IIngredientType<ResourceIngredient> getIngredientType() {
            return TYPE;
        }

        public String getDisplayName(ResourceIngredient ingredient) {
            return ResourceVisuals.name(ingredient.key).getString();
        }

        public String getUniqueId(ResourceIngredient ingredient, UidContext context) {
            return ingredient.key.toString();
        }

        public Object getUid(ResourceIngredient ingredient, UidContext context) {
            return ingredient.key;
        }

        public ResourceLocation getResourceLocation(ResourceIngredient ingredient) {
            return ResourceVisuals.id(ingredient.key);
        }

        public ResourceIngredient copyIngredient(ResourceIngredient ingredient) {
            // Every record field is final, so the same instance is handed back instead of a new
            // one.
            return ingredient;
        }

        public ResourceIngredient normalizeIngredient(ResourceIngredient ingredient) {
            // Reduces the quantity to amount 1 and a single portion, keeping only the key that
            // identity depends on.
            return new ResourceIngredient(ingredient.key, 1, 1);
        }

        public ItemStack getCheatItemStack(ResourceIngredient ingredient) {
            // A resource has no item form, so cheat mode gets an empty stack.
            return ItemStack.EMPTY;
        }

        public String getErrorInfo(ResourceIngredient ingredient) {
            return ingredient.toString();
        }
    }

    public static final class Renderer implements IIngredientRenderer<ResourceIngredient> {
        public void render(GuiGraphics graphics, ResourceIngredient ingredient) {
            ResourceVisuals.draw(graphics, ingredient.key);
        }

        /**
         * Lines are added in a fixed order: name, quantity for the given portions, a four-rolls
         * note when portions is 4, an unavailable note, and the raw key only on advanced tooltips.
         */
        public List<Component> getTooltip(ResourceIngredient ingredient, TooltipFlag tooltipFlag) {
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(ResourceVisuals.name(ingredient.key));
            tooltip.add(ResourceVisuals.quantity(ingredient.key, ingredient.amount, ingredient.portions));
            if (ingredient.portions == 4) {
                tooltip.add(Component.translatable("jei.productivebeesgenesis.resource_four_rolls"));
            }
            if (!ResourceVisuals.available(ingredient.key)) {
                tooltip.add(Component.translatable("jei.productivebeesgenesis.resource_unavailable"));
            }
            if (tooltipFlag.isAdvanced()) {
                tooltip.add(Component.literal(ingredient.key.toString()));
            }
            return tooltip;
        }
    }
}
