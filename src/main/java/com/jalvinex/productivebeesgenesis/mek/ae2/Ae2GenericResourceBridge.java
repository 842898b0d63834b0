/*
 * Converts resources between the mod's ResourceKey/ResourceStack form and Applied Energistics 2
 * keys, stacks and wrapped item templates. Inbound AE stacks are encoded into a ResourceKey and
 * kept only if resolve can rebuild an identical AEKey from it. Outbound conversion delegates key
 * lookup to Ae2ResourceKeyBridge. Failed conversions throw IllegalArgumentException, while resolve
 * returns null instead.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import appeng.api.stacks.GenericStack;
import appeng.core.definitions.AEItems;

import com.jalvinex.productivebeesgenesis.resource.ResourceKey;
import com.jalvinex.productivebeesgenesis.resource.ResourceStack;
import com.jalvinex.productivebeesgenesis.resource.ResourceTypes;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class Ae2GenericResourceBridge {
    private Ae2GenericResourceBridge() {
    }

    /**
     * Returns null rather than throwing on any mismatch, so callers can test convertibility.
     */
    public static AEKey resolve(HolderLookup.Provider provider, ResourceKey key) {
        ResourceLocation typeId = ResourceTypes.aeKeyType(key);
        if (typeId == null) return null;
        AEKeyType type = provider.lookupOrThrow(AEKeyType.REGISTRY_KEY)
                .get(net.minecraft.resources.ResourceKey.create(AEKeyType.REGISTRY_KEY, typeId))
                .map(Holder::value)
                .orElse(null);
        // Requires the registered type to report the same id it was looked up under.
        if (type == null || !type.getId().equals(typeId)) return null;

        CompoundTag tag = key.payload();
        // The payload holds the encoded key under "data" and its id string under "id"; decoding
        // uses a copy so data stays as stored for the canonical comparison below.
        CompoundTag data = tag.getCompound("data");
        AEKey decoded = type.loadKeyFromTag(provider, data.copy());
        // Also rejects keys that decoded to AE's missing-content placeholder instead of a real
        // resource.
        if (decoded == null
                || decoded.getType() != type
                || !type.contains(decoded)
                || !decoded.getId().toString().equals(tag.getString("id"))
                || AEItems.MISSING_CONTENT.is(decoded)) {
            return null;
        }

        // Re-encoding must reproduce the stored data exactly, so extra or non-canonical tag fields
        // fail.
        CompoundTag canonical = decoded.toTag(provider);
        if (canonical == null || !canonical.equals(data)) return null;
        AEKey reparsed = type.loadKeyFromTag(provider, canonical.copy());
        // Equality is checked in both directions to avoid relying on a one-sided equals.
        return reparsed != null && decoded.equals(reparsed) && reparsed.equals(decoded) ? decoded : null;
    }

    public static ResourceStack fromAeStack(HolderLookup.Provider provider, GenericStack stack) {
        if (stack == null || stack.what() == null) throw new IllegalArgumentException("Missing AE stack");
        AEKey what = stack.what();
        ResourceKey key = ResourceKey.aeKey(what.getType().getId(), what.getId(), what.toTag(provider));
        // Reject keys that do not resolve back exactly through the provider.
        if (resolve(provider, key) == null) throw new IllegalArgumentException("AE key cannot round-trip exactly");
        return new ResourceStack(key, stack.amount());
    }

    public static GenericStack toAeStack(HolderLookup.Provider provider, ResourceStack stack) {
        AEKey key = Ae2ResourceKeyBridge.resolve(provider, stack.key());
        if (key == null) throw new IllegalArgumentException("Resource AE key is unavailable");
        return new GenericStack(key, stack.amount());
    }

    public static ResourceStack fromWrappedItem(HolderLookup.Provider provider, ItemStack stack) {
        // Only a single-count wrapped template is accepted.
        if (stack.getCount() != 1 || !GenericStack.isWrapped(stack)) {
            throw new IllegalArgumentException("Expected one wrapped AE stack template");
        }
        return fromAeStack(provider, GenericStack.unwrapItemStack(stack));
    }

    /**
     * Throws, via toAeStack, when the key cannot be resolved.
     */
    public static ItemStack wrapForDisplay(HolderLookup.Provider provider, ResourceStack stack) {
        return GenericStack.wrapInItemStack(toAeStack(provider, stack));
    }
}
