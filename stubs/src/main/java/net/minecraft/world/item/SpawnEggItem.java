// Stand-in for Minecraft's net.minecraft.world.item.SpawnEggItem: the spawn egg of one mob type.
package net.minecraft.world.item;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import org.jetbrains.annotations.Nullable;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_ID = new ConcurrentHashMap<>();
    private final EntityType<?> defaultType;

    public SpawnEggItem(EntityType<? extends Mob> defaultType, int backgroundColor, int highlightColor, Properties properties) {
        super(properties);
        this.defaultType = defaultType;
        BY_ID.put(defaultType, this);
    }

    /** The egg made for that entity type, or null. */
    @Nullable
    public static SpawnEggItem byId(@Nullable EntityType<?> type) {
        return type == null ? null : BY_ID.get(type);
    }

    public EntityType<?> getType(ItemStack stack) {
        return defaultType;
    }
}
