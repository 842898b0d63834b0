package com.jalvinex.productivebeesgenesis.apiary;

import java.util.Arrays;

/**
 * An ascending list of distinct slot indices: the members of one production group, visited in
 * slot order.
 */
final class OrderedSlotIndex {
    private final int[] slots;

    private OrderedSlotIndex(int[] slots) {
        this.slots = slots;
    }

    /** Sorts and copies the first {@code count} entries; duplicates or negative slots throw. */
    static OrderedSlotIndex of(int[] slots, int count) {
        int[] sorted = Arrays.copyOf(slots, count);
        Arrays.sort(sorted);
        for (int i = 0; i < sorted.length; i++) {
            if (sorted[i] < 0 || i > 0 && sorted[i] == sorted[i - 1]) {
                throw new IllegalArgumentException("Invalid production group slot");
            }
        }
        return new OrderedSlotIndex(sorted);
    }

    int size() {
        return slots.length;
    }

    int get(int position) {
        return slots[position];
    }
}
