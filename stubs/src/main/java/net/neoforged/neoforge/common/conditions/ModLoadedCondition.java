// Stand-in for NeoForge's net.neoforged.neoforge.common.conditions.ModLoadedCondition ("neoforge:mod_loaded", {"modid": id}).
package net.neoforged.neoforge.common.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.neoforged.fml.ModList;

public record ModLoadedCondition(String modid) implements ICondition {
    public static final MapCodec<ModLoadedCondition> CODEC = Codec.STRING.fieldOf("modid").xmap(ModLoadedCondition::new, ModLoadedCondition::modid);

    @Override
    public boolean test(IContext context) {
        return ModList.get().isLoaded(modid);
    }

    @Override
    public MapCodec<? extends ICondition> codec() {
        return CODEC;
    }
}
