package com.jalvinex.productivebeesgenesis.inventory;

/**
 * Lets a Mekanism window-data record save its position under a name of this mod's choosing
 * (added to Mekanism's selected window data by a mixin).
 */
public interface CustomWindowData {
    void productivebeesgenesis$setCustomSaveName(String name);
}
