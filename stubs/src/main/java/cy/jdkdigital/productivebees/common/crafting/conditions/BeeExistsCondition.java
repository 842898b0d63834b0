// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.crafting.conditions.BeeExistsCondition: a load condition true when a bee type is loaded, only the members this mod calls.
package cy.jdkdigital.productivebees.common.crafting.conditions;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.conditions.ICondition;

/** JSON: {"type": "productivebees:bee_exists", "bee": "<bee type id>"}. */
public record BeeExistsCondition(ResourceLocation beeName) implements ICondition {
    public static final MapCodec<BeeExistsCondition> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            ResourceLocation.CODEC.fieldOf("bee").forGetter(BeeExistsCondition::beeName)
    ).apply(instance, BeeExistsCondition::new));

    public BeeExistsCondition(String beeName) {
        this(ResourceLocation.parse(beeName));
    }

    @Override
    public boolean test(IContext context) {
        return BeeReloadListener.INSTANCE.getData(beeName) != null;
    }

    @Override
    public MapCodec<? extends ICondition> codec() {
        return CODEC;
    }
}
