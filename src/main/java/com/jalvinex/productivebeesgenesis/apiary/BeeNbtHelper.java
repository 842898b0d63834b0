package com.jalvinex.productivebeesgenesis.apiary;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerIdentity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

/**
 * Reads a bee's identity from its saved entity data (or a bee cage's data): a configurable bee
 * names its bee type under {@code type}, other bees are known by their entity id ({@code id}, or
 * {@code entity} in a cage).
 */
public final class BeeNbtHelper {
    private BeeNbtHelper() {
    }

    /**
     * The bee type key: the configurable type (following designer migrations), else the entity id;
     * null when the data names neither or names it badly.
     */
    @Nullable
    public static ResourceLocation resolveBeeTypeKey(CompoundTag data) {
        for (String key : new String[] {"type", "id", "entity"}) {
            if (data.contains(key, Tag.TAG_STRING) && !data.getString(key).isEmpty()) {
                ResourceLocation id = ResourceLocation.tryParse(data.getString(key));
                return id == null ? null : BeeDesignerIdentity.migrate(id);
            }
        }
        return null;
    }

    /** The entity type the data spawns ({@code id}, or {@code entity} in a cage), or null. */
    @Nullable
    public static EntityType<?> resolveEntityType(CompoundTag data) {
        String id = data.contains("id", Tag.TAG_STRING) ? data.getString("id") : data.getString("entity");
        return id.isEmpty() ? null : EntityType.byString(id).orElse(null);
    }
}
