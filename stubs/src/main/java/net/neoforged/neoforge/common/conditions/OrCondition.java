// Stand-in for NeoForge's net.neoforged.neoforge.common.conditions.OrCondition ("neoforge:or", {"values": [...]}).
package net.neoforged.neoforge.common.conditions;

import java.util.List;

import com.mojang.serialization.MapCodec;

public record OrCondition(List<ICondition> values) implements ICondition {
    public static final MapCodec<OrCondition> CODEC = ICondition.LIST_CODEC.fieldOf("values").xmap(OrCondition::new, OrCondition::values);

    @Override
    public boolean test(IContext context) {
        for (ICondition child : values) if (child.test(context)) return true;
        return false;
    }

    @Override
    public MapCodec<? extends ICondition> codec() {
        return CODEC;
    }
}
