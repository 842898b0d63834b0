// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.ItemCapability: a capability of item stacks, answered
// by the providers registered for the stack's item.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public final class ItemCapability<T, C> extends BaseCapability<T, C> {
    private static final CapabilityRegistry<ItemCapability<?, ?>> REGISTRY = new CapabilityRegistry<>(ItemCapability::new);

    private final Map<Item, List<ICapabilityProvider<ItemStack, C, T>>> providers = new IdentityHashMap<>();

    private ItemCapability(ResourceLocation name, Class<?> typeClass, Class<?> contextClass) {
        super(name, cast(typeClass), cast(contextClass));
    }

    @SuppressWarnings("unchecked")
    private static <X> Class<X> cast(Class<?> type) {
        return (Class<X>) type;
    }

    @SuppressWarnings("unchecked")
    public static <T, C> ItemCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return (ItemCapability<T, C>) REGISTRY.create(name, typeClass, contextClass);
    }

    public static <T> ItemCapability<T, @Nullable Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, void.class);
    }

    public static List<ItemCapability<?, ?>> getAll() {
        return REGISTRY.getAll();
    }

    /** The first non-null answer of the providers registered for the stack's item; null for an empty stack. */
    @Nullable
    public T getCapability(ItemStack stack, C context) {
        if (stack.isEmpty()) return null;
        List<ICapabilityProvider<ItemStack, C, T>> forItem;
        synchronized (this) {
            List<ICapabilityProvider<ItemStack, C, T>> registered = providers.get(stack.getItem());
            if (registered == null) return null;
            forItem = List.copyOf(registered);
        }
        for (ICapabilityProvider<ItemStack, C, T> provider : forItem) {
            T found = provider.getCapability(stack, context);
            if (found != null) return found;
        }
        return null;
    }

    synchronized void addProvider(Item item, ICapabilityProvider<ItemStack, C, T> provider) {
        providers.computeIfAbsent(item, i -> new ArrayList<>()).add(provider);
    }

    synchronized boolean hasProviders(Item item) {
        return providers.containsKey(item);
    }
}
