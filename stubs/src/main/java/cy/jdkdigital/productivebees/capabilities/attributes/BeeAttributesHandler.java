// Stand-in for the bee mod's cy.jdkdigital.productivebees.capabilities.attributes.BeeAttributesHandler: a bee's gene values (an entity attachment), only the members this mod calls.
package cy.jdkdigital.productivebees.capabilities.attributes;

import java.util.EnumMap;
import java.util.Map;

import cy.jdkdigital.productivebees.util.GeneAttribute;
import cy.jdkdigital.productivebees.util.GeneValue;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.common.util.INBTSerializable;

import org.jetbrains.annotations.Nullable;

public class BeeAttributesHandler implements INBTSerializable<CompoundTag> {
    private final Map<GeneAttribute, GeneValue> values = new EnumMap<>(GeneAttribute.class);

    public @Nullable GeneValue getAttributeValue(GeneAttribute attribute) {
        return values.get(attribute);
    }

    /** Sets a gene; the value must belong to the attribute. */
    public void setAttributeValue(GeneAttribute attribute, GeneValue value) {
        if (value.getAttribute() != attribute) throw new IllegalArgumentException(value + " is no " + attribute + " value");
        values.put(attribute, value);
    }

    /** Saved as "bee_<attribute>" -> gene name, e.g. "bee_productivity": "productivity.high". */
    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        values.forEach((attribute, value) -> tag.putString("bee_" + attribute.getSerializedName(), value.getSerializedName()));
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        values.clear();
        for (GeneAttribute attribute : GeneAttribute.values()) {
            String name = tag.getString("bee_" + attribute.getSerializedName());
            if (!name.isEmpty()) values.put(attribute, GeneValue.byName(name));
        }
    }
}
