// Stand-in for Applied Flux's com.glodblock.github.appflux.common.me.key.FluxKey: an ME key for one kind of energy (one key instance per kind), only the members this mod calls.
package com.glodblock.github.appflux.common.me.key;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import com.glodblock.github.appflux.common.me.key.type.EnergyType;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public final class FluxKey extends AEKey {
    private static final Map<EnergyType, FluxKey> KEYS = new EnumMap<>(EnergyType.class);

    static {
        for (EnergyType type : EnergyType.values()) KEYS.put(type, new FluxKey(type));
    }

    private final EnergyType energyType;

    private FluxKey(EnergyType energyType) {
        this.energyType = energyType;
    }

    public static FluxKey of(EnergyType type) {
        return KEYS.get(type);
    }

    @Override
    public AEKeyType getType() {
        return Type.INSTANCE;
    }

    @Override
    public ResourceLocation getId() {
        return ResourceLocation.fromNamespaceAndPath("appflux", energyType.id());
    }

    @Override
    public Object getPrimaryKey() {
        return energyType;
    }

    @Override
    public CompoundTag toTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString("energy_type", energyType.id());
        return tag;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("ae2.flux." + energyType.id());
    }

    @Override
    public boolean equals(Object other) {
        return other == this;
    }

    @Override
    public int hashCode() {
        return energyType.hashCode();
    }

    /** The ME key type of energy. */
    public static final class Type extends AEKeyType {
        public static final Type INSTANCE = new Type();

        private Type() {
            super(ResourceLocation.fromNamespaceAndPath("appflux", "flux"), FluxKey.class, Component.translatable("ae2.flux_energy"));
        }

        @Override
        @Nullable
        public AEKey loadKeyFromTag(HolderLookup.Provider registries, CompoundTag tag) {
            for (EnergyType type : EnergyType.values()) if (type.id().equals(tag.getString("energy_type"))) return of(type);
            return null;
        }
    }
}
