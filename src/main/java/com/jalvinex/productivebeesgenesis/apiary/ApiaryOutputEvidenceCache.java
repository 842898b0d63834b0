/*
 * Turns a list of item stacks into a bracketed text list in which each non-empty stack appears as
 * its saved single-count form with a generated_count key carrying the real count, and checks
 * stored text against that encoding. encode keeps recent results and per-item prefix/suffix
 * templates, all dropped when the lookup provider object or recipe version changes. Both caches
 * share one character budget that evicts the oldest results first, then the oldest templates. The
 * public matches compares strings first, then falls back to parsing both sides and applying bee
 * identity migration before comparing tags.
 */
package com.jalvinex.productivebeesgenesis.apiary;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerIdentity;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

final class ApiaryOutputEvidenceCache {
    private static final int MAX_ENTRIES = 16;
    private static final int MAX_TEMPLATES = 64;
    private static final int MAX_STACKS = 32;
    private static final int MAX_ENTRY_CHARACTERS = 8192;
    private static final int MAX_RETAINED_CHARACTERS = 32768;

    /**
     * items holds copies, so a caller changing its stacks after encode cannot alter a cached key.
     */
    private record Entry(List<ItemStack> items, String encoded) {}
    /**
     * characters counts only the two strings; the stack itself is not charged against the budget.
     */
    private record Template(ItemStack item, String prefix, String suffix) {
        int characters() {
            return prefix.length() + suffix.length();
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    private final List<Template> templates = new ArrayList<>();
    private HolderLookup.Provider provider;
    private long revision = Long.MIN_VALUE;
    /**
     * Sum of every retained entry's encoded length plus every retained template's characters.
     */
    private int retainedCharacters;

    void clear() {
        entries.clear();
        templates.clear();
        retainedCharacters = 0;
        provider = null;
        revision = Long.MIN_VALUE;
    }

    String encode(List<ItemStack> items, HolderLookup.Provider lookup) {
        long currentRevision = ProductiveBeesGenesis.RECIPE_VERSION.get();
        // The provider is compared by reference, so an equal but distinct provider still empties
        // both caches.
        if (provider != lookup || revision != currentRevision) {
            clear();
            provider = lookup;
            revision = currentRevision;
        }
        // Lists longer than MAX_STACKS are never stored, so the cache lookup is skipped for them.
        if (items.size() <= MAX_STACKS) {
            // Newest entries are searched first.
            for (int index = entries.size() - 1; index >= 0; index--) {
                Entry entry = entries.get(index);
                if (matches(entry.items(), items)) {
                    return entry.encoded();
                }
            }
        }
        StringBuilder builder = new StringBuilder("[");
        for (ItemStack stack : items) {
            // Empty stacks add no text but still count toward the list size that cache matching
            // compares.
            if (stack.isEmpty()) {
                continue;
            }
            Template template = template(stack, lookup);
            // A length above one means something follows the opening bracket, so a separator is
            // needed.
            if (builder.length() > 1) {
                builder.append(',');
            }
            builder.append(template.prefix()).append(stack.getCount()).append(template.suffix());
        }
        String encoded = builder.append(']').toString();
        // Only small results are cached; an over-long encoding is still returned.
        if (items.size() <= MAX_STACKS && encoded.length() <= MAX_ENTRY_CHARACTERS) {
            List<ItemStack> copied = new ArrayList<>(items.size());
            for (ItemStack stack : items) {
                copied.add(stack.copy());
            }
            // The entry count limit is applied before makeRoom frees characters for the new
            // string.
            if (entries.size() >= MAX_ENTRIES) {
                retainedCharacters -= entries.removeFirst().encoded().length();
            }
            makeRoom(encoded.length());
            entries.add(new Entry(List.copyOf(copied), encoded));
            retainedCharacters += encoded.length();
        }
        return encoded;
    }

    boolean matches(String expected, List<ItemStack> cached, HolderLookup.Provider lookup) {
        String encoded = encode(cached, lookup);
        if (expected.equals(encoded)) {
            return true;
        }
        try {
            // Wrapping as a compound lets the parser read the list text as a tag; a parse failure
            // on either side yields false.
            CompoundTag expectedPayload = net.minecraft.nbt.TagParser.parseTag("{items:" + expected + "}");
            CompoundTag currentPayload = net.minecraft.nbt.TagParser.parseTag("{items:" + encoded + "}");
            // Both sides are migrated so that differing bee identity forms compare equal.
            migrateEvidence(expectedPayload);
            migrateEvidence(currentPayload);
            return expectedPayload.equals(currentPayload);
        } catch (CommandSyntaxException exception) {
            return false;
        }
    }

    private static void migrateEvidence(net.minecraft.nbt.Tag tag) {
        if (tag instanceof CompoundTag compound) {
            // Type 8 is the NBT string tag, so non-string values under this key are left alone.
            if (compound.contains("productivebees:bee_type", 8)) {
                String stored = compound.getString("productivebees:bee_type");
                String resolved = BeeDesignerIdentity.resolve(stored);
                if (!stored.equals(resolved)) {
                    compound.putString("productivebees:bee_type", resolved);
                }
            }
            if (compound.getString("id").equals("productivebees:configurable_bee")
                || compound.getString("entity").equals("productivebees:configurable_bee")) {
                BeeDesignerIdentity.migrateBeeData(compound);
            }
            // Recursion runs after this compound's own migration, so rewritten children are also
            // visited.
            for (String key : compound.getAllKeys()) {
                migrateEvidence(compound.get(key));
            }
        } else if (tag instanceof ListTag list) {
            for (net.minecraft.nbt.Tag entry : list) {
                migrateEvidence(entry);
            }
        }
    }

    /**
     * Lookup ignores count: any stack of the same item and components reuses one template.
     */
    private Template template(ItemStack item, HolderLookup.Provider lookup) {
        for (int index = templates.size() - 1; index >= 0; index--) {
            Template existing = templates.get(index);
            if (sameIdentity(existing.item(), item)) {
                return existing;
            }
        }
        // Split the saved single-count stack around the generated_count key so only the count varies per stack.
        ItemStack template = item.copyWithCount(1);
        CompoundTag tag = (CompoundTag) template.save(lookup);
        CompoundTag before = new CompoundTag();
        CompoundTag after = new CompoundTag();
        for (String key : tag.getAllKeys()) {
            // Keys sorting before generated_count go into the prefix, all others into the suffix.
            // With saved keys a and z and count 5, the text is the a part, then generated_count:5,
            // then the z part, inside one pair of braces.
            if (key.compareTo("generated_count") < 0) {
                before.put(key, tag.get(key));
            } else {
                after.put(key, tag.get(key));
            }
        }
        String fullPrefix = before.toString();
        String fullSuffix = after.toString();
        // Dropping the last character removes the closing brace; an empty before yields just the
        // opening brace and no comma.
        String prefix = fullPrefix.substring(0, fullPrefix.length() - 1)
            + (before.isEmpty() ? "" : ",") + "generated_count:";
        // Dropping the first character removes the opening brace, leaving the closing one even
        // when after is empty.
        String suffix = (after.isEmpty() ? "" : ",") + fullSuffix.substring(1);
        Template created = new Template(template, prefix, suffix);
        // Oversized templates are used once but never retained.
        if (created.characters() > MAX_ENTRY_CHARACTERS) {
            return created;
        }
        if (templates.size() >= MAX_TEMPLATES) {
            retainedCharacters -= templates.removeFirst().characters();
        }
        makeRoom(created.characters());
        templates.add(created);
        retainedCharacters += created.characters();
        return created;
    }

    /**
     * Callers only ask for at most MAX_ENTRY_CHARACTERS, so the loop ends once both lists are
     * emptied at the latest.
     */
    private void makeRoom(int requiredCharacters) {
        while (retainedCharacters + requiredCharacters > MAX_RETAINED_CHARACTERS) {
            if (!entries.isEmpty()) {
                retainedCharacters -= entries.removeFirst().encoded().length();
            } else {
                retainedCharacters -= templates.removeFirst().characters();
            }
        }
    }

    /**
     * Comparison is by position and includes counts, so reordered or recounted lists miss.
     */
    private static boolean matches(List<ItemStack> cached, List<ItemStack> candidate) {
        if (cached.size() != candidate.size()) {
            return false;
        }
        for (int index = 0; index < candidate.size(); index++) {
            ItemStack first = cached.get(index);
            ItemStack second = candidate.get(index);
            if (first.getCount() != second.getCount() || !sameIdentity(first, second)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Items are compared by reference and components by equality; count is ignored.
     */
    private static boolean sameIdentity(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem()
            && first.getComponents().equals(second.getComponents());
    }
}
