// Stand-in for NeoForge's net.neoforged.neoforge.common.conditions.AndCondition ("neoforge:and", {"values": [...]}).
package net.neoforged.neoforge.common.conditions;

import java.util.List;

import com.mojang.serialization.MapCodec;

public record AndCondition(List<ICondition> children) implements ICondition {
    public static final MapCodec<AndCondition> CODEC = ICondition.LIST_CODEC.fieldOf("values").xmap(AndCondition::new, AndCondition::children);

    @Override
    public boolean test(IContext context) {
        for (ICondition child : children) if (!child.test(context)) return false;
        return true;
    }

    @Override
    public MapCodec<? extends ICondition> codec() {
        return CODEC;
    }
}
