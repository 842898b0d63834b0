// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.EntityCapability: a capability of entities, answered by
// the providers registered for the entity's type.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.jetbrains.annotations.Nullable;

public final class EntityCapability<T, C> extends BaseCapability<T, C> {
    private static final CapabilityRegistry<EntityCapability<?, ?>> REGISTRY = new CapabilityRegistry<>(EntityCapability::new);

    private final Map<EntityType<?>, List<ICapabilityProvider<Entity, C, T>>> providers = new IdentityHashMap<>();

    private EntityCapability(ResourceLocation name, Class<?> typeClass, Class<?> contextClass) {
        super(name, cast(typeClass), cast(contextClass));
    }

    @SuppressWarnings("unchecked")
    private static <X> Class<X> cast(Class<?> type) {
        return (Class<X>) type;
    }

    @SuppressWarnings("unchecked")
    public static <T, C> EntityCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return (EntityCapability<T, C>) REGISTRY.create(name, typeClass, contextClass);
    }

    public static <T> EntityCapability<T, @Nullable Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Direction.class);
    }

    public static <T> EntityCapability<T, @Nullable Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, void.class);
    }

    public static List<EntityCapability<?, ?>> getAll() {
        return REGISTRY.getAll();
    }

    /** The first non-null answer of the providers registered for the entity's type. */
    @Nullable
    public T getCapability(Entity entity, C context) {
        List<ICapabilityProvider<Entity, C, T>> forType;
        synchronized (this) {
            List<ICapabilityProvider<Entity, C, T>> registered = providers.get(entity.getType());
            if (registered == null) return null;
            forType = List.copyOf(registered);
        }
        for (ICapabilityProvider<Entity, C, T> provider : forType) {
            T found = provider.getCapability(entity, context);
            if (found != null) return found;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    synchronized <E extends Entity> void addProvider(EntityType<E> type, ICapabilityProvider<? super E, C, T> provider) {
        providers.computeIfAbsent(type, t -> new ArrayList<>()).add((entity, context) -> provider.getCapability((E) entity, context));
    }

    synchronized boolean hasProviders(EntityType<?> type) {
        return providers.containsKey(type);
    }
}
