package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKeyType;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.item.ItemStack;

/**
 * Fingerprints of ME items: the item key's saved form (id and components) as SNBT text. They are
 * what pending buffers, ledgers and filters store, and {@link #decode} reads them back into an
 * equal key. One instance caches the fingerprints of up to 256 recently used keys.
 */
public final class Ae2FingerprintCache {
    private static final int MAX_KEYS = 256;

    private final LinkedHashMap<AEItemKey, String> cache = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<AEItemKey, String> eldest) {
            return size() > MAX_KEYS;
        }
    };
    private RegistryAccess registries;

    public Ae2FingerprintCache() {
    }

    /** The key's fingerprint; cached entries are dropped when the registries change. */
    public String get(AEItemKey key, RegistryAccess registries) {
        if (this.registries != registries) {
            cache.clear();
            this.registries = registries;
        }
        String fingerprint = cache.get(key);
        if (fingerprint == null) {
            fingerprint = encode(key, registries);
            cache.put(key, fingerprint);
        }
        return fingerprint;
    }

    static String encode(AEItemKey key, HolderLookup.Provider registries) {
        return key.toTag(registries).toString();
    }

    /** The fingerprint of the stack's item and components, or null for an empty stack. */
    public static String of(ItemStack stack, HolderLookup.Provider registries) {
        AEItemKey key = AEItemKey.of(stack);
        return key == null ? null : encode(key, registries);
    }

    /** One of the item a fingerprint names, or an empty stack (see {@link #decode}). */
    public static ItemStack stack(String fingerprint, RegistryAccess registries) {
        AEItemKey key = decode(fingerprint, registries);
        return key == null ? ItemStack.EMPTY : key.toStack(1);
    }

    /** The key a fingerprint names, or null when it is blank, malformed or names no known item. */
    static AEItemKey decode(String fingerprint, RegistryAccess registries) {
        if (fingerprint == null || fingerprint.isBlank()) {
            return null;
        }
        try {
            CompoundTag tag = TagParser.parseTag(fingerprint);
            return AEKeyType.items().loadKeyFromTag(registries, tag) instanceof AEItemKey key ? key : null;
        } catch (CommandSyntaxException | RuntimeException unreadable) {
            return null;
        }
    }

    /** The item id written in a fingerprint, read without resolving its components; null if unreadable. */
    static String itemId(String fingerprint) {
        if (fingerprint == null || fingerprint.isBlank()) {
            return null;
        }
        try {
            CompoundTag tag = TagParser.parseTag(fingerprint);
            return tag.contains("id", CompoundTag.TAG_STRING) ? tag.getString("id") : null;
        } catch (CommandSyntaxException | RuntimeException unreadable) {
            return null;
        }
    }
}
