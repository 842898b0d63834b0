package com.jalvinex.productivebeesgenesis.mek.ae2;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Item tags that narrow what a machine pulls from ME: while any is set, only items in one of them
 * are considered. Saved as a list of tag ids; a saved value that cannot be read is kept unchanged
 * and, until reset, lets nothing through.
 */
public final class Ae2InputTagFilter {
    private static final int MAX_TAGS = 64;

    private final List<TagKey<Item>> tags = new ArrayList<>();
    private Tag unreadable;

    /** The saved form, or null when no tag is set. */
    public Tag saveRaw() {
        if (unreadable != null) {
            return unreadable.copy();
        }
        if (tags.isEmpty()) {
            return null;
        }
        ListTag list = new ListTag();
        for (TagKey<Item> tag : tags) {
            list.add(StringTag.valueOf(tag.location().toString()));
        }
        return list;
    }

    public void loadRaw(Tag value) {
        reset();
        if (value == null) {
            return;
        }
        if (!(value instanceof ListTag list) || list.size() > MAX_TAGS
                || !list.isEmpty() && list.getElementType() != Tag.TAG_STRING) {
            unreadable = value.copy();
            return;
        }
        List<TagKey<Item>> read = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(list.getString(i));
            if (id == null) {
                unreadable = value.copy();
                return;
            }
            TagKey<Item> tag = TagKey.create(Registries.ITEM, id);
            if (!read.contains(tag)) {
                read.add(tag);
            }
        }
        tags.addAll(read);
    }

    /** The tags as the ME input window shows them: {@code #id}, separated by spaces. */
    public String ids() {
        StringBuilder ids = new StringBuilder();
        for (TagKey<Item> tag : tags) {
            ids.append(ids.isEmpty() ? "#" : " #").append(tag.location());
        }
        return ids.toString();
    }

    /**
     * Sets the tags typed in the ME input window, separated by spaces or commas, each with or
     * without its {@code #}; false, with nothing changed, when one is malformed or there are too many.
     */
    public boolean set(String typed) {
        ListTag list = new ListTag();
        for (String id : typed.split("[\\s,]+")) {
            String tag = id.startsWith("#") ? id.substring(1) : id;
            if (tag.isEmpty()) {
                continue;
            }
            if (ResourceLocation.tryParse(tag) == null || list.size() == MAX_TAGS) {
                return false;
            }
            list.add(StringTag.valueOf(tag));
        }
        loadRaw(list.isEmpty() ? null : list);
        return true;
    }

    public void reset() {
        tags.clear();
        unreadable = null;
    }

    boolean isActive() {
        return unreadable != null || !tags.isEmpty();
    }

    boolean matches(ItemStack stack) {
        if (unreadable != null) {
            return false;
        }
        for (TagKey<Item> tag : tags) {
            if (stack.is(tag)) {
                return true;
            }
        }
        return false;
    }
}
