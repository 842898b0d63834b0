// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.item.Gene: a gene sample item (attribute, value and purity in its data), only the members this mod calls.
package cy.jdkdigital.productivebees.common.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import cy.jdkdigital.productivebees.init.ModDataComponents;
import cy.jdkdigital.productivebees.init.ModItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class Gene extends Item {
    public Gene(Properties properties) {
        super(properties);
    }

    /**
     * A gene stack: attribute "type" with a bee type id as value, or a gene attribute name (e.g.
     * "productivity") with a gene value name (e.g. "productivity.high"); purity 1..100.
     */
    public static ItemStack getStack(String attribute, String value, int count, int purity) {
        ItemStack stack = new ItemStack(ModItems.GENE.get(), count);
        stack.set(ModDataComponents.GENE_GROUP.get(), new GeneGroup(attribute, value, purity));
        return stack;
    }

    public static @Nullable String getAttributeName(ItemStack stack) {
        GeneGroup group = stack.get(ModDataComponents.GENE_GROUP.get());
        return group == null ? null : group.attribute();
    }

    public static @Nullable String getValue(ItemStack stack) {
        GeneGroup group = stack.get(ModDataComponents.GENE_GROUP.get());
        return group == null ? null : group.value();
    }

    public static int getPurity(ItemStack stack) {
        GeneGroup group = stack.get(ModDataComponents.GENE_GROUP.get());
        return group == null ? 0 : group.purity();
    }

    /** A gene's data, saved as {"attribute", "value", "purity"}. */
    public record GeneGroup(String attribute, String value, int purity) {
        public static final Codec<GeneGroup> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("attribute").forGetter(GeneGroup::attribute),
                Codec.STRING.fieldOf("value").forGetter(GeneGroup::value),
                Codec.INT.fieldOf("purity").forGetter(GeneGroup::purity)
        ).apply(instance, GeneGroup::new));
    }
}
