// Stand-in for AE2's appeng.api.stacks.AEKeyType: a kind of ME resource (items, fluids, add-on kinds) with its key class and tag reader, only the members this mod calls.
package appeng.api.stacks;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public abstract class AEKeyType {
    public static final ResourceKey<Registry<AEKeyType>> REGISTRY_KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("ae2", "keytypes"));

    // The built-in types are made here (not in their own classes) so that touching any of them fills the registry once.
    private static final AEKeyType ITEMS = new AEItemKey.Type();
    private static final AEKeyType FLUIDS = new AEFluidKey.Type();

    /** The key type registry, found by every registry access under REGISTRY_KEY. */
    private static final Registry<AEKeyType> REGISTRY = BuiltInRegistries.registerSimple(REGISTRY_KEY);

    static {
        Registry.register(REGISTRY, ITEMS.getId(), ITEMS);
        Registry.register(REGISTRY, FLUIDS.getId(), FLUIDS);
    }

    private final ResourceLocation id;
    private final Class<? extends AEKey> keyClass;
    private final Component description;

    protected AEKeyType(ResourceLocation id, Class<? extends AEKey> keyClass, Component description) {
        this.id = id;
        this.keyClass = keyClass;
        this.description = description;
    }

    public static AEKeyType items() {
        return ITEMS;
    }

    public static AEKeyType fluids() {
        return FLUIDS;
    }

    public final ResourceLocation getId() {
        return id;
    }

    public Component getDescription() {
        return description;
    }

    /** True when the key is of this type. */
    public final boolean contains(AEKey key) {
        return key != null && keyClass.isInstance(key) && key.getType() == this;
    }

    /** How many units make up one operation (the unit AE charges power for). */
    public int getAmountPerOperation() {
        return 1;
    }

    /** How many units a storage cell keeps per byte. */
    public int getAmountPerByte() {
        return 8;
    }

    /** Reads a key written by {@link AEKey#toTag}; null when the data names nothing this type knows. */
    @Nullable
    public abstract AEKey loadKeyFromTag(HolderLookup.Provider registries, CompoundTag tag);

    @Override
    public String toString() {
        return id.toString();
    }
}
