package com.jalvinex.productivebeesgenesis.client.screen;

/**
 * Marks a screen whose slots may hold more than a stack's usual count, so counts drawn over its
 * slots are shortened (1.2k instead of 1200) to fit the slot.
 */
public interface CompactStackCountScreen {
}
