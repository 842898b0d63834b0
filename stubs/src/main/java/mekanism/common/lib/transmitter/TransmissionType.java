// Stand-in for Mekanism's mekanism.common.lib.transmitter.TransmissionType: the kinds of things a side can move, only the members this mod calls.
package mekanism.common.lib.transmitter;

import java.util.Locale;

public enum TransmissionType {
    ENERGY,
    FLUID,
    CHEMICAL,
    ITEM,
    HEAT;

    public String getTransmission() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String getTranslationKey() {
        return "transmission.mekanism." + getTransmission();
    }

    public static TransmissionType byName(String name) {
        for (TransmissionType type : values()) {
            if (type.getTransmission().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
