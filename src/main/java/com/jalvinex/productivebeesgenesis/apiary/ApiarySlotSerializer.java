package com.jalvinex.productivebeesgenesis.apiary;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Saved form of the apiary's bee slots (under {@link #KEY}): a list of
 * {@code {slot_index, bee, ticks}} for the occupied slots. Reading is strict; anything malformed
 * throws, so machine crafting refuses it and the machine keeps it unchanged.
 */
public final class ApiarySlotSerializer {
    public static final String KEY = "productivebeesgenesis_apiary_bee_slots";
    private static final Set<String> FIELDS = Set.of("slot_index", "bee", "ticks");

    private ApiarySlotSerializer() {
    }

    /**
     * Returns the list when it holds at most {@code capacity} entries, each with a distinct
     * slot_index below capacity and a non-empty bee; throws IllegalArgumentException otherwise.
     */
    public static ListTag validatedBeeSlots(Tag raw, int capacity) {
        if (!(raw instanceof ListTag list) || !list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND) {
            throw new IllegalArgumentException("Invalid apiary bee slot list");
        }
        if (list.size() > capacity) {
            throw new IllegalArgumentException("Apiary holds more bees than its slots");
        }
        Set<Integer> seen = new HashSet<>();
        for (Tag value : list) {
            CompoundTag entry = (CompoundTag) value;
            if (!FIELDS.containsAll(entry.getAllKeys()) || !entry.contains("slot_index", Tag.TAG_INT)
                    || !entry.contains("bee", Tag.TAG_COMPOUND) || entry.getCompound("bee").isEmpty()
                    || entry.contains("ticks") && (!entry.contains("ticks", Tag.TAG_INT) || entry.getInt("ticks") < 0)) {
                throw new IllegalArgumentException("Invalid apiary bee slot");
            }
            int index = entry.getInt("slot_index");
            if (index < 0 || index >= capacity || !seen.add(index)) {
                throw new IllegalArgumentException("Apiary bee slot out of range or repeated");
            }
        }
        return list;
    }

    static ListTag write(BeeSlot[] slots) {
        ListTag list = new ListTag();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putInt("slot_index", i);
            entry.put("bee", slots[i].getBeeData().copy());
            entry.putInt("ticks", Math.max(0, slots[i].getTicksInHive()));
            list.add(entry);
        }
        return list;
    }

    /** Empties every slot, then fills them from the validated list; throws on malformed data. */
    static void read(Tag raw, BeeSlot[] slots) {
        ListTag list = validatedBeeSlots(raw, slots.length);
        for (BeeSlot slot : slots) slot.setBeeData(null);
        for (Tag value : list) {
            CompoundTag entry = (CompoundTag) value;
            BeeSlot slot = slots[entry.getInt("slot_index")];
            slot.setBeeData(entry.getCompound("bee").copy());
            slot.setTicksInHive(entry.getInt("ticks"));
        }
    }
}
