package com.jalvinex.productivebeesgenesis.mek;

/**
 * A Mekanism centrifuge machine (single or factory): its lanes take part in resource
 * centrifuging, and its AE item and fluid output can be switched per machine.
 */
public interface IMekCentrifugeTile {
    void toggleAeItemOutput();

    void toggleAeFluidOutput();
}
