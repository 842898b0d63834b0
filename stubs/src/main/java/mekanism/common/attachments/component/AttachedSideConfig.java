// Stand-in for Mekanism's mekanism.common.attachments.component.AttachedSideConfig: a machine item's saved side configuration, only the members this mod calls.
package mekanism.common.attachments.component;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;

/** The side configuration as the config component writes it (one entry per transmission type). */
public record AttachedSideConfig(CompoundTag config) {

    public static final Codec<AttachedSideConfig> CODEC = CompoundTag.CODEC.xmap(AttachedSideConfig::new, AttachedSideConfig::config);

    public AttachedSideConfig {
        config = config.copy();
    }

    @Override
    public CompoundTag config() {
        return config.copy();
    }
}
